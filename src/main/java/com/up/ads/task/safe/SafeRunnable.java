package com.up.ads.task.safe;

import com.up.ads.tool.LogHelper;

/**
 * Runs a Runnable and swallows what it throws, so app code cannot break the SDK's own work.
 */
public class SafeRunnable implements Runnable {
    private final Runnable mRunnable;

    public SafeRunnable(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    public void run() {
        try {
            mRunnable.run();
        } catch (Throwable e) {
            // Throwable is caught, errors included, and only logged, and only when logging is on,
            // so failures can pass silently.
            LogHelper.e("SafeRunnable caught", e);
        }
    }
}
