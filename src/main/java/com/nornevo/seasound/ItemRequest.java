/*
 * Registers itself as a local broadcast receiver, asks the AudioCacheListener to download the
 * item's file, and turns the cache's broadcasts into listener calls. onReceive sorts each
 * broadcast by action. A DOWNLOADING broadcast for this source gives status 1, and
 * ALREADY_IN_CACHE or DOWNLOADED ends the request with the TO_PATH extra. A CANCELLED status ends
 * it with null, and an ERROR status arms the next ERROR broadcast to report its message. Call
 * start once; finish is the only path to onResult, and it unregisters the receiver.
 */
package com.nornevo.seasound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Gets an item's file into the cache and follows the AudioCache broadcasts for its source until
 * the listener has its one result: the local path, or a failure after a status of -3 (the cache
 * refused the download) or -1 (the download failed).
 */
final class ItemRequest extends BroadcastReceiver {

    interface Listener {
        void onResult(ItemResult result);

        void onStatus(String message, int code);
    }

    private static final String BROADCAST = "com.nornevo.seasound.AudioCache.broadcast.";
    private static final String EXTRA = "com.nornevo.seasound.extra.";

    private final Context context;
    private final AudioCacheListener cache;
    private final AudioItem item;
    private final Listener listener;
    /** Set when the item's status became ERROR: the next AudioCache ERROR carries its message. */
    private boolean failed;
    /**
     * Guards finish so that onResult and the unregister happen once, even when a refused start is
     * followed by broadcasts or when both an ERROR and a CANCELLED arrive.
     */
    private boolean done;

    ItemRequest(Context context, AudioCacheListener cache, AudioItem item, Listener listener) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    /**
     * Registers before starting the download so that a broadcast sent as soon as the download
     * begins is not missed. A null cache or a refused start ends the request at once with a null
     * path, which also unregisters.
     */
    void start() {
        IntentFilter filter = new IntentFilter(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "DOWNLOADING");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (cache == null || !cache.startDownload(item.file, false, false, null)) {
            listener.onStatus(context.getString(R.string.unable_to_fetch_sound), -3);
            finish(null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // ERROR broadcasts are not matched by file here. One is taken only after this item's
        // STATUS_CHANGE to ERROR has set failed, and an empty message falls back to the generic
        // string.
        if ((BROADCAST + "ERROR").equals(action)) {
            if (failed) {
                // A download's message comes in FILE.
                String message = intent.getStringExtra(EXTRA + "FILE");
                listener.onStatus(TextUtils.isEmpty(message) ? context.getString(R.string.unable_to_fetch_sound) : message, -1);
                finish(null);
            }
        } else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
            if (item.file.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    failed = true;
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    finish(null);
                }
            }
        } else if (item.file.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            if ((BROADCAST + "DOWNLOADING").equals(action)) {
                listener.onStatus(context.getString(R.string.status_downloading), 1);
            } else {
                finish(intent.getStringExtra(EXTRA + "TO_PATH"));
            }
        }
    }

    private void finish(String path) {
        if (!done) {
            done = true;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onResult(new ItemResult(path));
        }
    }
}
