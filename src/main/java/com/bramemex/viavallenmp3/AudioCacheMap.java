package com.bramemex.viavallenmp3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track address, with their files in the cache directory. The
 * entries are kept from least to most recently used; past the size limit the least recently used
 * is dropped, and the deletion of its file is reported through deleteCallback. Setting an entry
 * makes it if it is missing. The service's main thread, CacheSyncTask and the saver use a map at
 * once, so each call holds its lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    /**
     * Stands for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so every thread sees the folder once the service sets it.
     */
    private static volatile String directory = "";

    public DeleteCallback deleteCallback;
    public CacheSession.ItemStatusListener statusListener;
    private final int maxSize;
    // In access order: the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Every map keeps its files in one folder of the app's cache directory, set by the service.
     */
    static void setDirectory(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Every setter makes a missing entry, which can push the least recently used one out.
     */
    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress and status are set under two separate holds of the lock, so another thread can act
     * in between.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        setStatus(key, status);
    }

    /**
     * The status listener is told when the status changes.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        // The listener runs after the lock is released, so the map's lock is not held while it
        // runs.
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        // The listener is read once, so a change after the check cannot lead to a call on null.
        CacheSession.ItemStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onItemStatusChanged(key, status);
        }
    }

    /**
     * An unknown key reads as NONE and adds no entry.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * Marks whether the entry's file is kept in the cache.
     */
    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry as it is now, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The copy lets the caller read the entry without the lock and without changing the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * The entry's file in the cache directory, or "" for an unknown key.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? new File(directory, item.fileName).getAbsolutePath() : "";
    }

    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * Where FileDownloader writes the entry's file until it is complete.
     */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // E.g. an entry's file path with TEMP_SUFFIX appended; an unknown key gives "".
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public synchronized void setSavedPosition(String key, int position) {
        obtain(key).savedPosition = position;
    }

    /**
     * Takes in the other map's entries, which replace this map's entries for the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, which is let go before this map's lock is
        // taken. Two maps merging into each other therefore never hold both locks at once.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Each put moves the key to the most recent end, in the other map's order, so trim
                // drops this map's older entries first. The copies keep the two maps from sharing
                // items.
                items.put(entry.getKey(), copy(entry.getValue()));
            }
            trim();
        }
    }

    /**
     * Writes the entries, least recently used first, as JSON to the file of that name in the app's
     * files directory.
     */
    void write(Context context, String fileName) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // Only the JSON is built under the lock; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("key", entry.getKey());
                    json.put("status", item.status.name());
                    json.put("pinned", item.pinned);
                    json.put("fileName", item.fileName);
                    json.put("progress", item.progress);
                    json.put("tempPath", item.tempPath);
                    json.put("savedPosition", item.savedPosition);
                    entries.put(json);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of the name.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that write wrote. A missing file throws FileNotFoundException; a file that is not
     * a saved map throws IOException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // The limit comes from defaultCacheSize, not from the map that was written. The read map
        // has no delete callback, and read does not trim.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray entries = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject json = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheState.valueOf(json.getString("status"));
                item.pinned = json.getBoolean("pinned");
                item.fileName = json.getString("fileName");
                item.progress = json.getInt("progress");
                item.tempPath = json.getString("tempPath");
                item.savedPosition = json.getInt("savedPosition");
                // Entries go in file order, least recently used first as write saved them, so the
                // access order is restored.
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a saved audio cache: " + fileName, e);
        }
        return map;
    }

    // The key's entry, made if it is missing
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            items.put(key, item);
            // The new entry is at the most recent end, so trim drops older ones first. With a
            // limit of 0, as in EMPTY, the new entry is dropped at once, and what is set on it is
            // not kept.
            trim();
        }
        return item;
    }

    // Drops the least recently used entries past the size limit, deleting their files
    private void trim() {
        while (items.size() > maxSize) {
            // The first key in access order is the least recently used.
            final String key = items.keySet().iterator().next();
            final String path = new File(directory, items.remove(key).fileName).getAbsolutePath();
            // The entry is dropped in any case; only a file that exists is deleted. The callback
            // reads deleteCallback when the result comes, not when the entry is dropped.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    public void onResult(boolean deleted) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    // The last segment of the address, after the hash of the whole address, so that two addresses
    // that end alike get files of their own
    private static String fileNameFor(String key) {
        String path = Uri.parse(key).getEncodedPath();
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        copy.tempPath = item.tempPath;
        copy.savedPosition = item.savedPosition;
        return copy;
    }
}
