package com.bramemex.viavallenmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the shared
 * folder for that type, adds the copy to the MediaStore and sets it through RingtoneManager.
 * Reports RINGTONE_SET, or ERROR when a step fails, through local broadcasts.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.bramemex.viavallenmp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.bramemex.viavallenmp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.bramemex.viavallenmp3.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.bramemex.viavallenmp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // ERROR is the default, so an exception or a null entry both report ERROR. Exactly one
        // broadcast is always sent.
        String action = ACTION_ERROR;
        try {
            Uri uri = addTrack(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track, under its own file name, into the shared folder for the type and adds it
     * to the MediaStore. From Android 10 the MediaStore makes the file there and the track is
     * written through the new entry; before, the file is written first and the entry names it.
     */
    private Uri addTrack(AudioItem item, String folder, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        String name = new File(item.path).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an extension it does not know, and the column
        // then holds null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, item.album);
        // Exactly one of the three flags is true for the three known types. Any other type sets
        // none of them, though it still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The track is opened before any entry or file is made, so a track that cannot be read
        // leaves nothing behind.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                // The entry comes first. A null uri means no file was made and nothing is copied,
                // and the caller then reports ERROR.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // The stream is closed before the uri is returned, so the data is fully
                    // written before it becomes the default.
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // The result is not checked; a folder that cannot be made fails below, in
            // FileOutputStream, with an IOException.
            dir.mkdirs();
            File file = new File(dir, name);
            // A file of the same name in the folder is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // This is read after the copy, so it is the size of the finished file.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    /**
     * A bundled track is read from the assets, under the playlist folder when it is non-empty;
     * any other from its address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "songs" and path "a.mp3" open "songs/a.mp3"; a null or empty folder
            // opens "a.mp3".
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.path : item.path);
        }
        return new URL(item.path).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end, and a count may be below 8192, so only that many bytes
        // are written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any type other than notification or alarm gets the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
