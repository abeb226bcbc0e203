/*
 * Wipes the app's own user data through the given ActivityManager.
 */
package elrino.plato.ludo.esmfamil.mafia2;

import android.app.ActivityManager;

public class Utility
{
    public static void clearData(ActivityManager am)
    {
        am.clearApplicationUserData();
    }
}
