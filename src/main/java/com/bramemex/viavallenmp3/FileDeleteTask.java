package com.bramemex.viavallenmp3;

import android.os.AsyncTask;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean deleted);
    }

    public FileDeleteTask(Callback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
