package com.up.ads.debug;

import com.up.ads.core.config.AdapterConfig;

/**
 * Whether the debug log is on, from the config's debug switch.
 */
public class DebugFlags {
    public static boolean isEnabled() {
        // Read on each call, so it follows config refreshes; false until a config with the switch
        // applies.
        return AdapterConfig.getInstance().isDebugEnabled();
    }
}
