package com.bramemex.viavallenmp3;

/**
 * Receives the result of a track info lookup; null when there is none.
 */
public interface TrackInfoCallback {
    /**
     * info may be null, so check it before reading its fields.
     */
    void onTrackInfo(TrackInfo info);
}
