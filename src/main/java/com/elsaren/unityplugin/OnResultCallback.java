/*
 * Runs as a short-lived Activity that Plugin starts to carry out one request and report back
 * through a static callback. onCreate reads the FunctionName extra and dispatches to one of four
 * requests: SMS retrieval or user consent, a location-settings check, a UPI payment chooser, or
 * the app-details settings page. Results arrive through the SmsRetriever broadcast receiver, the
 * settings Task listener, or onActivityResult keyed by request code. Each path ends in myFinish,
 * GpsFinish or UpiFinish, which fire the callback Plugin stored, clear it so it fires at most
 * once, and close the activity.
 */
package com.elsaren.unityplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class OnResultCallback extends Activity {

    public static final String LOGTAG = "UnityResult";
    /**
     * Request codes that onActivityResult switches on; they must stay distinct from each other,
     * from UPI_PAYMENT and from the 100 used for location resolution, or a result would land in
     * the wrong case.
     */
    private static final int OpenSettingsRequest = 1991;
    private static final int SMS_CONSENT_REQUEST = 2014;
    /**
     * Plugin sets these static fields just before starting this activity, and the new instance
     * reads them; each is cleared after one use by its finish helper.
     */
    public static Plugin.UpiCallback UpiCallback;
    public static Plugin.SmsCallback SmsConsentCallback;
    public static Plugin.GpsCallback GpsCallback;
    /**
     * Holds the last SMS text delivered by either the retriever or the consent path.
     */
    public static String OtpMessage;
    final int UPI_PAYMENT = 0;
    final Activity activity;
    LocationRequest locationRequest;
    /**
     * Copied from the launching Intent's extras in onCreate; the UPI fields feed payUsingUpi and
     * ReceiverNumber feeds SmsConsent.
     */
    String UpiAmount, UpiNote, UpiId, UpiName, ReceiverNumber;
    /**
     * ConsentMode selects both which API SmsConsent starts and how the receiver treats a
     * successful broadcast; AppSettings becomes true only when the settings screen returns
     * RESULT_OK.
     */
    boolean ConsentMode, AppSettings = false;
    /**
     * Handed to startResolutionForResult inside the Task listener; onCreate assigns it before
     * calling GpsEnable.
     */
    Activity GpsActivity;
    /**
     * Stays null unless SmsConsent registers it, which is what onDestroy checks before
     * unregistering.
     */
    private BroadcastReceiver smsVerificationReceiver;

    /**
     * No-argument constructor, so Android can instantiate the activity from the explicit Intent.
     */
    public OnResultCallback() {
        activity = null;
    }

    /**
     * Delivers the SMS result once: it calls the callback, clears it so later broadcast or
     * activity results do nothing, then finishes. With no callback set, it returns without
     * finishing, so the activity stays open.
     */
    void myFinish(String message) {
        if (SmsConsentCallback != null) {
            SmsConsentCallback.SmsComplete(message);
            Log.i(LOGTAG, "SmsReceived");
            SmsConsentCallback = null;
        } else return;
        finish();
    }


    /**
     * Same once-only pattern as myFinish, for the location outcome: true when settings were
     * already met or the user accepted the dialog.
     */
    void GpsFinish(boolean result) {
        if (GpsCallback != null) {
            GpsCallback.GpsComplete(result);
            Log.i(LOGTAG, "GpsReceived" + result);
            GpsCallback = null;
        } else return;
        finish();
    }

    /**
     * Same once-only pattern, passing the UPI app's response string or the cancellation text.
     */
    void UpiFinish(String message) {
        if (UpiCallback != null) {
            UpiCallback.UpiComplete(message);
            Log.i(LOGTAG, "Received" + message);
            UpiCallback = null;
        } else return;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreateBundle");
        Intent intent = getIntent();
        // Every extra is read up front whatever the request; extras a request did not set come
        // back null, or false for SmsConsent.
        boolean SmsConsent = getIntent().getExtras().getBoolean("SmsConsent");
        ReceiverNumber = getIntent().getExtras().getString("PhoneNumber");
        String FunctionName = getIntent().getExtras().getString("FunctionName");
        UpiName = getIntent().getExtras().getString("UpiName");
        UpiId = getIntent().getExtras().getString("UpiId");
        UpiNote = getIntent().getExtras().getString("UpiNote");
        UpiAmount = getIntent().getExtras().getString("UpiAmount");
        ConsentMode = SmsConsent;
        Log.i(LOGTAG, "SmsConsent Value " + SmsConsent);
        // dispatch on the function requested by the plugin
        if (intent == null) {
            myFinish("1");
        } else if (FunctionName.equals("GetSmsConsent")) {
            SmsConsent();
        } else if (FunctionName.equals("GpsEnable")) {
            // Assigned before GpsEnable because the asynchronous listener later needs an Activity
            // to launch the resolution dialog.
            GpsActivity = this;
            GpsEnable();
        } else if (FunctionName.equals("payUsingUpi")) {
            payUsingUpi();
        } else if (FunctionName.equals("Settings")) {
            // This request has no callback, so it reports nothing back to Plugin.
            OpenSettings();
        }
    }

    /**
     * To Get Otp Using Sms Consent
     */
    public void SmsConsent() {       // this method is for SmsConsent to verify phone
        if (ConsentMode) {  //condition to check what are the things we can use to fetch the OTP
            if ("".equals(ReceiverNumber))  // this is for users that did not specify no
            {
                // A null sender makes startSmsUserConsent accept a message from any number instead
                // of one specific sender.
                ReceiverNumber = null;
            }
            Task<Void> task = SmsRetriever.getClient(this).startSmsUserConsent(ReceiverNumber);  // this is google's API call
            task.addOnSuccessListener(new OnSuccessListener<Void>() {  // function to check whether Google's call was successful or failed
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(LOGTAG, "API Started Successfully");
                }
            });
            task.addOnFailureListener(new OnFailureListener() { // function to check whether Google's call was successful or failed
                @Override
                public void onFailure(Exception e) {
                    Log.d(LOGTAG, "API Failed to Start");
                }
            });
        } else {
            // In retriever mode the message body arrives directly in the broadcast, with no user
            // prompt.
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();  // this is google's API call
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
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
        // Handles both modes. In retriever mode the SMS text is in the extras. In consent mode the
        // extras carry a consent Intent that must be launched for the user to approve, and the
        // text then arrives in onActivityResult under SMS_CONSENT_REQUEST.
        smsVerificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);   // Function call of google
                    /* For Switch case for the status that we receive
                     * case1 - Success
                     * case2 - Timeout*/
                    switch (smsRetrieverStatus.getStatusCode()) {
                        //case 0- Success
                        case(CommonStatusCodes.SUCCESS):{
                            if (!ConsentMode) {

                            /*Calling OTP READER method and putting the message received as OTP*/

                                OtpMessage = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                Log.d(LOGTAG, "OtpMessage received");
                                myFinish(OtpMessage);
                            } else {
                                Intent messageIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                                try {
                                    // The user's choice returns to the SMS_CONSENT_REQUEST case;
                                    // if no activity handles the Intent, the exception is caught
                                    // and ignored.
                                    startActivityForResult(messageIntent, SMS_CONSENT_REQUEST);
                                } catch (ActivityNotFoundException e) {
                                }

                            }
                            break;
                        }
                        //case 15 - timeout
                        case(CommonStatusCodes.TIMEOUT):{
                            Toast.makeText(context, "Timeout Please resend OtpRequest", Toast.LENGTH_SHORT).show();
                            // myFinish finishes only when a callback is set; the following finish
                            // closes the activity in either case.
                            myFinish("Timeout");
                            finish();
                            break;
                        }
                    }
                }
            }
        };

        // The receiver is registered after the API call starts and stays registered until
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only Play services holds SEND_PERMISSION; from Android 13 on, the flag lets its broadcast in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
        Log.d(LOGTAG, "Registered Receiver");
    }

    /*Function to enable the locations by calling an dialog to ask a user to enable the location settings*/
    public void GpsEnable() {
        /*Creating a LocationRequest to set the requirements*/
        locationRequest = LocationRequest.create();
        // These 30 s and 5 s intervals only describe the request whose settings are checked; no
        // location updates are requested here.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        /*Creating location request and passing it as a parameter of locationsettings*/
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            /*OnCompleteListener will run the process and give an response back which result we are waiting for*/
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows the task's ApiException, so success goes straight to
                    // GpsFinish(true) and any failure falls into the status switch.
                    task.getResult(ApiException.class);
                    GpsFinish(true);
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED: {
                            try {
                                ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                                // The dialog's outcome returns to onActivityResult under request
                                // code 100, which calls GpsFinish. If launching fails or the cast
                                // fails, the exception is caught and nothing is reported.
                                resolvableApiException.startResolutionForResult(GpsActivity, 100);
                            } catch (IntentSender.SendIntentException sendEx) {
                            } catch (ClassCastException ex) {

                            }
                            break;
                        }
                        default:
                            // Any other status code reports false at once, with no dialog.
                            GpsFinish(false);
                    }
                }
            }
        });
    }

    void payUsingUpi() {
        // Building the upi url
        Uri urilink = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", UpiId)
                .appendQueryParameter("pn", UpiName)
                .appendQueryParameter("tn", UpiNote)
                .appendQueryParameter("am", UpiAmount)
                .appendQueryParameter("cu", "INR")
                .build();


        Intent UpiIntent = new Intent(Intent.ACTION_VIEW);
        UpiIntent.setData(urilink);

        // Choose app and open it By displaying all installed UPI apps
        Intent chooser = Intent.createChooser(UpiIntent, "Pay with");

        // check if intent resolves
        if (chooser.resolveActivity(getPackageManager()) != null) {
            // The chosen UPI app's result returns to the UPI_PAYMENT case in onActivityResult.
            startActivityForResult(chooser, UPI_PAYMENT);
        } else {
            // With no matching app, no callback fires and the activity remains open.
            Toast.makeText(this, "No UPI app found, please install one to continue", Toast.LENGTH_SHORT).show();
        }
    }

    void OpenSettings() {
        // Produces a URI such as package:<this app's package>, which the details-settings action
        // needs in order to open this app's page.
        Uri packageUri = Uri.fromParts("package", getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Log.d(LOGTAG, "PackageName " + getPackageName());
        intent.setData(packageUri);
        // The return from the settings screen lands in the OpenSettingsRequest case.
        startActivityForResult(intent, OpenSettingsRequest);
    }

    /**
     * @param requestCode you can find whats the function that called onActivityResult fuction in this switch
     *                    resultcode will give the status of the request
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case must match the code used when its activity or resolution was started; 100
        // pairs with startResolutionForResult in GpsEnable.
        switch (requestCode) {

            case UPI_PAYMENT: {
                // Any other result code counts as a cancellation. With an accepted code but null
                // data, nothing is reported and the activity stays open.
                if ((RESULT_OK == resultCode) || (resultCode == 11)) {   // checking for success or not
                    if (data != null) {
                        // The response extra is passed to the callback as-is and may be null.
                        String response = data.getStringExtra("response");

                        Log.d("UPI", "onActivityResult: " + response);
                        UpiFinish(response);

                    }
                } else {
                    //when user simply back without payment
                    Log.d("UPI", "Payment cancelled");
                    UpiFinish("Payment Cancelled");
                }
                break;

            }
            case (100): {
                if (resultCode == RESULT_OK) {
                    // All required changes were successfully made
                    Log.d(LOGTAG, "Gps Enabled" + resultCode);
                    Toast.makeText(this, "Location Service Enabled", Toast.LENGTH_SHORT).show();
                    GpsFinish(true);
                } else {
                    Log.d(LOGTAG, "Gps Disabled");
                    Toast.makeText(this, "Location Service Disabled", Toast.LENGTH_SHORT).show();
                    GpsFinish(false);
                    // The user was asked to change settings, but chose not to
                }
                break;
            }
            case (OpenSettingsRequest): {
                if (resultCode == RESULT_OK) {
                    Log.d(LOGTAG, "Opened App Settings" + resultCode);
                    // On RESULT_OK the activity stays open and only the flag is recorded; any
                    // other result closes it.
                    AppSettings = true;
                } else {
                    //Close this activity if settings weren't opened
                    Log.d(LOGTAG, "AppSettings closed");
                    finish();
                }
                break;
            }
            case (SMS_CONSENT_REQUEST): {
                if (resultCode == RESULT_OK) {
                    // Get SMS message content
                    OtpMessage = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.d(LOGTAG, "Message Received");
                    myFinish(OtpMessage);
                } else {
                    // Consent canceled
                    Log.d(LOGTAG, "Consent Cancelled" + resultCode);
                    myFinish("Consent Cancelled");
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only the SMS request creates the receiver, so other requests skip unregistering.
        if (smsVerificationReceiver != null) unregisterReceiver(smsVerificationReceiver);
        super.onDestroy();
    }
}
