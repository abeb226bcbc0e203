/*
 * Runs the same scenarios as PluginTest against SmsUserConsent and its OnSmsConsentCallback
 * bridge, whose GetSmsConsent also takes a third string. It also tests SmsListener, which pulls
 * just the numeric code out of an SMS and keeps it in a static field until asked.
 */
package com.lanlatra.smsotp;

import static elrino.plato.ludo.esmfamil.mafia.PlayServices.awaitAnswer;
import static elrino.plato.ludo.esmfamil.mafia.PlayServices.forgedSmsRetrieved;
import static elrino.plato.ludo.esmfamil.mafia.PlayServices.readMetaData;
import static elrino.plato.ludo.esmfamil.mafia.PlayServices.smsRetrieved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsUserConsentTest {

    private final List<Object> results = new ArrayList<>();
    private Activity unity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // SmsUserConsent starts its bridge from this static activity, so it must be set before any
        // call.
        SmsUserConsent.mainActivity = unity;
        readMetaData(unity);
    }

    /** Opens the bridge activity that the SmsUserConsent call just started. */
    private OnSmsConsentCallback bridge() {
        return Robolectric.buildActivity(OnSmsConsentCallback.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void retrieverModeHandsOnTheWholeSms() {
        // Retriever mode with "hash11chars" as the third argument; the whole message, hash
        // included, is expected back unchanged.
        SmsUserConsent.getInstance().GetSmsConsent(false, "", "hash11chars", results::add);
        OnSmsConsentCallback bridge = bridge();
        // Another app's broadcast does not reach the bridge.
        forgedSmsRetrieved(unity, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 0000"));
        assertTrue(results.isEmpty());
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 5512 hash11chars"));
        assertEquals(List.of("Code 5512 hash11chars"), results);
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void consentModeHandsOnTheConsentedMessageOrTheCancel() {
        SmsUserConsent.getInstance().GetSmsConsent(true, "", "", results::add);
        OnSmsConsentCallback bridge = bridge();
        // The broadcast carries only the consent screen's Intent, which the bridge starts for
        // result.
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent.screen")));
        ShadowActivity.IntentForResult started = shadowOf(bridge).getNextStartedActivityForResult();
        assertEquals("consent.screen", started.intent.getAction());
        // This is the same request code that the Plugin bridge uses.
        assertEquals(2014, started.requestCode);
        shadowOf(bridge).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 9034"));
        assertTrue(bridge.isFinishing());

        // The consent screen refused, on a new request.
        SmsUserConsent.getInstance().GetSmsConsent(true, "", "", results::add);
        bridge = bridge();
        // A cancel with the request code alone and no data answers "Consent Cancelled".
        bridge.onActivityResult(2014, Activity.RESULT_CANCELED, null);
        assertTrue(bridge.isFinishing());
        assertEquals(List.of("Code 9034", "Consent Cancelled"), results);
    }

    @Test
    public void timeoutShowsAToastAndAnswersTimeout() {
        SmsUserConsent.getInstance().GetSmsConsent(false, "", "", results::add);
        OnSmsConsentCallback bridge = bridge();
        smsRetrieved(unity, CommonStatusCodes.TIMEOUT, new Intent());
        // A timeout both shows the toast and answers "Timeout".
        assertEquals("Timeout Please resend OtpRequest", ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.isFinishing());
        assertEquals(List.of("Timeout"), results);
    }

    @Test
    public void failedLocationCheckGivesFalseAndTheDialogAnswerGivesTrueOrFalse() throws InterruptedException {
        SmsUserConsent.getInstance().GpsEnable(results::add);
        OnSmsConsentCallback bridge = bridge();
        // Play services is absent here, so the settings check fails with SERVICE_INVALID.
        awaitAnswer(results);
        // Without Play services the check answers false exactly once, and the bridge finishes.
        assertEquals(List.of(false), results);
        assertTrue(bridge.isFinishing());

        // The location dialog's answer, which a RESOLUTION_REQUIRED check asks for.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            OnSmsConsentCallback.GpsCallback = results::add;
            // Request code 100 maps RESULT_OK to true and RESULT_CANCELED to false.
            bridge.onActivityResult(100, resultCode, null);
        }
        assertEquals(List.of(false, true, false), results);
    }

    @Test
    public void smsListenerKeepsTheCodeForTheNextCall() {
        // OtpMessage is static, so it is cleared to keep codes from earlier tests out.
        SmsListener.OtpMessage = null;
        assertNull(SmsListener.instance().getMessage(unity));
        // Both calls return null while no code has arrived. Each one leaves a receiver waiting,
        // and the check below expects these receivers to be gone after the broadcast.
        assertNull(SmsListener.instance().getMessage(unity));
        // Another app's broadcast is not taken.
        forgedSmsRetrieved(unity, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 111111"));
        // The forged broadcast leaves OtpMessage null.
        assertNull(SmsListener.OtpMessage);
        // The code, not the digits of the name or of the app hash that ends the SMS.
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Mafia2 code 483920 FA+12/CX9VSu"));
        // Each call's receiver is gone once the broadcast has come.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // The next call returns the code that the broadcast stored in OtpMessage.
        assertEquals("483920", SmsListener.instance().getMessage(unity));
    }
}
