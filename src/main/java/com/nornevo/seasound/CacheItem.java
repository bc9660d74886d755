/*
 * A plain mutable record kept in AudioCacheMap, whose lock guards its fields; a new item is READY,
 * with an empty path, size zero and no file.
 */
package com.nornevo.seasound;

/**
 * One cached source: where its file goes, its size, whether the file is on disk, and its status.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    /** True while the file is on disk. */
    public boolean flag;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
