package com.bramemex.viavallenmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup in the background. The screen keeps the running one, so that cancelling its
 * progress dialog cancels it; a cancelled lookup delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Receives a file's tags on the main thread; a missing tag is an empty string.
     */
    public interface TrackInfoListener {
        void onTrackInfoAvailable(String title, String artist, String album, String year);
    }

    // The tags of a file the retriever cannot read
    static final String[] NO_TAGS = {"", "", "", ""};

    /**
     * The title, artist, album and year tags of the retriever's data source; the retriever is
     * released.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            // The order matches TrackInfoListener (title, artist, album, year), and callers index
            // tags[0] to tags[3] by it.
            return new String[] {
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // This is in finally, so the retriever is released even when a read throws.
            release(retriever);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // The retriever gives null for a missing tag; it is stored as an empty string.
        return (value != null) ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException here is logged, not rethrown, so a failed release never loses tags
            // that were already read.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
