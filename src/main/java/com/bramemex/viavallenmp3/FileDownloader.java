package com.bramemex.viavallenmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread, asking for
 * the ACCEPT_HEADER types and refusing a reply of one of the UNACCEPTABLE_MIME_TYPES. The file is
 * written beside TO_PATH under TEMP_SUFFIX and renamed once complete. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with every extra of the request.
 */
public class FileDownloader extends IntentService {
    static final String TEMP_SUFFIX = ".tmp";
    private static final String ACTION_CANCEL = "com.bramemex.viavallenmp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.bramemex.viavallenmp3.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.bramemex.viavallenmp3.extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The addresses whose downloads are cancelled. A CANCEL is taken in when it arrives and let go
     * when the worker reaches it in the queue, so it stops the running download and those queued
     * before it, never a later one.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as the intent arrives, before it waits in the queue, so a download already
        // running sees the cancel at its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reaching the CANCEL in the queue ends it, so a request for the same address sent
            // after it downloads normally.
            cancelled.remove(fromUri);
        } else if (cancelled.contains(fromUri)) {
            // A request queued before the CANCEL gets only CANCELLED, never DOWNLOADING.
            broadcast(reply("CANCELLED", intent));
        } else {
            download(intent, fromUri);
        }
    }

    private void download(Intent request, String fromUri) {
        File file = new File(request.getStringExtra("com.bramemex.viavallenmp3.extra.TO_PATH"));
        // The target path only ever receives a complete file, by the rename below.
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        broadcast(reply("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.bramemex.viavallenmp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any 2xx passes: 404 / 100 is 4 and fails, while 206 / 100 is 2 and passes.
            if (connection.getResponseCode() / 100 != 2) {
                error(request, getString(R.string.download_failed, fromUri));
                return;
            }
            // The type without its parameters, as in "text/html; charset=utf-8"
            String type = connection.getContentType();
            // With no type header this gives "". Entries of the list should be lowercase and
            // without parameters to match.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = request.getStringArrayListExtra("com.bramemex.viavallenmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(request, getString(R.string.download_unacceptable_type, fromUri, mimeType));
                return;
            }
            // An unknown length is sent as 0
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            // Starting at 0 sends the first PROGRESS with the first chunk, since the elapsed time
            // since boot exceeds the interval.
            long lastProgress = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel drops the chunk just read and stops
                    // within one buffer.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most twice a second
                    long now = SystemClock.elapsedRealtime();
                    // Bytes after the last PROGRESS are not reported; DOWNLOADED marks the end.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", request);
                        progress.putExtra("com.bramemex.viavallenmp3.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.bramemex.viavallenmp3.extra.TOTAL_BYTES", total);
                        broadcast(progress);
                    }
                }
            }
            // The streams are closed by now, so the partial temp file can be deleted.
            if (stopped) {
                temp.delete();
                broadcast(reply("CANCELLED", request));
            } else if (!temp.renameTo(file)) {
                temp.delete();
                error(request, getString(R.string.download_failed, fromUri));
            } else {
                broadcast(reply("DOWNLOADED", request));
            }
        } catch (IOException e) {
            // This also catches a malformed address, which is an IOException.
            temp.delete();
            error(request, getString(R.string.download_failed, fromUri));
        } finally {
            if (connection != null) {
                // This also runs on the early returns above.
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        Intent error = reply("ERROR", request);
        error.putExtra("com.bramemex.viavallenmp3.extra.ERROR_MESSAGE", message);
        broadcast(error);
    }

    // A broadcast that carries back every extra of the request
    private static Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying FROM_URI and TO_PATH back lets a receiver tell which request a reply belongs
        // to.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
