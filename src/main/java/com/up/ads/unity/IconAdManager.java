/*
 * Shows icon ads as small floating windows over the host activity, one per place id, and forwards
 * their lifecycle to an EventCallback. loadIcon creates or reuses a cached IconAdWrapper and
 * starts its load. The wrapper's listener overrides pass results to iconListener, which fires the
 * callback event. On success, handleLoaded renders the ad into the wrapper's FrameLayout on the UI
 * thread and adds that layout to the WindowManager. removeIcon detaches the layout again but keeps
 * the wrapper cached, and every entry point returns early until setActivity has supplied an
 * activity that is still alive.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.version.AgeCalculator;
import com.up.ads.wrapper.icon.UPIconAdListener;
import com.up.ads.wrapper.icon.UPIconAdWrapper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IconAdManager {

    /**
     * Held weakly so the manager does not keep the activity alive; each method re-checks get() and
     * returns early when it has been collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Wrappers keyed by place id, created lazily by loadIcon and never removed, so removeIcon
     * followed by loadIcon with the same id reuses the same wrapper and layout.
     */
    private Map<String, IconAdWrapper> icons;
    private EventCallback callback;
    private static IconAdManager instance;

    protected static IconAdManager getInstance() {
        synchronized (IconAdManager.class) {
            if (instance == null) {
                instance = new IconAdManager();
            }
        }

        return instance;
    }

    protected void setActivity(Activity activity) {

        if (activityRef != null) {
            activityRef.clear();
        }

        activityRef = new WeakReference<>(activity);
    }

    protected void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    protected void loadIcon(int x, int y, int width, int height, int interval, String placeId) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        IconAdWrapper wrapper = null;

        // Created on the first load with room for four entries; the synchronized blocks below make
        // the containsKey/get pair and the put each act as one step on the map.
        if (icons == null) {
            icons = new ConcurrentHashMap<String, IconAdWrapper>(4);
        }

        synchronized (icons) {
            if (icons.containsKey(placeId)) {
                wrapper = icons.get(placeId);
            }
        }

        // First load for this place id: build the wrapper, its container layout and its window
        // geometry. The position and size are passed through AgeCalculator.toPixels and stored,
        // and createLayoutParams later reads these stored values.
        if (wrapper == null) {
            wrapper = new IconAdWrapper(activityRef.get());

            FrameLayout iconLayout = new FrameLayout(activityRef.get());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(wrapper.width, wrapper.height);
            iconLayout.setLayoutParams(layoutParams);

            wrapper.layout = iconLayout;
            wrapper.placeId = placeId;
            wrapper.listener = iconListener;

            wrapper.x = AgeCalculator.toPixels(x);
            wrapper.y = AgeCalculator.toPixels(y);
            wrapper.width = AgeCalculator.toPixels(width);
            wrapper.height = AgeCalculator.toPixels(height);
            wrapper.interval = interval;

            synchronized (icons) {
                icons.put(placeId, wrapper);
            }
        }

        // Runs for new and cached wrappers alike, so a second loadIcon for a known id reloads it
        // with the geometry from its first call; the new x, y, width, height and interval are
        // ignored.
        wrapper.loadIconAd();
    }

    /**
     * Called after a successful load; the view work is posted to the activity's UI thread. Any
     * throwable while rendering or adding the window is turned into a load failure through
     * onLoadFailed, so the callback gets the failed event instead of the exception propagating.
     */
    private void handleLoaded(final IconAdWrapper wrapper) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing first makes a reload replace the previous icon view instead of
                    // stacking a second one in the same layout.
                    wrapper.layout.removeAllViews();
                    wrapper.showIconAd(wrapper.layout, 0.0F);
                    addIconToWindow(wrapper);
                } catch (Throwable throwable) {
                    wrapper.onLoadFailed();
                    throwable.printStackTrace();
                }
            }
        });
    }

    private void addIconToWindow(IconAdWrapper wrapper) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        WindowManager windowManager = (WindowManager) activityRef.get().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = createLayoutParams(wrapper, Gravity.TOP | Gravity.LEFT);
        // After a reload the layout is already attached, so it is not added again; WindowManager
        // throws when asked to add a view that already has a parent.
        if (wrapper.layout.getParent() == null) {
            windowManager.addView(wrapper.layout, layoutParams);
        }
    }

    // Translucent panel window; not focusable and lets touches outside it pass through
    private WindowManager.LayoutParams createLayoutParams(IconAdWrapper wrapper, int gravity) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = gravity;
        layoutParams.x = wrapper.x;
        layoutParams.y = wrapper.y;
        layoutParams.width = wrapper.width;
        layoutParams.height = wrapper.height;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return layoutParams;
    }

    /**
     * Detaches the icon's window on the main thread but leaves the wrapper in the map, so
     * containsIcon still returns true for it. An id that has no wrapper does nothing.
     */
    protected void removeIcon(String placeId) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if (icons == null) {
            return;
        }

        final IconAdWrapper wrapper = icons.get(placeId);

        if (wrapper != null) {
            SdkUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    wrapper.removeIconAd(wrapper.layout);
                    WindowManager windowManager = (WindowManager) activityRef.get().getSystemService(Context.WINDOW_SERVICE);
                    if (wrapper.layout.getParent() != null) {
                        windowManager.removeView(wrapper.layout);
                    }
                }
            });
        }
    }

    /**
     * Turns wrapper callbacks into events of the form (event key, action prefix + placeId,
     * placeId); for place id "home" the loaded action is ACTION_ICON_LOADED_PREFIX + "home".
     * Events are skipped while no callback is set, but rendering on success still happens.
     */
    private IconAdWrapper.IconAdEventListener iconListener = new IconAdWrapper.IconAdEventListener() {
        @Override
        public void notifyLoadSucceeded(IconAdWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_ICON_LOADED,
                        FeatureKeys.ACTION_ICON_LOADED_PREFIX + wrapper.placeId,
                        wrapper.placeId);
            }

            handleLoaded(wrapper);
        }

        @Override
        public void notifyLoadFailed(IconAdWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_ICON_LOAD_FAILED,
                        FeatureKeys.ACTION_ICON_LOAD_FAILED_PREFIX + wrapper.placeId,
                        wrapper.placeId);
            }
        }

        @Override
        public void notifyClicked(IconAdWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_ICON_CLICKED,
                        FeatureKeys.ACTION_ICON_CLICKED_PREFIX + wrapper.placeId,
                        wrapper.placeId);
            }
        }

        @Override
        public void notifyDisplayed(IconAdWrapper wrapper) {
            if (callback != null) {
                callback.onEvent(FeatureKeys.EVENT_ICON_DISPLAYED,
                        FeatureKeys.ACTION_ICON_DISPLAYED_PREFIX + wrapper.placeId,
                        wrapper.placeId);
            }
        }

        @Override
        public boolean containsIcon(String placeId) {
            // True only once loadIcon has cached a wrapper for this id; a null id or a map not yet
            // created gives false.
            return (icons != null && placeId != null && icons.get(placeId) != null);
        }
    };

    /**
     * Registers itself as its own UPIconAdListener and carries the per-placement layout, geometry
     * and listener that loadIcon fills in after construction.
     */
    private static class IconAdWrapper extends UPIconAdWrapper implements UPIconAdListener {

        protected interface IconAdEventListener {

            void notifyLoadSucceeded(IconAdWrapper wrapper);

            boolean containsIcon(String placeId);

            void notifyClicked(IconAdWrapper wrapper);

            void notifyDisplayed(IconAdWrapper wrapper);

            void notifyLoadFailed(IconAdWrapper wrapper);
        }

        public IconAdWrapper(Context ctx) {
            super(ctx);
            setUpIconAdListener(this);
        }

        FrameLayout layout;
        String placeId;
        int x, y, width, height, interval;
        IconAdEventListener listener;

        @Override
        public void onLoadSuccessed() {
            if (listener != null) {
                listener.notifyLoadSucceeded(this);
            }
        }

        @Override
        public void onLoadFailed() {
            if (listener != null) {
                listener.notifyLoadFailed(this);
            }
        }

        @Override
        public void onClicked() {
            if (listener != null) {
                listener.notifyClicked(this);
            }
        }

        @Override
        public void onDisplayed() {
            // Display is reported only while the place id is present in the manager's map.
            if (listener != null && listener.containsIcon(placeId)) {
                listener.notifyDisplayed(this);
            }
        }
    }
}
