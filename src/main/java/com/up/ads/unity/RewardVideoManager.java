/*
 * Manages a single reward video ad and reports its events to an EventCallback. One shared
 * RewardVideoWrapper is created lazily once an activity is set; loadRewardVideo loads it through a
 * reused load callback, showRewardVideo records the place id and shows it after a short delay, and
 * the report methods forward to it. Load results go straight to the callback, while display,
 * click, reward, no-reward and close events are queued in pendingEvents. dispatchRunnable delivers
 * them in order on the main thread, and setDispatchEnabled can pause and resume it.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.debug.DebugFlags;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

import java.util.Vector;

public class RewardVideoManager {

    private Activity activity;
    private static RewardVideoManager instance;
    /**
     * The only wrapper; once created it is never replaced, and its placeId changes with each
     * showRewardVideo call.
     */
    private RewardVideoWrapper wrapper;
    private boolean dispatchEnabled = true;
    private EventCallback callback;

    private Vector<RewardPendingEvent> pendingEvents = new Vector<RewardPendingEvent>(12);
    // Delivers queued events one by one on the main thread
    private Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            // Delivers the head event, then reposts itself while more remain; a run that finds the
            // queue empty, dispatch paused or no callback returns without delivering.
            if (dispatchEnabled && pendingEvents.size() > 0 && callback != null) {
                RewardPendingEvent event = pendingEvents.remove(0);
                callback.onEvent(event.type, event.action, event.placeId);

                if (pendingEvents.size() > 0) {
                    SdkUtils.runOnMainThread(this);
                }
            }
        }
    };

    public static RewardVideoManager getInstance() {
        synchronized (RewardVideoManager.class) {
            if (instance == null) {
                instance = new RewardVideoManager();
            }
        }
        return instance;
    }

    /**
     * Does nothing without an activity or when a wrapper already exists, so callers still check
     * wrapper for null.
     */
    private void createWrapper() {
        if (activity != null) {
            if (wrapper == null) {
                wrapper = new RewardVideoWrapper(activity);
                wrapper.setUpVideoAdListener(wrapper);
                wrapper.listener = wrapperListener;
            }
        }
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    /**
     * Created on the first load and reused afterward; it reports through wrapperListener with the
     * manager's current wrapper.
     */
    UPRewardVideoLoadCallback loadCallback;
    protected void loadRewardVideo() {
        if (activity == null) {
            return;
        }

        // The wrapper is created in this same branch, so it exists for the load below whenever the
        // activity is set.
        if (loadCallback == null) {
            if (wrapper == null) {
                createWrapper();
            }

            loadCallback = new UPRewardVideoLoadCallback() {

                @Override
                public void onLoadFailed() {
                    if (wrapper != null) {
                        wrapperListener.notifyLoadFailed(wrapper);
                    }
                }

                @Override
                public void onLoadSuccessed() {
                    if (wrapper != null) {
                        // Load events carry wrapper.placeId, which is null until showRewardVideo
                        // first sets it and afterward holds the id of the latest show.
                        wrapperListener.notifyLoadSucceeded(wrapper);
                    }
                }
            };
        }

        this.wrapper.load(loadCallback);
    }

    /**
     * Creates the wrapper as a side effect when an activity is set but no wrapper exists yet.
     */
    protected boolean isReady() {
        if (activity == null) {
            return false;
        }

        if (wrapper == null) {
            createWrapper();
        }

        if (wrapper != null) {
            return wrapper.isReady();
        }
        return false;
    }

    /**
     * This and the report methods below do nothing until a wrapper exists; none of them creates
     * one.
     */
    protected void reportShowDid(String message) {
        if (wrapper != null) {
            wrapper.reportPluginShowDid(message);
        }
    }

    protected void reportRewardGiven(String message) {
        if (wrapper != null) {
            wrapper.reportRDRewardGiven(message);
        }
    }

    protected void reportRewardCancel(String message) {
        if (wrapper != null) {
            wrapper.reportRDRewardCancel(message);
        }
    }

    protected void reportRewardClick(String message) {
        if (wrapper != null) {
            wrapper.reportRDRewardClick(message);
        }
    }

    protected void reportRewardClose(String message) {
        if (wrapper != null) {
            wrapper.reportRDRewardClose(message);
        }
    }

    protected void showRewardVideo(String cpPlaceId) {
        if (activity == null) {
            return;
        }

        if (wrapper == null) {
            createWrapper();
        }

        if (callback != null) {
            // EVENT_REWARD_WILL_SHOW is sent synchronously with the caller's id, before the show
            // runs 50 ms later.
            callback.onEvent(FeatureKeys.EVENT_REWARD_WILL_SHOW, "", cpPlaceId);
        }

        // Stored on the shared wrapper so the delayed show and the queued events after it carry
        // this id. If a second call comes within 50 ms, both delayed runs read the newer id.
        wrapper.placeId = cpPlaceId;
        SdkUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                wrapper.show(wrapper.placeId);


                if (DebugFlags.isEnabled()) {
                    wrapper.reportPluginShow("will show reward ad from plugin.");
                }
            }
        }, 50L);
    }

    /**
     * Resuming with events waiting schedules delivery after 100 ms; pausing only stops delivery
     * while events keep being queued.
     */
    protected void setDispatchEnabled(boolean enabled) {
        dispatchEnabled = enabled;
        if (dispatchEnabled && callback != null && pendingEvents.size() > 0) {
            scheduleDispatch(100);
        }
    }

    /**
     * Waits on a work thread, then re-checks the flag and queue before posting to the main thread,
     * so pausing during the delay cancels that delivery.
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
     * Registered as its own listener by createWrapper and forwards each ad event to the manager's
     * wrapperListener.
     */
    private static class RewardVideoWrapper extends com.up.ads.wrapper.video.RewardVideoWrapper implements UPRewardVideoAdListener {

        protected interface RewardVideoEventListener {

            void notifyClosed(RewardVideoWrapper wrapper);

            void notifyDontReward(RewardVideoWrapper wrapper, String message);

            void notifyRewarded(RewardVideoWrapper wrapper);

            void notifyLoadSucceeded(RewardVideoWrapper wrapper);

            void notifyLoadFailed(RewardVideoWrapper wrapper);

            void notifyDisplayed(RewardVideoWrapper wrapper);

            void notifyClicked(RewardVideoWrapper wrapper);
        }

        public RewardVideoWrapper(Activity activity) {
            super(activity);
        }

        String placeId;
        boolean displayed;
        RewardVideoEventListener listener;

        @Override
        public void onVideoAdClicked() {
            if (listener != null) {
                listener.notifyClicked(this);
            }
        }

        @Override
        public void onVideoAdClosed() {
            if (listener != null) {
                listener.notifyClosed(this);
            }
        }

        @Override
        public void onVideoAdDisplayed() {
            displayed = true;
            if (listener != null) {
                listener.notifyDisplayed(this);
            }
        }

        @Override
        public void onVideoAdReward() {
            if (listener != null) {
                listener.notifyRewarded(this);
            }
        }

        @Override
        public void onVideoAdDontReward(String msg) {
            if (listener != null) {
                listener.notifyDontReward(this, msg);
            }
        }
    }

    private RewardVideoWrapper.RewardVideoEventListener wrapperListener = new RewardVideoWrapper.RewardVideoEventListener() {
        @Override
        public void notifyClosed(RewardVideoWrapper wrapper) {
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_REWARD_CLOSED, FeatureKeys.ACTION_REWARD_CLOSED, wrapper.placeId);
            }
        }

        @Override
        public void notifyDontReward(RewardVideoWrapper wrapper, String message) {
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_DONT_REWARD, FeatureKeys.ACTION_DONT_REWARD, wrapper.placeId);
            }
        }

        @Override
        public void notifyRewarded(RewardVideoWrapper wrapper) {
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_REWARDED, FeatureKeys.ACTION_REWARDED, wrapper.placeId);
            }
        }

        @Override
        public void notifyLoadFailed(RewardVideoWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_REWARD_LOAD_FAILED, FeatureKeys.ACTION_REWARD_LOAD_FAILED, wrapper.placeId);
            }
        }

        // Load outcomes go to the callback immediately and are not held back by a paused dispatch.
        @Override
        public void notifyLoadSucceeded(RewardVideoWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_REWARD_LOAD_SUCCEEDED, FeatureKeys.ACTION_REWARD_LOAD_SUCCEEDED, wrapper.placeId);
            }
        }

        @Override
        public void notifyDisplayed(RewardVideoWrapper wrapper) {
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_REWARD_DISPLAYED, FeatureKeys.ACTION_REWARD_DISPLAYED, wrapper.placeId);
            }
        }

        @Override
        public void notifyClicked(RewardVideoWrapper wrapper) {
            if (callback != null) {
                enqueueEvent(FeatureKeys.EVENT_REWARD_CLICKED, FeatureKeys.ACTION_REWARD_CLICKED, wrapper.placeId);
            }
        }
    };

    private class RewardPendingEvent {

        String type;
        String action;
        String placeId;
    }

    /**
     * Each enqueue while dispatch is enabled schedules a delivery 50 ms later. Several quick
     * events may schedule several runs; each run removes at most one event from the head, so order
     * is kept and the surplus runs find the queue drained.
     */
    private void enqueueEvent(String type, String action, String placeId) {
        RewardPendingEvent event = new RewardPendingEvent();
        event.type = type;
        event.action = action;
        event.placeId = placeId;

        pendingEvents.add(event);

        if (dispatchEnabled) {
            scheduleDispatch(50);
        }
    }
}
