package com.bramemex.viavallenmp3;

/**
 * What a track info lookup found: a file's tags, or a live stream's status page (online, the
 * listener counts and bitrate, with the song title as the description). none() stands for no
 * result.
 */
public class TrackInfo {
    /**
     * none() always returns this one instance.
     */
    private static final TrackInfo NONE = new TrackInfo();
    /**
     * Strings start empty and numbers start at 0, so a field the lookup never set reads as blank
     * rather than null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description = "";

    public static TrackInfo none() {
        return NONE;
    }

    public String getDescription() {
        return description;
    }
}
