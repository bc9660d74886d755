/*
 * An access-ordered LinkedHashMap holds one CacheItem per source URI. The setters create an item
 * on first use, while getters return a fresh blank item for an unknown source without adding it.
 * Every public accessor is synchronized on the map itself, and AudioCacheSaver.write and merge
 * take the same lock, so the saver's walk and download updates do not interleave. Eviction happens
 * inside put through removeEldestEntry, which deletes the evicted item's file and reports it to
 * the delete callback.
 */
package com.nornevo.seasound;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items keyed by source URI, least recently used first. Past maxSize items the least
 * recently used one is dropped and its file deleted. The saver thread reads it under its lock.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    public interface AudioCacheMapDeleteCallback {
        void onDeleted(String from, String path, boolean success);
    }

    /**
     * With a maximum of zero, any item put into EMPTY makes its size 1 and is evicted again at
     * once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each setItemStatus on the caller's thread, while the map's lock is still held.
     */
    public AudioCacheStatusCallback statusCallback;
    public AudioCacheMapDeleteCallback deleteCallback;
    private final int maxSize;

    public AudioCacheMap(int maxSize, AudioCacheMapDeleteCallback deleteCallback) {
        // The third argument true makes iteration follow access order: get and put move an entry
        // to the end, so the first entry is the least recently used.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Runs after each put; with maxSize 3, a fourth distinct source makes the size 4, so the
        // first entry is dropped.
        if (size() <= maxSize) {
            return false;
        }
        File file = new File(eldest.getValue().path);
        // A file already gone still lets the entry drop, but the callback is then not called.
        if (file.exists()) {
            boolean success = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(eldest.getKey(), file.getPath(), success);
            }
        }
        return true;
    }

    /** The item for a source, tracked from now on. */
    private CacheItem track(String from) {
        // get counts as an access, so touching an item through any setter moves it to the most
        // recently used end.
        CacheItem item = get(from);
        if (item == null) {
            item = new CacheItem();
            put(from, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String from) {
        return containsKey(from);
    }

    public synchronized boolean containsFile(String from) {
        return getItem(from).flag;
    }

    public synchronized CacheItem getItem(String from) {
        CacheItem item = get(from);
        // A blank item for an untracked source is not stored, so changes made to it are not kept;
        // writes must go through the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getItemStatus(String from) {
        return getItem(from).status;
    }

    public synchronized void setItemStatus(String from, CacheItem.Status status) {
        track(from).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(from, status);
        }
    }

    public synchronized void setItemFlag(String from, boolean flag) {
        track(from).flag = flag;
    }

    public synchronized void setItemSize(String from, int bytes) {
        track(from).size = bytes;
    }

    public synchronized void setItemSizeAndStatus(String from, int bytes, CacheItem.Status status) {
        // Both calls re-enter the lock this thread already holds, which Java monitors allow.
        setItemSize(from, bytes);
        setItemStatus(from, status);
    }

    public synchronized String getItemPath(String from) {
        return getItem(from).path;
    }

    public synchronized void setItemPath(String from, String path) {
        track(from).path = path;
    }

    /** Where a download of the source is written until it is whole. */
    public synchronized String getItemTempPath(String from) {
        return getItemPath(from) + ".part";
    }

    /** A new file in the cache folder, named after the source's file name. */
    public String createItemPath(String from) {
        // For a source ending in "/sea.mp3" the name is "sea.mp3"; with no slash, lastIndexOf
        // gives -1 and the whole string is used. The random UUID prefix keeps two sources with the
        // same file name apart.
        String name = from.substring(from.lastIndexOf('/') + 1);
        return new File(getCacheDir(), UUID.randomUUID() + "-" + name).getPath();
    }

    public String getCacheDir() {
        // Needs no lock since it reads no map state; the folder lies on shared external storage,
        // not in the app's private folder.
        return new File(Environment.getExternalStorageDirectory(), "SeaSound/cache").getPath();
    }

    /** The other map's items join this one, replacing items of the same source. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so merged entries become the most recent and can evict this
            // map's oldest items once maxSize is passed.
            putAll(other);
        }
    }
}
