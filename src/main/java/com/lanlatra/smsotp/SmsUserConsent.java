/*
 * Entry point for the host app. The static mainActivity must be set before either request method
 * is called, because both post to its UI thread and launch OnSmsConsentCallback from there. Each
 * method stores its callback in a static field of that activity class and passes the request in
 * intent extras, with "FunctionName" choosing the path. The result arrives later through the
 * callback, and errors while launching are only logged.
 */
package com.lanlatra.smsotp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class SmsUserConsent {

    /**
     * Created eagerly. Its methods use only static state, so this single instance just gives
     * callers an object to call them on.
     */
    private static final SmsUserConsent ourInstance = new SmsUserConsent();
    public static Activity mainActivity;
    protected static final String LOGTAG = "UnitySms";

    public static SmsUserConsent getInstance() {
        return ourInstance;
    }
    public interface SmsCallback{
        void SmsComplete(String Message);
    }

    public interface GpsCallback{
        void GpsComplete(boolean Enabled);
    }

    /**
     * The flag picks consent mode or direct retrieval, and Receiver becomes the optional sender
     * filter. All four values travel as intent extras to OnSmsConsentCallback.
     */
    public  void GetSmsConsent( final boolean smsconsent, final String Receiver, final String HashKey, final SmsCallback callback){
        /*
         * Get the context and call new intent from within Object class
         * */
        Log.d(LOGTAG, "SmsFunction: ");
        mainActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent();
                            Log.d(LOGTAG, "Inside Intent: ");
                            intent.setClass(mainActivity, OnSmsConsentCallback.class);
                            intent.putExtra("SmsConsent",smsconsent);
                            intent.putExtra("PhoneNumber",Receiver);
                            intent.putExtra("Hashcode",HashKey);
                            intent.putExtra("FunctionName","GetSmsConsent");
                            // The callback is stored before startActivity so it is in place when
                            // the activity's onCreate runs. A second call before the first result
                            // replaces it.
                            OnSmsConsentCallback.SmsConsentCallback = callback;
                            mainActivity.startActivity(intent);
                            Log.d(LOGTAG, "After callback ");
                        }  catch (Exception e) {
                            e.printStackTrace();
                            Log.i(LOGTAG, "Error: " + e);
                        }
                    }
                }
        );

    }


    public  void GpsEnable( final GpsCallback callback){
        /*
         * Get the context and call new intent from within Object class
         * */
        Log.d(LOGTAG, "GpsFunction: ");
        mainActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent();
                            Log.d(LOGTAG, "Inside Intent: ");
                            intent.setClass(mainActivity, OnSmsConsentCallback.class);
                            intent.putExtra("FunctionName","GpsEnable");
                            // Set before launch for the same reason as the SMS callback. Only
                            // "FunctionName" is sent, because the GPS path needs no other extras.
                            OnSmsConsentCallback.GpsCallback = callback;
                            mainActivity.startActivity(intent);
                            Log.d(LOGTAG, "After callback ");
                        }  catch (Exception e) {
                            e.printStackTrace();
                            Log.i(LOGTAG, "Error: " + e);
                        }
                    }
                }
        );

    }


    }
