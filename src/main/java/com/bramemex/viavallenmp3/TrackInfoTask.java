package com.bramemex.viavallenmp3;

import android.os.AsyncTask;

public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
    public interface TrackInfoListener {
        void onTrackInfoAvailable(String title, String artist, String album, String year);
    }
}
