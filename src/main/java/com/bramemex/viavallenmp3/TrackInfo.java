package com.bramemex.viavallenmp3;

public class TrackInfo {
    private static final TrackInfo NONE = new TrackInfo();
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
