/*
 * Runs as an Android service that keeps an audio cache map per cache file, starts downloads of
 * cache entries and keeps the map in step with their results. Slow work goes to other services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by intent. Their outcomes
 * come back through local broadcast receivers registered in onCreate, and the service then reports
 * its own events as AudioCache local broadcasts. The current map lives in cacheMap under
 * currentFileName, while a static registry maps cache file names to maps so a map can be passed
 * between components by name. Status changes stamp lastChangeTime, and a save starts when that is
 * newer than lastSaveTime. Each started download raises a counter and puts the service in the
 * foreground, and the counter reaching zero removes the notification.
 */
package com.bramemex.viavallenmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession by handing item queries and updates to cacheMap. While cacheMap is null,
 * which happens after onDestroy, the getters return "", false or CacheItem.empty() and the setters
 * do nothing.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Counts downloads this service put in the foreground. Only startForegroundNotification raises
     * it; the finished, cancelled and error handlers lower it and call stopForeground when it
     * reaches zero.
     */
    private int activeDownloads;
    /**
     * Set in onCreate, and every AudioCache broadcast and receiver goes through it, so they all
     * stay inside this app's process. It is null before onCreate, so broadcasting earlier would
     * throw.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Time in milliseconds of the latest status change or loaded merge; hasChanged compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFileName. A cancelled or failed save leaves
     * hasChanged true, so a later saveIfChanged tries again.
     */
    private long lastSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name the loader is working on. loadFile refuses a second load of the same name until a
     * loader result clears this back to "".
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name currently being saved. startSaving skips another save of the same name while this holds
     * it, and the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Built lazily by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Outside listener that cacheStatusListener passes each item status change on to, when it is
     * not null.
     */
    private CacheSession.ItemStatusListener listener;
    /**
     * Registry of maps keyed by cache file name. It is static, so it outlives a single service
     * instance. The first registration creates it as a ConcurrentHashMap, which rejects null keys
     * and values; the guards in registerCacheMap keep nulls out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to. The value "" means no file has been chosen
     * yet, and setItem treats that as the first switch.
     */
    private String currentFileName = "";
    /**
     * Cache file name to load once the running save ends. It is cleared when the saver receiver
     * loads it or when loadFile starts that name.
     */
    private String queuedFileName = "";
    /**
     * Source URIs with a download in flight, checked by startDownload so the same URI is not
     * requested twice. It is created lazily and set back to null whenever its last entry is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;

    /**
     * Counts the download before entering the foreground. It uses the same notification id that
     * the progress handler posts under, so progress replaces this notification instead of adding
     * another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds or replaces the map under fileName, or removes the entry when audioCacheMap is null; a
     * null or empty name is ignored. Example: registerCacheMap("a", m) followed by
     * registerCacheMap("a", null) leaves no entry for "a".
     */
    public static void registerCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, before any registration has created the registry, or
     * when nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Passed as the first AudioCacheMap constructor argument for every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Records in private shared preferences, under "notfound_" plus the name, that a cache file is
     * known to be absent; isNotFound reads it back for mergeAndDelete. apply() writes
     * asynchronously, so the flag is readable at once and reaches disk later.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Turns a map's deletion results into a DELETED broadcast, or into an ERROR broadcast with the
     * unable-to-delete text naming the path. It is attached to every map the service creates or
     * takes over.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        public final void onDeleteResult(String fileName, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteCallback, so that field is already set when this initializer runs.
     * cacheStatusListener is declared later and is still null at this point, which is why onCreate
     * and switchCache attach it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Registers the map under fileName before starting the saver, so getCacheMap finds it by the
     * name sent in the intent. Empty names, a null map and a name already being saved are ignored.
     * savingFileName is set before the service starts, so a repeated call in between is skipped.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
     * startService before that.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.bramemex.viavallenmp3.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each change reported by an attached map stamps lastChangeTime, which keeps hasChanged true
     * until the next SAVED result. It then broadcasts the new state and passes it on to listener.
     */
    private CacheSession.ItemStatusListener cacheStatusListener = new CacheSession.ItemStatusListener() {
        public final void onItemStatusChanged(String fileName, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, cacheState);
            if (listener != null) {
                listener.onItemStatusChanged(fileName, cacheState);
            }
        }
    };

    /**
     * Makes the map for fileName current. With no map registered under the name, a fresh empty map
     * becomes current, is registered and is filled by loadFile in the background; the previous map
     * leaves cacheMap but stays registered under its own name. With a registered map, the
     * callbacks are reattached. If isNew is set and that map differs from the current one, the
     * current entries are merged into it before it becomes current.
     */
    private void switchCache(String fileName, boolean isNew) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            AudioCacheService.this.cacheMap = cacheMap;
            AudioCacheService.this.cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cacheMap);
            AudioCacheService.this.loadFile(fileName);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = cacheStatusListener;
            if (isNew && AudioCacheService.this.cacheMap != null && cacheMap != AudioCacheService.this.cacheMap) {
                cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
            }
            AudioCacheService.this.cacheMap = cacheMap;
        }
        // Set last, after cacheMap, so both fields name the same cache when switchCache returns.
        currentFileName = fileName;
    }

    /**
     * Reads the flag written by markNotFound. Returns false for a null or empty name, or when no
     * flag exists.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Example: a status change at 5000 ms after a save at 4000 ms makes hasChanged true, so the
     * current map is saved under currentFileName.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Every AudioCache broadcast below carries the DEFAULT category. A filter listening for them
     * must include it, because each category of an intent has to appear in the filter for it to
     * match.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.viavallenmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.viavallenmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload instead of a download when the entry is cached and its file exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.viavallenmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramemex.viavallenmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the readable message and the file name, whereas broadcastError sends an empty
     * FILE extra and no message.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bramemex.viavallenmp3.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for the current file after switchCache adopts the loaded map, and after a merge.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for the file name whose work was cancelled.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so a receiver can get it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.STATUS", status.name());
        intent.putExtra("com.bramemex.viavallenmp3.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under its name before saving it. With an empty currentFileName,
     * both calls ignore the request.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Both times start at 0, so a new service reports no change until a status change or a load
     * stamps lastChangeTime.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later, so the two ids
     * must stay equal. setOnlyAlertOnce keeps progress updates from alerting again, and setOngoing
     * keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(AudioCacheService.this.getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under fileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * An ArraySet ignores a URI already present, so adding the same URI twice still leaves one
     * entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts the loader for fileName unless the name is empty or already loading. The result comes
     * back through AudioCacheLoaderReceiver, which clears loadingFileName. A queued request for
     * the same name is dropped because this call covers it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bramemex.viavallenmp3.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    public void onCreate() {
        IntentFilter intentFilter;
        super.onCreate();
        // Both are fetched before anything below uses them; the receivers and the notification
        // code depend on them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and before that the builder's channel
        // id is ignored. IMPORTANCE_LOW and the disabled lights, vibration and badge keep the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        AudioCacheMap.setDirectory(this);
        // The field initializer already made a map. A new one is made only if the field is null or
        // AudioCacheMap.EMPTY, and then the status listener is attached, which the initializer
        // could not do.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters each one and nulls it again.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.bramemex.viavallenmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter2.addAction("com.bramemex.viavallenmp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter2.addAction("com.bramemex.viavallenmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter2.addAction("com.bramemex.viavallenmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter2.addAction("com.bramemex.viavallenmp3.FileDownloader.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter2);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.bramemex.viavallenmp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bramemex.viavallenmp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.viavallenmp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared when the saver receiver is registered, so no save name is left over that
                // would block startSaving.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.bramemex.viavallenmp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bramemex.viavallenmp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.viavallenmp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives while the service winds down.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is nulled, because startSaving needs the map. savingFileName was
        // cleared above, so a save of the same name that was still running does not block this
        // one. The listeners are then detached so the map, which may stay in the static registry,
        // stops calling back into this service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_NOT_STICKY: if the process is killed the service is not
        // restarted with a null intent. A redelivered null intent would make getAction() throw
        // here.
        String action = intent.getAction();
        // START needs no work here, because starting the service already ran onCreate, which
        // registers the receivers.
        if (action.equals("com.bramemex.viavallenmp3.AudioCache.action.START")) {
        } else if (action.equals("com.bramemex.viavallenmp3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFileName.
            String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Example: ONLY_IF_CHANGED true with lastChangeTime 10 and lastSaveTime 20 skips the
            // save. With the extra absent, it defaults to false and the save always starts.
            if (!intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.bramemex.viavallenmp3.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; loadFile then ignores a name that is still empty or
            // already loading.
            String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.bramemex.viavallenmp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bramemex.viavallenmp3.AudioCache.action.DOWNLOAD")) {
            // Passes its extras on to startDownload. Absent booleans default to false and an
            // absent autoplay intent to null.
            String fromUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FROM_URI");
            startDownload(fromUri, intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.OVERWRITE", false), intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY", false), intent.getParcelableExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bramemex.viavallenmp3.AudioCache.action.DELETE")) {
            // DELETE reads the cache key from FROM_URI.
            deleteCachedFile(intent.getStringExtra("com.bramemex.viavallenmp3.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them had
        // unbound.
        return true;
    }

    /**
     * These setters do nothing while cacheMap is null. Any status change the map reports goes to
     * cacheStatusListener, which stamps lastChangeTime.
     */
    public final void setItemProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    public final void setItemProgressAndStatus(String fileName, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fileName, progress, status);
        }
    }

    public final void setItemStatus(String fileName, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    public final void setItemPinned(String fileName, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fileName, pinned);
        }
    }

    /**
     * Each call that sends a FileDownloader request increments activeDownloads through
     * startForegroundNotification; a refused download or one already in cache leaves it alone. The
     * DOWNLOADED, CANCELLED and ERROR handlers decrement it and stop foreground at zero, clamping it
     * so it never goes negative.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once, with no second request and no extra
        // notification.
        boolean result;
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
                result = false;
            } else {
                // Without overwrite, a cached entry whose file still exists is only marked READY
                // and announced, and activeDownloads is left alone. A cached entry whose file has
                // gone falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    if ((new File(toPath)).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // When settings forbid downloads, the request is refused and nothing changes, not
                // even the status.
                if (!SettingsPrefs.isDownloadAllowed()) {
                    result = false;
                } else {
                    // The entry is marked QUEUED and the cache directory made before the
                    // downloader is asked. mkdirs returns false when the directory already exists,
                    // and that result is ignored.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The temporary path is recorded on the entry, while TO_PATH below carries the
                    // final file path.
                    String tempPath = cacheMap.getTempPath(fromUri);
                    cacheMap.setTempPath(fromUri, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.bramemex.viavallenmp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.bramemex.viavallenmp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache it belongs to. FileDownloaderReceiver
                    // compares this tag with currentFileName to decide whether the result is for
                    // the current cache.
                    intent.putExtra("com.bramemex.viavallenmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.bramemex.viavallenmp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.bramemex.viavallenmp3.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.bramemex.viavallenmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Foreground first, then the downloader, then the pending mark. Example: two
                    // different URIs in a row give activeDownloads 2, and the notification stays
                    // until both have finished, been cancelled or failed.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Asks the loader to read fileName so it can be merged into the current cache. It does nothing
     * if the name is empty, already marked not found, or the current file. fileName must not be
     * null, since length() is called on it first. The result comes back as a LOADED broadcast with
     * MERGE_AND_DELETE, which mergeLoadedCache handles.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bramemex.viavallenmp3.extra.FILENAME", fileName);
            intent.putExtra("com.bramemex.viavallenmp3.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns "" once onDestroy has cleared cacheMap.
     */
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * The cache directory joined with a file name.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCachePath(), fileName).getAbsolutePath();
    }

    /**
     * The playback position that an entry resumes from.
     */
    public final void setSavedPosition(String fromUri, int position) {
        if (cacheMap != null) {
            cacheMap.setSavedPosition(fromUri, position);
        }
    }

    /**
     * Only entries that are QUEUED or DOWNLOADING are cancelled. The downloader's CANCELLED
     * broadcast then sets the status and lowers activeDownloads. The cache file name and time go
     * along, as in startDownload.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.bramemex.viavallenmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.bramemex.viavallenmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bramemex.viavallenmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without any effect for a null map, an empty key, downloads disallowed by
     * settings, or an entry that is not cached. A true result means the deletion was started or
     * the entry reset, not that the file is gone. An existing file is deleted on a background
     * task, whose callback unpins the entry, marks it READY and broadcasts DELETED or the error
     * message. A file that is already absent is unpinned and reset at once, with no broadcast. An
     * empty path does nothing but still returns true.
     */
    public final boolean deleteCachedFile(String fileName) {
        boolean result;
        if (cacheMap == null || fileName == null || fileName.length() <= 0 || !SettingsPrefs.isDownloadAllowed() || !cacheMap.isCached(fileName)) {
            result = false;
        } else {
            String path = cacheMap.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setPinned(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, path);
                                return;
                            }
                            broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    cacheMap.setPinned(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * These getters return CacheItem.empty(), false or "" once onDestroy has set cacheMap to null.
     */
    public final CacheItem getItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fileName);
        }
        return false;
    }

    /**
     * Switches the current cache to fileName, which must not be null; an empty name or the current
     * name does nothing. When no name was current yet, switchCache runs with isNew set, so the
     * entries gathered so far are merged only if a map is already registered under the name.
     * Otherwise the current map is saved under its own name first. Example: with current "a",
     * setItem("b") saves "a" and then switches to "b" without merging.
     */
    public final void setItem(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(fileName, false);
        }
    }

    public final boolean isCached(String fileName) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        }
        return false;
    }

    public final String getFilePath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fileName);
        }
        return "";
    }

    public final String getItemName(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getItemName(fileName);
        }
        return "";
    }

    /**
     * False when nothing is pending or fromUri is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Applies downloader results to the current map. A result counts when its cache tag equals
     * currentFileName or when the current map already holds its URI. Only DOWNLOADED results not
     * tagged with the current cache also go to AudioCacheUpdater. The DOWNLOADING check is a
     * separate if ahead of the else-if chain, and an intent has one action, so at most one branch
     * runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.AUDIO_CACHE_FILENAME");
            boolean currentFileDownload = fileName != null && fileName.equals(currentFileName);
            if ("com.bramemex.viavallenmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // Only downloads of the current cache or of items known to it are handled
                    if (currentFileDownload || cacheMap.hasItem(fileUri)) {
                        String toPath = intent.getStringExtra("com.bramemex.viavallenmp3.extra.TO_PATH");
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                        // This also tracks a download that startDownload on this instance did not
                        // start; the ArraySet keeps a single entry if it already had one.
                        addPending(fileUri);
                        broadcastDownloading(fileUri, toPath);
                    }
                }
            }
            if ("com.bramemex.viavallenmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (currentFileDownload || cacheMap.hasItem(fileUri)) {
                        final String toPath = intent.getStringExtra("com.bramemex.viavallenmp3.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED. If the map reports
                        // these changes, cacheStatusListener marks the cache as changed.
                        cacheMap.setPinned(fileUri, true);
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent only means nothing waits for autoplay any
                            // more, so the exception is dropped.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be read before the URI leaves pendingDownloads below, because
                        // isPending is false afterwards. Example: a result tagged with another
                        // cache, for a URI the map holds and still pending, gives update true.
                        boolean update = currentFileDownload || isPending(fileUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileUri, toPath);
                        // Stop foreground once no downloads are left
                        if (update) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saving only at zero writes the finished statuses once for the
                                // whole batch instead of after every file. stopForeground(true)
                                // also removes the notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Let the updater record the download in the cache file it belongs to
                    if (!currentFileDownload) {
                        String toPath = intent.getStringExtra("com.bramemex.viavallenmp3.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()) {
                            if (fileUri != null && !fileUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // The updater gets all of the downloader's extras, then the
                                    // cache file name, KEY and PATH it works with. It is started
                                    // through ContextCompat.startForegroundService.
                                    Intent updateIntent = new Intent("com.bramemex.viavallenmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    // Autoplay has already run above when this cache holds the item
                                    if (cacheMap.hasItem(fileUri)) {
                                        updateIntent.removeExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY");
                                    }
                                    updateIntent.putExtra("com.bramemex.viavallenmp3.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updateIntent.putExtra("com.bramemex.viavallenmp3.extra.KEY", fileUri);
                                    updateIntent.putExtra("com.bramemex.viavallenmp3.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.bramemex.viavallenmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (currentFileDownload || cacheMap.hasItem(fileUri)) {
                        // Absent byte counts default to 0.
                        long bytes = intent.getLongExtra("com.bramemex.viavallenmp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bramemex.viavallenmp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bramemex.viavallenmp3.extra.TO_PATH");
                        String name = "";
                        if (toPath != null) {
                            // Only the part after the last separator is shown. Examples:
                            // "/x/y/song.mp3" gives "song.mp3"; "c:\m\a.mp3", with no '/', gives
                            // "a.mp3"; "a.mp3" is used whole.
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                name = toPath.substring(separatorIndex + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        // Posting under the foreground id replaces the foreground notification in
                        // place. The shared builder keeps this text and progress until a later
                        // update or download changes them.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) bytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bramemex.viavallenmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (currentFileDownload || cacheMap.hasItem(fileUri)) {
                        // The entry is marked CANCELLED. Only a tracked download, meaning one
                        // tagged with the current cache or still pending, lowers activeDownloads.
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.CANCELLED);
                        if (currentFileDownload || isPending(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bramemex.viavallenmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (currentFileDownload || cacheMap.hasItem(fileUri)) {
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.ERROR);
                        // With a message, the ERROR broadcast carries it but no FILE extra.
                        // Without one, broadcastError sends an empty FILE extra.
                        String errorMessage = intent.getStringExtra("com.bramemex.viavallenmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.bramemex.viavallenmp3.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (currentFileDownload || isPending(fileUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFileName count, so a late result for an earlier save is ignored.
     * Every outcome frees savingFileName and then starts any queued load. Only SAVED moves
     * lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.viavallenmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.bramemex.viavallenmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.bramemex.viavallenmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Announces a completed save of fileName.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.viavallenmp3.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bramemex.viavallenmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED has three cases. A merge result goes to mergeLoadedCache; a result for the current
     * file makes its map current through switchCache with isNew set; a result for another name
     * only frees loadingFileName. Merge results never touch loadingFileName, since mergeAndDelete
     * does not set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.MERGE_AND_DELETE", false)) {
                        if (mergeLoadedCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With isNew set, entries gathered while loading are merged into a map
                        // registered under the name if it is not the current one. If the
                        // registered map is still the current one, nothing is merged.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The load counts as a change, so the next saveIfChanged writes the
                        // resulting state back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
                // For a merge, an absent file is recorded so mergeAndDelete will not ask for it
                // again. For a normal load, FILE_NOT_FOUND only matters for the name being loaded.
                if (intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.bramemex.viavallenmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.FILENAME");
                // Merge errors are dropped silently; only an error for the name being loaded is
                // broadcast.
                if (!intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

        // Takes over the loaded map as the current cache and deletes its file
        private boolean mergeLoadedCache(String fileName) {
            // Example: with current "main" and a loaded "old", the map registered under "old" gets
            // the callbacks and the entries of "main" are merged into it. It then becomes cacheMap
            // and is registered under "main", the file "old" is deleted in the background, and
            // "old" is marked not found and dropped from the registry. Returns false for the
            // current name or when nothing is registered under the name.
            boolean result = false;
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                AudioCacheMap map = getCacheMap(fileName);
                if (map != null) {
                    map.deleteCallback = deleteCallback;
                    map.statusListener = cacheStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerCacheMap(currentFileName, cacheMap);

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    final File file = getFileStreamPath(fileName);
                    final String path = file.getAbsolutePath();

                    if (file.exists()) {
                        // The delete result is not used; the not-found mark below is written
                        // either way.
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            public final void onResult(boolean deleted) {
                            }
                        }).execute(path);
                    }

                    markNotFound(AudioCacheService.this, fileName);

                    // Dropping this entry leaves the merged map registered only under
                    // currentFileName.
                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache. The autoplay
     * extra only reaches this point when the current map did not hold the item, so autoplay runs
     * once per DOWNLOADED result. A URI that is still pending was not handled by
     * FileDownloaderReceiver, so it is removed and counted down here; any other URI only gets the
     * DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.viavallenmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bramemex.viavallenmp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fileUri, toPath);
                        // Stop foreground once no downloads are left
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fileUri, toPath);
                    }
                }
            } else if ("com.bramemex.viavallenmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater only free the pending slot and count it
                // down. No status change or broadcast is sent.
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.bramemex.viavallenmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.bramemex.viavallenmp3.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
