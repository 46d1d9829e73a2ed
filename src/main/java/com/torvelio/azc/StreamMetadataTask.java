package com.torvelio.azc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from its server's one-line statistics page ("/7.html" on the
 * stream's host and port, SHOUTcast v1 style) and hands them to a {@link Listener} on the main
 * thread. The page body holds one comma-separated line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title (the title may hold commas).
 */
public class StreamMetadataTask extends TrackInfoLoader<String, StreamMetadata> {

    /** Receives the figures; null means the lookup failed. */
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private static final String TAG = "StreamMetadataTask";

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // A SHOUTcast v1 server sends the page only to a browser; anything else gets the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, pageUrl + " answered " + connection.getResponseCode());
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException e) {
            Log.w(TAG, "Unable to get the statistics of " + urls[0], e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }

    /** The figures in a statistics page, or null when it holds no such line. */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
