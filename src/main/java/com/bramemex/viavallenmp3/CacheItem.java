package com.bramemex.viavallenmp3;

public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean pinned;
    public CacheState status = CacheState.NONE;
    public String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
