/*
 * Holds a partial wake lock, which keeps the CPU running with the screen off, between start and
 * stop. stop must follow a start, and each start creates a fresh lock.
 */
package de.dorvoria.rayconnect.service;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtil {
    private PowerManager.WakeLock mWakeLock;
    private Context mContext;
    private String mTag;

    public WakeLockUtil(Context context, String tag) {
        mContext = context;
        mTag = tag;
    }

    public void start() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WiFishWake_" + mTag);

        mWakeLock.acquire();
    }

    public void stop() {
        mWakeLock.release();
        mWakeLock = null;
    }
}
