package com.bramemex.viavallenmp3;

public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
