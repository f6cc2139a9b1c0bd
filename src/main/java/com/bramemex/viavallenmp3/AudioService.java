package com.bramemex.viavallenmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: bundled files from the assets, remote files
 * and live streams from their address. It takes the actions of playAction() and the others by
 * intent, tells its clients each change by local broadcast, and shows a notification while it
 * plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.bramemex.viavallenmp3.audio.action.";
    private static final String BROADCAST_PREFIX = "com.bramemex.viavallenmp3.broadcast.";
    private static final String EXTRA_PREFIX = "com.bramemex.viavallenmp3.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Volatile: it is set in onCreate and cleared in onDestroy, and the static methods read it
     * from other threads.
     */
    private static volatile AudioService runningService;

    /**
     * The track that a PLAY without TRACK_INDEX starts. Setting it never touches the track that
     * plays.
     */
    public int trackIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String errorMessage;

    static AudioService runningService() {
        return runningService;
    }

    /**
     * A saved copy of a playlist was read: when it is the one that the service plays, it takes
     * the service's current track and state.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaybackState(playlist);
    }

    /**
     * A playlist was expanded: when it is the one that the service plays, the expanded playlist
     * takes the service's current track and state.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaybackState(playlist);
    }

    private static void takePlaybackState(Playlist playlist) {
        AudioService service = runningService;
        // Nothing happens unless this is the playlist the service plays and a track is current.
        if (service != null && playlist != null && playlist.isSameAs(service.playlist) && service.currentItem != null) {
            int index = playlist.indexOf(service.currentItem);
            // A track not in the playlist leaves its index as it was, but the state is still
            // copied.
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playlist.playbackState = service.state;
        }
    }

    public String playAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String pauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String stopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String nextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String previousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NotificationChannel needs API 26. Creating a channel that already exists does not add a
        // second one.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (playAction().equals(action)) {
            // TRACK_INDEX falls back to trackIndex.
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex));
        } else if (pauseAction().equals(action)) {
            pause();
        } else if (stopAction().equals(action)) {
            stop();
        } else if (nextAction().equals(action)) {
            // When advance gives false, the current track goes on.
            if (playlist != null && playlist.advance(Playlist.ChangeSource.MANUAL)) {
                startTrack(playlist.currentItem());
            }
        } else if (previousAction().equals(action)) {
            if (playlist != null) {
                // PREVIOUS always starts a track afresh, even when it is the same one.
                playlist.previous();
                startTrack(playlist.currentItem());
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Forgets the last track's error, so that the title is the track's again; with stopPlayer it
     * also stops the player. A playing track plays on otherwise.
     */
    public void resetPlayback(boolean stopPlayer) {
        errorMessage = null;
        if (stopPlayer) {
            stop();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while a remote file or a live stream plays.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The error of the last track that failed, else the title of the current track.
     */
    public String getTrackTitle() {
        if (errorMessage != null) {
            return errorMessage;
        }
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * -1 while no track is ready.
     */
    public int getPosition() {
        // The player gives a position only once it is prepared, so Preparing reads as -1.
        return (player != null && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while no track is ready, or when the track has no end.
     */
    public int getDuration() {
        int duration = (player != null && (isPlaying() || isPaused())) ? player.getDuration() : -1;
        // A duration of 0 or less, as a live stream may give, reads as -1.
        return (duration > 0) ? duration : -1;
    }

    /**
     * Outside Playing and Paused the seek is ignored, and nothing is broadcast. The broadcast
     * carries the requested position.
     */
    public void seekTo(int millisecs) {
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(millisecs);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millisecs);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index; the track that already plays or prepares goes on, and a paused
     * one resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index plays track 0.
        int trackAt = playlist.isValidIndex(index) ? index : 0;
        AudioItem item = playlist.itemAt(trackAt);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(trackAt);
        // The same track is not restarted: a paused one resumes, and a preparing or playing one
        // only rebroadcasts its state.
        if (state != PlaybackState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Rebroadcasts the state and, while Playing, posts the notification again.
                setState(state);
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one ever plays.
        releasePlayer();
        currentItem = item;
        errorMessage = null;
        Intent trackChanged = broadcastIntent("TRACK_CHANGED");
        // Clients learn the new index before the track is prepared.
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.currentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "music" and path "a.mp3" open "music/a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.path : item.path;
                // The descriptor can be closed as soon as setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.path);
            }
            // Preparing is set before prepareAsync, so onPrepared's Playing always comes after it.
            setState(PlaybackState.Preparing);
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting up takes the same path as a player error.
            fail();
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopping while already stopped broadcasts nothing.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist's repeat mode picks the next track; with none left the
     * service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.ChangeSource.AUTOMATIC)) {
            startTrack(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    // The track could not play: the service stops, and the error message becomes the title
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem is set in startTrack before any player exists, so it is not null here.
        errorMessage = getString(R.string.error_playing_track, currentItem.title);
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        // Paused keeps the service in the foreground with its notification; only Stopped removes
        // them.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private void broadcastNowPlaying() {
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // A tap reopens the playlist's screen, or the app's first screen when the playlist names none
    private Notification buildNotification() {
        Intent intent = null;
        if (playlist != null && playlist.className != null) {
            intent = new Intent().setClassName(this, playlist.className);
        }
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 means one pending intent, and UPDATE_CURRENT replaces its extras each
        // time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
