package com.bramemex.viavallenmp3;

public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public DeleteCallback deleteCallback;
    public CacheSession.ItemStatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public void setProgress(String key, int progress) { }
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) { }
    public void setStatus(String key, CacheItem.CacheState status) { }
    public CacheItem.CacheState getStatus(String key) { return CacheItem.CacheState.NONE; }
    public void setFlag(String key, boolean flag) { }
    public boolean isCached(String key) { return false; }
    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public String getFilePath(String key) { return ""; }
    public String getItemName(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String getTempPath(String key) { return ""; }
    public void setTempPath(String key, String path) { }
    public void mergeFrom(AudioCacheMap other) { }
    public void setSavedPosition(String key, int position) { }
}
