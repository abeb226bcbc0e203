/*
 * Registers a single notification channel, placed in its own channel group and using a raw app
 * resource as its sound, through one shared instance. Callers take that instance from getInstance
 * and call createNotificationChannels with a Context; before Android O nothing happens.
 */
package elrino.plato.ludo.esmfamil.mafia2;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class PushNotificationChannelCreator
{
    private static final PushNotificationChannelCreator ourInstance = new PushNotificationChannelCreator();

    public static PushNotificationChannelCreator getInstance()
    {
        return ourInstance;
    }

    private PushNotificationChannelCreator()
    {
    }

    public void createNotificationChannels(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.i("Unity", "Creating Notification Channel");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannelGroup group1 = new NotificationChannelGroup("group1",
                    "group1");
            // The group must exist before a channel that names it through setGroup is created, or
            // Android rejects the channel.
            notificationManager.createNotificationChannelGroup(group1);

            NotificationChannel channel = new NotificationChannel("bazinga", "Bazinga", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setGroup("group1");

            String packageName = context.getPackageName();
            channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.notif),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );

            // Re-creating a channel with an existing id does not reset the sound or importance a
            // user has already changed.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
