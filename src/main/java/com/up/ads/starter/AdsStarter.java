package com.up.ads.starter;

import com.up.ads.config.manager.ConfigListener;
import com.up.ads.core.config.AdapterConfig;

/**
 * Preloads all placements at init and after each config change, when the config asks for it.
 */
public class AdsStarter {
    private static boolean sStarted;

    public static synchronized void start() {
        // The listener is added once, so repeated start calls do not stack listeners.
        if (!sStarted) {
            sStarted = true;
            AdapterConfig.getInstance().addConfigListener(new ConfigListener() {
                @Override
                public void onConfigChanged() {
                    preload();
                }
            });
        }
        // Runs on every start call, the first one included.
        preload();
    }

    private static void preload() {
        if (AdapterConfig.getInstance().preloadOnInit) {
            AdapterConfig.getInstance().loadAds();
        }
    }
}
