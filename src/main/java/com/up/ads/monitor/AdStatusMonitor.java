/*
 * init registers one lifecycle listener on the application, at most once per process; each
 * callback except save-instance-state forwards its method name to the current callback, and start
 * and stop also move a started-activity counter that isForeground reads. setCallback works before
 * or after init, and with no callback set the events are dropped.
 */
package com.up.ads.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities to tell whether it is in the foreground, and passes each
 * lifecycle step to one callback.
 */
public class AdStatusMonitor {
    private static boolean sRegistered;
    private static int sStarted;
    private static Callback sCallback;

    public interface Callback {
        void onStatus(String method);
    }

    public static synchronized void init(Application application) {
        // Repeat calls return early so no event is counted twice; a null application returns
        // without setting the flag, so a later call with a real one still registers.
        if (sRegistered || application == null) {
            return;
        }
        sRegistered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                notifyStatus("onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counted before notifying, so the callback already sees the new isForeground
                // value.
                sStarted++;
                notifyStatus("onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                notifyStatus("onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                notifyStatus("onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at zero so a stop without a counted start, such as an activity started
                // before init, cannot drive the count negative.
                sStarted = Math.max(0, sStarted - 1);
                notifyStatus("onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                notifyStatus("onActivityDestroyed");
            }
        });
    }

    public static void setCallback(Callback callback) {
        sCallback = callback;
    }

    public static boolean isForeground() {
        // True while any activity is between started and stopped, e.g. A started, B started, A
        // stopped leaves 1, still foreground.
        return sStarted > 0;
    }

    private static void notifyStatus(String method) {
        if (sCallback != null) {
            sCallback.onStatus(method);
        }
    }
}
