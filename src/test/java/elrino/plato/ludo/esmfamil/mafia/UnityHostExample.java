/*
 * Drives each plug-in entry point in a single Robolectric test, in the order the game would, and
 * prints each answer instead of asserting it. One host Activity is shared through the plug-ins'
 * static mainActivity fields. Each entry starts a helper activity, which opened() builds from the
 * recorded intent, and the test then feeds that activity the broadcast or activity result it waits
 * for. finished() follows each SMS step so that receivers left over from one step do not also
 * receive the next step's broadcast. Asynchronous answers are collected by polling the main looper
 * with a bounded wait.
 */
package elrino.plato.ludo.esmfamil.mafia;

import static elrino.plato.ludo.esmfamil.mafia.PlayServices.awaitAnswer;
import static elrino.plato.ludo.esmfamil.mafia.PlayServices.smsRetrieved;
import static org.robolectric.Shadows.shadowOf;

import agency.deema.sdk.Video;
import agency.deema.sdk.VideoOrientation;
import agency.deema.sdk.vast.DeemaPlayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elsaren.unityplugin.Plugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.lanlatra.smsotp.SmsListener;
import com.lanlatra.smsotp.SmsUserConsent;
import com.sun.net.httpserver.HttpServer;

import elrino.plato.ludo.esmfamil.mafia2.PushNotificationChannelCreator;
import elrino.plato.ludo.esmfamil.mafia2.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the Unity side, which hosts these plug-ins and is not rebuilt here. A plain
 * Activity stands for the game's activity; each entry is called as the game calls it and what it
 * gives back is printed. The phone's Play services app is absent under Robolectric, so its part
 * (the SMS broadcast and the consent screen's answer) is played here, and the ad server's VAST
 * document is handed in with its media file served on loopback.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Host for every call. Its shadow records the activities each plug-in starts, and opened()
     * reads them from there.
     */
    private Activity unity;
    /**
     * The video listener sets this on either download outcome, and the polling loop in run() waits
     * on it.
     */
    private boolean downloaded;

    /** Opens the activity that the last call started, as Android would. */
    private Activity opened() throws ClassNotFoundException {
        // Takes the oldest start recorded on the host that has not been taken yet. A started
        // intent without a component would throw here.
        Intent intent = shadowOf(unity).getNextStartedActivity();
        System.out.println("  opens " + intent.getComponent().getClassName());
        // Reflection builds the named class with the same intent and runs it through setup(), so
        // its creation sees the extras the plug-in put there.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Android drops a finished activity's receivers; Robolectric keeps them until told. */
    private void finished() {
        // This clears every receiver on the application, not only those of the finished activity,
        // so each later step must register its receivers after this call.
        shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
    }

    private Intent sms(String text) {
        return new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
    }

    @Test
    public void run() throws Exception {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-ins read the host from these static fields, which is why their started
        // activities appear on the host's shadow.
        Plugin.mainActivity = unity;
        SmsUserConsent.mainActivity = unity;
        PlayServices.readMetaData(unity);

        PushNotificationChannelCreator.getInstance().createNotificationChannels(unity);
        // The channel id is looked up literally. If it was not created, channel is null and the
        // next line throws.
        NotificationChannel channel = unity.getSystemService(NotificationManager.class).getNotificationChannel("bazinga");
        System.out.println("createNotificationChannels: " + channel.getId() + " in " + channel.getGroup() + ", sound " + channel.getSound());

        System.out.println("Plugin.SMSVerification, retriever mode:");
        Plugin.getInstance().SMSVerification(false, "", r -> System.out.println("  callback: " + r));
        opened();
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, sms("<#> Your code is 4821 FA+9qCX9VSu"));
        finished();

        System.out.println("Plugin.SMSVerification, consent mode:");
        Plugin.getInstance().SMSVerification(true, "", r -> System.out.println("  callback: " + r));
        Activity bridge = opened();
        // In consent mode the broadcast carries no text, only a consent intent, which the bridge
        // activity then launches for a result.
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent.screen")));
        // The bridge, not the host, starts the consent screen, so the bridge's shadow is the one
        // queried.
        ShadowActivity.IntentForResult consent = shadowOf(bridge).getNextStartedActivityForResult();
        System.out.println("  starts the consent screen for request " + consent.requestCode + "; the user allows it");
        // Plays the user's approval: RESULT_OK with the SMS in EXTRA_SMS_MESSAGE, matched back to
        // the request code printed above.
        shadowOf(bridge).receiveResult(consent.intent, Activity.RESULT_OK, sms("Your code is 7731"));
        finished();

        System.out.println("SmsUserConsent.GetSmsConsent, retriever mode:");
        SmsUserConsent.getInstance().GetSmsConsent(false, "", "FA+9qCX9VSu", r -> System.out.println("  callback: " + r));
        opened();
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, sms("<#> Code 5512 FA+9qCX9VSu"));
        finished();

        // No helper activity is opened in this step. Both reads use the host as context, with one
        // broadcast between them.
        System.out.println("SmsListener.getMessage before an SMS: " + SmsListener.instance().getMessage(unity));
        smsRetrieved(unity, CommonStatusCodes.SUCCESS, sms("<#> Your code is 483920"));
        System.out.println("SmsListener.getMessage after an SMS: " + SmsListener.instance().getMessage(unity));
        finished();

        // Play services is absent here, so the location-settings check fails and answers false.
        System.out.println("Plugin.GpsEnable:");
        // The plug-in answers asynchronously, so this list stays empty until the callback adds its
        // value.
        List<Boolean> gps = new ArrayList<>();
        Plugin.getInstance().GpsEnable(gps::add);
        opened();
        // If no answer arrives within awaitAnswer's limit, the list prints empty rather than
        // failing the test.
        awaitAnswer(gps);
        System.out.println("  callback: " + gps);
        System.out.println("SmsUserConsent.GpsEnable:");
        // Emptied so that awaitAnswer waits for the second plug-in's answer instead of returning
        // at once on the first one.
        gps.clear();
        SmsUserConsent.getInstance().GpsEnable(gps::add);
        opened();
        awaitAnswer(gps);
        System.out.println("  callback: " + gps);

        System.out.println("Plugin.payUsingUpi, through the device's chooser:");
        // Robolectric's package manager has no chooser, so one is registered under the platform's
        // ChooserActivity name with an ACTION_CHOOSER filter. Without it, no activity resolves for
        // ACTION_CHOOSER.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        Plugin.getInstance().payUsingUpi("Shop", "shop@upi", "Order 12", "49.00", r -> System.out.println("  callback: " + r));
        bridge = opened();
        ShadowActivity.IntentForResult pay = shadowOf(bridge).getNextStartedActivityForResult();
        // The chooser's EXTRA_INTENT holds the payment intent, and its data shows how the four
        // arguments were encoded.
        System.out.println("  chooser over " + ((Intent) pay.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // Plays the payment app's reply, a query-style string under the response key. The callback
        // prints what the plug-in makes of it.
        shadowOf(bridge).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("response", "txnId=T1&Status=SUCCESS"));

        System.out.println("Plugin.OpenSettings:");
        Plugin.getInstance().OpenSettings();
        // The helper activity launches the settings request for a result, so its intent is read
        // from that activity's shadow, not from the host's.
        Intent settings = shadowOf(opened()).getNextStartedActivityForResult().intent;
        System.out.println("  starts " + settings.getAction() + " for " + settings.getData());

        System.out.println("DeemaPlayer:");
        // Port 0 lets the system choose a free loopback port, and the VAST text below embeds
        // whatever port was chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad.mp4", exchange -> {
            // Declares exactly 50000 bytes and writes that many zero bytes, a body of known length
            // without a real video.
            exchange.sendResponseHeaders(200, 50000);
            exchange.getResponseBody().write(new byte[50000]);
            exchange.close();
        });
        server.start();
        Video video = new Video("placement1", new Video.Listener() {
            public void vastReady() { System.out.println("  vastReady"); }
            public void vasPlay() { System.out.println("  vasPlay"); }
            public void vastError(int errorCode) { System.out.println("  vastError " + errorCode); }
            public void vastError(String error) { System.out.println("  vastError " + error); }
            public void vastDownloaded() { System.out.println("  vastDownloaded"); downloaded = true; }
            public void downloadFailed() { System.out.println("  downloadFailed"); downloaded = true; }
            public void setDownloadProgress(int progress) { System.out.println("  progress " + progress); }
        });
        DeemaPlayer player = new DeemaPlayer(unity, video, unity);
        // The VAST document is passed inline, with one progressive MP4 media file that points at
        // the loopback server.
        player.loadVideoWithData("<VAST version=\"3.0\"><Ad id=\"1\"><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">http://127.0.0.1:"
                + server.getAddress().getPort() + "/ad.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>",
                true, 5, VideoOrientation.LANDSCAPE);
        // Up to 1000 passes of 10 ms, about ten seconds. Each pass idles the main looper first, so
        // callbacks posted there, including the one that sets downloaded, can run.
        for (int i = 0; i < 1000 && !downloaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The server stops with no delay once the loop ends, whether or not the download finished.
        server.stop(0);
        player.play(false, false, null);
        opened();

        Utility.clearData(unity.getSystemService(ActivityManager.class));
        // The shadow records the clearing call, so the printed flag shows whether clearData
        // reached ActivityManager.
        System.out.println("Utility.clearData: cleared " + shadowOf(unity.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }
}
