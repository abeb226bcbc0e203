/*
 * Exercises Plugin's Unity-facing calls under Robolectric. Each call starts an OnResultCallback
 * bridge activity from the Unity activity. The test opens that bridge, feeds it broadcasts or
 * activity results through the PlayServices helpers, and checks what reaches the callback in
 * results. It covers SMS retrieval with and without user consent, timeout, the location check, UPI
 * payment and the app settings screen.
 */
package com.elsaren.unityplugin;

import static elrino.plato.ludo.esmfamil.mafia.PlayServices.awaitAnswer;
import static elrino.plato.ludo.esmfamil.mafia.PlayServices.forgedSmsRetrieved;
import static elrino.plato.ludo.esmfamil.mafia.PlayServices.readMetaData;
import static elrino.plato.ludo.esmfamil.mafia.PlayServices.smsRetrieved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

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
public class PluginTest {

    private final List<Object> results = new ArrayList<>();
    private Activity unity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Plugin starts its bridge from this static activity, so it must be set before any call,
        // and the started Intent is read back from it.
        Plugin.mainActivity = unity;
        readMetaData(unity);
    }

    /** Opens the bridge activity that the Plugin call just started. */
    private OnResultCallback bridge() {
        return Robolectric.buildActivity(OnResultCallback.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void retrieverModeHandsOnTheWholeSms() {
        // Consent is off and the number is empty; the whole SMS text, including what follows the
        // code, is expected as the answer.
        Plugin.getInstance().SMSVerification(false, "", results::add);
        OnResultCallback bridge = bridge();
        // Another app's broadcast does not reach the bridge.
        forgedSmsRetrieved(unity, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 0000"));
        assertTrue(results.isEmpty());
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 4821 abc"));
        // There is exactly one answer, and the bridge finishes once it has answered.
        assertEquals(List.of("Your code is 4821 abc"), results);
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void consentModeHandsOnTheConsentedMessageOrTheCancel() {
        Plugin.getInstance().SMSVerification(true, "+15550100", results::add);
        OnResultCallback bridge = bridge();
        // In consent mode the broadcast carries the consent screen's Intent instead of the
        // message, and the bridge starts that Intent for result.
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent.screen")));
        ShadowActivity.IntentForResult started = shadowOf(bridge).getNextStartedActivityForResult();
        assertEquals("consent.screen", started.intent.getAction());
        // The cancel case below sends this same request code back directly.
        assertEquals(2014, started.requestCode);
        shadowOf(bridge).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 9034"));
        assertTrue(bridge.isFinishing());

        // The consent screen refused, on a new request.
        Plugin.getInstance().SMSVerification(true, "+15550100", results::add);
        bridge = bridge();
        // A cancelled consent screen answers the fixed text "Consent Cancelled" and still finishes
        // the bridge.
        bridge.onActivityResult(2014, Activity.RESULT_CANCELED, null);
        assertTrue(bridge.isFinishing());
        assertEquals(List.of("Code 9034", "Consent Cancelled"), results);
    }

    @Test
    public void timeoutShowsAToastAndAnswersTimeout() {
        Plugin.getInstance().SMSVerification(false, "", results::add);
        OnResultCallback bridge = bridge();
        smsRetrieved(unity, CommonStatusCodes.TIMEOUT, new Intent());
        // A timeout both shows the toast and answers "Timeout".
        assertEquals("Timeout Please resend OtpRequest", ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.isFinishing());
        assertEquals(List.of("Timeout"), results);
    }

    @Test
    public void failedLocationCheckGivesFalseAndTheDialogAnswerGivesTrueOrFalse() throws InterruptedException {
        Plugin.getInstance().GpsEnable(results::add);
        OnResultCallback bridge = bridge();
        // Play services is absent here, so the settings check fails with SERVICE_INVALID.
        awaitAnswer(results);
        // Without Play services the check answers false exactly once, and the bridge finishes.
        assertEquals(List.of(false), results);
        assertTrue(bridge.isFinishing());

        // The location dialog's answer, which a RESOLUTION_REQUIRED check asks for.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // The callback is set again before each simulated answer, so each result reaches
            // results whatever the bridge does with it afterwards.
            OnResultCallback.GpsCallback = results::add;
            // Request code 100 carries the location dialog's answer: RESULT_OK gives true and
            // RESULT_CANCELED gives false.
            bridge.onActivityResult(100, resultCode, null);
        }
        assertEquals(List.of(false, true, false), results);
    }

    @Test
    public void upiPaysThroughTheChosenApp() {
        Plugin.getInstance().payUsingUpi("Shop", "shop@upi", "Order 12", "49.00", results::add);
        // Nothing here resolves the chooser.
        bridge();
        // No activity can handle the chooser, so the toast is shown and nothing more is started
        // from the Unity activity.
        assertEquals("No UPI app found, please install one to continue", ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(unity).getNextStartedActivity());

        // The device's chooser, listing its UPI apps.
        ComponentName chooserActivity = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering a chooser activity with a matching filter makes the chooser Intent resolve,
        // so the bridge can start it for result.
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(chooserActivity);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(chooserActivity, filter);
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Plugin.getInstance().payUsingUpi("Shop", "shop@upi", "Order 12", "49.00", results::add);
            OnResultCallback bridge = bridge();
            ShadowActivity.IntentForResult chooser = shadowOf(bridge).getNextStartedActivityForResult();
            Intent pay = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The wrapped UPI Intent carries the payee address, name, note and amount as passed,
            // plus currency INR; the at sign and the space are percent-encoded.
            assertEquals(Uri.parse("upi://pay?pa=shop%40upi&pn=Shop&tn=Order%2012&am=49.00&cu=INR"), pay.getData());
            // The same "response" extra comes back with both codes. Only RESULT_OK passes it on;
            // RESULT_CANCELED answers "Payment Cancelled".
            shadowOf(bridge).receiveResult(chooser.intent, resultCode,
                    new Intent().putExtra("response", "txnId=T1&Status=SUCCESS"));
        }
        assertEquals(List.of("txnId=T1&Status=SUCCESS", "Payment Cancelled"), results);
    }

    @Test
    public void openSettingsShowsTheAppsDetails() {
        Plugin.getInstance().OpenSettings();
        ShadowActivity.IntentForResult settings = shadowOf(bridge()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for the app's own package.
        assertEquals(Uri.parse("package:elrino.plato.ludo.esmfamil.mafia"), settings.intent.getData());
    }
}
