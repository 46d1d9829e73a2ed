package com.torvelio.azc;

/**
 * Told by an AudioCacheMap whenever an item's state or resume position is set.
 */
public interface ItemListener {
    void onItemStatusChanged(String key, CacheItem.CacheState status);
}
