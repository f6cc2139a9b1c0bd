package com.bramemex.viavallenmp3;

import android.content.res.AssetFileDescriptor;

public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
