/*
 * Runs one scenario against each of four playlist manager services and checks the screen's own use
 * of Audio557417_PlaylistManager. listen registers a local receiver for a manager's five result
 * broadcasts and records each as its last word plus its STATUS extra; expect compares that record,
 * clears it and checks the STATUS the manager keeps in its preferences. request addresses an
 * intent to the manager with the shared file name, and Host runs it on the IntentService's worker.
 * The cancel cases pause that worker looper so a CANCEL reaches the service while the request
 * before it is still queued.
 */
package com.bramemex.viavallenmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL, and the screen's load, refresh and save.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra's key is this prefix followed by its name, such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.bramemex.viavallenmp3.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    private final Host host = new Host();
    // Each broadcast heard, as its last word and its STATUS extra, if any
    private final List<String> heard = new ArrayList<>();
    /**
     * Set by listen and used by request and expect, so listen must run before either of them.
     */
    private String prefix;

    private void listen(String managerPrefix) {
        prefix = managerPrefix;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // 10 is the length of "broadcast.", so an action of prefix + "broadcast.ERROR"
                // carrying STATUS CANCELLED_LOADING is recorded as "ERROR CANCELLED_LOADING".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    // Asserts the broadcasts heard since the last call and the status kept in the preferences
    private void expect(String status, String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), heard);
        heard.clear();
        // The preferences file is named after the prefix less its last character, and a null
        // status means the manager has stored none.
        assertEquals(status, host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null));
    }

    private Intent request(Class<? extends Service> manager, String action) {
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * MAX_AGE_MILLISECS is the oldest a saved file may be and still load; 86400000 is one day, 24
     * × 60 × 60 × 1000.
     */
    private void load(Class<? extends Service> manager, long maxAge) {
        host.start(request(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
    }

    /**
     * Takes the manager through a LOAD with no file, an EXPAND that saves, a fresh LOAD, a stale
     * LOAD and a cancelled EXPAND; setSlot and slot reach the playlist the manager holds, whose
     * accessors are named differently among the managers.
     */
    private void runManager(Class<? extends Service> manager, String managerPrefix,
                            Consumer<Playlist> setSlot, Supplier<Playlist> slot) throws Exception {
        listen(managerPrefix);
        load(manager, 86400000L);
        expect("NOT_FOUND", "PLAYLIST_NOT_LOADED NOT_FOUND");

        // The service plays the second track of the list that is expanded
        Intent expand = request(manager, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio557417_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio557417_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio557417_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio557417_track_types);
        // AudioService is given list_1 built from the same resources and asked to play index 1,
        // and 100 ms of main-looper time lets playback start, so the expansion meets a playing
        // list of the same id whose position and state it must keep.
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(new Playlist.PlaylistExpander("list_1", "List").withResources(host.app,
                R.array.Audio557417_track_files, R.array.Audio557417_track_titles,
                R.array.Audio557417_track_descriptions, R.array.Audio557417_track_types).build());
        host.start(new Intent(audio.playAction(), null, host.app, AudioService.class)
                .putExtra("com.bramemex.viavallenmp3.extra.TRACK_INDEX", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The slot holds a bare list_1 with only a description, which must survive expansion,
        // saving and the later LOAD.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("list_1", "List");
        template.description = "Saved list";
        setSlot.accept(template.build());
        host.start(expand);
        host.settle();
        expect("SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals(1, slot.get().currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, slot.get().playbackState);

        // Emptying the slot makes the next assertions read only what the LOAD put back from the
        // file.
        setSlot.accept(null);
        load(manager, 86400000L);
        expect("FRESH", "PLAYLIST_LOADED");
        Playlist loaded = slot.get();
        assertEquals("list_1", loaded.id);
        assertEquals("Saved list", loaded.description);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio557417_track_titles)),
                titles(loaded));
        assertEquals(AudioItem.Source.LIVE, loaded.itemAt(2).source);

        // After 10 ms the file is older than the 5 ms allowed, so this LOAD reports STALE and
        // loads nothing.
        Thread.sleep(10);
        load(manager, 5L);
        expect("STALE", "PLAYLIST_NOT_LOADED STALE");

        // A CANCEL that reaches the service before its worker takes the EXPAND ends it, once
        Looper worker = ReflectionHelpers.getField(host.service(manager), "mServiceLooper");
        // With the worker paused both intents are delivered before either runs; only ERROR
        // CANCELLED_EXPANDING may follow, with no EXPANDED or SAVED broadcast.
        shadowOf(worker).pause();
        host.start(expand);
        host.start(request(manager, "CANCEL"));
        shadowOf(worker).unPause();
        host.settle();
        expect("CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING");
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.itemAt(i).title);
        }
        return titles;
    }

    /**
     * The four tests differ only in how each manager exposes its prefix and its playlist.
     */
    @Test
    public void manager556973LoadsExpandsSavesAndLoadsFreshThenStale() throws Exception {
        runManager(Audio556973_PlaylistManager.class, Audio556973_PlaylistManager.getActionPrefix(),
                Audio556973_PlaylistManager::setLoadedPlaylist, Audio556973_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager557417LoadsExpandsSavesAndLoadsFreshThenStale() throws Exception {
        runManager(Audio557417_PlaylistManager.class, Audio557417_PlaylistManager.getKeyPrefix(),
                Audio557417_PlaylistManager::setLoadedPlaylist, Audio557417_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager557418LoadsExpandsSavesAndLoadsFreshThenStale() throws Exception {
        runManager(Audio557418_PlaylistManager.class, Audio557418_PlaylistManager.getActionPrefix(),
                Audio557418_PlaylistManager::setCurrentPlaylist, Audio557418_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager557421LoadsExpandsSavesAndLoadsFreshThenStale() throws Exception {
        runManager(Audio557421_PlaylistManager.class, Audio557421_PlaylistManager.getActionPrefix(),
                Audio557421_PlaylistManager::setCurrentPlaylist, Audio557421_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void cancelDuringALoadAndDamagedFilesAreReported() throws Exception {
        Class<Audio557418_PlaylistManager> manager = Audio557418_PlaylistManager.class;
        listen(Audio557418_PlaylistManager.getActionPrefix());
        // A one-track list is written to the file so the LOAD has something to read.
        Playlist saved = new Playlist.PlaylistExpander("list_1", "List")
                .addTracks(new String[] {"tone_a.wav"}, new String[] {"Tone A"}, null, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).write(host.app, FILE);

        // The CANCEL reaches the service while its worker has yet to take the LOAD
        Looper worker = ReflectionHelpers.getField(host.service(manager), "mServiceLooper");
        shadowOf(worker).pause();
        host.start(request(manager, "LOAD"));
        host.start(request(manager, "CANCEL"));
        shadowOf(worker).unPause();
        host.settle();
        expect("CANCELLED_LOADING", "ERROR CANCELLED_LOADING");

        // Cut short, and whole but with a track of no known source
        File file = new File(host.app.getFilesDir(), FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Two damaged files: the first half of the saved JSON, and the whole JSON with the ASSET
        // source renamed to TAPE; each must fail with ERROR_LOADING. FileOutputStream replaces the
        // old content each time.
        for (String damaged : new String[] {json.substring(0, json.length() / 2), json.replace("ASSET", "TAPE")}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(damaged.getBytes(StandardCharsets.UTF_8));
            }
            load(manager, 86400000L);
            expect("ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING");
        }
    }

    /**
     * Reads the title of every row the adapter counts, so every row must be laid out as a child of
     * the list.
     */
    private static List<String> rows(Audio557417 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private ActivityController<Audio557417> openScreen() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio557417> controller = Robolectric.buildActivity(Audio557417.class, launch).setup();
        host.settle();
        return controller;
    }

    /**
     * The first launch finds no file, expands from resources and saves; the second loads the saved
     * list and saves again, so the status is SAVED both times.
     */
    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoadsTheSavedList() {
        listen(Audio557417_PlaylistManager.getKeyPrefix());
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.Audio557417_track_titles));
        ActivityController<Audio557417> first = openScreen();
        expect("SAVED", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(titles, rows(first.get()));
        first.pause().stop().destroy();
        host.settle();
        // Drops the broadcasts sent while the first screen closed, so the second expect sees only
        // the new launch's.
        heard.clear();

        ActivityController<Audio557417> second = openScreen();
        expect("SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(titles, rows(second.get()));
    }

    @Test
    public void refreshShowsItsProgressUntilTheListIsExpandedAgain() {
        Audio557417 activity = openScreen().get();
        // Listening starts once the screen is open, so only the refresh's broadcasts are recorded.
        listen(Audio557417_PlaylistManager.getKeyPrefix());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        assertTrue(activity.onOptionsItemSelected(refresh));
        // The refresh item shows an action view while the expansion runs, and it goes once the new
        // list is in.
        assertNotNull(refresh.getActionView());
        host.settle();
        expect("SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio557417_track_titles)),
                rows(activity));
    }
}
