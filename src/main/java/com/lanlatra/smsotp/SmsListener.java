/*
 * Starts the SMS Retriever API from an activity the caller supplies, and stores in the static
 * OtpMessage the first standalone run of up to six digits found in the received SMS. getMessage
 * starts the wait, registers a one-shot broadcast receiver on that activity and returns at once.
 * The code it returns is therefore whatever an earlier receiver stored, or null until one has. A
 * static instance lets callers reach the object without launching it as an activity, and
 * onActivityResult only logs.
 */
package com.lanlatra.smsotp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends Activity {
    private static SmsListener instance;
    public static final String OTP_REGEX = "\\b[0-9]{1,6}\\b";
    private static final String TAG = "UnityMessage";
    private static final int SMS_CONSENT_REQUEST = 2014;
    private BroadcastReceiver smsVerificationReceiver;
    public static String OtpMessage;
    /**
     * Each construction replaces the shared instance, so the most recently created object is the
     * one instance() returns.
     */
    public SmsListener() {
        instance = this;
    }
    /**
     * Creates the object with new, outside any activity lifecycle, the first time no instance
     * exists.
     */
    public static SmsListener instance() {
        if (instance == null) {
            instance = new SmsListener();
        }
        return instance;
    }
    private final String UnityCallbackObject = "UnitySMSReceiver";
    private final String UnityCallbackMethod = "OnSMSReceive";
    /**
     * Set by setContext and replaced by the activity on every getMessage call.
     */
    private Context Appcontext;

    public void setContext(Context appcontext) {
        Appcontext = appcontext;
    }

    public String getMessage(Activity activity) {
        Log.d(TAG, "Message from Unity" + activity);
        Appcontext = activity;
        // This only begins the wait, and the listeners just log. The SMS itself arrives later
        // through the receiver registered below.
        Task<Void> task = SmsRetriever.getClient(activity).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                    Log.d(TAG, "API Started Successfully");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "API Failed to Start");
            }
        });
        // Every call registers one more receiver on the given activity; each one unregisters
        // itself when its broadcast (the SMS or the timeout) arrives.
        smsVerificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Message from Unity Receiver" + context + "||" + intent);
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    context.unregisterReceiver(this);
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    // Only SUCCESS is handled. A timeout status just ends the wait, because the
                    // receiver has already unregistered itself above.
                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            Log.d(TAG, "consent intent");
                            String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                            // The whole SMS text arrives here; keep the first digit group found as the code
                            Pattern pattern =Pattern.compile(OTP_REGEX);
                            Matcher matcher =pattern.matcher(message);
                            // Only a whole run of up to six digits matches, and the first match wins,
                            // so the app hash that ends the SMS is never taken. "1234567" matches nothing.
                            if (matcher.find()){
                                // When nothing matches, OtpMessage keeps its earlier value.
                                // Example: "Code 48291 expires in 5 min" gives "48291", because
                                // that run comes before "5".
                                OtpMessage = matcher.group();
                            }
                            Log.d(TAG, "OtpMessage "+OtpMessage);
                            break;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        Log.d(TAG, "Message from Unity Intent" + intentFilter);

        // Only Play services holds SEND_PERMISSION; from Android 13 on, the flag lets its broadcast in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
        Log.d(TAG, "Message from Unity register" + smsVerificationReceiver);
        // This runs before any broadcast can arrive, so it returns the code from an earlier call,
        // or null if none has been stored.
        return OtpMessage;
    }
    @Override public void onActivityResult(int RequestCode,int resultCode, Intent data) {
        super.onActivityResult(RequestCode,resultCode, data);
        Log.d(TAG, "Message from Unity Result" + RequestCode);
        // Only request code 1988 is checked. The message is logged and is not stored in
        // OtpMessage.
        if(RequestCode==1988){
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Message from Unity Result" + resultCode);
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                Log.d(TAG, "Message Received"+message );

            } else {
                // Consent denied.
                Log.d(TAG, "Consent Cancelled" + resultCode);
            }

        }

    }
}
