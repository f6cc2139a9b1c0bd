/*
 * Runs playlist work on a background worker: each queued intent loads a stored playlist, builds an
 * expanded one from string-array resources, or saves the current one, and local broadcasts
 * announce the outcome. The playlist in use lives in a static field. Loading and expanding replace
 * it and saving writes it out, so other classes can read it without a service instance. Each step
 * records a status in shared preferences, which the static helpers read to tell whether work is
 * under way. A CANCEL intent is acted on at once in onStartCommand on the main thread, flagging
 * the running loader or expander, while the other actions run one after another on the worker.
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

public class Audio557417_PlaylistManager extends IntentService
{
   /**
    * Shared by every instance of the service and by callers of the static accessors; this service
    * replaces it only after a successful load or expansion.
    */
   private static Playlist        s_loadedPlaylist;
   private static final String    PREFS_NAME = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager";
   /**
    * Single preferences key: setStatus stores the status name under it and readStatus reads it
    * back.
    */
   private static final String    K_STATUS = "STATUS";
   
   public static final String ACTION_LOAD = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.action.CANCEL";
   public static final String EXTRA_FILENAME = "com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = "com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILES_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramemex.viavallenmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_PLAYLIST_ID = "com.bramemex.viavallenmp3.PlaylistManager.extra.PLAYLIST_ID";
   // 24 hours
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
   /**
    * These fields are written on the main thread by onStartCommand and onDestroy and read on the
    * worker thread, hence volatile. m_status is also the status that the ERROR and NOT_LOADED
    * broadcasts report.
    */
   private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent and never reset within this service instance, so every later LOAD
    * or EXPAND handled by the same instance ends as cancelled.
    */
   private volatile boolean m_cancelled;
   private volatile Playlist.PlaylistLoader m_loader;
   private volatile Playlist.PlaylistExpander m_expander;
   private LocalBroadcastManager m_localBroadcastManager;
   
   public static final String ACTION_PLAYLIST_LOADED = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_PLAYLIST_SAVED = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String ACTION_PLAYLIST_NOT_LOADED = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_ERROR = "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.ERROR";

   public Audio557417_PlaylistManager()
   {
      super("Audio557417_PlaylistManager");
   }
   
   /**
    * The maximum age of 0 makes loadPlaylist skip the age check, so the stored playlist is used
    * however old it is; an intent without this extra gets the 24-hour default in onHandleIntent
    * instead.
    */
   static Intent buildLoadIntent(Context context, String a_filename)
   {
      Intent intent = new Intent(ACTION_LOAD,
            null,
            context,
            Audio557417_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, a_filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Returns a built playlist, or null when the read is cancelled or fails, the file is missing,
    * or the data is too old. Every outcome except a cancelled read sets a status here, and
    * AudioService is told only about a playlist that was actually built.
    */
   private Playlist loadPlaylist(String a_filename,
      long a_max_age_millisecs)
   {
      Playlist ret_playlist = null;
      m_loader = new Playlist.PlaylistLoader();
      if (m_loader != null)
      {
         try
         {
            // Taken before the read, so the age is measured against the time loading started.
            long millisecs = System.currentTimeMillis();
            m_loader.read(this,
               a_filename);
            if ((!m_loader.isCancelled()) &&
               (!m_loader.isFailed()))
            {
               long delta_millisecs = millisecs - m_loader.timestamp;
               // A positive maximum age turns on the staleness check. Example: data stamped at
               // 1,000 ms and read at 5,000 ms is 4,000 ms old, well under the 86,400,000 ms
               // default, so it is FRESH; a stamp later than the current time gives a negative age
               // and counts as STALE.
               if (a_max_age_millisecs > 0)
               {
                  if ((delta_millisecs < 0) ||
                     (delta_millisecs > a_max_age_millisecs))
                  {
                     setStatus(PlaylistStatus.STALE);
                  }
                  else
                  {
                     ret_playlist = m_loader.buildPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(ret_playlist);
                  }
               }
               else
               {
                  ret_playlist = m_loader.buildPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(ret_playlist);
               }
            }
            else if (m_loader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fileNotFoundException)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioException)
         {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return ret_playlist;
   }
   
   static void setLoadedPlaylist(Playlist a_playlist)
   {
      s_loadedPlaylist = a_playlist;
   }
   
   static Playlist getLoadedPlaylist()
   {
      return s_loadedPlaylist;
   }
   
   /**
    * A null playlist, a null or empty filename or an IOException from the write all end in
    * ERROR_SAVING and an error broadcast. SAVED is broadcast only after the write returns.
    */
   private void savePlaylist(Playlist a_playlist, String a_filename)
   {
      boolean success = false;
      if (a_playlist != null)
      {
         if ((a_filename != null) && (!"".equals(a_filename)))
         {
            setStatus(PlaylistStatus.SAVING);
            // Stored in m_loader, so onDestroy sees the SAVING status and leaves this write alone,
            // while a CANCEL intent still sets its state to CANCELLED.
            m_loader = new Playlist.PlaylistLoader(a_playlist);
            if (m_loader != null)
            {
               try
               {
                  m_loader.write(this,
                     a_filename);
                  success = true;
                  setStatus(PlaylistStatus.SAVED);
                  broadcastPlaylistSaved(a_filename);
               }
               catch (IOException e)
               {
                  e.printStackTrace();
               }
            }
         }
      }
      if (!success)
      {
         // The status is set before broadcasting because broadcastError copies m_status into the
         // intent.
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(a_filename,
            null);
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast method depends on this; onCreate runs before any intent reaches
      // onStartCommand or onHandleIntent.
      m_localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A pending or running loader is marked cancelled unless a save is under way, so an ongoing
      // write can finish. A pending or running expander is cancelled in every case.
      boolean cancel_loading = true;
      if (m_status == PlaylistStatus.SAVING)
      {
         cancel_loading = false;
      }
      if (cancel_loading)
      {
         if (m_loader != null)
         {
            if ((m_loader.isPending() ||
               m_loader.isRunning()))
            {
               m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (m_expander != null)
      {
         if (m_expander.isPending() ||
            m_expander.isRunning())
         {
            m_expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         // Each branch first sets a starting status, so readStatus reports LOADING, EXPANDING or
         // SAVING for as long as the work runs.
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only intents built elsewhere lack this extra; buildLoadIntent always sets it to 0.
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               DEFAULT_MAX_AGE_MILLISECS);
            if ((filename != null) &&
               (!"".equals(filename)))
            {
               Playlist playlist = loadPlaylist(filename,
                  max_age_millisecs);
               // The result is dropped if this instance was cancelled or the loader or expander is
               // flagged cancelled, even when a playlist was built. The expander checked is
               // whichever one this instance last created.
               if ((!m_cancelled) &&
                  ((m_loader == null) ||
                     (!m_loader.isCancelled())) &&
                  ((m_expander == null) ||
                     (!m_expander.isCancelled())))
               {
                  if (playlist != null)
                  {
                     // Stored before broadcasting, because broadcastPlaylistLoaded takes the id
                     // from the stored playlist and sends nothing when none is stored.
                     setLoadedPlaylist(playlist);
                     broadcastPlaylistLoaded(filename);
                  }
                  else
                  {
                     // A null result means the file was missing, stale or unreadable; receivers
                     // can tell which from the status extra.
                     broadcastPlaylistNotLoaded(filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename,
                     null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename,
                  null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist loaded_playlist = getLoadedPlaylist();
            if (loaded_playlist != null)
            {
               Playlist playlist = null;
               // Kept so that error broadcasts name the playlist that was loaded when expansion
               // began, even after the stored playlist changes.
               String playlist_id = loaded_playlist.id;
               boolean save_after_expanding = false;
               // Each extra is the id of a string-array resource. A missing extra reads as 0,
               // which is not a valid resource id, so callers must pass all four.
               final int files_id = intent.getIntExtra(EXTRA_FILES_ID,
                  0);
               final int titles_id = intent.getIntExtra(EXTRA_TITLES_ID,
                  0);
               final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID,
                  0);
               final int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_ID,
                  0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off. A null filename passes this test, and
               // savePlaylist then reports ERROR_SAVING for it.
               if (!"".equals(filename))
               {
                  save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                     false);
               }
               if (m_cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null,
                     loaded_playlist.id);
                  return;
               }
               else
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expander receives the loaded playlist's id and name and copies its
                     // description, album, artist and genre. Its tracks come from the four
                     // resource arrays.
                     m_expander = new Playlist.PlaylistExpander(loaded_playlist.id,
                        loaded_playlist.name);
                     if (m_expander != null)
                     {
                        final String[] files = resources.getStringArray(files_id);
                        final String[] titles = resources.getStringArray(titles_id);
                        final String[] descriptions = resources.getStringArray(descriptions_id);
                        final String[] track_types = resources.getStringArray(track_types_id);
                        m_expander.description = loaded_playlist.description;
                        m_expander.album = loaded_playlist.album;
                        m_expander.artist = loaded_playlist.artist;
                        m_expander.genre = loaded_playlist.genre;
                        playlist = m_expander.addTracks(
                           files,
                           titles,
                           descriptions,
                           track_types)
                        .build();
                     } // if
                  } // if
               } // else
               // Only the builder's own cancel flag is checked at this point; if m_cancelled was
               // set beforehand, CANCELLED_EXPANDING has already been broadcast above.
               if (!((m_expander != null) &&
                  (m_expander.isCancelled())))
               {
                  if (playlist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService gets the expanded playlist before it replaces the loaded
                     // one.
                     AudioService.onPlaylistExpanded(playlist);
                     setLoadedPlaylist(playlist);
                     broadcastPlaylistExpanded(playlist.id);
                     if (save_after_expanding)
                     {
                        savePlaylist(playlist,
                           filename);
                     }
                  } // if
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null,
                        playlist_id);
                  }
               } // if
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null,
                     playlist_id);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null,
                  null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whichever playlist is stored at that moment; with none stored, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getLoadedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist,
               filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent,
      int flags,
      int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // Handled here because the worker may still be busy with the current intent, and these
         // flags must take effect at once. The intent is still passed to the superclass, which
         // later delivers it to onHandleIntent, where it is ignored.
         if (ACTION_CANCEL.equals(action))
         {
            m_cancelled = true;
            if (m_loader != null)
            {
               m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (m_expander != null)
            {
               m_expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any expander still pending or
            // running.
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   private void broadcastPlaylistLoaded(String a_filename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      // LocalBroadcastManager requires every category of the intent to appear in a receiver's
      // filter, so receivers must list the default category to match.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      Playlist playlist = getLoadedPlaylist();
      if (playlist != null)
      {
         intent.putExtra(EXTRA_FILENAME,
            a_filename);
         intent.putExtra(EXTRA_PLAYLIST_ID,
            playlist.id);
         m_localBroadcastManager.sendBroadcast(intent);
      }
   }
   
   /**
    * The id sent comes from the stored playlist rather than from the argument, so
    * setLoadedPlaylist must run before this.
    */
   private void broadcastPlaylistExpanded(String a_playlist_id)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      Playlist playlist = getLoadedPlaylist();
      if (playlist != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID,
            playlist.id);
         m_localBroadcastManager.sendBroadcast(intent);
      }
   }
   
   /**
    * The filename and playlist id are added only when non-null. The status extra is the enum name
    * of m_status, so callers set the failure status first.
    */
   private void broadcastError(String a_filename,
      String a_playlist_id)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS,
         m_status.name());
      if (a_filename != null)
      {
         intent.putExtra(EXTRA_FILENAME,
            a_filename);
      }
      if (a_playlist_id != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID,
            a_playlist_id);
      }
      m_localBroadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastPlaylistNotLoaded(String a_filename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS,
         m_status.name());
      intent.putExtra(EXTRA_FILENAME,
         a_filename);
      m_localBroadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastPlaylistSaved(String a_filename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME,
         a_filename);
      m_localBroadcastManager.sendBroadcast(intent);
   }

   private void setStatus(PlaylistStatus a_status)
   {
      m_status = a_status;
      saveStatus(K_STATUS,
         m_status);
   }
   
   /**
    * Returns UNKNOWN when no status was ever stored. The stored name goes through
    * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that matches no
    * constant.
    */
   static PlaylistStatus readStatus(ContextWrapper a_context)
   {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = a_context.getSharedPreferences(PREFS_NAME,
         MODE_PRIVATE);
      if (preferences != null)
      {
         if (preferences.contains(K_STATUS))
         {
            String status_name = preferences.getString(K_STATUS,
               PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(status_name);
         }
      }
      return ret;
   }
   
   /**
    * These checks read the persisted status, so they work without a running service and reflect
    * the last status that setStatus stored.
    */
   static boolean isExpanding(ContextWrapper a_context)
   {
      boolean ret = false;
      PlaylistStatus status = readStatus(a_context);
      if (status == PlaylistStatus.EXPANDING)
      {
         ret = true;
      }
      return ret;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper a_context)
   {
      boolean ret = false;
      PlaylistStatus status = readStatus(a_context);
      if ((status == PlaylistStatus.LOADING) ||
         (status == PlaylistStatus.EXPANDING))
      {
         ret = true;
      }
      return ret;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper a_context)
   {
      boolean ret = false;
      PlaylistStatus status = readStatus(a_context);
      if ((status == PlaylistStatus.SAVING) ||
         (status == PlaylistStatus.EXPANDING))
      {
         ret = true;
      }
      return ret;
   }
   
   /**
    * commit writes synchronously, so readStatus sees the new status as soon as setStatus returns.
    */
   private void saveStatus(String a_key,
      PlaylistStatus a_status)
   {
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
         MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(a_key,
               a_status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * The preferences name followed by a dot; the status key stored by this class does not use this
    * prefix.
    */
   public static String getKeyPrefix()
   {
      return PREFS_NAME + ".";
   }
}
