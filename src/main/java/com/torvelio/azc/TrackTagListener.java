package com.torvelio.azc;

/**
 * Receives the tags of an asset or remote file from {@link AssetMetadataTask} or
 * {@link RemoteMetadataTask}, on the main thread. A tag the file lacks, or every tag of a file that
 * could not be read, is null.
 */
public interface TrackTagListener {
    void onTagsLoaded(String title, String album, String artist, String year);
}
