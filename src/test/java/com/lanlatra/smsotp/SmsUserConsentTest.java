package com.lanlatra.smsotp;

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
        SmsUserConsent.mainActivity = unity;
    }

    /** Opens the bridge activity that the SmsUserConsent call just started. */
    private OnSmsConsentCallback bridge() {
        return Robolectric.buildActivity(OnSmsConsentCallback.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void retrieverModeHandsOnTheWholeSms() {
        SmsUserConsent.getInstance().GetSmsConsent(false, "", "hash11chars", results::add);
        OnSmsConsentCallback bridge = bridge();
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 5512 hash11chars"));
        assertEquals(List.of("Code 5512 hash11chars"), results);
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void consentModeHandsOnTheConsentedMessageOrTheCancel() {
        SmsUserConsent.getInstance().GetSmsConsent(true, "", "", results::add);
        OnSmsConsentCallback bridge = bridge();
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent.screen")));
        ShadowActivity.IntentForResult started = shadowOf(bridge).getNextStartedActivityForResult();
        assertEquals("consent.screen", started.intent.getAction());
        assertEquals(2014, started.requestCode);
        shadowOf(bridge).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 9034"));
        assertTrue(bridge.isFinishing());

        // The consent screen refused, on a new request.
        SmsUserConsent.getInstance().GetSmsConsent(true, "", "", results::add);
        bridge = bridge();
        bridge.onActivityResult(2014, Activity.RESULT_CANCELED, null);
        assertTrue(bridge.isFinishing());
        assertEquals(List.of("Code 9034", "Consent Cancelled"), results);
    }

    @Test
    public void timeoutShowsAToastAndClosesWithoutAnAnswer() {
        SmsUserConsent.getInstance().GetSmsConsent(false, "", "", results::add);
        OnSmsConsentCallback bridge = bridge();
        smsRetrieved(unity, CommonStatusCodes.TIMEOUT, new Intent());
        assertEquals("Timeout Please resend OtpRequest", ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void locationDialogAnswerGivesTrueOrFalse() {
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            SmsUserConsent.getInstance().GpsEnable(results::add);
            OnSmsConsentCallback bridge = bridge();
            bridge.onActivityResult(100, resultCode, null);
            assertTrue(bridge.isFinishing());
        }
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void smsListenerKeepsTheLastDigitsForTheNextCall() {
        SmsListener.OtpMessage = null;
        assertNull(SmsListener.instance().getMessage(unity));
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Order 12: your code is 483920"));
        assertEquals("483920", SmsListener.instance().getMessage(unity));
    }
}
