/*
 * Gets the theme's primary color and writes a color as a hex name.
 */
package com.bradavik.ads;

import android.content.Context;

import java.util.Locale;

/**
 * The screens' theme color and the name it is shown under.
 */
public final class ThemeColors {
    private ThemeColors() {}

    /**
     * The theme's primary color.
     */
    public static int defaultColor(Context context) {
        return ScreenUtils.attrColor(context, R.attr.colorPrimary);
    }

    /**
     * The color written as #RRGGBB.
     */
    public static String colorName(Context context, int color) {
        // The mask drops alpha, so 0xFF3366CC gives "#3366CC"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
