package com.torvelio.azc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets, given the asset's file descriptor, and
 * hands them to a {@link TrackTagListener}. The descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, String[]> {

    private static final String TAG = "AssetMetadataTask";

    private final TrackTagListener listener;

    public AssetMetadataTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of an asset", e);
            return new String[4];
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
