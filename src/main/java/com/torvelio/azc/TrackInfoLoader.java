package com.torvelio.azc;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common supertype of the track info lookups (a stream's statistics, an asset's or a remote file's
 * tags). The screens keep the running lookup in one field of this type so that cancelling the
 * progress dialog can cancel it; a cancelled lookup never reports its result.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the title, album, artist and year tags (in that order) from a retriever whose data
     * source is set, then releases it. A missing tag is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to release.
            }
        }
    }
}
