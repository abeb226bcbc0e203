/*
 * A short-lived activity that does one of two jobs, picked by the "FunctionName" extra: it waits
 * for a one-time-code SMS through Play services, or it asks the user to turn on location. Before
 * starting it, the caller stores a callback in the static SmsConsentCallback or GpsCallback field.
 * The activity reports once through myFinish or GpsFinish, and each of these clears its field and
 * closes the activity. SMS text comes straight from a broadcast receiver registered at runtime or,
 * in consent mode, from the system consent screen through onActivityResult. Location results come
 * from the settings check itself or from its resolution dialog.
 */
package com.lanlatra.smsotp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnSmsConsentCallback extends Activity {
    public static final String OTP_REGEX = "[0-9]{1,6}";
    /**
     * Both callbacks are static so that SmsUserConsent can set them before this activity exists.
     * Each is cleared after one result, so a later result for the same request is dropped.
     */
    public static SmsUserConsent.GpsCallback GpsCallback = null;
    public static SmsUserConsent.SmsCallback SmsConsentCallback = null;
    final Activity activity =null;
    /**
     * This request code links the consent screen, started from inside the receiver, back to the
     * first case of onActivityResult.
     */
    private static final int SMS_CONSENT_REQUEST = 2014;
    private BroadcastReceiver smsVerificationReceiver;
    /**
     * Copied from the "SmsConsent" extra in onCreate. True selects the User Consent API and false
     * selects direct SMS Retriever delivery.
     */
    boolean ConsentMode;
    /**
     * Optional sender filter for the consent API. SmsConsent turns an empty string into null,
     * which lets any sender through.
     */
    String ReceiverNumber;
    String Hashcode;
    public static final String LOGTAG = "UnitySms_OnResult";
    /**
     * Static, so the last delivered text can still be read after the activity has closed.
     */
    public static String OtpMessage;
    LocationRequest locationRequest;
    /**
     * Set to this activity on the GPS path and passed to startResolutionForResult, so the dialog's
     * result returns to this onActivityResult.
     */
    Activity GpsActivity;
    Pattern pattern;
    Matcher matcher;

    /**
     * Hands the text to the stored SMS callback exactly once, then clears the callback and closes
     * the activity. If no callback is set, nothing is sent and the activity stays open.
     */
    void myFinish(String Otp){
        if (SmsConsentCallback != null) {
            SmsConsentCallback.SmsComplete(Otp);
            Log.i(LOGTAG, "Received" +Otp);
            SmsConsentCallback = null;
            this.finish();
        }
    }
    /**
     * The location counterpart of myFinish, with the same rules: it reports at most once, then
     * clears the callback and closes the activity.
     */
    void GpsFinish(boolean Result){
        if (GpsCallback != null) {
            GpsCallback.GpsComplete(Result);
            Log.i(LOGTAG, "Received" +Result);
            GpsCallback = null;
            this.finish();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreateBundle");
        Intent Intentdata = getIntent();
        boolean smsConsent = getIntent().getExtras().getBoolean("SmsConsent");
        ReceiverNumber = getIntent().getExtras().getString("PhoneNumber");
        getIntent().getExtras().getString("Hashcode");
       String FunctionName = getIntent().getExtras().getString("FunctionName");
        ConsentMode = smsConsent;
        Log.i(LOGTAG, "SmsConsent Value" +smsConsent);
        if (Intentdata ==null) {
            myFinish("1");
            return;
        }
        // The name chooses the path: "GetSmsConsent" waits for an SMS and "GpsEnable" checks
        // location settings. Any other value starts neither.
        if (FunctionName.equals("GetSmsConsent")) {
            SmsConsent();
        }
        else if(FunctionName.equals("GpsEnable")){
            // Must be set before GpsEnable, because that method's completion listener uses
            // GpsActivity to show the resolution dialog.
            GpsActivity = this;
            GpsEnable();
        }
    }
    
    /**
     * Consent mode (ConsentMode true) uses the User Consent API, which needs a system dialog before
     * the text is released. Otherwise the SMS Retriever API delivers the text directly.
     */
    public void SmsConsent(){
        if (ConsentMode) {
            if ("".equals(ReceiverNumber)) ReceiverNumber = null;
            // Either start call only begins the wait, and its listeners only log. The text itself
            // arrives later as an SMS_RETRIEVED_ACTION broadcast to the receiver built below.
            Task<Void> task = SmsRetriever.getClient(this).startSmsUserConsent(ReceiverNumber);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.d(LOGTAG, "API Started Successfully");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d(LOGTAG, "API Failed to Start");
                }
            });
        } else {
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.d(LOGTAG, "API Started Successfully");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d(LOGTAG, "API Failed to Start");
                }
            });

        }
        // Both modes deliver the same broadcast action. The Status inside it tells success apart
        // from timeout, and other status codes fall through the switch with no effect.
        smsVerificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            // In direct mode the broadcast already holds the full message text,
                            // and it goes to the callback unchanged, digits and surrounding words
                            // alike.
                            if (!ConsentMode) {
                               OtpMessage = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                Log.d(LOGTAG, "OtpMessage "+OtpMessage);
                                myFinish(OtpMessage);
                                break;
                            }
                            // In consent mode the broadcast holds only an intent for the system
                            // consent screen. Its outcome comes back to onActivityResult under
                            // SMS_CONSENT_REQUEST.
                            Intent ConsentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                            try {
                                startActivityForResult(ConsentIntent, SMS_CONSENT_REQUEST);
                            } catch (ActivityNotFoundException e) {
                            }
                            break;
                        // The retriever stopped waiting without a matching SMS. The callback
                        // receives "Timeout" and the activity closes.
                        case CommonStatusCodes.TIMEOUT:
                            Toast.makeText(context,"Timeout Please resend OtpRequest",Toast.LENGTH_SHORT).show();
                            myFinish("Timeout");
                            // This closes the activity even when no callback was set, the one case
                            // where myFinish would leave it open.
                            finish();
                    }
                }
            }
        };
        IntentFilter Smsintentfilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        Log.d(LOGTAG, "Message from Unity Intent" + Smsintentfilter);
        // Only Play services holds SEND_PERMISSION; from Android 13 on, the flag lets its broadcast in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsVerificationReceiver, Smsintentfilter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsVerificationReceiver, Smsintentfilter, SmsRetriever.SEND_PERMISSION, null);
        }
        Log.d(LOGTAG, "Message from Unity register" + smsVerificationReceiver);
    }
    
    public void GpsEnable(){
        Log.d(LOGTAG, "Message from Unity registerGpsEnable");
        // Asks for high-accuracy updates every 30 s, and at most every 5 s. The request is only
        // passed to checkLocationSettings, to test whether the current settings could serve it, so
        // no locations are delivered.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Makes the resolution dialog appear whenever the settings need changing.
        builder.setAlwaysShow(true);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).
                checkLocationSettings(builder.build());
        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    Log.d(LOGTAG, "Message from oncomplete api");
                    // Success means the current settings already meet the request, so the
                    // callback receives true at once.
                    task.getResult(ApiException.class);
                    GpsFinish(true);
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                Log.d(LOGTAG, "LocationSettingsStatusCodes");
                                ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                                // Ask the user to turn on location; the answer arrives in onActivityResult with request code 100
                                resolvableApiException.startResolutionForResult(GpsActivity, 100);
                            } catch (IntentSender.SendIntentException sendIntentException){
                            } catch (ClassCastException classCastException){
                            }
                            break;
                        // Any other failure, such as settings that cannot be changed, gives false.
                        default:
                            GpsFinish(false);
                    }
                }
            }
        });
    }


    /**
     * Receives the results of the two system screens this activity starts: the SMS consent screen
     * (SMS_CONSENT_REQUEST) and the location-settings dialog (100).
     */
    @Override public void onActivityResult(int RequestCode,int resultCode, Intent data) {
        super.onActivityResult(RequestCode,resultCode, data);
        Log.d(LOGTAG, "Message from Unity Result" + RequestCode);
        switch (RequestCode) {
            case SMS_CONSENT_REQUEST:
                if (resultCode == RESULT_OK) {
                    Log.d(LOGTAG, "Message from Unity Result" + resultCode);
                    // On approval the extra holds the whole SMS text, which goes to the callback
                    // as is.
                    OtpMessage = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.d(LOGTAG, "Message Received"+OtpMessage );
                    myFinish(OtpMessage);
                }
                else {
                    Log.d(LOGTAG, "Consent Cancelled" + resultCode);
                    // A refusal still ends the request: the callback receives the text "Consent
                    // Cancelled" in place of a message.
                    myFinish("Consent Cancelled");
                }
                break;
            case 100:
                // RESULT_OK means the user accepted the dialog and location is now on. Any other
                // code reports false.
                if (resultCode == RESULT_OK){
                    Log.d(LOGTAG, "Gps Enabled" + resultCode);
                    Toast.makeText(this, "Location Service Enabled", Toast.LENGTH_SHORT).show();
                    GpsFinish(true);
                }
                else{
                    Log.d(LOGTAG, "Gps Diabled");
                    Toast.makeText(this, "Location Service Disabled", Toast.LENGTH_SHORT).show();
                    GpsFinish(false);
                }

        }

    }

    @Override protected void onDestroy(){
        // The receiver exists only after the SMS path has run, so the GPS path and early exits
        // skip the unregister.
        if (smsVerificationReceiver != null) unregisterReceiver(smsVerificationReceiver);
        super.onDestroy();
    }

}
