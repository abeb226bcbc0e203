/*
 * Checks two helpers against Robolectric's system services. The bazinga channel must be created in
 * group1 with notification-usage audio and a fixed sound URI, and clearData must reach
 * ActivityManager's clearing of user data.
 */
package elrino.plato.ludo.esmfamil.mafia2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Robolectric gives each test a fresh application, so channels created in one test do not
     * carry over into the other.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void channelBazingaPlaysTheNotifSoundInGroup1() {
        PushNotificationChannelCreator.getInstance().createNotificationChannels(context);
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("bazinga");
        assertEquals("group1", channel.getGroup());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, channel.getAudioAttributes().getUsage());
        // The sound URI is compared as a literal string, so this fails if the raw resource's
        // generated id changes. The next line separately pins that resource's name.
        assertEquals(Uri.parse("android.resource://elrino.plato.ludo.esmfamil.mafia/2131558402"), channel.getSound());
        assertEquals("notif", context.getResources().getResourceEntryName(R.raw.notif));
    }

    @Test
    public void clearDataClearsTheAppsData() {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        Utility.clearData(activityManager);
        // The shadow only records that clearing was requested, so this checks the call and not any
        // real data removal.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared());
    }
}
