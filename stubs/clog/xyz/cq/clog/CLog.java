package xyz.cq.clog;

import android.util.Log;

/**
 * Stand-in for the CLog logging library, which no registry here serves. It holds only the members
 * that the SDK calls and writes through android.util.Log while logging is turned on.
 */
public final class CLog {
    public static final CLog INSTANCE = new CLog();

    private static final String TAG = "CLog";

    private boolean enabled;

    public void isLog(boolean enabled) {
        this.enabled = enabled;
    }

    public static CLog log() {
        return INSTANCE;
    }

    public void i(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public void d(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }
}
