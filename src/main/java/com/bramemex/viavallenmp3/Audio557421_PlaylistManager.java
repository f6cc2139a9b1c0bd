/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action shares one prefix. Each step
 * records a status in a volatile field and in private shared preferences, so the static helpers
 * can check progress without the service instance. A load reads a file through a loader and hands
 * the playlist to AudioService. An expand builds a new playlist from the static current playlist
 * plus string-array resources, and can go straight on to a save. Cancel intents are caught in
 * onStartCommand before they are queued, and they mark the running loader or expander.
 */
package com.bramemex.viavallenmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557421_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
	 * broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so a cancel from the main thread in onStartCommand or onDestroy reaches the loader
	 * or expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets it, so once a cancel arrives every later queued request on this
	 * instance is also treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; successful load and expand broadcasts set
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
		
	public Audio557421_PlaylistManager() {
		super("Audio557421_PlaylistManager");
	}
	
	/**
	 * Builds a load request with max age 0, so loadPlaylist accepts data of any age; a load intent
	 * without the extra falls back to the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Audio557421_PlaylistManager.class);
		intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", filename);		
		// 0 disables the age check
		intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null for stale, missing, failed or cancelled data, and the status field tells these
	 * apart; a loader that was cancelled but did not fail leaves the status at LOADING, and
	 * onHandleIntent catches that case through loader.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of the
				// request, not from the end of a slow read.
				long startMillis = System.currentTimeMillis();
				loader.read(this, filename);
				// skip if the loader was cancelled or failed
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: with the 24-hour default of 86,400,000 ms and data written two
					// hours before the start, dataAge is 7,200,000 and the data is FRESH; a
					// timestamp later than startMillis gives a negative age and the data is STALE.
					long dataAge = startMillis - loader.timestamp;
					// only load data not older than maxAgeMillis and greater than 0
					if ( maxAgeMillis <= 0 || ( dataAge >= 0 && dataAge <= maxAgeMillis)) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers see the latest committed value from any context; it
	 * returns UNKNOWN when nothing has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedValues = context.getSharedPreferences("com.bramemex.viavallenmp3.Audio557421.PlaylistManager", Context.MODE_PRIVATE);
		if (savedValues != null && savedValues.contains("STATUS")) {
			status = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.bramemex.viavallenmp3.Audio557421.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the field before persisting, and broadcastError reads the field, so every error path
	 * calls this first.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the cancel intent is still passed on and later reaches the empty
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()) ) {
			cancelled = true;	
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// leave the loader running while saving
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is marked, so a finished loader keeps its final
			// state.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent
				// carries no max-age extra.
				long maxAgeMillis = intent.getLongExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)( 24 * 60 * 60 * 1000 ));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the playlist result, so a playlist built just
					// before a cancel is still discarded and reported as CANCELLED_LOADING.
					if ( cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// not loaded so broadcast status and filename
						// so activity can optionally do a data load request
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Here the status is STALE, NOT_FOUND, ERROR_LOADING or LOADING, which
				        // lets the receiver tell why nothing was loaded.
				        broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS", status.name());
				        broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
		    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	String srcPlaylistID = null;
		    	Playlist srcPlaylist = Audio557421_PlaylistManager.getCurrentPlaylist();
		    	String filename = null;
		    	boolean saveAfterExpanding = false;
		    	Playlist targetPlaylist = null;
		    	if (srcPlaylist != null) {
		    		srcPlaylistID = srcPlaylist.id;
		    		int filesResID = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResID = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descriptionsResID = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int trackTypesResID = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		filename = intent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
		    		// An empty filename turns off the follow-up save; a null filename passes this
		    		// test, and savePlaylist then reports ERROR_SAVING.
		    		saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		// A cancel that arrived before the expand started ends the request before any
		    		// resources are read.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
		    		} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source id and name, and the remaining
							// metadata is copied onto it before the tracks are added, so the built
							// playlist keeps the source's description, album, artist and genre.
							this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (this.expander != null) {
								String[] inputFiles = resources.getStringArray(filesResID);
								String[] inputTitles = resources.getStringArray(titlesResID);
								String[] inputDescriptions = resources.getStringArray(descriptionsResID);
								String[] inputTrackTypes = resources.getStringArray(trackTypesResID);
								this.expander.description = srcPlaylist.description;
								this.expander.album = srcPlaylist.album;
								this.expander.artist = srcPlaylist.artist;
								this.expander.genre = srcPlaylist.genre;
								targetPlaylist = this.expander
									.addTracks(inputFiles, inputTitles, inputDescriptions, inputTrackTypes)
									.build();
							}
						}
		    		}
					// ck for cancelled
	    			if ((this.expander != null) && (this.expander.isCancelled()) ) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistID);
	    			} else if (targetPlaylist != null) {
		    			// broadcastPlaylistExpanded replaces the current playlist, so a later save
		    			// request writes the expanded playlist, not the source.
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// load expanded playlist data and then save
		    			AudioService.onPlaylistExpanded(targetPlaylist);
						broadcastPlaylistExpanded(targetPlaylist);
						// The save runs on the same worker thread, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING before the next queued request
						// starts.
						if (saveAfterExpanding) {
				    		savePlaylist(targetPlaylist, filename);
						}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistID);
		    		}
		    	} else {
    				// There is no current playlist, so srcPlaylistID is still null and the error
    				// broadcast carries only the status.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistID);
		    	}
		    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// Saves whatever playlist is current when this request runs, which may be one a
		    	// queued load or expand replaced.
		    	Playlist plToSave = Audio557421_PlaylistManager.getCurrentPlaylist();
		    	String filename = intent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(plToSave, filename);
		    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancel requests are handled in onStartCommand
		    }
		}
	}

	/**
	 * Save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported as ERROR_SAVING without touching the loader field, so
		// onDestroy is not affected.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// create loader with playlist data
			loader = new Playlist.PlaylistLoader(playlist);
			// The writer replaces the loader field, so onDestroy, seeing SAVING, leaves this
			// writer alone.
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}		
			}
		}
	}

	/**
	 * The current playlist is set before sending, so a receiver that calls getCurrentPlaylist sees
	 * the new playlist.
	 */
	private void broadcastPlaylistLoaded(
			Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio557421_PlaylistManager.setCurrentPlaylist(playlist);
	        broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", filename);
	        broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio557421_PlaylistManager.setCurrentPlaylist(playlist);
	        broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	
	private void broadcastPlaylistSaved(String filename) {
		if (filename != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences savedValues = getSharedPreferences("com.bramemex.viavallenmp3.Audio557421.PlaylistManager", Context.MODE_PRIVATE);
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * The status extra comes from the field, so it reflects the most recent setStatus call; the
	 * filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
    		broadcastIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
}
