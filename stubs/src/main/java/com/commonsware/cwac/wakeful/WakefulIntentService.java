/*
 * Stand-in for CommonsWare's cwac-wakeful WakefulIntentService: an IntentService that keeps a
 * partial wake lock from sendWakefulWork until doWakefulWork has finished with the intent.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    static final String NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";

    private static volatile PowerManager.WakeLock lockStatic = null;

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * Does the work for one intent while the wake lock is held, on the service's worker thread.
     */
    protected abstract void doWakefulWork(Intent intent);

    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
            // Counted: one acquire per sent intent, one release per handled intent.
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    /**
     * Takes the wake lock and starts the service with the intent.
     */
    public static void sendWakefulWork(Context context, Intent intent) {
        getLock(context).acquire();
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getLock(this);
        // A redelivered intent, or one started without sendWakefulWork, has no lock taken yet.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
