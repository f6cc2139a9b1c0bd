/*
 * Each test opens Audio557417 afresh, picks an entry from a row's long-press menu and checks what
 * follows: the share activity started, the local broadcasts SetRingtoneService sends, the system
 * setting and media store row, a toast, or the permission dialogs. External storage state, the
 * storage permission and the write-settings app op are set by each test to choose its path.
 * host.settle runs SetRingtoneService after a pick because Robolectric only records the start;
 * tests that expect a refusal skip it and check instead that no service start was recorded.
 */
package com.bramemex.viavallenmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 4 and 6 through the screen: a row's share, and a row set as the alarm sound, with the
 * refusals and permission steps around it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSoundTest {
    private Host host;
    private Audio557417 activity;

    @Before
    public void openScreen() {
        host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        activity = Robolectric.buildActivity(Audio557417.class, launch).setup().get();
        host.settle();
    }

    // A long press on the row opens its context menu; the item with this title is picked
    private void pickFromRowMenu(int row, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Items are matched by their shown text, so the menu's order does not matter; the idle
        // runs the work the click posts to the main thread.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(activity.getString(titleId))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + activity.getString(titleId));
    }

    // The actions SetRingtoneService reports through the app's local broadcasts
    private List<String> ringtoneReports() {
        // The receiver is registered before the action and the returned list keeps filling as
        // broadcasts arrive, so it is read after settle.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.bramemex.viavallenmp3.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's own uid; MODE_ERRORED is what the screen sees
     * as refused.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void rowShareSendsTheTrackWithArtistAlbumAndYear() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter's item is changed in place, so the share text built at the pick uses the new
        // artist, album and year.
        AudioItem item = (AudioItem) list.getAdapter().getItem(0);
        item.artist = "Via Vallen";
        item.album = "Tones";
        item.year = "2019";

        pickFromRowMenu(0, R.string.audio_context_menu_share);

        // The share starts an ACTION_SEND activity whose text joins the title with artist, album
        // and year in brackets.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone A (Via Vallen, Tones, 2019)", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bundledTrackSetAsAlarmBecomesTheSystemAlarm() throws Exception {
        // Mounted storage and the granted storage permission let the pick pass the storage checks
        // and reach SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> reports = ringtoneReports();

        pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        host.settle();

        assertEquals(Arrays.asList("com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_SET"), reports);
        ContentResolver resolver = host.app.getContentResolver();
        // The alarm ringtone's URI must be what ALARM_ALERT holds, and its media store row must be
        // flagged as an alarm, sit in the Alarms folder and hold the same bytes as the bundled
        // tone_a.wav.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertEquals(alarm.toString(), Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        try (Cursor entry = resolver.query(alarm, new String[]{MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.MediaColumns.DATA}, null, null, null)) {
            entry.moveToFirst();
            assertEquals(1, entry.getInt(0));
            // in the shared Alarms folder
            assertEquals(Environment.DIRECTORY_ALARMS, new File(entry.getString(1)).getParentFile().getName());
        }
        try (InputStream copy = resolver.openInputStream(alarm); InputStream track = host.app.getAssets().open("tone_a.wav")) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void remoteTrackSetAsAlarmIsReadFromItsAddress() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] served;
        try (InputStream track = host.app.getAssets().open("tone_b.wav")) {
            served = track.readAllBytes();
        }
        // Port 0 lets the system pick a free port, read back below for the track's address; the
        // server answers with tone_b.wav's bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.wav", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        try {
            AudioItem item = (AudioItem) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItem(0);
            // Making row 0 a REMOTE track at the server's address means the copied alarm can only
            // hold the served bytes by fetching them over HTTP.
            item.source = AudioItem.Source.REMOTE;
            item.path = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav";
            List<String> reports = ringtoneReports();

            pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
            host.settle();

            assertEquals(Arrays.asList("com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_SET"), reports);
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
            try (InputStream copy = host.app.getContentResolver().openInputStream(alarm)) {
                assertArrayEquals(served, copy.readAllBytes());
            }
        } finally {
            // Stopped in finally so a failed assertion leaves no server listening.
            server.stop(0);
        }
    }

    @Test
    public void trackThatCannotBeReadIsReportedAndSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> reports = ringtoneReports();
        // Row 1's path is set to name no file, so SetRingtoneService must report ERROR, leave
        // NOTIFICATION_SOUND unset and add nothing to the media store.
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((AudioItem) list.getAdapter().getItem(1)).path = "missing.wav";

        pickFromRowMenu(1, R.string.audio_context_menu_notification_sound);
        host.settle();

        assertEquals(Arrays.asList("com.bramemex.viavallenmp3.SetRingtoneService.ERROR"), reports);
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (Cursor entries = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, entries.getCount());
        }
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithAToast() {
        // Storage has not been set mounted yet, so the notification sound is refused with the
        // no-external-storage toast.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromRowMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, row 2 is refused as a live stream; since neither pick settles, a
        // null peek shows no service start was ever recorded.
        pickFromRowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void refusedPermissionStepsClearThePendingRequest() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings refused, the alarm pick first asks for it in a dialog; declining
        // must start nothing and reset pendingType to -1.
        allowWriteSettings(false);
        pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingType"));

        // Agreed this time: the system's settings screen, then the storage permission, refused
        pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed and the storage permission denied before the settings result comes
        // back, so the screen moves on to requesting storage.
        allowWriteSettings(true);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings.intent, 0, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The denied result must end the request: no service start is recorded and pendingType is
        // back to -1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingType"));
    }
}
