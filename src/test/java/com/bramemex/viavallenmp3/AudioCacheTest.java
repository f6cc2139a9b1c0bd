/*
 * Robolectric tests for the audio cache, covering AudioCacheService driven by intents and
 * AudioCacheMap on its own. A local HttpServer on a free loopback port serves a known 40000-byte
 * body under three paths. One path replies with an HTML type, and one stalls after its first 1000
 * bytes until the test releases it. A receiver records the cache broadcasts in heard. After
 * host.settle(), the assertions read broadcast extras, map state, files on disk and the service's
 * foreground flag.
 */
package com.bramemex.viavallenmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the intent extra keys, as in X + "FROM_URI".
     */
    private static final String X = "com.bramemex.viavallenmp3.extra.";
    /**
     * Prefix shared by actions, as in CACHE + "action.DOWNLOAD", and by broadcasts, as in CACHE +
     * "broadcast.DOWNLOADED".
     */
    private static final String CACHE = "com.bramemex.viavallenmp3.AudioCache.";
    /**
     * No test requests this address from the local server; it only keys map entries.
     */
    private static final String LIVE = "http://radio.example.com:8000/stream";
    private static final byte[] AUDIO = new byte[40000];

    private Host host;
    private HttpServer server;
    /**
     * Counted down by the slow reply once its first 1000 bytes are flushed, so a test knows the
     * transfer is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow reply back. The test counts it down, and tearDown counts it down again so a
     * stalled handler thread is freed before server.stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Maps that earlier tests registered in this process would stand in for the files
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("kept.dat", null);
        AudioCacheService.registerCacheMap("left.dat", null);
        // AsyncTasks (CacheSyncTask, FileDeleteTask) run where they start, so that settle covers them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        for (int i = 0; i < AUDIO.length; i++) {
            // Byte i is i mod 256 as a signed byte (index 300 holds 44), so a truncated or shifted
            // copy fails assertArrayEquals.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which address() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", false));
        server.createContext("/page.html", exchange -> send(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", true));
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded, and any other action is ignored.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    // The slow reply holds back all but its first part until the test releases it
    private void send(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The fixed length of 40000 makes the body's end exact. The slow reply sends the rest
        // after release, or after 10 s of waiting.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(AUDIO, 0, 1000);
            body.flush();
            if (slow) {
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
            body.write(AUDIO, 1000, AUDIO.length - 1000);
        } catch (InterruptedException e) {
            // Rethrown as IOException, the only checked exception an HttpHandler may throw.
            throw new IOException(e);
        }
    }

    private String address(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // As the row menu asks for a download when the cache is not bound
    private Intent download(String url) {
        return new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", false);
    }

    private List<Intent> heard(String name) {
        // Matches on the full action, so the counts below are per broadcast type, in arrival
        // order.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(CACHE + "broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void screenBindsTheCacheTakesInTheOldFileAndSyncsItAfterARestart() throws IOException {
        // The old per-screen file keeps the stream as cached, though its file is gone
        AudioCacheMap old = new AudioCacheMap(10, null);
        // The entry is marked DOWNLOADED, yet no file is ever written for it.
        old.setPinned(LIVE, true);
        old.setStatus(LIVE, CacheItem.CacheState.DOWNLOADED);
        old.write(host.app, "Audio557417_cache.dat");

        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio557417> screen = Robolectric.buildActivity(Audio557417.class, launch).setup();
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        // After setup, the entry sits in the shared audio_cache.dat map and the old per-screen
        // file has been removed.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(LIVE));
        assertTrue(service.isCached(LIVE));
        assertFalse(host.app.getFileStreamPath("Audio557417_cache.dat").exists());

        // A full stop and restart cycle. Afterwards isCached is false while the status is still
        // DOWNLOADED, so isCached depends on more than the stored status.
        screen.pause().stop().restart().resume();
        host.settle();
        assertFalse(service.isCached(LIVE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(LIVE).status);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCacheAndForegroundStopped() throws IOException {
        String url = address("/song.mp3");
        host.start(download(url));
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(url, heard("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        File file = new File(service.getFilePath(url));
        // The file lands under the app's cache directory and holds every byte served.
        assertTrue(file.getPath().startsWith(host.app.getCacheDir().getPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Found in the cache, or refused for want of an address, a download leaves foreground alone
        host.start(download(url));
        host.start(download(""));
        host.settle();
        // Counts of 1 for both broadcasts show that neither the repeated address nor the empty one
        // started another transfer.
        assertEquals(1, heard("ALREADY_IN_CACHE").size());
        assertEquals(1, heard("DOWNLOADED").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForACacheLeftMeanwhileIsRecordedInThatCacheFile() throws IOException {
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = address("/song.mp3");
        // The download starts while left.dat is the selected map and ends after kept.dat has
        // replaced it. The result must follow the map that was selected at the start.
        service.setItem("left.dat");
        host.start(download(url));
        service.setItem("kept.dat");
        host.settle();
        assertEquals(url, heard("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        AudioCacheMap left = AudioCacheMap.read(host.app, "left.dat");
        assertTrue(left.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, left.getStatus(url));
        assertTrue(new File(left.getFilePath(url)).exists());
        // The map selected at the end has no entry for the address.
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeEndsInError() {
        String url = address("/page.html");
        host.start(download(url));
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        // The server sends "text/html; charset=utf-8", but the message must name only "text/html",
        // without the parameter.
        assertEquals(host.app.getString(R.string.download_unacceptable_type, url, "text/html"),
                heard("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // No file is left at the cache path after a refused download.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() throws InterruptedException {
        String url = address("/slow.mp3");
        host.start(download(url));
        // Delivers the next intent passed to startService by hand, since the test runs those
        // starts itself.
        host.start(shadowOf(host.app).getNextStartedService());
        // Waits until the first 1000 bytes have gone out, so the cancel below lands on a transfer
        // in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        AudioCacheService service = host.service(AudioCacheService.class);
        service.cancelDownload(url);
        host.start(shadowOf(host.app).getNextStartedService());
        // The rest of the body is let through only after the cancel, so the download cannot finish
        // first.
        release.countDown();
        host.settle();
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.CANCELLED, item.status);
        assertFalse(new File(service.getFilePath(url)).exists());
        // A cancel removes both the final file and the partial temp file.
        assertFalse(new File(item.tempPath).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = address("/song.mp3");
        // Pinning creates the entry and fixes its file path; the test writes the file itself
        // instead of downloading it.
        service.setItemPinned(url, true);
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        host.start(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url));
        host.settle();
        // DELETED carries the removed file's path in TO_PATH.
        assertEquals(file.getPath(), heard("DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The callback logs each evicted key together with its third argument.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        map.setPinned("http://a.example.com/song.mp3", true);
        map.setPinned("http://b.example.com/song.mp3", true);
        File file = new File(map.getFilePath("http://b.example.com/song.mp3"));
        // Distinct addresses get distinct file paths, so removing b's file cannot touch a's.
        assertNotEquals(file.getPath(), map.getFilePath("http://a.example.com/song.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        // Reading a makes it the most recently used entry, which leaves b the oldest when c is
        // added.
        map.getItem("http://a.example.com/song.mp3");
        map.setPinned("http://c.example.com/song.mp3", true);
        // Runs the work queued on the main looper before the file and the callback log are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.hasItem("http://a.example.com/song.mp3"));
        assertFalse(map.hasItem("http://b.example.com/song.mp3"));
        assertFalse(file.exists());
        // Exactly one eviction happens, of b, and it is reported with true.
        assertEquals(List.of("http://b.example.com/song.mp3 true"), deleted);
    }

    @Test
    public void saveCacheThenLoadCacheInANewServiceRestoresTheEntries() {
        AudioCacheService first = host.service(AudioCacheService.class);
        first.setItemPinned(LIVE, true);
        first.setItemStatus(LIVE, CacheItem.CacheState.DOWNLOADED);
        first.setSavedPosition(LIVE, 1234);
        // Kept for comparison with the path the reloaded map derives.
        String path = first.getFilePath(LIVE);
        host.start(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "kept.dat"));
        host.settle();
        assertEquals("kept.dat", heard("SAVED").get(0).getStringExtra(X + "FILENAME"));

        // As after a restart of the app: no map in memory and another service
        AudioCacheService.registerCacheMap("kept.dat", null);
        first.onDestroy();
        // A new Host stands for the restarted app and has its own service instance.
        Host next = new Host();
        next.start(new Intent(CACHE + "action.LOAD_CACHE", null, next.app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "kept.dat"));
        next.settle();
        AudioCacheService second = next.service(AudioCacheService.class);
        // Selects kept.dat as the service's current map, which the getItem and getFilePath calls
        // below read.
        second.setItem("kept.dat");
        CacheItem item = second.getItem(LIVE);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertEquals(1234, item.savedPosition);
        // The same address gives the same file path after reload, so a cached file can still be
        // found.
        assertEquals(path, second.getFilePath(LIVE));
    }
}
