/*
 * Manages interstitial ads keyed by place id and reports their events to an EventCallback.
 * getWrapper lazily creates one InterstitialWrapper per place id and wires it to wrapperListener;
 * loadInterstitial and showInterstitial drive it, and the report methods forward to an existing
 * wrapper without creating one. Load results reach the callback at once, while display, click and
 * close events are queued in pendingEvents and delivered later on the main thread by
 * dispatchRunnable, which setDispatchEnabled can pause and resume. A closed wrapper is dropped
 * from the map, so the next use of that id builds a fresh one.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.up.ads.wrapper.interstitial.UPInterstitialWrapper;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class InterstitialManager {

    /**
     * Until setActivity supplies an activity, every load, readiness check and show returns early.
     */
    private Activity activity;
    private EventCallback callback;
    private static InterstitialManager instance;
    /**
     * While false, events keep accumulating in pendingEvents but none are delivered.
     */
    private boolean dispatchEnabled = true;
    /**
     * FIFO queue of deferred events; Vector synchronizes each add, size and remove(0) call.
     */
    private Vector<InterstitialPendingEvent> pendingEvents = new Vector<InterstitialPendingEvent>(12);

    // Delivers queued events one by one on the main thread
    private Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run delivers only the head event and reposts itself while more remain, so
            // events come out in queue order, one per main-thread task. Example: display then
            // close queued gives display delivered, a repost, then close delivered. Extra runs
            // posted by other scheduleDispatch calls find the queue empty and do nothing.
            if (dispatchEnabled && pendingEvents.size() > 0 && callback != null) {
                InterstitialPendingEvent event = pendingEvents.remove(0);
                callback.onEvent(event.type, event.action, event.placeId);

                if (pendingEvents.size() > 0) {
                    SdkUtils.runOnMainThread(this);
                }
            }
        }
    };
    private Map<String, InterstitialWrapper> wrappers;

    public static InterstitialManager getInstance() {
        synchronized (InterstitialManager.class) {
            if (instance == null) {
                instance = new InterstitialManager();
            }
        }
        return instance;
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the cached wrapper for the id or builds, wires and caches a new one, so it never
     * returns null.
     */
    private InterstitialWrapper getWrapper(String cpPlaceId) {
        if (wrappers == null) {
            wrappers = new ConcurrentHashMap<String, InterstitialWrapper>(4);
        }

        InterstitialWrapper wrapper = null;
        synchronized (wrappers) {
            if (wrappers.containsKey(cpPlaceId)) {
                wrapper = wrappers.get(cpPlaceId);
            }
        }

        if (wrapper == null) {
            wrapper = new InterstitialWrapper(activity, cpPlaceId);

            // The wrapper is its own ad listener and forwards to wrapperListener; callbacks
            // arriving while listener is null are dropped by the wrapper's null checks.
            wrapper.setUpInterstitialAdListener(wrapper);
            wrapper.placeId = cpPlaceId;
            wrapper.listener = wrapperListener;

            synchronized (wrappers) {
                wrappers.put(cpPlaceId, wrapper);
            }
        }
        return wrapper;
    }

    /**
     * Creates and caches a wrapper as a side effect if none exists for the id yet.
     */
    protected boolean isReady(String cpPlaceId) {
        if (activity == null) {
            return false;
        }

        InterstitialWrapper interstitial = getWrapper(cpPlaceId);
        if (interstitial != null) {
            return interstitial.isReady();
        } else {
            return false;
        }
    }

    /**
     * Bad input is reported through the callback as EVENT_LOAD_FAILED with the reason as the
     * action text rather than thrown; TextUtils.isEmpty covers both null and "" ids.
     */
    protected void loadInterstitial(String cpPlaceId) {
        if (activity == null) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_LOAD_FAILED, "activity is null", cpPlaceId);
            }
            return;
        }

        if (TextUtils.isEmpty(cpPlaceId)) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_LOAD_FAILED, "the cpPlaceId is empty", cpPlaceId);
            }
            return;
        }

        InterstitialWrapper interstitial = getWrapper(cpPlaceId);
        if (interstitial != null) {
            interstitial.loadAd();
        } else {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_LOAD_FAILED, "Interstitial Wrapper is not created", cpPlaceId);
            }
        }
    }

    protected void showInterstitial(String cpPlaceId) {
        if (activity == null) {
            return;
        }

        // A wrapper is shown only once; it is dropped from the map when closed
        final InterstitialWrapper wrapper = getWrapper(cpPlaceId);
        // displayed is set by onDisplayed, so a wrapper that has shown and not yet closed is
        // skipped. EVENT_WILL_SHOW goes out synchronously, before the show itself runs 50 ms
        // later.
        if (!wrapper.displayed) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_WILL_SHOW, "", cpPlaceId);
            }

            SdkUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wrapper.show();
                }
            }, 50L);
        }
    }

    /**
     * Forwards only to a wrapper already in the map; an id with no wrapper does nothing, and no
     * wrapper is created here.
     */
    protected void reportDidShow(String cpPlaceId, String message) {
        InterstitialWrapper interstitial = null;
        if (wrappers.containsKey(cpPlaceId)) {
            interstitial = wrappers.get(cpPlaceId);
        }

        if (interstitial != null) {
            interstitial.reportILDidShow(message);
        }
    }

    protected void reportDidClick(String cpPlaceId, String message) {
        InterstitialWrapper interstitial = null;
        if (wrappers.containsKey(cpPlaceId)) {
            interstitial = wrappers.get(cpPlaceId);
        }

        if (interstitial != null) {
            interstitial.reportILDidClick(message);
        }
    }

    protected void reportDidClose(String cpPlaceId, String message) {
        InterstitialWrapper interstitial = null;
        if (wrappers.containsKey(cpPlaceId)) {
            interstitial = wrappers.get(cpPlaceId);
        }

        if (interstitial != null) {
            interstitial.reportILDidClose(message);
        }
    }

    /**
     * Resuming with events waiting schedules delivery after 100 ms; pausing leaves the queue
     * untouched.
     */
    protected void setDispatchEnabled(boolean enabled) {
        dispatchEnabled = enabled;
        if (dispatchEnabled && callback != null && pendingEvents.size() > 0) {
            scheduleDispatch(100);
        }
    }

    /**
     * Waits the delay on a work thread, then re-checks the flag and queue before posting
     * dispatchRunnable to the main thread, so pausing during the wait cancels that delivery.
     */
    private void scheduleDispatch(int delay) {
        SdkUtils.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                if (dispatchEnabled && pendingEvents.size() > 0) {
                    SdkUtils.runOnMainThread(dispatchRunnable);
                }
            }
        }, delay);
    }

    /**
     * Used for display, click and close. Each enqueue while dispatch is enabled schedules a run 50
     * ms later; while paused, the event waits for setDispatchEnabled(true).
     */
    private void enqueueEvent(String type, String action, String placeId) {
        InterstitialPendingEvent event = new InterstitialPendingEvent();
        event.type = type;
        event.action = action;
        event.placeId = placeId;

        pendingEvents.add(event);

        if (dispatchEnabled) {
            scheduleDispatch(50);
        }
    }

    private static class InterstitialWrapper extends UPInterstitialWrapper implements UPInterstitialAdListener {

        String placeId;
        InterstitialEventListener listener;
        UPInterstitialLoadCallback loadCallback;
        /**
         * Set on the first display and never reset; the wrapper is instead dropped from the map
         * when it closes.
         */
        boolean displayed;

        public InterstitialWrapper(Activity activity, String cpPlaceId) {
            super(activity, cpPlaceId);
        }

        @Override
        public void onClicked() {
            if (listener != null) {
                listener.notifyClicked(this);
            }
        }

        @Override
        public void onClosed() {
            if (listener != null) {
                listener.notifyClosed(this);
            }
        }

        @Override
        public void onDisplayed() {
            displayed = true;
            if (listener != null) {
                listener.notifyDisplayed(this);
            }
        }

        protected interface InterstitialEventListener {

            void notifyClosed(InterstitialWrapper wrapper);

            void notifyLoadFailed(InterstitialWrapper wrapper);

            void notifyLoadSucceeded(InterstitialWrapper wrapper);

            void notifyClicked(InterstitialWrapper wrapper);

            void notifyDisplayed(InterstitialWrapper wrapper);
        }

        /**
         * Builds the load callback once and reuses it for every later load, translating its
         * results into listener calls for this wrapper.
         */
        public void loadAd() {
            if (loadCallback == null) {
                loadCallback = new UPInterstitialLoadCallback() {
                    @Override
                    public void onLoadFailed(String errorMsg) {
                        if (listener != null) {
                            listener.notifyLoadFailed(InterstitialWrapper.this);
                        }
                    }

                    @Override
                    public void onLoadSuccessed(String cpPlaceId) {
                        if (listener != null) {
                            listener.notifyLoadSucceeded(InterstitialWrapper.this);
                        }
                    }
                };
            }
            load(loadCallback);
        }
    }

    private InterstitialWrapper.InterstitialEventListener wrapperListener = new InterstitialWrapper.InterstitialEventListener() {
        @Override
        public void notifyClosed(InterstitialWrapper wrapper) {
            // Close is queued only when a callback exists, but the wrapper is removed from the map
            // either way.
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_CLOSED, FeatureKeys.ACTION_CLOSED, wrapper.placeId);
            }

            // Removed under the same lock getWrapper uses; afterward the report methods ignore
            // this id until a new wrapper is made for it.
            synchronized (wrappers) {
                if (wrappers.containsKey(wrapper.placeId)) {
                    wrappers.remove(wrapper.placeId);
                }
            }
        }

        @Override
        public void notifyDisplayed(InterstitialWrapper wrapper) {
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_DISPLAYED, FeatureKeys.ACTION_DISPLAYED, wrapper.placeId);
            }
        }

        @Override
        public void notifyClicked(InterstitialWrapper wrapper) {
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_CLICKED, FeatureKeys.ACTION_CLICKED, wrapper.placeId);
            }
        }

        // Load outcomes bypass the queue and reach the callback immediately, even while dispatch
        // is paused.
        @Override
        public void notifyLoadFailed(InterstitialWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_LOAD_FAILED, FeatureKeys.ACTION_LOAD_FAILED, wrapper.placeId);
            }
        }

        @Override
        public void notifyLoadSucceeded(InterstitialWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_LOAD_SUCCEEDED, FeatureKeys.ACTION_LOAD_SUCCEEDED, wrapper.placeId);
            }
        }
    };

    /**
     * One deferred callback.onEvent call: event type, action text and place id.
     */
    private class InterstitialPendingEvent {

        String type;
        String action;
        String placeId;
    }
}
