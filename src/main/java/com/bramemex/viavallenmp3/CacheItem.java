package com.bramemex.viavallenmp3;

/**
 * One entry of the audio cache: where its track stands in downloading and playing, and its file
 * in the cache directory.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState status = CacheState.NONE;
    /**
     * True while the track's file is kept in the cache.
     */
    public boolean pinned;
    public String fileName = "";
    public int progress;
    public String tempPath = "";
    /**
     * The playback position, in milliseconds, that the track resumes from.
     */
    public int savedPosition;

    /**
     * Each call gives a new entry: status NONE, not pinned, empty file name and temp path,
     * position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
