package com.bramemex.viavallenmp3;

/**
 * Whether remote tracks are streamed or downloaded before they play.
 */
public enum StreamType {
    /**
     * This is the value used when no stream type is stored.
     */
    STREAM,
    DOWNLOAD
}
