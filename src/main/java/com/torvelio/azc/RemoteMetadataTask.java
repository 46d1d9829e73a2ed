/*
 * Fetches a remote file's tags off the listener's path with MediaMetadataRetriever and delivers
 * four tag values to the listener.
 */
package com.torvelio.azc;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its http URL, and hands them to a
 * {@link TrackTagListener}.
 */
public class RemoteMetadataTask extends TrackInfoLoader<String, String[]> {

    private static final String TAG = "RemoteMetadataTask";

    private final TrackTagListener listener;

    public RemoteMetadataTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The empty header map is needed to use the overload that accepts a remote URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + urls[0], e);
            // Four nulls keep onPostExecute's indexing valid, so a failed read still reaches the
            // listener.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
