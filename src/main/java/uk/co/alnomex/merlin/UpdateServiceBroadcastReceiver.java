/*
 * Starts the background update when a broadcast arrives, and owns the notification shown while it
 * runs. onReceive hands the work to UpdateService, which calls showNote before fetching and
 * removeNote after. Both use notification id 1, so the removal clears the notification that was
 * shown.
 */
package uk.co.alnomex.merlin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import uk.co.alnomex.merlin.Common.Tools;

public class UpdateServiceBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = "UpdateServBroaReceiver";

    public static void showNote(Context context) {

        __("Building notification!. (gaz hacked this make sure working still)");

        // No content intent is set, so tapping the notification does nothing; it only signals that
        // an update is running.
        Notification noti = new Notification.Builder(context).setContentTitle("Merlin updating")
                .setContentText("Merlin: updating").setSmallIcon(R.drawable.ic_launcher).build();

        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        synchronized (noti) {
            mNotifyMgr.notify(1, noti);
        }
    }

    public static void removeNote(Context context) {
        ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1); //id 1 must match the one used when showing
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Acquire the lock
        PowerManager pm = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running only while the work is handed off to the
        // service.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "YOUR TAG");
        try {
            wl.acquire();
            Log.d(TAG, "onReceive");
            WakefulIntentService.sendWakefulWork(context, UpdateService.class);
        } finally {
            Log.v(TAG, "wl.release");
            // Release the lock
            wl.release();
        }
    }

    private static void __(String tolog) {
        if (Tools.DEBUG) {
            Log.d("App", "UpdateServiceBroadcastReceiver#######" + tolog);
        }
    }
}
