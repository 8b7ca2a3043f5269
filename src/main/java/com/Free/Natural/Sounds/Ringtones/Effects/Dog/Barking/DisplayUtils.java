/*
 * Two static reads of the current resources; nothing is kept, so each call reflects the
 * configuration at that moment.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What the grid's column count is fitted to, read from the display and the configuration.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /** The column count adapts in landscape and on large screens, and stays as made on phones held upright. */
    static boolean useAdaptiveColumns(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // A smallest width of 600 dp is the usual tablet bound, and it does not change with
        // orientation.
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || configuration.smallestScreenWidthDp >= 600;
    }

    /** The width in pixels that the initial column count was made for: the display's upright width. */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side: a 1080 by 1920 display gives 1080 whichever way it is held.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
