package com.bramemex.viavallenmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("7.html") of the Shoutcast-style server of a live stream, beside the
 * stream's address, and hands what it says to the listener on the main thread. A failed or
 * unreadable page gives TrackInfo.none().
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackInfo> {
    public interface Listener {
        void onTrackInfoAvailable(TrackInfo info);
    }

    /**
     * Receives a fetched status page, or a page's text with a status code.
     */
    public interface TrackResultListener {
        void onTrackResult(TrackInfo info);

        void onFetchStatus(String html, int status);
    }

    private final Listener listener;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            // The page uses the stream's protocol, host and port, with the stream's path and query
            // dropped. A port of -1 keeps the default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends its stream instead of the page to a client that is not a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // An error reply throws here and ends as TrackInfo.none().
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackInfo.none();
        }
    }

    /**
     * The page's text is: current listeners, status (1 online), peak, max, unique listeners,
     * bitrate and the song title, which may hold commas.
     */
    private static TrackInfo parse(String html) {
        // The limit of 7 keeps commas in the title: "12,1,40,500,9,128,Song, Live" gives the title
        // "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven fields gives no info.
        if (fields.length < 7) {
            return TrackInfo.none();
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            // Any count field that is not a number gives no info rather than a partial one.
            return TrackInfo.none();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread, with TrackInfo.none() on any failure.
        listener.onTrackInfoAvailable(info);
    }
}
