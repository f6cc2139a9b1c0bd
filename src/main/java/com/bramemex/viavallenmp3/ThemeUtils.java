/*
 * Resolves attributes of a context's theme to colours, resource ids and text colours, and wraps a
 * context in another theme. When the theme does not define the attribute, the result is 0 or the
 * default the caller gives.
 */
package com.bramemex.viavallenmp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. For a colour
        // attribute, data then holds the ARGB int.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The style or other resource that a theme attribute refers to; 0 when it refers to none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Context context, int attr, int defaultColor) {
        // The array has a single index, 0, for the one attribute asked for. getColorStateList
        // returns null when the theme sets no value, and then the caller's default is used.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        ColorStateList colors = array.getColorStateList(0);
        array.recycle();
        return (colors != null) ? colors.getDefaultColor() : defaultColor;
    }
}
