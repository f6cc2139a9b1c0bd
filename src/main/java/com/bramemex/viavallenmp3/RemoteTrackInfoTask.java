package com.bramemex.viavallenmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its address.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the address; the empty header map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An address the retriever cannot read has no tags
            e.printStackTrace();
            // On success readTags has already released the retriever, so only this failure path
            // releases it here.
            release(retriever);
            return NO_TAGS;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread; the tags come in the order title, artist, album, year.
        listener.onTrackInfoAvailable(tags[0], tags[1], tags[2], tags[3]);
    }
}
