/*
 * A singleton that callers use to start OnResultCallback for one of four requests. Each method
 * posts to mainActivity's UI thread and builds an explicit Intent whose FunctionName extra selects
 * the branch in OnResultCallback.onCreate. Where the request has a callback, the caller's callback
 * goes into the matching static field there before the activity starts. The nested interfaces are
 * the callback shapes, each invoked once with a string or boolean result.
 */
package com.elsaren.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * class that holds functions and interface
 */

public class Plugin {
    /**
     * Must be assigned before any request method runs, since every one dereferences it to post
     * work and start the activity.
     */
    public static Activity mainActivity;
    protected static final String LOGTAG = "UnityResult";
    private static final Plugin ourInstance = new Plugin();

    /**
     * Returns the single eagerly created instance; the class keeps no per-instance state.
     */
    public static Plugin getInstance() {
        return ourInstance;
    }

    /**
     * SmsConsent picks consent mode over retriever mode. An empty or null PhoneNumber lets consent
     * mode accept a message from any sender.
     */
    public void SMSVerification(final boolean SmsConsent, final String PhoneNumber, final SmsCallback callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, OnResultCallback.class);
                    intent.putExtra("SmsConsent", SmsConsent);
                    intent.putExtra("PhoneNumber", PhoneNumber);
                    intent.putExtra("FunctionName", "GetSmsConsent");
                    // Stored before startActivity so the field is in place when the new activity's
                    // onCreate runs; a second call before the first completes replaces it.
                    OnResultCallback.SmsConsentCallback = callback;
                    mainActivity.startActivity(intent);
                    Log.d(LOGTAG, "Sms Activity Started ");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(LOGTAG, "Error: " + e);
                }
            }
        });
    }

    public void GpsEnable(final GpsCallback callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, OnResultCallback.class);
                    intent.putExtra("FunctionName", "GpsEnable");
                    OnResultCallback.GpsCallback = callback;
                    mainActivity.startActivity(intent);
                    Log.d(LOGTAG, "Gps Activity Started ");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(LOGTAG, "Error: " + e);
                }
            }
        });
    }

    public void payUsingUpi(final String name, final String upiId, final String note, final String amount, final UpiCallback callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, OnResultCallback.class);
                    intent.putExtra("FunctionName", "payUsingUpi");
                    intent.putExtra("UpiName", name);
                    intent.putExtra("UpiId", upiId);
                    intent.putExtra("UpiNote", note);
                    intent.putExtra("UpiAmount", amount);
                    OnResultCallback.UpiCallback = callback;
                    mainActivity.startActivity(intent);
                    Log.d(LOGTAG, "Upi Activity Started ");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(LOGTAG, "Error: " + e);
                }
            }
        });
    }

    /**
     * Sets no callback, so the caller learns nothing about the outcome.
     */
    public void OpenSettings() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, OnResultCallback.class);
                    intent.putExtra("FunctionName", "Settings");
                    mainActivity.startActivity(intent);
                    Log.d(LOGTAG, "Settings Activity Started ");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(LOGTAG, "Error: " + e);
                }
            }
        });
    }

    public interface SmsCallback {
        /**
         * Receives the SMS text, or "Timeout" or "Consent Cancelled".
         */
        void SmsComplete(String myResult);
    }

    public interface GpsCallback {
        /**
         * Receives true when location settings are satisfied, false otherwise.
         */
        void GpsComplete(boolean myResult);
    }

    public interface UpiCallback {
        void UpiComplete(String myResult);
    }
}
