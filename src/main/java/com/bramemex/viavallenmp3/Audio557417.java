/*
 * Shows a playlist of audio tracks with toolbar playback controls, and sends the user's play,
 * pause, seek, shuffle and repeat choices to a bound AudioService as intents and direct calls. It
 * learns the service's state from local broadcasts, which AudioServiceReceiver turns into updates
 * of the seek bar, time labels, title and row highlights. The playlist is built either directly
 * from resource arrays or by Audio557417_PlaylistManager, which loads or expands it and broadcasts
 * the result; PlaylistManagerReceiver adopts it and hands it to the service. A bound
 * AudioCacheService keeps download state, and CacheSyncTask reconciles it with the playlist each
 * time the cache service connects. onStart makes the bindings and registrations and onStop
 * releases them, so the service fields and cached views are only dependable between those two
 * calls.
 */
package com.bramemex.viavallenmp3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the toolbar control buttons, and the row taps and long-press menus that
 * PlaylistAdapter forwards. A context menu item's group id names the action, and its item id
 * carries the track index.
 */
public class Audio557417
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener { // Android :: Audio

    // Permissions requests
    private final static int REQ_SET_RINGTONE = 1;
    /**
     * Values 1 to 3 serve as pendingType, as the permission request code passed to
     * requestPermissions, and as the switch keys in setSoundWithPermission and
     * onRequestPermissionsResult, so they must stay distinct.
     */
    private final static int REQ_SET_NOTIFICATION_SOUND = 2;
    private final static int REQ_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult matches only
     * this value.
     */
    private final static int REQ_MODIFY_SYSTEM_SETTINGS = 50;

    // Dialogs
    final static int DLG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs driven by showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    final static int DLG_GETTING_TRACK_INFO = 3;

    // Static persistent members
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Member vars
    int themeIndex = -1;
    /**
     * Last text put in the title view. Other code compares it with the no_track string to decide
     * whether a title may be overwritten, and it is saved across rotation.
     */
    private String statusText;
    /**
     * Root view of the track info dialog, set when that dialog is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Together with pendingPosition, remembers which sound type and track index to set while a
     * permission prompt is open; -1 means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the entries added in onCreateTrackMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the Share item from the toolbar menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Blink phase for timeBlinker; each tick shows or hides the elapsed time according to this
     * flag, then flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created while the activity is constructed, so posted work runs on the main thread; lookup
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView runs with both playlist and service present plays
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        // Lets the base activity set up its toolbar for this screen.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to install audio_main, which holds the recycler view and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the toolbar menu. The Share item is forced into the bar, and the Refresh item exists
     * only when the playlist can be expanded. refreshItem is captured here, so a spinner requested
     * earlier (startProgressWhenReady) can only start now.
     */
    @Override // AndromoActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            // Set the Share action
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefreshAction is set in onCreate from Playlist.isExpandable and is restored after
        // rotation.
        if (Audio557417.this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (Audio557417.this.startProgressWhenReady)
                startRefreshAnimation();
        } else {
            // Clearing refreshItem makes later start and stop calls on the refresh animation
            // record the request only, without touching a menu item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override // AndromoActivity
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio items follow changes made through
        // the shuffle and repeat buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Only SEQUENTIAL maps to the off entry; any other mode checks the on entry.
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Starts at off, so a mode the switch does not list still checks an entry.
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                }
                item = sub.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override // AndromoActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        // When handled stays false the item goes to the base class; the shuffle cases below leave
        // it false, so the base class also sees those.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Share text comes from the service's current track while it is active. Otherwise it
            // comes from this activity's current item, and if that gives nothing, from the station
            // name.
            case R.id.share:
                String shareInfo = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track placeholder is not a real title, so it is skipped.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, trackTitle);
                    }
                    // The path is added only for a playable item, after a space. For example,
                    // title "Song" and path "a.mp3" give the listening_to text for "Song" followed
                    // by " a.mp3".
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isPlayable()) {
                        if (shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += item2.path;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareInfo = describeItem(playlist.currentItem());
                }
                // Fallback when neither the service nor the local playlist produced any text.
                if (shareInfo.length() == 0) {
                    shareInfo = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop goes to the service as a start command with its stop action, aimed at the
            // service's own class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // This item only shows a toast; it does not scroll or change the selection.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a loaded playlist here; with none, the item falls through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expanding, because the expanded playlist
            // replaces the adapter contents and refreshPlaylistView restores the saved row.
            // expandPlaylist also starts the spinner that the EXPANDED broadcast stops.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported to analytics by the base class.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title for analytics; it uses the same string resource as the toolbar title set in
        // onCreate.
        return getString(R.string.Audio557417_activity_title);
    }

    // Toolbar music controls
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Null until the menu is built, or when the refresh action is removed; the refresh animation
     * methods test it before touching the action view.
     */
    private MenuItem refreshItem;
    /**
     * This activity's playlist. onServiceConnected may replace it with the service's instance, and
     * the playlist manager broadcasts may replace it with a newly loaded one.
     */
    private Playlist playlist;
    /**
     * Set to the cache service once it connects and cleared when it disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Cache reconciliation started on each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * All three receivers are registered and unregistered through this local manager, so they only
     * hear in-app broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * View lookups below are cached lazily; onStop nulls seekBar and titleView so the next use
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is non-null only while registered; onStart checks it before registering
     * and onStop sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background colour given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The tint colours replace these initial values in applyThemeColors; secondaryColor is always
     * reassigned there, and primaryColor only when a colour is supplied or a toolbar theme is
     * found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Many methods check it
     * for null before use.
     */
    private AudioService audioService;
    /**
     * Used directly for downloads and deletes when bound; otherwise the same actions are sent to
     * AudioCacheService as intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Persist view data on rotation
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it plays track 0 once
     * and is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Records a spinner request made while refreshItem was null; onCreateOptionsMenu honours it,
     * and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action.
     */
    private boolean needRefreshAction;

    // Track info
    boolean showingTrackInfo;
    /**
     * The trackInfo string fields hold what the info dialog displays. They are saved in
     * onSaveInstanceState so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means a lookup is pending; it is saved, and
     * onCreate then forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Path of the last live stream whose metadata fetch returned nothing; isNewBadHtml uses it to
     * skip fetching that same path again.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's description, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * On connect this refreshes the controls, resumes the paused blink, and reconciles playlists.
     * If the service has none, it gets ours; if it holds the same playlist, we adopt its instance
     * so both share one state. Then any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef can yield null, hence the null
            // checks that follow.
            Audio557417.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio557417.this.serviceBound = true;
            // The controls are synced before any auto-play, so they already reflect the service's
            // current state.
            updateSeekBar();
            if (Audio557417.this.audioService != null) {
                if (isPlayingThisPlaylist()
                        && Audio557417.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if (playlist != null
                    && Audio557417.this.audioService != null) {
                Playlist servicePlaylist = Audio557417.this.audioService.getPlaylist();
                // An empty service playlist is replaced outright, so the service plays our tracks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio557417.this.audioService.setPlaylist(playlist);
                    Audio557417.this.audioService.trackIndex = 0;
                    Audio557417.this.audioService.resetPlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    Audio557417.this.audioService.trackIndex = 0;
                    Audio557417.this.audioService.resetPlayback(false);
                    // The adapter must point at the same instance, or rows would show a stale
                    // current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from the launching intent takes precedence over the default
                // auto-play of track 0. Both flags are cleared so refreshPlaylistView does not
                // play again.
                if (Audio557417.this.autoPlayTrack >= 0) {
                    playTrack(Audio557417.this.autoPlayTrack);
                    Audio557417.this.autoPlayTrack = -1;
                    Audio557417.this.autoPlayPending = false;
                } else if (Audio557417.this.autoPlayPending) {
                    playTrack(0);
                    Audio557417.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn last, after the playlist may have changed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio557417.this.serviceBound = false;
        }
    };

    /**
     * On connect this picks the cache data file, merges the entries of the per-activity file into
     * it, exposes the service as cacheSession, and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Audio557417.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio557417.this.cacheBound = true;
            // The data file is chosen before the merge and before the sync task reads any cache
            // items.
            Audio557417.this.cacheService.setItem("audio_cache.dat");
            Audio557417.this.cacheService.mergeAndDelete("Audio557417_cache.dat");
            Audio557417.this.cacheSession = Audio557417.this.cacheService;
            cacheTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads it
            // straight away.
            cacheTask.activity = Audio557417.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheSession is cleared with the flag so nothing keeps using a disconnected service.
            Audio557417.this.cacheBound = false;
            Audio557417.this.cacheSession = null;
        }
    };

    /**
     * Registered in onStart for the set-ringtone service's success and error actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bramemex.viavallenmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded playlist replaces ours and keeps
     * the current shuffle and repeat modes. A failed load falls back to expansion. An expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service counts as free to
                // take the new playlist when it holds none or holds this one.
                boolean playlistIsActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio557417.this.playlist));

                // Modes are captured before the swap, because their fallback reads the playlist
                // fields that are about to change.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through this static holder, not through the
                // intent.
                Playlist newPlaylist = Audio557417_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist moves the service's current track into the new playlist
                    // before the view is refreshed.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved straight away so the stored copy carries the modes just applied.
                    savePlaylist();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded case, except the manager saves after
                // expanding, so no save call is made here.
                boolean playlistIsActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio557417.this.playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio557417_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus.
                final String statusName = intent.getStringExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error needs UI work, namely stopping the spinner that
                    // expandPlaylist started.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * activity's playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isMyPlaylist = isPlayingThisPlaylist();
            if (isMyPlaylist) {
                if ("com.bramemex.viavallenmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.bramemex.viavallenmp3.extra.STATE");
                    int playerType = intent.getIntExtra("com.bramemex.viavallenmp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws on null or on
                    // an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading, so the title is taken from the service and the
                        // bar and elapsed time return to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Looked up again because onStop nulls seekBar.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // While paused, the elapsed time blinks until stopTimeBlink runs on the
                        // next prepare, stop or play.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                    }
                    // Rows are redrawn so their playing or paused markers follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bramemex.viavallenmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position is in milliseconds, the same unit as the bar's max set from
                        // getDuration.
                        int position = intent.getIntExtra("com.bramemex.viavallenmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.bramemex.viavallenmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bramemex.viavallenmp3.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.bramemex.viavallenmp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bramemex.viavallenmp3.broadcast.ERROR".equals(action)) {
                    // A message-less error leaves the title unchanged.
                    String message = intent.getStringExtra("com.bramemex.viavallenmp3.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Builds share text from an item's tags. Title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)", and a playable item then gets " " plus its path. With no title the path
     * alone is used, or an empty string; the result always passes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String shareInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only if at least one of artist, album or year is
                // non-empty; the fields present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isPlayable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.path;
                }
                shareInfo = title;
            } else {
                String path = item.path;
                if (path != null && path.length() > 0) {
                    shareInfo = item.path;
                }
            }
        }
        return getString(R.string.listening_to, shareInfo);
    }

    /**
     * Stores the request, then checks storage write permission. If it is missing, the user either
     * sees a rationale dialog first or is asked directly, with type as the request code, and
     * onRequestPermissionsResult continues. If it is granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests with pendingType, which is still set from the start
                // of this method.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio557417.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio557417.this.pendingType);
                                break;
                            // Negative or any other button abandons the request.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio557417.this.pendingType = -1;
                                Audio557417.this.pendingPosition = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside tap calls only the cancel listener, so it
                // clears the pending values too.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio557417.this.pendingType = -1;
                                Audio557417.this.pendingPosition = -1;
                            }
                        });

            } else {
                // No rationale is needed, so the system prompt is shown directly; the pending
                // values stay set for the result callback.
                ActivityCompat.requestPermissions(Audio557417.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Each request code maps to its RingtoneManager type.
                case REQ_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, accepting a copy no older than
     * maxAgeMillis; onCreate passes 0 when restoring track info. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.action.LOAD",
                null, Audio557417.this, Audio557417_PlaylistManager.class);
        intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", "Audio557417_playlist.json");
        intent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields from stream metadata and opens the info dialog on the main thread. The
     * task and item are cleared first, so a later save no longer records a pending lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    // TrackInfo.none() is the empty result; it is compared by identity, so only
                    // that instance counts as none.
                    if (info == null || info == TrackInfo.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A description goes under the title after a blank line; for example
                        // "Song", line separator twice, then "Live set".
                        String nl = System.getProperty("line.separator");
                        String description = info.getDescription();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status (online is any non-zero
                        // value), current and unique listeners, peak, max, and bitrate.
                        trackInfoShoutcast =
                                getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + nl
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + nl
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + nl
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + nl
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);
                }
            });
        }
    }

    // Drops the running lookup and its item, so a rotation does not restart the fetch
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // The track info dialog opens at its top
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog, so that the next showDialog builds its view from the fields
    void refreshTrackInfoView() {
        removeDialog(DLG_TRACK_INFO);
    }

    // Receives the tags read from an asset or remote file
    private class M3UTrackInfoListener implements TrackInfoTask.TrackInfoListener {
        /**
         * The item being looked up, kept so its title and description can fill gaps in the tags.
         */
        final AudioItem item;

        M3UTrackInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Called when the tag reader finishes. The work is posted to the handler because dialogs
         * and fields must be touched on the main thread.
         */
        @Override
        public void onTrackInfoAvailable(final String title, final String artist, final String album,
                                         final String year) {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);

                        // An empty or missing tag title falls back to the playlist's title.
                        // Artist, album and year may be null; onPrepareDialog hides null or empty
                        // rows.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DLG_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Receives the metadata of a live stream
    private class GenericTrackInfoListener implements HtmlFetchTask.Listener {
        /**
         * The live stream being queried, kept for the fallback title and for recording its path on
         * failure.
         */
        final AudioItem item;

        GenericTrackInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Recording the failing path stops the next request for the same stream from fetching
         * again; onPrepareDialog then shows the title alone.
         */
        @Override
        public void onTrackInfoAvailable(TrackInfo info) {
            if (info == null || info == TrackInfo.none()) {
                lastBadHtml = item.path;
            }
            showTrackInfo(item, info);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later title checks see the latest
     * text. The view is looked up lazily because onStop and playTrack null the cached reference.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * Lazily finds and caches the elapsed time label; text is dropped if the layout lacks it.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup for the total time label.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * While paused, this blinks the elapsed time view by toggling its visibility each tick.
     * stopTimeBlink restores it to visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // With timeBlinkOn false, the first tick hides the label and the next shows it again.
        // Ticks do nothing until currentTimeView has been found.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Moves the bar and the elapsed time to the service's position, then posts itself again after
     * 1000 ms through the seek bar for as long as the service is playing. It stops once playback
     * halts or the bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // Position -1 means unknown, so the label shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Main refresh of the controls. When the service plays this playlist, the bar is enabled and
     * synced with duration, position, times and title, and progress updates start. Otherwise every
     * control is reset to the idle placeholder state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isMyPlaylist = (audioService != null && isPlayingThisPlaylist());
            if (isMyPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    // The bar's max is the duration in milliseconds, so progress values and seekTo
                    // share one unit.
                    int durationInMilisecs = audioService.getDuration();
                    seekBar.setMax(durationInMilisecs);
                    // The service title is used only when no title has been shown yet or the
                    // placeholder is up, so error or now-playing text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeInfo = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeInfo = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeInfo);

                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    timeInfo = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTime(timeInfo);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Installed on every refresh; only user drags seek, and only while the service
                // still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the service is unbound, when there is no playlist, or when the service holds a
     * different playlist as judged by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onTrackSelected(int index) {
        // A negative index, such as a row without an adapter position, is ignored.
        if (index < 0) {
            return;
        }
        // playTrack sets the current index, hands the playlist to the service and starts playback.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Group ids name the action and the item id carries the track index, which
        // onContextItemSelected reads back. Entries are added only for a valid index.
        boolean validIndex = playlist != null && playlist.isValidIndex(index);
        if (validIndex) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; it is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 also needs telephony, since a ringtone only matters on a device that can
            // ring.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handled becomes false only in the default branch, which passes the item to the base
        // class.
        boolean handled = true;
        final int trackIndex = item.getItemId();
        // Item id -1 means the item did not come from this track menu.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a system sound. Where writing system settings is not yet allowed,
            // the user is sent to grant it first, and onActivityResult resumes from there.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQ_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQ_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQ_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Share one track. The toast message depends on the failure: no playlist, or no item
            // at that index.
            case 4:
                if (shareMenuEnabled) {
                    int resId = R.string.no_current_track;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(trackIndex);
                        if (item2 != null) {
                            String shareInfo = describeItem(item2);
                            // Fallback share text from the station name for an item that described
                            // to nothing.
                            if (shareInfo.length() == 0) {
                                shareInfo = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                    }
                    if (shareIntent == null) {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The item is stored before the progress dialog appears, because onPrepareDialog
            // starts the lookup from trackInfoItem.
            case 6:
                boolean showDialog = false;
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(trackIndex);
                    if (item2 != null) {
                        showDialog = true;
                        trackInfoItem = item2;
                    }
                }
                if (showDialog) {
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
                break;
            // Group 11 downloads a non-live track and plays it afterwards. A PLAY intent, carrying
            // the playlist id, manager prefix and a reload intent, is wrapped in a PendingIntent
            // that the download fires on completion.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = IdGenerator.next();
                        String title = item2.title;
                        Intent playIntent = new Intent("com.bramemex.viavallenmp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.bramemex.viavallenmp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.bramemex.viavallenmp3.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bramemex.viavallenmp3.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.bramemex.viavallenmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557417_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bramemex.viavallenmp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio557417_PlaylistManager.buildLoadIntent(this,
                                "Audio557417_playlist.json");
                        playIntent.putExtra("com.bramemex.viavallenmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.path, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.bramemex.viavallenmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", item2.path);
                                downloadIntent.putExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a non-live track without playing it.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.bramemex.viavallenmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", item2.path);
                            downloadIntent.putExtra("com.bramemex.viavallenmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(item2.path);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, which needs the bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.itemAt(trackIndex);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.path);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses, but only if the track is the current one of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 17 stops, under the same current-track condition.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 resets the saved position to zero. For the service's current track it also
            // seeks to 0, and the rows are redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSavedPosition(playlist.idAt(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.idAt(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes a cached file, either directly or by a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(trackIndex);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.bramemex.viavallenmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bramemex.viavallenmp3.extra.FROM_URI", item2.path);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item2.path);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets the current index, checks the index through the adapter, then gives the service this
     * playlist and starts a PLAY intent with the index. titleView is dropped so the next title
     * update finds the view again.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // An index the adapter cannot resolve returns here, after the playlist index was already
        // set but before the service is involved.
        if (track == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.resetPlayback(false);
            Intent playIntent = new Intent(audioService.playAction(),
                    null, Audio557417.this, audioService.getClass());
            playIntent.putExtra("com.bramemex.viavallenmp3.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            // If not yet bound, the same play intent is used to bind, and onServiceConnected then
            // syncs the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio557417_activity_title);
        // Inflates the controls layout into the stub. With NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedTree = stub.inflate();
            if (inflatedTree == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageBtn = (ImageButton) findViewById(R.id.prev);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.next);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean forceRefresh = false;
        // themeIndex is read once; later share text uses it for the station name.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }

        // Restores the track info state. A visible info dialog or a pending lookup sets
        // forceRefresh, which makes the playlist load below skip the saved copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            forceRefresh = showingTrackInfo;
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                forceRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // No auto-play after a rotation (saved state present) or when opened from the
        // notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification); // Don't autoplay after a rotation
        // When the manager is idle, an expandable playlist shows the refresh action and loads the
        // saved copy, accepting one up to a day old unless a refresh is forced. A plain playlist
        // is built at once from the four resource arrays and shown.
        if (!Audio557417_PlaylistManager.isLoadingOrExpanding(Audio557417.this)) {
            playlistExpandable = Playlist.isExpandable(Audio557417.this,
                    com.bramemex.viavallenmp3.R.array.Audio557417_track_types,
                    com.bramemex.viavallenmp3.R.array.Audio557417_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !forceRefresh) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio557417/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        com.bramemex.viavallenmp3.R.array.Audio557417_track_files,
                        com.bramemex.viavallenmp3.R.array.Audio557417_track_titles,
                        com.bramemex.viavallenmp3.R.array.Audio557417_track_descriptions,
                        com.bramemex.viavallenmp3.R.array.Audio557417_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = Audio557417.this.getShuffleMode();
                resourceExpander.repeatMode = Audio557417.this.getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist. The flags are
            // recomputed only on a fresh start, since a rotation restored them above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio557417.this,
                        com.bramemex.viavallenmp3.R.array.Audio557417_track_types,
                        com.bramemex.viavallenmp3.R.array.Audio557417_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its spinner, started now or deferred until the
            // menu exists.
            if (Audio557417_PlaylistManager.isExpanding(Audio557417.this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad shows it again.
        AdManager.showAd(Audio557417.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() { // Android :: Audio :: onStart
        super.onStart();
        // Stream type preference is re-read here, since it may have changed while the activity was
        // stopped.
        streamType = PodcastPreferences.getStreamType(Audio557417.this);
        // Binds with the START action and player type 0; the null and flag checks prevent a second
        // bind while one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bramemex.viavallenmp3.audio.action.START", null,
                    Audio557417.this, AudioService.class);
            intent.putExtra("com.bramemex.viavallenmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(Audio557417.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null; onStop unregisters it and nulls
        // the field, which keeps the pairs balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.viavallenmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bramemex.viavallenmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramemex.viavallenmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramemex.viavallenmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramemex.viavallenmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramemex.viavallenmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // May run before the service connects, in which case the idle state shows until
        // onServiceConnected refreshes the controls.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio557417_PlaylistManager.isSavingOrExpanding(Audio557417.this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, since doInBackground
        // reads that service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's stored status decides the next step: EXPANDED
        // expands again, SAVED reloads a copy up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refreshAd();
            PlaylistStatus status = Audio557417_PlaylistManager.readStatus(Audio557417.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(Audio557417.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability check delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the base activity treats as possible parents of this screen.
        return getResources().getStringArray(com.bramemex.viavallenmp3.R.array.activity_000_classes);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it does not post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { // Android :: Audio :: onBackPressed
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back in onCreate, and the two sets must match.
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved only when one exists; onCreate then forces a refresh.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", Audio557417.this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View view) { // Android :: Audio :: onClick
        if (view != null) {
            int itemId = view.getId();
            // Play gives the service this playlist and starts at the current index, or 0 without a
            // playlist.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.playAction(),
                            null, Audio557417.this, audioService.getClass());
                    playIntent.putExtra("com.bramemex.viavallenmp3.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.bramemex.viavallenmp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(),
                            null, Audio557417.this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(),
                            null, Audio557417.this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // Prev and Next go to the service when it plays this playlist. Otherwise they only
                // move the local cursor and redraw the rows, and with no playlist a toast appears.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.previousAction(),
                            null, Audio557417.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.nextAction(),
                            null, Audio557417.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing AND the service plays this playlist; otherwise Play shows.
        // Exactly one of the two is visible whenever both views exist.
        boolean isMyPlaylist = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMyPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMyPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then saves it under
     * REPEAT_MODE. commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. getSavedRepeatMode returns null only when getPrefs does, so
        // the fallbacks below apply only then.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Defaults to OFF when nothing is saved; valueOf throws if the stored text is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                :
                null;
    }

    /**
     * OFF is tinted with the secondary colour and the other modes with the primary colour;
     * ONE_TRACK also swaps to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the saved value wins, and the fallbacks apply only when getPrefs returns
        // null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Saved under PLAYLIST_MODE; defaults to SEQUENTIAL when unset.
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                :
                null;
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's playlist is shuffled on its
     * own only when there is no local playlist or hasSameTracks says it differs. The mode is saved
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null
                            || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the icon with the secondary tint; SHUFFLE only changes the tint to
        // the primary colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // A toolbar colour of -1 leaves the controls' background as it was.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The primary colour goes on as given, and -1 again means it comes from the toolbar theme.
        applyThemeColors(primaryColor);
    }

    // -1 takes the colours from the toolbar theme
    private void applyThemeColors(int primaryColor) {
        // When -1 is passed and the toolbar theme id is 0, this.primaryColor keeps its previous
        // value.
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Secondary starts equal to primary and is then derived from the toolbar theme when one
        // exists.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Transport buttons, title and times take the primary tint; shuffle and repeat take the
        // secondary tint, until their indicator updates recolour them by mode.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the track is not
     * a live stream, and, for a ringtone, the device has telephony. Then SetRingtoneService is
     * started with the item, its folder and the sound type.
     */
    private void startSetRingtone(final int trackPosition, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.itemAt(trackPosition) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio557417.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio557417.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio557417.this, SetRingtoneService.class);
                        intent.putExtra("com.bramemex.viavallenmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bramemex.viavallenmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio557417.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(Audio557417.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only in the fully mounted, writable state; a read-only mount fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onPause() { // Android :: Audio :: onPause
        super.onPause();
        // The list position is saved on every pause and read back in refreshPlaylistView.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, when no row is fully visible,
            // becomes 0.
            int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemIndex == RecyclerView.NO_POSITION) {
                topItemIndex = 0;
            }
            // Uses this activity's own preference file, apart from getPrefs, and also stores the
            // playback state and current track index.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItemIndex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed file name, separate from the activity-private file used for the scroll position.
        return getSharedPreferences("com.bramemex.viavallenmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The adapter is created once and reused after that. Auto-play fires only if the service is
     * stopped, preparing, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as both row listeners. Later calls only
        // swap in the current playlist and then restore the saved scroll.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio557417));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play also lives here for the case where the service connected before the playlist
        // arrived; onServiceConnected handles the opposite order.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only if the service is idle, preparing, or paused on another playlist; a
                // pause on this same playlist is left alone.
                if (!audioService.isActive() || audioService.isPreparing()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || audioService.isPreparing()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores an empty shell playlist, with the id and modes, in the manager's static holder, then
     * asks the manager to fill it from the four resource arrays and save it. The PLAYLIST_EXPANDED
     * broadcast returns the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio557417_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio557417/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // This local shadows the playlist field, which stays unchanged until the broadcast
        // arrives.
        Playlist playlist = expander.build();
        Audio557417_PlaylistManager.setLoadedPlaylist(playlist);
        expandIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILES_RES_ID",
                com.bramemex.viavallenmp3.R.array.Audio557417_track_files);
        expandIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TITLES_RES_ID",
                com.bramemex.viavallenmp3.R.array.Audio557417_track_titles);
        expandIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.bramemex.viavallenmp3.R.array.Audio557417_track_descriptions);
        expandIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.bramemex.viavallenmp3.R.array.Audio557417_track_types);
        expandIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", "Audio557417_playlist.json");
        expandIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Replaces the refresh icon with the progress layout.
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not built yet, so the request waits for onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Clearing the action view restores the normal refresh icon.
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bramemex.viavallenmp3.Audio557417.PlaylistManager.action.SAVE",
                null, Audio557417.this, Audio557417_PlaylistManager.class);
        saveIntent.putExtra("com.bramemex.viavallenmp3.PlaylistManager.extra.FILENAME", "Audio557417_playlist.json");
        // The manager reads the playlist from its static holder, so it must be set before the SAVE
        // service starts.
        Audio557417_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopTimeBlink() {
        // Does nothing until the time view has been found; otherwise it stops the blinker and
        // leaves the label visible.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track that is currently playing
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // The new playlist goes to the service only when both exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // If the service holds another instance, the method leaves the service alone when
                // that playlist is not the same as the new one. Otherwise it carries the service's
                // current track over.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when its item matches the service's
                    // current item. If not, the current item is searched in the new playlist,
                    // first as an item and then by path.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(currentItem.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state so its rows show correct
                // markers.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; in that case the new one is handed
            // over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Static, with the activity passed in, because CacheSyncTask calls it. True only when the
     * cache service is bound, the name is non-empty and the file exists on disk.
     */
    private static boolean isCachedFile(Audio557417 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getCacheFilePath(fileName)).exists();
    }

    @Override
    public void onResume() { // Android :: Audio :: onResume
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are built once per id, until removeDialog discards them.
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not rebuilt after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the lookup only when a task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the info rows and the lookup start reflect the current
        // fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // Each info section is a heading, a line and a text view, shown together for a
                // non-empty value and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll is restored only when the description shows, and it is posted
                            // so it runs after layout.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO:
                // Starts the lookup. Live streams fetch metadata unless the last fetch for this
                // same path failed, in which case the title alone is shown. Assets are read from a
                // file descriptor, and other items are read remotely.
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    final boolean isLiveStream = item.source.isLive();
                    if (isLiveStream) {
                        if (isNewBadHtml(item.path)) {
                            trackInfoItem = item;
                            // Fetch the live stream's metadata
                            GenericTrackInfoListener listener = new GenericTrackInfoListener(item);
                            HtmlFetchTask hft = new HtmlFetchTask(listener);
                            trackInfoTask = hft;
                            hft.execute(item.path);
                        } else {
                            showTrackInfo(item, TrackInfo.none());
                        }
                    } else {
                        trackInfoItem = item;
                        M3UTrackInfoListener listener = new M3UTrackInfoListener(item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask atit = new AssetTrackInfoTask(listener);
                            trackInfoTask = atit;
                            try {
                                String filePath = item.path;
                                // A non-empty playlist folder is prefixed; for example, folder
                                // "music" and path "a.mp3" open "music/a.mp3".
                                String itemFolder = (playlist != null) ? playlist.folder : null;
                                if (itemFolder != null && !"".equals(itemFolder)) {
                                    filePath = itemFolder + "/" + filePath;
                                }
                                atit.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.error_getting_track_info));
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask rtit = new RemoteTrackInfoTask(listener);
                            trackInfoTask = rtit;
                            rtit.execute(item.path);
                        }
                    }
                } else {
                    // No item to look up, for example after a restore without one. The dialog is
                    // closed with a toast, posted so it runs after this prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.error_getting_track_info));
                            }
                        });
                    }
                }
                break;
        }
    }

    private boolean isNewBadHtml(String path) {
        // False for a null path or for the path that last returned no metadata.
        return (path != null
                && !path.equals(lastBadHtml));
    }

    @Override
    protected void onUserLeaveHint() { // Android :: Audio :: onUserLeaveHint
    }

    /**
     * Continues a storage permission request made by setSoundWithPermission. A cancelled request
     * has empty result arrays, which count as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after every result, including codes passed to the base
        // class.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the request, then asks whether to open the system page where this app may be allowed
     * to modify settings. onActivityResult resumes the request when the user returns.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.bramemex.viavallenmp3"));
                        startActivityForResult(intent, REQ_MODIFY_SYSTEM_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio557417.this.pendingType = -1;
                        Audio557417.this.pendingPosition = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio557417.this.pendingType = -1;
                        Audio557417.this.pendingPosition = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again instead of reading resultCode. If it is granted, the
        // stored request goes on to the storage permission step.
        if (requestCode == REQ_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M), writing system settings is covered by the manifest, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony being present.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reconciles cache records with the files on disk and with playback, checking for cancellation
     * before each item. Pinned entries whose file is gone, or with caching off, are unpinned, and
     * DOWNLOADED entries are pinned or reset to NONE. With the service bound, queued items may be
     * downloaded and each playback state is updated.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio557417 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                boolean cacheEnabled = SettingsPrefs.isCacheEnabled();
                boolean autoCache = SettingsPrefs.isAutoCache();
                if (activity.audioService != null) {
                    boolean activeTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is used, and
                    // activeTrack being false already excludes every row below.
                    AudioItem activeItem = activeTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int capacity = activity.playlist.size();
                    for (int i = 0; i < capacity; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String path = item.path;
                            boolean currentItem = item.matches(activeItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    boolean fileCached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (!fileCached) {
                                        activity.cacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (fileCached) {
                                        activity.cacheService.setItemPinned(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.status;
                                // With auto-cache on, a queued downloadable non-live item starts
                                // downloading now.
                                if (autoCache && currentState == CacheItem.CacheState.QUEUED) {
                                    boolean downloadable = item.isDownloadable() && !item.source.isLive();
                                    if (downloadable) {
                                        activity.cacheService.download(item.path);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for any track other than the
                                    // service's current one is set to STOPPED.
                                    if (!(activeTrack && currentItem)) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED when paused.
                            if (activeTrack && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService audioCacheService = activity.cacheService;
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setItemStatus(path, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and download checks run, since playback
                    // state is unknown.
                    int capacity = activity.playlist.size();
                    for (int i = 0; i < capacity; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String path = item.path;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    boolean fileCached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (!fileCached) {
                                        activity.cacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (fileCached) {
                                        activity.cacheService.setItemPinned(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean) result;
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int resID = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }
}
