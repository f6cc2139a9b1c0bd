/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. It records each phase as a status string in private SharedPreferences and reports
 * outcomes with local broadcasts. A load reads a file through Playlist.PlaylistLoader, rejects it
 * if it is older than a maximum age, builds the playlist and notifies AudioService. An expand
 * takes the static current playlist, adds tracks from four string-array resources through
 * Playlist.PlaylistExpander, and can then save the result. Cancel requests are caught in
 * onStartCommand on the main thread and set flags that the worker checks after its long steps.
 */
package com.bramemex.viavallenmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and handles them one by one on a single worker thread, so a SAVE
 * started after a LOAD runs only once the load has finished.
 */
public class Audio557418_PlaylistManager extends IntentService {

    /**
     * Every action string and broadcast string starts with this prefix, while extras keys use a
     * different prefix, so receivers must match these exact strings.
     */
    private static final String ACTION_PREFIX = "com.bramemex.viavallenmp3.Audio557418.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME";
    /**
     * The handler falls back to one day when this extra is absent; buildLoadIntent puts 0, which
     * turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramemex.viavallenmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The file holds a single key whose value is a PlaylistStatus name, so any component can query
     * the phase through the static helpers without binding to the service.
     */
    private static final String PREFS_NAME = "com.bramemex.viavallenmp3.Audio557418.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is set by setCurrentPlaylist and by the
     * load and expand broadcast helpers, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted by setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during a load but is replaced by a writer in savePlaylist, so the same
     * field tracks whichever file operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;


    public Audio557418_PlaylistManager() {
        super("Audio557418_PlaylistManager");
    }


    /**
     * A missing key yields UNKNOWN; valueOf throws IllegalArgumentException for a string that is
     * not a constant name, but writeStatusPref only stores name() values.
     */
    static PlaylistStatus readStatus(
            ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String playlistStatusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
		return playlistStatus;
	}


	/**
	 * Reads the persisted value rather than the instance field, so it works from any context even
	 * when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


	/**
	 * With a max age of 0, loadPlaylist accepts any timestamp, so a file written a week ago still
	 * loads as FRESH.
	 */
	static Intent buildLoadIntent(
			Context context,
			String fileName
			) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio557418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer, so it is left running to let the write
        // finish; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Stop it
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop it
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the job in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel during the read overrides
                    // its status with CANCELLED_LOADING, even though AudioService may already have
                    // been told of a built playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; the status
                        // extra lets receivers tell them apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four ids must name string-array resources: with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // "".equals(null) is false, so a missing filename still sets save when the
                    // flag is true; savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }

                    Playlist expandedPlaylist = null;
                    // Only a cancel that arrived before building is caught here; one that arrives
                    // during addTracks shows up through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Copying these fields keeps the expanded playlist's metadata
                                // equal to the current playlist's, since the builder starts from
                                // only the id and name.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist =
                                        expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                                .build();
                            }
                        }
                    }
                    // With no resources the expander stays null and expandedPlaylist stays null,
                    // which falls through to ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null)  {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Passes the expanded playlist, which currentPlaylist becomes in
                            // broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist.id, expandedPlaylist);
                            // Saving happens after the broadcast, so receivers learn of the
                            // expansion before the file is written.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist makes savePlaylist report ERROR_SAVING with an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Captures now before reading so the age is measured from the start of the call; a cancelled
     * read that did not fail leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long playlistAge = now - loader.timestamp;
                    // With maxAge one day (86,400,000 ms) and a timestamp two days old,
                    // playlistAge is 172,800,000, which exceeds maxAge, so the result is STALE and
                    // null. A timestamp in the future gives a negative age, which also counts as
                    // stale.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Wraps the playlist in a new loader and writes it. Replacing the loader field makes a later
     * cancel or onDestroy see the writer.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            boolean saved = false;
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
                if (!saved) {
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * commit writes synchronously, so a readStatus call from another component sees the new phase
     * as soon as this returns; blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatusPref(PREF_STATUS, status);
    }


    private void writeStatusPref(String key, PlaylistStatus playlistStatus) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }


    // -----------------
    // Private Functions
    // -----------------

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        // currentPlaylist is replaced before sending so receivers that call getCurrentPlaylist see
        // the new playlist. A null playlist sends nothing.
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadIntent);
        }
    }


    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent notLoadIntent = new Intent();
        notLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadIntent);
    }


    /**
     * Receivers get only the id and read the playlist itself through getCurrentPlaylist, which is
     * updated just before sending.
     */
    private void broadcastPlaylistExpanded(final String playlistId, final Playlist expandedPlaylist) {
        Intent expandIntent = new Intent();
        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (expandedPlaylist != null) {
            currentPlaylist = expandedPlaylist;
            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcast(expandIntent);
        }
    }


    private void broadcastPlaylistSaved(final String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }


    /**
     * The status is always sent; filename and playlist id are added only when non-null, so an
     * expand error carries the id and a load or save error carries the filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)  {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Receivers can use this to build the broadcast action strings, which are private here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
