package com.bramemex.viavallenmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the assets, from its file descriptor, which is closed.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can point into a larger file, so only its offset and length are
            // handed to the retriever.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags
            e.printStackTrace();
            release(retriever);
            return NO_TAGS;
        } finally {
            try {
                // The descriptor is closed whether or not the tags were read.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Both readTags and NO_TAGS must give at least four entries.
        listener.onTrackInfoAvailable(tags[0], tags[1], tags[2], tags[3]);
    }
}
