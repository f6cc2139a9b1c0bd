package com.bramemex.viavallenmp3;

import android.content.Context;

/**
 * The app's theme: it has one, the station's, at index 0.
 */
public class ThemeHelper {
    public static int getThemeIndex(Context context) {
        return 0;
    }

    /**
     * The theme index is not read, so every index gives the app name.
     */
    public static String getStationName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
