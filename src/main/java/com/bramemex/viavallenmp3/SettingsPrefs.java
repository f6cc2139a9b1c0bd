package com.bramemex.viavallenmp3;

public class SettingsPrefs {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoCache() {
        return false;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
