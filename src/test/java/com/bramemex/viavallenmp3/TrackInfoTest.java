/*
 * Drives the track info flow on a launched screen: each test long-presses a playlist row, picks
 * the menu item and waits on the activity's showingTrackInfo flag before reading the dialog that
 * ShadowDialog reports last. Bundled rows get their tags from Robolectric's metadata retriever
 * shadow. The live row's path is pointed at a local HttpServer whose handler counts requests,
 * records the path and can block on the release latch. Background lookups hand their results to
 * the main looper, so await alternates sleeping with idling that looper until a condition holds.
 */
package com.bramemex.viavallenmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Track info from a row's context menu: a bundled file's tags, a live stream's status page, a
 * page that is not one, and a cancel of the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row positions in the playlist, used both as the list's child index and as the adapter
     * position.
     */
    private static final int TONE_A = 0;
    private static final int LIVE = 2;

    private ActivityController<Audio557417> controller;
    private Audio557417 activity;
    private RecyclerView list;
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence the atomic,
     * latches and volatile path.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile String requestPath;

    @Before
    public void openScreen() {
        Host host = new Host();
        controller = Robolectric.buildActivity(Audio557417.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        activity = controller.get();
        host.settle();
        list = activity.findViewById(R.id.recycler);
    }

    @After
    public void stopServer() {
        // Opened first so a handler held on release returns at once instead of waiting out its
        // five seconds.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // The retriever is handed the asset's descriptor: its tags are keyed by the asset's offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key built here must equal the one the app's retriever gets; the transform makes it
        // depend only on the asset's offset.
        AssetFileDescriptor asset = activity.getAssets().openFd("tone_a.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = trackInfo(TONE_A);

        assertEquals("Tone in A", text(dialog, R.id.title_text));
        assertShown(dialog, R.id.artist_heading, R.id.artist_text, "The Oscillators");
        assertShown(dialog, R.id.album_heading, R.id.album_text, "Sine Waves");
        assertShown(dialog, R.id.year_heading, R.id.year_text, "2024");
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void bundledTrackStillLookedUpWhenTheScreenTurnsShowsItsInfoOnTheNewScreen() {
        // The lookup is held back, so the screen turns while its progress dialog shows
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Dropping every task leaves the lookup unrun, so its progress dialog is still up when the
        // screen is recreated.
        selectTrackInfo(TONE_A);
        // Reset before recreating, so the lookup started for the new screen runs normally.
        ShadowPausedAsyncTask.reset();

        activity = controller.recreate().get();
        // Android shows the managed dialog again as the new screen restores its state, before its
        // playlist has loaded; Robolectric's activity keeps no managed dialogs to restore
        activity.showDialog(ReflectionHelpers.getStaticField(Audio557417.class, "DLG_GETTING_TRACK_INFO"));
        await(() -> activity.showingTrackInfo);
        // No tags were added in this test, so the title shown is Tone A rather than a tag title.
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // As the assertions expect, 3 listeners, status 1 (online), peak 9, max 100, 2 unique, 128
        // kbps; the title keeps its own comma.
        serve(200, "<html><body>3,1,9,100,2,128,Singer, Band - A Song</body></html>", false);

        Dialog dialog = trackInfo(LIVE);

        // The row's path ends in /stream, yet the app asks the host for /7.html.
        assertEquals("/7.html", requestPath);
        assertEquals("Live Radio\n\nSinger, Band - A Song", text(dialog, R.id.title_text));
        assertShown(dialog, R.id.shoutcast_heading, R.id.shoutcast_text, "Status: online\nListeners: 3 (2 unique)\n"
                + "Peak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps");
    }

    @Test
    public void pageThatIsNotAStatusPageShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception {
        serve(200, "<html><body>It works, welcome!</body></html>", false);

        Dialog dialog = trackInfo(LIVE);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);

        dialog = trackInfo(LIVE);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        // The second dialog reuses the first result: the server saw one request for two dialogs.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogDeliversNothing() throws Exception {
        serve(200, "<html><body>3,1,9,100,2,128,A Song</body></html>", true);
        selectTrackInfo(LIVE);
        // Waiting for the request means the task is mid-fetch, blocked on the held response, when
        // the dialog is cancelled.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Captured before cancelling, so its status can still be polled afterwards.
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();

        progress.cancel();
        idle();
        release.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertFalse(progress.isShowing());
        // No new dialog appeared after the cancel: the latest is still the cancelled progress
        // dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    // A local server as the live stream's host; its page can wait until the test releases it
    private void serve(int code, String page, boolean hold) throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            requestPath = exchange.getRequestURI().getPath();
            requested.countDown();
            if (hold) {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response is fixed-length.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        ((AudioItem) adapter.getItem(LIVE)).path = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    // Long-presses the row and picks "Track info" from its context menu
    private void selectTrackInfo(int row) {
        list.getChildAt(row).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // The item is matched by its group id, not its title.
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == 6) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No track info item");
    }

    /**
     * Returns the dialog shown last once the activity reports showing track info.
     */
    private Dialog trackInfo(int row) {
        selectTrackInfo(row);
        await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static void assertShown(Dialog dialog, int headingId, int textId, String text) {
        assertEquals(View.VISIBLE, dialog.findViewById(headingId).getVisibility());
        assertEquals(text, text(dialog, textId));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the background lookup has handed its result over
    private static void await(BooleanSupplier done) {
        // A five-second deadline; the assertion fails with timed out once it passes.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling runs whatever the background task has posted to the main looper by now.
            idle();
        }
    }
}
