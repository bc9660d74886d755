/*
 * Writes a registered cache map to disk in the background under a foreground notification, then
 * reports by local broadcast. write fixes the binary layout that AudioCacheLoader.read expects. It
 * holds the map's lock for the whole walk, so no setter changes the map mid-write.
 * createNotification is shared with AudioCacheUpdater.
 */
package com.nornevo.seasound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Going foreground keeps the process from being dropped while the file is written;
        // stopForeground(true) below also removes the notification.
        startForeground(R.id.audio_cache_notification, createNotification(this));
        String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR, so both a missing map and a failed write report ERROR; only
        // a completed write turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                // The file has the name the map is registered under, which is where
                // AudioCacheLoader looks for it.
                write(getFileStreamPath(filename), map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.nornevo.seasound.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }

    /**
     * The notification of a cache service at work, on the channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The channel id must match the one AudioCacheService registers.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * The item count, then each item least recently used first: source, path, size, flag, status.
     */
    static void write(File file, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Holding the lock keeps the count and the entries written in step, since a concurrent
            // put or get would change size or order during the loop.
            synchronized (map) {
                // The count tells read how many records follow; writeUTF limits each string to
                // 65535 encoded bytes and throws UTFDataFormatException beyond that.
                out.writeInt(map.size());
                for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.path);
                    out.writeInt(item.size);
                    out.writeBoolean(item.flag);
                    // Status is stored by enum name, so renaming a constant makes older files fail
                    // to load with IllegalArgumentException.
                    out.writeUTF(item.status.name());
                }
            }
        }
    }
}
