package com.bramemex.viavallenmp3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {
    private static final String PREFS_NAME = "com.bramemex.viavallenmp3.PodcastPreferences";
    private static final String KEY_STREAM_TYPE = "STREAM_TYPE";

    /**
     * The stored stream type, STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string is a constant's name(); a string that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return StreamType.valueOf(prefs.getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
