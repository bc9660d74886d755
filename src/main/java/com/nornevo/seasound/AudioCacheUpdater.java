/*
 * Marks one item as downloaded in a cache file in the background, under the saver's notification.
 * It uses the map registered under that name if there is one; otherwise it reads the file, or
 * starts an empty map when there is none. It then sets the item's path, flag and status and writes
 * the whole map back with AudioCacheSaver.write.
 */
package com.nornevo.seasound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not the active one: the item KEY is
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME. Broadcasts SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, without going foreground or broadcasting.
        if (!"com.nornevo.seasound.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        String filename = intent.getStringExtra("com.nornevo.seasound.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nornevo.seasound.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // A map still registered under that name is the one that would be saved over the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file starts a fresh map at the default size, so the write below
                // creates the file holding just this item.
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Setting the path first also creates the item when the map lacks it.
            map.setItemPath(key, intent.getStringExtra("com.nornevo.seasound.extra.PATH"));
            map.setItemFlag(key, true);
            // For a registered map this also fires its statusCallback, if one is set.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(file, map);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.nornevo.seasound.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
