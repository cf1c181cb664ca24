/*
 * Static helpers that read values from a context's theme or from a theme built from one style, and
 * fetch the resources that size grid layouts; each TypedArray is recycled right after its one
 * value is read.
 */
package com.bradavik.ads;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme and screen lookups shared by the screens and the grid layout.
 */
public final class ScreenUtils {
    private ScreenUtils() {}

    /**
     * The resource id an attribute of the context's theme points at, or 0 when it is unset.
     */
    public static int resolveAttr(Context context, int attr) {
        // With resolveRefs true, references are followed to the final value; resourceId stays 0
        // when that value is not a resource, such as a literal color.
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A theme made of the given style, to read its values.
     */
    public static Resources.Theme resolveThemeValue(Context context, int styleRes) {
        // newTheme starts empty, so the returned theme holds only this style's values, not the
        // context's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text color.
     */
    public static int toColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // White when the theme sets no primary text color.
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * The color faded by the theme's disabled alpha, for controls that are off.
     */
    public static int blendColors(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha is scaled: with an opaque color and disabledAlpha 0.5, alpha becomes
        // round(255 × 0.5) = 128, while red, green and blue stay as they were.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The color an attribute of the context's theme holds, or -1 when it is unset.
     */
    public static int attrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // As a color int, -1 is also opaque white, so an unset attribute and a white one return
        // the same value.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /**
     * Whether grids lay their rows out in columns on this screen.
     */
    public static boolean useColumnLayout(Context context) {
        return context.getResources().getBoolean(R.bool.use_column_layout);
    }

    /**
     * The width in pixels that a grid's columns should fill together.
     */
    public static int getRecommendedWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.recommended_width);
    }
}
