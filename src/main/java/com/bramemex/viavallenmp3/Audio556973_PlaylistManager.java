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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while a
 * CANCEL request is caught earlier in onStartCommand on the main thread. Every status change is
 * also written to shared preferences so other components can poll it with the static isX helpers.
 */
public class Audio556973_PlaylistManager
  extends IntentService
{
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static so the playlist survives the service being destroyed after each request; EXPAND and
   * SAVE operate on whatever the last LOAD or EXPAND stored here.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcaster;
  
  public Audio556973_PlaylistManager()
  {
    super("Audio556973_PlaylistManager");
  }
  
  /**
   * The intent sets a maximum age of 0, so the stored playlist is accepted however old it is.
   * Without the extra, onHandleIntent would default to 86400000 ms (one day).
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.LOAD", null, paramContext, Audio556973_PlaylistManager.class);
    localIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", paramString);localIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return localIntent;
  }
  
  /**
   * Returns null when reading is cancelled or fails, when the file is missing or unreadable, or
   * when it is stale; the status records which case happened.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    Playlist localPlaylist = null;
    try
    {
      long l = System.currentTimeMillis();
      
      this.loader.read(this, paramString);
      if (this.loader.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
        return localPlaylist;
      }
      // Age in milliseconds since the playlist was stored. A negative age (stored timestamp in the
      // future) counts as stale unless the maximum age is non-positive.
      l = l - this.loader.timestamp;
      // A non-positive maximum age means the stored playlist never goes stale
      if ((paramLong <= 0L) || ((l >= 0L) && (l <= paramLong)))
      {
        localPlaylist = this.loader.buildPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      setStatus(PlaylistStatus.STALE);
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.bramemex.viavallenmp3.Audio556973.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored name no longer matches an enum constant, for example after a
      // constant is renamed.
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.bramemex.viavallenmp3.Audio556973.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or an empty or null filename falls through to the ERROR_SAVING path below
    // without touching the loader.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    writeStatus("STATUS", paramStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void writeStatus(String paramString, PlaylistStatus paramStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.bramemex.viavallenmp3.Audio556973.PlaylistManager", 0);
    if (localSharedPreferences == null) {
      return;
    }
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null) {
      return;
    }
    localEditor.putString(paramString, paramStatus.name());
    // commit is synchronous, so the status is on disk before any broadcast that follows, and a
    // receiver that calls readStatus sees the new value.
    localEditor.commit();
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as saving too, because an expand request may save when it finishes.
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left alone so the file is not left half written; pending or running
    // loads and expansions are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.LOAD".equals(str))
    {
      // The status is set before validation, so a bad filename still moves it from LOADING to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      
      String localString = paramIntent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      Playlist localPlaylist;
      if ((localString == null) || ("".equals(localString)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localString, null);
        return;
      }
      localPlaylist = loadPlaylist(localString, l);
      // Cancellation is checked after loading returns, so a cancelled load reports
      // CANCELLED_LOADING instead of the NOT_LOADED broadcast.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(localString, null);
        return;
      }
      if (localPlaylist == null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        
        localIntent1.addCategory("android.intent.category.DEFAULT");
        // The status extra tells receivers why loading gave no playlist: NOT_FOUND, STALE,
        // ERROR_LOADING, or a failure in the reader.
        localIntent1.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS", this.status.name());
        localIntent1.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", localString);
        this.broadcaster.sendBroadcast(localIntent1);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        
        loadedPlaylist = localPlaylist;
        localIntent2.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", localString);
        localIntent2.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcaster.sendBroadcast(localIntent2);
      }
      return;
    }
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      
      Playlist localPlaylist = loadedPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String localString1 = localPlaylist.id;
      
      // A resource id of 0 is the default when the extra is absent; getStringArray will then throw
      // Resources.NotFoundException.
      int i = paramIntent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
      // Saving needs both the flag and a filename; a null filename passes this test, and
      // savePlaylist then rejects it.
      int n = !"".equals(str2) && paramIntent.getBooleanExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
      
      Object localObject = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      }
      else
      {
        Resources localResources;
        if ((localPlaylist != null) && ((localResources = getResources()) != null))
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
          if (this.expander == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localPlaylist.id);
            return;
          }
          String[] arrayOfString1 = localResources.getStringArray(i);
          String[] arrayOfString2 = localResources.getStringArray(j);
          String[] arrayOfString3 = localResources.getStringArray(k);
          String[] arrayOfString4 = localResources.getStringArray(m);
          
          Playlist.PlaylistExpander localBuilder = this.expander;
          // Copies the header fields, because the builder constructor takes only the id and name.
          localBuilder.title = localPlaylist.title;
          localBuilder.description = localPlaylist.description;
          localBuilder.sourceUri = localPlaylist.sourceUri;
          localBuilder.createdAt = localPlaylist.createdAt;
          
          localObject = localBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localString1);
        return;
      }
      if (localObject == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, localString1);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is given the expanded playlist, which also goes into loadedPlaylist and the
      // broadcast.
      AudioService.onPlaylistExpanded((Playlist)localObject);
      if (localObject != null)
      {
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        
        loadedPlaylist = (Playlist)localObject;
        localIntent3.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID", ((Playlist)localObject).id);
        
        this.broadcaster.sendBroadcast(localIntent3);
      }
      if (n != 0) {
        savePlaylist((Playlist)localObject, str2);
      }
      return;
    }
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      
      String str1 = paramIntent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME");
      savePlaylist(loadedPlaylist, str1);
      return;
    }
    if ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.CANCEL".equals(str)) {
      return;
    }
  }
  
  /**
   * CANCEL is handled here rather than in onHandleIntent because requests there run one after
   * another, so a cancel queued there would only run after the current job had finished. Setting
   * the flags lets the running job see that it was cancelled.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && 
      ("com.bramemex.viavallenmp3.Audio556973.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
