/*
 * Reads the screen's size class and pixel width from the context's resources.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for laying out the track grid.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True for a large or extra-large screen.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from SMALL to
        // XLARGE, so LARGE and XLARGE both pass the >= test.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the screen in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
