package elrino.plato.ludo.esmfamil.mafia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

/**
 * Plays the part of the phone's Play services app, which is absent under Robolectric.
 */
public class PlayServices {

    /** The SMS_RETRIEVED_ACTION broadcast, with the given status and extras (the SMS or the consent intent). */
    public static void smsRetrieved(Context context, int statusCode, Intent extras) {
        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
