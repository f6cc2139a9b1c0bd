package com.bramemex.viavallenmp3;

public class HtmlFetchTask extends TrackInfoTask<String> {
    public interface Listener {
        void onTrackInfoAvailable(TrackInfo info);
    }

    public interface TrackResultListener {
        void onTrackResult(TrackInfo info);

        void onFetchStatus(String html, int status);
    }

    public HtmlFetchTask(Listener listener) {
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
