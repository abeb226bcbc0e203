/*
 * Drives DeemaPlayer end to end under Robolectric. A loopback HTTP server serves the media, VAST
 * strings are built on the fly, and every Listener event is recorded as a string in events so the
 * tests can assert their order. The main looper is idled by hand because download results come
 * back through AsyncTask callbacks on it. Ads are played by turning the Intent that DeemaPlayer
 * starts into a real DeemaActivity.
 */
package agency.deema.sdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agency.deema.sdk.DialogConfig;
import agency.deema.sdk.Video;
import agency.deema.sdk.VideoOrientation;
import agency.deema.sdk.ui.activitys.DeemaActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeemaPlayerTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private HttpServer server;
    private DeemaPlayer player;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the OS pick a free port; mediaFile reads it back so each test's URLs point
        // at this server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad.mp4", exchange -> {
            // The declared length of 20000 lets VideoDownloader compute progress up to 100. A path
            // with no context, such as /missing.mp4, gets a 404 from HttpServer.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        server.start();
        // videoList is static, so entries left by earlier tests would otherwise also match
        // placement1.
        DeemaPlayer.videoList.clear();
        // The test activity fills both activity arguments; DeemaActivity's Intent is later read
        // back from it with getNextStartedActivity.
        player = new DeemaPlayer(activity, new Video("placement1", new Video.Listener() {
            public void vastReady() { events.add("ready"); }
            public void vasPlay() { events.add("play"); }
            public void vastError(int errorCode) { events.add("error:" + errorCode); }
            public void vastError(String error) { events.add("error:" + error); }
            public void vastDownloaded() { events.add("downloaded"); }
            public void downloadFailed() { events.add("failed"); }
            public void setDownloadProgress(int progress) { events.add("progress:" + progress); }
        }), activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String vast(String mediaFiles) {
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><Creatives><Creative><Linear><MediaFiles>"
                + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private String mediaFile(String type, int width, int height, String path) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"" + width + "\" height=\"" + height
                + "\"><![CDATA[ http://127.0.0.1:" + server.getAddress().getPort() + path + " ]]></MediaFile>";
    }

    private void waitFor(String prefix) throws InterruptedException {
        // Polls for up to about 10 seconds (1000 rounds of 10 ms), idling the main looper each
        // round so onProgressUpdate and onPostExecute can run. It returns without failing on
        // timeout, and the following assertions then fail instead.
        for (int i = 0; i < 1000 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Loads the served ad, plays it with the given options and opens the DeemaActivity it starts. */
    private DeemaActivity playedAd(boolean backDisabled, boolean showDialog, DialogConfig config) throws Exception {
        events.clear();
        // One playable 320x480 mp4, no skip button, default orientation.
        player.loadVideoWithData(vast(mediaFile("video/mp4", 320, 480, "/ad.mp4")), false, 0, VideoOrientation.DEFAULT);
        waitFor("downloaded");
        player.play(backDisabled, showDialog, config);
        // Wraps the started Intent in a real DeemaActivity and runs it through onCreate.
        return Robolectric.buildActivity(DeemaActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private ViewGroup screen(Activity ad) {
        // Child 0 of the content view is the FrameLayout that DeemaActivity builds; its child 0 is
        // the VideoView and its child 1 is the Skip button.
        return (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadsThePlayableMediaNearestTheScreenAndPlaysIt() throws Exception {
        // The screen is 320x470: the flv fits it exactly but Android does not play it.
        player.loadVideoWithData(vast(mediaFile("video/x-flv", 320, 470, "/exact.flv")
                + mediaFile("video/mp4", 1920, 1080, "/big.mp4")
                + mediaFile("video/mp4", 320, 480, "/ad.mp4")), true, 3, VideoOrientation.LANDSCAPE);
        waitFor("downloaded");
        // Only the last three events are checked, because the earlier progress values depend on
        // how the bytes arrive in chunks.
        assertEquals(Arrays.asList("progress:100", "ready", "downloaded"), events.subList(events.size() - 3, events.size()));

        player.play(false, false, null);
        assertEquals("play", events.get(events.size() - 1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeemaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("BUNDLE_SKIP", 0));
        assertEquals("placement1", intent.getStringExtra("placementId"));

        DeemaActivity ad = Robolectric.buildActivity(DeemaActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ad.getRequestedOrientation());
        VideoView videoView = (VideoView) screen(ad).getChildAt(0);
        File file = new File(shadowOf(videoView).getVideoPath());
        // The downloaded file is exactly the 20000 bytes served, which shows that the 320x480 URL
        // was the one fetched.
        assertEquals(20000, file.length());
        View skip = screen(ad).getChildAt(1);
        // The skip delay is 3 seconds: at 2900 ms the button is still gone, and at 3100 ms it
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, skip.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, skip.getVisibility());
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void loadErrorsReachTheVideo() throws Exception {
        // Malformed XML gives 100, an ad with only an flv gives 403, and an unserved path gives
        // the download error text followed by "failed".
        player.loadVideoWithData("<VAST><Ad>", true, 5, VideoOrientation.DEFAULT);
        waitFor("error");
        player.loadVideoWithData(vast(mediaFile("video/x-flv", 320, 480, "/ad.flv")), true, 5, VideoOrientation.DEFAULT);
        waitFor("error:403");
        player.loadVideoWithData(vast(mediaFile("video/mp4", 320, 480, "/missing.mp4")), true, 5, VideoOrientation.DEFAULT);
        waitFor("failed");
        assertEquals(Arrays.asList("error:100", "error:403"), events.subList(0, 2));
        assertTrue(events.get(2).startsWith("error:Video download failed"));
        assertEquals("failed", events.get(3));

        // With no active network, the test expects error code 1 right away and no download.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        player.loadVideoWithData(vast(mediaFile("video/mp4", 320, 480, "/ad.mp4")), true, 5, VideoOrientation.DEFAULT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:1", events.get(4));
    }

    @Test
    public void nothingPlaysWithoutALoadedAd() {
        // Nothing was ever saved for placement1, so the cache load reports 7, and play then has no
        // model.
        player.loadVideoFromCache(true, 5);
        player.play(false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error:7", "error:vastModel is null; nothing to play"), events);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backIsIgnoredWhenDisabledAndAsksFirstWithTheDialog() throws Exception {
        DeemaActivity ad = playedAd(true, false, null);
        ad.onBackPressed();
        // Back with backDisabled leaves the ad running.
        assertFalse(ad.isFinishing());

        ad = playedAd(false, true, new DialogConfig("Leave?", "You lose the reward", "Leave", "Stay"));
        ad.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You lose the reward", shadowOf(dialog).getMessage());
        // The dialog is up, but the ad stays open until the positive button is clicked.
        assertFalse(ad.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void playbackErrorGoesToItsVideoAndCloses() throws Exception {
        DeemaActivity ad = playedAd(false, false, null);
        VideoView videoView = (VideoView) screen(ad).getChildAt(0);
        // Error code 1 is fed to the VideoView's listener; DeemaActivity forwards it to
        // placement1's Video and finishes.
        shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
        assertEquals("error:1", events.get(events.size() - 1));
        assertTrue(ad.isFinishing());
    }
}
