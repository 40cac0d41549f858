package com.up.ads.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: one main-thread Handler, one worker HandlerThread and a background pool.
 */
public class SdkUtils {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static Handler sWorkHandler;

    public static void post(Runnable r) {
        // Always queues, even on the main thread, unlike runOnMainThread.
        sMainHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delay) {
        sMainHandler.postDelayed(r, delay);
    }

    /**
     * Removes only from the main handler, not from the work thread.
     */
    public static void cancel(Runnable r) {
        sMainHandler.removeCallbacks(r);
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable r) {
        if (isUIThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    /**
     * Runs on a background thread, which may block or sleep.
     */
    public static void execute(Runnable r) {
        sExecutor.execute(r);
    }

    public static void runOnWorkThread(Runnable r, long delay) {
        // The work thread is made once, on first use, under the class lock, and is never quit
        // here.
        synchronized (SdkUtils.class) {
            if (sWorkHandler == null) {
                HandlerThread thread = new HandlerThread("up-ads-work");
                thread.start();
                sWorkHandler = new Handler(thread.getLooper());
            }
        }
        sWorkHandler.postDelayed(r, delay);
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whether the class can be loaded, which tells whether an ad network's SDK is in the app.
     */
    public static boolean isAvailable(String className) {
        try {
            // forName also runs the class's static initializer; any throwable, e.g.
            // NoClassDefFoundError, counts as absent.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
