package com.bramemex.viavallenmp3;

/**
 * The audio cache's settings. The app has no settings screen, so each keeps its default.
 */
public class SettingsPrefs {
    /**
     * These are fixed values, so nothing can change them while the app runs.
     */
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_CACHE = false;
    private static final boolean DOWNLOAD_ALLOWED = true;

    /**
     * Whether tracks are kept in the cache at all.
     */
    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /**
     * Whether queued tracks are downloaded without being asked.
     */
    public static boolean isAutoCache() {
        return AUTO_CACHE;
    }

    /**
     * Whether tracks may be downloaded to, and deleted from, the cache.
     */
    public static boolean isDownloadAllowed() {
        return DOWNLOAD_ALLOWED;
    }
}
