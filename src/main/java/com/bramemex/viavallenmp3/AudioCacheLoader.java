/*
 * Runs on the IntentService's single worker thread, so loads are handled one request at a time,
 * off the main thread. The reply carries the requested file name so the receiver can tell which
 * load finished.
 */
package com.bramemex.viavallenmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in the file FILENAME of the app's files directory and registers it under
 * that name. It answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.bramemex.viavallenmp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bramemex.viavallenmp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; a
            // missing file then reports FILE_NOT_FOUND instead of ERROR. On either failure nothing
            // is registered.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // A request without the flag is echoed back as false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
