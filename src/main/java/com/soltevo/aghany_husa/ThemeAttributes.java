/*
 * Reads theme values in two ways. getColor and getResourceId resolve one attribute against a
 * context's current theme. The text colour getters instead read an attribute from a given style
 * through a stored application context. resolveStyle must run before either text colour getter,
 * since it sets that context.
 */
package com.soltevo.aghany_husa;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from the theme. A themed value is a style resource id; the colour
 * getters read it through the application context that resolveStyle keeps.
 */
public final class ThemeAttributes {

    /**
     * An application context, so holding it statically does not keep an activity alive; it stays
     * null until resolveStyle runs.
     */
    private static Context appContext;

    private ThemeAttributes() {
    }

    /**
     * The colour a theme attribute gives, 0 if none.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        // The array is pooled, so it is recycled right after the read and must not be touched
        // afterwards.
        values.recycle();
        return color;
    }

    /**
     * The resource a theme attribute names, 0 if none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The themed value of a style, for getPrimaryTextColor and getSecondaryTextColor.
     */
    public static int resolveStyle(Context context, int style) {
        appContext = context.getApplicationContext();
        // Returns style unchanged; the call matters only for storing the context.
        return style;
    }

    /**
     * The style's primary text colour.
     */
    public static int getPrimaryTextColor(int style) {
        return readStyleColor(style, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The style's secondary text colour, activeColor if it has none.
     */
    public static int getSecondaryTextColor(int style, int activeColor) {
        return readStyleColor(style, android.R.attr.textColorSecondary, activeColor);
    }

    private static int readStyleColor(int style, int attr, int fallback) {
        TypedArray values = appContext.obtainStyledAttributes(style, new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
