package com.dalredor.mp3akustikindonesia;

import android.content.Context;

/**
 * Screen values that lists are laid out by.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean canAdjustColumns(Context context) {
        // A resource, so its value can differ between device configurations.
        return context.getResources().getBoolean(R.bool.can_adjust_columns);
    }

    /** The width, in pixels, that a list's columns should come closest to. */
    static int getReferenceWidth(Context context) {
        // Converted to whole pixels for this screen's density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_column_width);
    }
}
