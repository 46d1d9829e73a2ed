package com.torvelio.azc;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cache state of a remote track, keyed in the map by its URL.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Download states set by AudioCacheService, and the playback states the screens show in
     * their rows.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True once the file is downloaded and in the cache directory. */
    public boolean cached;
    /** Name of the file in the cache directory (AudioCacheMap.getCacheDirectory()). */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Resume position in milliseconds; set with AudioCacheService.setItemProgress. */
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
