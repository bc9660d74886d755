/*
 * Declares what a bound screen asks of the cache service: choose the cache file, start a download
 * of a source, and ask whether its file is on disk and where.
 */
package com.nornevo.seasound;

import android.app.PendingIntent;

/**
 * What a client of the cache asks of it; AudioCacheService implements it.
 */
public interface AudioCacheListener {
    void selectCache(String filename);

    boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean containsFile(String from);

    String getItemPath(String from);
}
