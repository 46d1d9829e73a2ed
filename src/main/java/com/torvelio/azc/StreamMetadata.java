package com.torvelio.azc;

/**
 * A live stream's figures as its server reports them on its one-line statistics page (see
 * {@link StreamMetadataTask}). {@link #empty()} is the one instance that stands for "no figures";
 * callers compare with it by identity.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
