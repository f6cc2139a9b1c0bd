package com.bramemex.viavallenmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the file of that name in the app's files
 * directory. It answers SAVED, ERROR, or CANCELLED when no map is registered under the name any
 * more.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.bramemex.viavallenmp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as a foreground service, so each start puts it in the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start calls startForeground with the same notification id, so repeated starts
        // update one notification.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map is looked up when the request is handled, not when it was sent. A map
        // unregistered in between answers CANCELLED and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // write takes the map's lock only while it builds the JSON, so other threads can
                // change the map during the save.
                map.write(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.bramemex.viavallenmp3.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
