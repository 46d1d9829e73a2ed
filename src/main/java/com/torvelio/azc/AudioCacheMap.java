package com.torvelio.azc;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: one CacheItem per track URL, oldest first. When it holds more than
 * its capacity, the oldest item is dropped and its cached file deleted. The map is written to and
 * read from a file (Java serialization) by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater,
 * so its methods are synchronized.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Told when a file the map deleted on its own (an evicted item's) is gone, or could not be deleted. */
    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared placeholder that means "no map". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient ItemListener itemListener;
    public transient Listener mapListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, Listener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                Map.Entry<String, CacheItem> eldest = it.next();
                it.remove();
                deleteFile(eldest.getKey(), eldest.getValue());
            }
        }
        return item;
    }

    private void deleteFile(final String key, CacheItem item) {
        if (item.cached && item.fileName != null && item.fileName.length() > 0) {
            final String path = new File(getCacheDirectory(), item.fileName).getPath();
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean success) {
                    Listener l = mapListener;
                    if (l != null) {
                        l.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** Takes over the other map's items this map lacks, and its cached ones where this map's are not. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null) {
                    obtain(e.getKey());
                    items.put(e.getKey(), e.getValue());
                } else if (e.getValue().cached && !mine.cached) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public void setItemStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(url).state = status;
        }
        ItemListener l = itemListener;
        if (l != null) {
            l.onItemStatusChanged(url, status);
        }
    }

    public synchronized void setItemFlag(String url, boolean cached) {
        obtain(url).cached = cached;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /** The full path of the item's file, or "" when it has none. */
    public synchronized String getItemPath(String url) {
        CacheItem item = items.get(url);
        if (item == null || item.fileName == null || item.fileName.length() == 0) return "";
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    public String getCacheDirectory() {
        return new File(ConnectivityUtils.getContext().getCacheDir(), "audio").getPath();
    }

    /** The path in the cache directory that a download of the URL is written to. */
    public String getTempPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Records the item's file; the map keeps its name, the file lives in the cache directory. */
    public synchronized void setItemPath(String url, String path) {
        obtain(url).fileName = new File(path).getName();
    }

    public synchronized CacheItem.CacheState getItemStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the item's resume position; the listener hears of it as of a state change, so the map is saved. */
    public void setItemProgress(String url, int progress) {
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = obtain(url);
            item.progress = progress;
            status = item.state;
        }
        ItemListener l = itemListener;
        if (l != null) {
            l.onItemStatusChanged(url, status);
        }
    }

    public void setItemState(String url, int flag, CacheItem.CacheState status) {
        setItemFlag(url, flag != 0);
        setItemStatus(url, status);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /** The URL whose item has the file at path, or "". */
    public synchronized String getItemUrl(String path) {
        String name = new File(path).getName();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (name.equals(e.getValue().fileName)) return e.getKey();
        }
        return "";
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
