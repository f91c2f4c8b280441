// Stand-in for the com.sebbia.utils library, which can't be had here: only the members that this
// project calls, written from its callers.
package com.sebbia.utils;

import android.content.res.Resources;

public class DIPConvertor {
    /**
     * Uses the system display metrics, so it works in static initialisers, before any context.
     */
    public static int dptopx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
