/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by the intent's action. Each step records its progress through setStatus,
 * which keeps the status in a field and also stores its name in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. Results go out
 * as local broadcasts carrying file name, playlist id or status extras. A loaded or expanded
 * playlist is kept in a static field that later expand and save requests read, so a load (or
 * setLoadedPlaylist) must come first. A cancel intent is handled in onStartCommand as soon as it
 * arrives, marking the loader and expander cancelled so the running request ends with a cancelled
 * status.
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

public class Audio556973_PlaylistManager
  extends IntentService
{
  /**
   * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
   * its name, so the status must be set before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader and expander are kept in fields so onStartCommand and onDestroy, running on the main
   * thread, can cancel the ones the worker thread is using; volatile makes those writes visible
   * across threads.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared here, so once set, each later load or expand
   * handled by this service instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Static so it outlives the service instance, which stops once its queue is empty; it is the
   * input for both EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcaster;
  
  public Audio556973_PlaylistManager()
  {
    super("Audio556973_PlaylistManager");
  }
  
  /**
   * The intent sets a maximum age of 0, so the stored playlist is accepted however old it is.
   * Without the extra, onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.LOAD", null, context, Audio556973_PlaylistManager.class);
    intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Returns the built playlist only if the read neither failed nor was cancelled and the stored
   * timestamp is young enough; otherwise it returns null, leaving ERROR_LOADING, NOT_FOUND or
   * STALE as the status. Example: maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms old gives
   * STALE and null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    Playlist playlist = null;
    try
    {
      // Taken before the read, so time spent reading does not count toward the playlist's age.
      long now = System.currentTimeMillis();
      
      this.loader.read(this, fileName);
      if (this.loader.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
        return playlist;
      }
      // A timestamp later than now gives a negative age, which is treated as stale unless the
      // maximum age is non-positive.
      long age = now - this.loader.timestamp;
      // A non-positive maximum age means the stored playlist never goes stale
      if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
      {
        playlist = this.loader.buildPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears about the playlist here, before onHandleIntent stores it in
        // loadedPlaylist and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      setStatus(PlaylistStatus.STALE);
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
   * stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.bramemex.viavallenmp3.Audio556973.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.bramemex.viavallenmp3.Audio556973.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name skips the write and falls through to ERROR_SAVING
   * and an error broadcast, as an IOException from write does; success returns before reaching
   * them. The loader field now holds the writer, which onDestroy leaves running while the status
   * is SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field and the stored copy are updated together, so in-process readers and readStatus
   * agree.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    writeStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.bramemex.viavallenmp3.Audio556973.PlaylistManager", MODE_PRIVATE);
    if (preferences == null) {
      return;
    }
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) {
      return;
    }
    editor.putString(key, status.name());
    // commit blocks until the value is written, which is acceptable on the worker thread and means
    // the new status is stored before any broadcast that follows.
    editor.commit();
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // A playlist being expanded counts as loading here and as saving in isSaving.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Every broadcast method uses this, so they depend on onCreate having run; the service
    // lifecycle calls it before any intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is writing (status SAVING) is left alone so the file write is not cut off;
    // only a pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      
      String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      Playlist playlist;
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after the load, so a cancel that arrives during the read reports
      // CANCELLED_LOADING even if a playlist was returned.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
      // ERROR_LOADING, which tells receivers why nothing was loaded.
      if (playlist == null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(broadcast);
        return;
      }
      if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        
        // Stored before the broadcast so a receiver calling getLoadedPlaylist already gets this
        // playlist.
        loadedPlaylist = playlist;
        broadcast.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", fileName);
        broadcast.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(broadcast);
      }
      return;
    }
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      
      // Works on whatever the last successful load, expand or setLoadedPlaylist left behind.
      Playlist playlist = loadedPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      
      // All four resource ids are expected; a missing extra leaves 0, which getStringArray cannot
      // resolve and answers with Resources.NotFoundException.
      int filesResId = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
      // Only an empty name blocks saving here; a null name still reaches savePlaylist, which then
      // reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources;
        if ((playlist != null) && ((resources = getResources()) != null))
        {
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (this.expander == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descriptionsResId);
          String[] trackTypes = resources.getStringArray(trackTypesResId);
          
          // Copies the header fields, because the expander's constructor takes only the id and name.
          this.expander.title = playlist.title;
          this.expander.description = playlist.description;
          this.expander.sourceUri = playlist.sourceUri;
          this.expander.createdAt = playlist.createdAt;
          
          expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
      }
      // Catches a cancel that onStartCommand delivered while tracks were being added or the
      // playlist built.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is given the expanded playlist, which also goes into loadedPlaylist and the
      // broadcast.
      AudioService.onPlaylistExpanded(expanded);
      if (expanded != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        
        // Replaced before the broadcast and before saving, so receivers and the save below both
        // see the expanded playlist.
        loadedPlaylist = expanded;
        broadcast.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        
        this.broadcaster.sendBroadcast(broadcast);
      }
      // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and then SAVED
      // or ERROR_SAVING.
      if (saveAfterExpanding) {
        savePlaylist(expanded, fileName);
      }
      return;
    }
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.SAVE".equals(action))
    {
      // Marks SAVING even when savePlaylist is about to reject a null playlist or empty file name.
      setStatus(PlaylistStatus.SAVING);
      
      String fileName = intent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
      savePlaylist(loadedPlaylist, fileName);
      return;
    }
    // A cancel does its work in onStartCommand when it arrives; by the time it leaves the queue
    // there is nothing left to do.
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.CANCEL".equals(action)) {
      return;
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while an earlier intent may still be running on the
    // worker, which is how the cancel reaches the current request; the intent is still passed to
    // super and queued like any other.
    if ((intent != null) && 
      ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
