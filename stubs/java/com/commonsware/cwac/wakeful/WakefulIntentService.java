// Stand-in for the wakeful IntentService library (not served by any registry reached here): work
// handed over with sendWakefulWork runs under a partial wake lock, which is let go when the work ends.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    private static PowerManager.WakeLock lock;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock lock(Context context) {
        if (lock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
            lock.setReferenceCounted(true);
        }
        return lock;
    }

    public static void sendWakefulWork(Context context, Class<?> service) {
        lock(context).acquire();
        context.startService(new Intent(context, service));
    }

    /**
     * Started otherwise, work runs unlocked here; the library's onStartCommand takes the lock.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock held = lock(this);
            if (held.isHeld()) {
                held.release();
            }
        }
    }
}
