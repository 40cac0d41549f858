/*
 * canShow reads the stored day, count and last play time of a placement and refuses once today's
 * count has reached the daily limit or while the interval since the last play has not passed;
 * recordPlay raises the count and stamps the time. Both key the store by ad type plus name, so
 * placements that share both also share limits. Without a config or context, canShow allows and
 * recordPlay does nothing.
 */
package com.up.ads.core.rule;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.common.util.PrefStore;
import com.up.ads.core.config.PlacementConfig;

import java.util.Calendar;

/**
 * A placement's show limits: at most its daily limit of plays a day, and its interval between
 * two plays. The counts are kept in PrefStore.
 */
public class ShowLimiter {

    public static boolean canShow(PlacementConfig config) {
        Context context = UPAdsSdk.getContext();
        if (config == null || context == null) {
            return true;
        }
        String key = key(config);
        int count = playsToday(context, key);
        // A limit of 0 or below skips the count check, e.g. limit 3 refuses once count is 3.
        if (config.getDailyLimit() > 0 && count >= config.getDailyLimit()) {
            return false;
        }
        return config.getInterval() <= 0
                || System.currentTimeMillis() - PrefStore.getLong(context, "up_show_last_" + key) >= config.getInterval();
    }

    public static void recordPlay(PlacementConfig config) {
        Context context = UPAdsSdk.getContext();
        if (config == null || context == null) {
            return;
        }
        String key = key(config);
        // The count is reread through playsToday so the first play of a new day stores 1, not the
        // previous day's total plus one.
        int count = playsToday(context, key);
        PrefStore.putInt(context, "up_show_day_" + key, today());
        PrefStore.putInt(context, "up_show_count_" + key, count + 1);
        PrefStore.putLong(context, "up_show_last_" + key, System.currentTimeMillis());
    }

    private static int playsToday(Context context, String key) {
        // A count stored under another day reads as 0, so the daily limit resets at the first
        // check of a new local day.
        return PrefStore.getInt(context, "up_show_day_" + key) == today() ? PrefStore.getInt(context, "up_show_count_" + key) : 0;
    }

    private static String key(PlacementConfig config) {
        return config.getAdType() + "_" + config.getName();
    }

    private static int today() {
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; day 7 of month index 2 gives year*10000 + 307,
        // a number that changes once per local day.
        return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
    }
}
