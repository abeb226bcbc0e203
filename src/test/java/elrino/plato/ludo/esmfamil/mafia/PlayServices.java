/*
 * Simulates, inside a Robolectric test, the broadcasts and timing that the Play services app would
 * supply on a device. Both broadcast helpers go through send, which builds the
 * SMS_RETRIEVED_ACTION intent, adds a Status extra and then drains the main looper so receivers
 * have run by the time the helper returns. awaitAnswer polls that same looper for answers from
 * other threads. readMetaData has to run before any library call that could happen off the main
 * thread.
 */
package elrino.plato.ludo.esmfamil.mafia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Plays the part of the phone's Play services app, which is absent under Robolectric.
 */
public class PlayServices {

    /** The SMS_RETRIEVED_ACTION broadcast, with the given status and extras (the SMS or the consent intent). */
    public static void smsRetrieved(Context context, int statusCode, Intent extras) {
        // This differs from forgedSmsRetrieved only in the permission that sendBroadcast receives
        // as its second argument.
        send(context, statusCode, extras, SmsRetriever.SEND_PERMISSION);
    }

    /** The same broadcast from another app, which lacks Play services' SEND_PERMISSION. */
    public static void forgedSmsRetrieved(Context context, Intent extras) {
        // The status is always SUCCESS, so the null permission is the only difference a receiver
        // can observe.
        send(context, CommonStatusCodes.SUCCESS, extras, null);
    }

    private static void send(Context context, int statusCode, Intent extras, String permission) {
        // putExtras copies the caller's extras first and EXTRA_STATUS is added afterwards, so a
        // status key inside extras would be overwritten.
        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode)), permission);
        // Delivery waits on the main looper, and idling it runs the receivers before this returns,
        // so callers can inspect their effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a call to the absent app has failed and its answer has reached the main thread. */
    public static void awaitAnswer(List<?> results) throws InterruptedException {
        // At most 500 passes of 10 ms, about five seconds, after which it returns silently even if
        // results is still empty. Callers read the list themselves.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The library reads the app's Play services meta-data once per process and keeps what it read.
     * Read it here, while the test's app is up, not on the library's thread after a test has ended.
     */
    public static void readMetaData(Context context) {
        // The result is discarded, because the call is made only for its side effect of reading
        // the meta-data while the Context is live.
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
    }
}
