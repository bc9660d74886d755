/*
 * Receives each status change made through AudioCacheMap.setItemStatus, with the source it belongs
 * to.
 */
package com.nornevo.seasound;

public interface AudioCacheStatusCallback {
    void onStatusChanged(String from, CacheItem.Status status);
}
