/*
 * Loads a saved cache file from the app's private files folder into an AudioCacheMap in the
 * background. It hands the map to AudioCacheService under the file's name and reports the outcome
 * by local broadcast. read is also used by AudioCacheUpdater, and its field order must match
 * AudioCacheSaver.write exactly.
 */
package com.nornevo.seasound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place AudioCacheSaver writes to.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after it has been read whole, so a failed read leaves
                // nothing registered.
                AudioCacheService.registerCacheMap(filename, read(file));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // putExtras copies every extra of the request, so receivers get back FILENAME and anything
        // else the caller put on it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.nornevo.seasound.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }

    /**
     * Reads what AudioCacheSaver.write wrote.
     */
    static AudioCacheMap read(File file) throws IOException {
        // Loaded maps have no delete callback and the default size, so a file with more items than
        // that evicts its earliest entries while being read, deleting their files if present.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The count comes first; a count of zero or less yields an empty map, and a file cut
            // short ends in an EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String from = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.flag = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // Putting entries in file order, least recently used first, rebuilds the access
                // order that write recorded.
                map.put(from, item);
            }
        }
        return map;
    }
}
