/*
 * Holds an ordered track list with a current index, and turns shuffle and repeat settings into
 * next and previous moves. In shuffle mode it walks a separate list of track indices, which is
 * rebuilt whenever its size no longer matches the tracks. Playlists come from PlaylistExpander,
 * which builds one from parallel string arrays, or from PlaylistLoader, which reads and writes one
 * as a JSON file in the app's private files. Both fill in the same header fields. validateState()
 * lines the running AudioService's playlist up with that service's current item and state.
 */
package com.bramemex.viavallenmp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode, plus the
 * header fields that the playlist managers copy, load and save.
 */
public class Playlist {

    /**
     * With SHUFFLE, advance() and previous() walk the order list instead of the plain indices.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * MANUAL is a user's next; AUTOMATIC is the end of a track.
     */
    public enum ChangeSource {
        MANUAL,
        AUTOMATIC
    }

    // Header fields
    public String id;
    public String name;
    public String title;
    public String description;
    public String sourceUri;
    public long createdAt;
    public String album;
    public String artist;
    public String genre;
    public String imageUrl;
    public String author;
    public String category;
    public String className;
    public String folder = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Held as given to the constructor; the expander passes in its own new list, so later
     * additions to the expander do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * In shuffle mode this is a permutation of 0 to size() - 1. It stays empty until shuffle()
     * runs, and trackAt() rebuilds it whenever its size differs from the track count.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; itemAt() and currentItem() then give null.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key that the cache keeps a track's saved position under: its path.
     */
    public String idAt(int index) {
        AudioItem item = itemAt(index);
        return (item != null) ? item.path : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // A -1 index never counts as current, even when currentIndex is -1 too.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null path are skipped, so indexOfPath(null) gives -1.
            if (items.get(i).path != null && items.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two playlists are the same when they have the same id, whatever their tracks.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        // Order matters: the same tracks in another order do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random playing order, the current track first.
     */
    public void shuffle() {
        // Example: with 4 tracks and current index 2, a shuffle of [3, 2, 0, 1] loses the 2 and
        // gets it back in front, giving [2, 3, 0, 1].
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which removes the value; remove(int)
            // would remove the element at that position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    // The index of the track at a place in the playing order
    private int trackAt(int place) {
        // In sequential order a place is the track index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return place;
        }
        // The order is stale if it was never built or the track count changed. The rebuilt order
        // has the current track at place 0.
        if (order.size() != items.size()) {
            shuffle();
        }
        return order.get(place);
    }

    private int placeOfCurrent() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // A stale shuffle order falls back to treating the index as the place.
        return (shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size())
                ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves to the next track in the playing order. At the end of a track ONE_TRACK stays on it;
     * past the last track only ALL_TRACKS wraps to the first. False when there is no next track.
     */
    public boolean advance(ChangeSource source) {
        // An empty list has no next track, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        // Only the end of a track repeats it; a MANUAL next under ONE_TRACK moves on as usual.
        if (source == ChangeSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the place is -1 + 1 = 0, so advancing starts at the first track in
        // the playing order.
        int place = placeOfCurrent() + 1;
        // Example: 3 sequential tracks, current index 2, gives place 3. OFF and ONE_TRACK return
        // false and leave the index alone; ALL_TRACKS wraps to place 0.
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * Moves to the previous track in the playing order. On the first track ALL_TRACKS wraps to
     * the last; otherwise the first track stays current. False when the index did not move.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2, which lands on the first-track branch below.
        int place = placeOfCurrent() - 1;
        if (place < 0) {
            // Falling off the start without ALL_TRACKS, or with no current track, snaps to the
            // first track in the playing order and reports false.
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                currentIndex = trackAt(0);
                return false;
            }
            // Example: 3 tracks under ALL_TRACKS at place 0 wrap to place 2, the last.
            place = items.size() - 1;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * Brings the playing service's playlist in line with the service: its current index on a
     * track that exists and its playback state the service's own.
     */
    public static void validateState() {
        // Does nothing when no service is running or it holds no playlist.
        AudioService service = AudioService.runningService();
        if (service != null) {
            Playlist playlist = service.getPlaylist();
            if (playlist != null) {
                if (!playlist.isValidIndex(playlist.currentIndex)) {
                    // Looks up the service's current item by isSameItem; if it is not in the list
                    // the index becomes -1.
                    playlist.currentIndex = playlist.indexOf(service.getCurrentItem());
                }
                playlist.playbackState = service.getState();
            }
        }
    }

    /**
     * A playlist is expandable, so built by its manager, when any entry is not a bundled file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // When the types array is shorter than files, the remaining files take an empty type.
            String type = (i < types.length) ? types[i] : "";
            if (AudioItem.Source.fromType(type) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    private static String arrayValue(String[] array, int index) {
        // A null array or one too short gives an empty string, so shorter title, description or
        // type arrays still line up with files.
        return (array != null && index < array.length) ? array[index] : "";
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for both a JSON null and a missing key, so both come back as Java null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Builds a playlist from the track arrays. The state says how far it got; cancel() stops it
     * between tracks, and build() then gives null.
     */
    public static class PlaylistExpander {
        enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String playlistId;
        public String name;
        public String title;
        public String description;
        public String sourceUri;
        public long createdAt;
        public String album;
        public String artist;
        public String genre;
        public String imageUrl;
        public String author;
        public String category;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in addTracks() and
         * by build().
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Takes nothing from the context; id and name stay null until set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // The files array sets the track count. A cancel() takes effect before the next track
            // is added.
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                items.add(new AudioItem(arrayValue(titles, i), files[i], arrayValue(descriptions, i),
                        AudioItem.Source.fromType(arrayValue(types, i))));
            }
            return this;
        }

        public Playlist build() {
            if (state == ExpanderState.CANCELLED) {
                return null;
            }
            // Built from a copy of the tracks, so calling addTracks() afterwards leaves this
            // playlist unchanged.
            Playlist playlist = new Playlist(playlistId, name, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.sourceUri = sourceUri;
            playlist.createdAt = createdAt;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The current index is still -1 here, so shuffle() leaves the order fully random with
            // no track pinned first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory: the time it was
     * saved, the header fields and the tracks. read() takes the file in and makes the playlist,
     * which buildPlaylist() gives.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public so another thread can set CANCELLED; read() checks it between buffers and after
         * parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The save time found in the file by read(), in epoch milliseconds. write() stores its own
         * time in the file but does not set this field.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a saved playlist throws
         * IOException and leaves the loader failed.
         */
        public void read(Context context, String filename) throws IOException {
            // The whole file is read into memory before any parsing.
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED) {
                        // A cancel during reading returns with state CANCELLED and no new
                        // playlist.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp throws JSONException, so the file counts as
                // not a saved playlist.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            // A cancel that arrives during parsing keeps the state CANCELLED even though the
            // playlist was already set.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Null until read() succeeds, unless the loader was made with a playlist; the context is
         * not used.
         */
        public Playlist buildPlaylist(Context context) {
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(optString(track, "title"), optString(track, "path"),
                        optString(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
                // Missing artist, album or year read back as empty strings, not null.
                item.artist = track.optString("artist", "");
                item.album = track.optString("album", "");
                item.year = track.optString("year", "");
                items.add(item);
            }
            Playlist result = new Playlist(optString(json, "id"), optString(json, "name"), items);
            result.title = optString(json, "title");
            result.description = optString(json, "description");
            result.sourceUri = optString(json, "sourceUri");
            // A missing creation time reads as 0.
            result.createdAt = json.optLong("createdAt");
            result.album = optString(json, "album");
            result.artist = optString(json, "artist");
            result.genre = optString(json, "genre");
            result.imageUrl = optString(json, "imageUrl");
            result.author = optString(json, "author");
            result.category = optString(json, "category");
            result.className = optString(json, "className");
            result.folder = json.optString("folder", "");
            // A missing mode takes its default; an unknown name throws IllegalArgumentException.
            result.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // Not checked against the track count; itemAt() gives null when the saved index is out
            // of range.
            result.currentIndex = json.optInt("currentIndex", -1);
            return result;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The time of saving, which read() later places in timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // A null value in org.json's put() leaves the key out, so null header fields are
                // absent from the file and read back as null.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("sourceUri", playlist.sourceUri);
                out.put("createdAt", playlist.createdAt);
                out.put("album", playlist.album);
                out.put("artist", playlist.artist);
                out.put("genre", playlist.genre);
                out.put("imageUrl", playlist.imageUrl);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("className", playlist.className);
                out.put("folder", playlist.folder);
                out.put("loadMode", playlist.loadMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("path", item.path);
                    track.put("description", item.description);
                    // A null artist, album or year is left out and reads back as an empty string.
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with this name.
                try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
