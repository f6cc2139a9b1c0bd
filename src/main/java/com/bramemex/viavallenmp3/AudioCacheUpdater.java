package com.bramemex.viavallenmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the one in that file, gets the entry KEY marked
 * downloaded and is written back. It answers SAVED or ERROR with every extra of the request, among
 * them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started as a foreground service, so each start puts it in the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action gets no reply.
        if ("com.bramemex.viavallenmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.bramemex.viavallenmp3.extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // A missing file counts as an empty map with the default limit, so the write
                    // below creates the file. Any other read error answers ERROR, and nothing is
                    // written.
                    try {
                        map = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // The entry is made if it is missing. A registered map tells its status listener
                // of the change to DOWNLOADED.
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The file is written back whether the map was registered or read from the file.
                map.write(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent reply = new Intent("com.bramemex.viavallenmp3.AudioCacheUpdater.broadcast." + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Every extra of the request is copied, so the reply carries back whatever the sender
            // put in.
            reply.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
