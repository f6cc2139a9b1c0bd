package com.bramemex.viavallenmp3;

/**
 * A client's session with the audio cache.
 */
public interface CacheSession {
    /**
     * Told of each change of an entry's status.
     */
    interface ItemStatusListener {
        /**
         * Called with the entry's file name and the state it moved to.
         */
        void onItemStatusChanged(String fileName, CacheItem.CacheState cacheState);
    }
}
