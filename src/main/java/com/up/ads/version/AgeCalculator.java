/*
 * Counts whole calendar months since a date, and converts dp to pixels with the system display
 * density.
 */
package com.up.ads.version;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;

/**
 * Age in whole months, and dp to pixels.
 */
public class AgeCalculator {

    public static int calculateAge(Date birth) {
        Calendar from = Calendar.getInstance();
        from.setTime(birth);
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        // A month counts only once its day is reached: born on day 20, two months later on day 19
        // gives 2 - 1 = 1.
        if (now.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        // A birth date in the future gives 0.
        return Math.max(months, 0);
    }

    public static int toPixels(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
