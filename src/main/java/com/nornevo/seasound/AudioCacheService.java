/*
 * Keeps an in-memory map of downloaded audio items keyed by source URI and hands the real work to
 * separate services that download, save, load and update cache files. Four inner receivers,
 * registered in onCreate, catch those services' local broadcasts and turn them into state changes
 * and into AudioCache broadcasts for the app. Requests arrive as action intents in onStartCommand
 * or as direct calls through the binder from onBind. The active map belongs to the cache file
 * named by currentFilename, and a static registry maps filenames to maps. pendingDownloads and
 * activeDownloadCount decide when the foreground notification ends, and lastChangeTime against
 * lastSaveTime decides whether a save is due.
 */
package com.nornevo.seasound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    private static final String TAG = "AudioCacheService";
    /**
     * Capacity handed to every AudioCacheMap this class builds, both in the field initializer
     * below and through defaultCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file the active map belongs to. It stays empty until the first
     * selectCache, and that first selection carries the in-memory entries into the chosen file's
     * map instead of discarding them.
     */
    private String currentFilename = "";
    /**
     * A load to run once the save in progress ends. The saver receiver starts it on any save
     * outcome, and startLoader clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";
    /**
     * File the loader is working on. startLoader refuses the same name again until a LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR result for it clears the field back to empty.
     */
    private String loadingFilename;
    /**
     * File the saver is working on, matched against the FILENAME extra of saver results so that
     * results for any other file are ignored.
     */
    private String savingFilename;
    /**
     * Downloads started through startDownload that have not yet reported an end. Each finishing
     * broadcast lowers it, clamped at zero, and reaching zero triggers saveIfChanged and removes
     * the foreground notification.
     */
    private int activeDownloadCount;
    /**
     * Optional second listener that gets every status change after the local broadcast has gone
     * out; while null, only the broadcast is sent.
     */
    private AudioCacheStatusCallback statusListener;
    /**
     * URIs whose download is in flight for this instance. It is created lazily and set back to
     * null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Stamped on every item status change and after a load or merge; isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves the cache dirty.
     */
    private long lastSaveTime;

    /**
     * Static, so it is shared by all instances of the service and outlives any one of them;
     * created lazily by registerCacheMap as a ConcurrentHashMap so other threads can read and
     * write it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * In-process broadcast bus. All receivers here register on it and all broadcasts go out on it,
     * so none of them leave the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Passed to every map this class builds or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.AudioCacheMapDeleteCallback deleteCallback = new AudioCacheMap.AudioCacheMapDeleteCallback() {
        @Override
        public void onDeleted(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after deleteCallback so that field is already set when the initializer runs.
     * onCreate replaces this map only if it is null or the EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
    /**
     * Attached as statusCallback on the active map, so every status change marks the cache dirty,
     * is broadcast as STATUS_CHANGE and is then forwarded to statusListener.
     */
    private AudioCacheStatusCallback cacheStatusListener = new AudioCacheStatusCallback() {
        @Override
        public void onStatusChanged(String from, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(from, status);

            if (statusListener != null)
                statusListener.onStatusChanged(from, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must match the channel id used in getNotificationBuilder, or notifications on API 26 and
        // above would have no channel.
        final String CHANNEL_ID = "audio_cache";

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen and has no badge, lights or vibration. Creating a channel again with the
        // same id is allowed, so running this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Builds a fresh map when the field has been cleared, which onDestroy does by setting it
        // to null.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        // From here on, status changes on the active map stamp lastChangeTime and go out as
        // broadcasts.
        cache.statusCallback = cacheStatusListener;

        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field, so registering twice is avoided.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nornevo.seasound.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nornevo.seasound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nornevo.seasound.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nornevo.seasound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nornevo.seasound.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if all of its categories are in the filter, and the
            // broadcasts listened for here carry CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nornevo.seasound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nornevo.seasound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nornevo.seasound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Reset to empty so a save of any non-empty filename can start.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nornevo.seasound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nornevo.seasound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nornevo.seasound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nornevo.seasound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset to empty so a load of any non-empty filename can start.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nornevo.seasound.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nornevo.seasound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nornevo.seasound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The return value START_NOT_STICKY means the system does not restart this service with a
        // null intent after killing it.
        String action = intent.getAction();

        // START only needs the service alive so its receivers stay registered and clients can bind
        // to it.
        if (action.equals("com.nornevo.seasound.AudioCache.action.START")) {
            // the service only needs to be running
        } else
            if (action.equals("com.nornevo.seasound.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current cache file. If both are
                // empty, startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only when the cache is dirty. For
                // example, lastChangeTime 5000 and lastSaveTime 4000 saves, while 4000 and 4000
                // does not; without the flag it always tries.
                if (!intent.getBooleanExtra("com.nornevo.seasound.extra.ONLY_IF_CHANGED", false) || isDirty())
                    saveCache(filename);
            }
            else
                if (action.equals("com.nornevo.seasound.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                    // Loading does not switch the active map here. The LOADED result is adopted
                    // only if its filename still equals currentFilename.
                    startLoader(filename);
                }
                else
                    if (action.equals("com.nornevo.seasound.AudioCache.action.SET_ITEM")) {
                    } else
                        if (action.equals("com.nornevo.seasound.AudioCache.action.DOWNLOAD")) {
                            // A missing FROM_URI reaches startDownload as null, which returns
                            // false without doing anything.
                            startDownload(
                                    intent.getStringExtra("com.nornevo.seasound.extra.FROM_URI"),
                                    intent.getBooleanExtra("com.nornevo.seasound.extra.OVERWRITE", false),
                                    intent.getBooleanExtra("com.nornevo.seasound.extra.AUTOPLAY", false),
                                    intent.getParcelableExtra("com.nornevo.seasound.extra.AUTOPLAY_INTENT")
                            );
                        } else
                            if (action.equals("com.nornevo.seasound.AudioCache.action.DELETE")) {
                                deleteCachedFile(intent.getStringExtra("com.nornevo.seasound.extra.FROM_URI"));
                            }
        // START_NOT_STICKY: after being killed the service waits for the next explicit start or
        // bind.
        return START_NOT_STICKY;
    }

    /**
     * Counting and going foreground happen together, one increment per started download. The fixed
     * notification id means later calls replace the same notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes to currentFilename; if that is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver can find it
     * through getCacheMap. A request for the file already being saved is dropped. A request for a
     * different file replaces savingFilename, so only the newest save's results are matched.
     * ContextCompat uses startForegroundService on API 26 and above and plain startService below.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cache);
            intent.putExtra("com.nornevo.seasound.extra.FILENAME", filename);
            savingFilename = filename; // only one save at a time for each service

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Same single-flight guard as startSaver, but keyed on loadingFilename and started as a normal
     * service.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nornevo.seasound.extra.FILENAME", filename);
            loadingFilename = filename; // only one load at a time for each service

            startService(intent);

            // A load that was queued for this file is now running, so it is removed from the
            // queue.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * A null map removes the filename's entry, and a null or empty filename is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheRegistry.put(filename, cacheMap);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file for merging into the active one. The result
     * arrives as LOADED with MERGE_AND_DELETE and is handled in AudioCacheLoaderReceiver. It is
     * skipped for the current file and for files already marked missing. This path does not go
     * through the loadingFilename guard.
     */
    public void startMergeLoad(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;

            SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                // Same key format that markNotFound writes.
                String key = "notfound_" + filename;
                notfound = prefs.getBoolean(key, false);
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nornevo.seasound.extra.FILENAME", filename);
                intent.putExtra("com.nornevo.seasound.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * When no map is registered for filename, an empty map (with merge, the map in memory) becomes
     * active at once and the loader is started; its LOADED result calls this again and then takes
     * the else branch with the registered map, which adopts the active map's entries.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newcache = getCacheMap(filename);
        if (newcache == null) {
            // Without merge, the previous entries are dropped from view; with merge, the map in
            // memory is kept and only re-registered under the new name.
            if (!merge)
                cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusCallback = cacheStatusListener;
            // register the new cache under its filename so lookups find it
            // before loading has finished
            registerCacheMap(filename, cache);
            // the loader reports back with a broadcast when done
            startLoader(filename);
        } else {
            // An adopted map is rebound to this service's callbacks so its deletions and status
            // changes reach the broadcasts.
            newcache.deleteCallback = deleteCallback;
            newcache.statusCallback = cacheStatusListener;
            // The identity check skips merging a map into itself, which is the case when the map
            // found is the one the first pass registered.
            if (merge && cache != null && newcache != cache) {
                newcache.merge(cache);
            }
            cache = newcache;
        }
        // Set in both branches, so the LOADED handling that compares against currentFilename
        // accepts the load started above.
        currentFilename = filename;
    }

    /**
     * Switching from "a" to "b": a's map is registered under "a", a save of "a" is started, and
     * then an empty map for "b" becomes active while "b" loads. With no current file, the
     * in-memory entries carry over into "b" instead. Selecting the current file again does
     * nothing.
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map stays reachable under its old name after the cache field is
                // replaced below.
                registerCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached directly when cache is null, in which case nothing is saved first.
            switchCache(filename, false);
        }
    }

    /*
        Dirty Cache Checking/Saving.
     */

    private boolean isDirty() {
        // Strictly greater: a change in the same millisecond as the last save stamp does not count
        // as dirty.
        return lastChangeTime > lastSaveTime;
    }

    /*
        Download Queue Management.
     */

    private void addPendingDownload(String from) {
        // ArraySet keeps each URI once, so adding a URI that is already pending changes nothing.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }

    boolean isPendingDownload(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Plain download without overwrite or autoplay; returns startDownload's result.
     */
    public boolean requestDownload(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * The builder is kept and reused, so the content text and progress set during PROGRESS updates
     * carry over into later builds until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String CHANNEL_ID = "audio_cache";

            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already on disk, or its download has just been
     * started. Returns false for a null or empty URI, when there is no cache, or when there is no
     * connectivity.
     */
    public boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(from)) {
            return true; // already pending
        }

        if (cache != null && from != null && from.length() > 0) {
            // An entry whose file is gone from disk falls through and is downloaded again.
            if (!overwrite && cache.containsFile(from)) {
                String path = cache.getItemPath(from);
                File file = new File(path);
                if (file.exists()) {
                    cache.setItemStatus(from, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            // Without connectivity, nothing changes and the method reports false.
            if (ConnectivityUtils.isAvailable()) {
                cache.setItemStatus(from, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists; its result is not
                // checked.
                new File(cache.getCacheDir()).mkdirs();
                // The new path is stored in the map first, and TO_PATH below reads it back from
                // there.
                String path = cache.createItemPath(from);
                cache.setItemPath(from, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.nornevo.seasound.extra.FROM_URI", from);
                intent.putExtra("com.nornevo.seasound.extra.TO_PATH", cache.getItemPath(from));
                intent.putExtra("com.nornevo.seasound.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.nornevo.seasound.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to, so the receiver can tell
                // whether that file is still the active one when the download ends.
                intent.putExtra("com.nornevo.seasound.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.nornevo.seasound.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.nornevo.seasound.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The overwrite argument only decides whether the on-disk check above is skipped;
                // the downloader itself is always sent false.
                intent.putExtra("com.nornevo.seasound.extra.OVERWRITE", false);
                // A text/html response is rejected, so an HTML page served in place of audio is
                // not stored as the item.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.nornevo.seasound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Counted only once the download is sure to start, so each finishing broadcast
                // brings the count back down.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The service goes foreground before the downloader is started, and the URI is
                // marked pending afterwards. A later DOWNLOADING broadcast adds it again
                // harmlessly.
                showForegroundNotification(notification);
                startService(intent);
                addPendingDownload(from);
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request. Counts and status are adjusted
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String from) {
        boolean download = false;

        if (cache != null && from != null && from.length() > 0) {
            CacheItem.Status status = cache.getItemStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                download = true;
            if (download) {
                Intent intent = new Intent("com.nornevo.seasound.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.nornevo.seasound.extra.FROM_URI", from);
                intent.putExtra("com.nornevo.seasound.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.nornevo.seasound.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map holds the URI and connectivity is available, even if the path
     * is empty or the delete is still running; returns false otherwise. A file that exists is
     * deleted in the background, and its result either resets the entry and broadcasts DELETED or
     * broadcasts an error. A file that is already gone only gets its entry reset, with no
     * broadcast.
     */
    public boolean deleteCachedFile(String from) {

        if (cache != null && from != null && from.length() > 0) {
            if (ConnectivityUtils.isAvailable()) {
                if (cache.containsFile(from)) {
                    String path = cache.getItemPath(from);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteTaskCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        cache.setItemFlag(from, false);
                                        cache.setItemStatus(from, CacheItem.Status.READY);
                                        broadcastDeleted(from, path);
                                    } else {
                                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setItemFlag(from, false);
                            cache.setItemStatus(from, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /*
        Cache Access
     */


    public String getAudioCacheDir() {
        // These accessors fall back to an empty string, false, CacheItem.empty() or doing nothing
        // while cache is null, which is the case after onDestroy.
        if (cache != null) {
            return cache.getCacheDir();
        }
        return "";
    }

    public CacheItem getItem(String from) {
        if (cache != null) {
            // Returns CacheItem.empty() rather than null when no cache is set.
            return cache.getItem(from);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean isTracked(String from) {
        if (cache != null) {
            return cache.isTracked(from);
        } else {
            return false;
        }
    }

    public boolean containsFile(String from) {
        if (cache != null) {
            return cache.containsFile(from);
        } else {
            return false;
        }
    }

    public void setItemFlag(String from, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(from, flag);
        }
    }

    /**
     * Setters below pass straight through to the active map, and each status change there runs
     * cacheStatusListener.
     */
    public void setItemSize(String from, int bytes) {
        if (cache != null) {
            cache.setItemSize(from, bytes);
        }
    }

    public void setItemStatus(String from, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(from, status);
        }
    }

    public void setItemSizeAndStatus(String from, int bytes, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(from, bytes, status);
        }
    }

    public String getItemPath(String from) {
        if (cache != null) {
            return cache.getItemPath(from);
        } else {
            return "";
        }
    }

    public String getItemTempPath(String from) {
        if (cache != null) {
            return cache.getItemTempPath(from);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast arrives during teardown. saveIfChanged then
        // runs while cache is still set; its result is no longer observed because the saver
        // receiver is gone. Finally the callbacks are detached, because the map may stay in the
        // static registry and must not call into a destroyed service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is created for every bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts if its download belongs to the active
     * cache file, or if the active map still tracks its URI; anything else is ignored here, except
     * that a finished download for another cache file is handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.nornevo.seasound.extra.AUDIO_CACHE_FILENAME");
            boolean current = false;

            // For example, with currentFilename "a", a broadcast carrying "b" is not current, and
            // a broadcast with no filename extra is not current either.
            if (filename != null && filename.equals(currentFilename)) {
                current = true;
            }
            // The DOWNLOADED check below starts a new if chain, but an action matches at most one
            // name, so only one branch runs.
            if ("com.nornevo.seasound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.nornevo.seasound.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cache.isTracked(from)) { // this download hasn't been cancelled
                        String to = intent.getStringExtra("com.nornevo.seasound.extra.TO_PATH");
                        cache.setItemStatus(from, CacheItem.Status.DOWNLOADING);

                        // This also makes a download this instance did not start count as pending
                        // here.
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ("com.nornevo.seasound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.nornevo.seasound.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cache.isTracked(from)) { // this download hasn't been cancelled
                        String to = intent.getStringExtra("com.nornevo.seasound.extra.TO_PATH");
                        // Both changes stamp lastChangeTime through the status listener, so the
                        // save that runs when the count reaches zero includes them.
                        cache.setItemFlag(from, true);
                        cache.setItemStatus(from, CacheItem.Status.DOWNLOADED);

                        // send throws CanceledException when the PendingIntent's owner has
                        // cancelled it.
                        if (intent.getBooleanExtra("com.nornevo.seasound.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nornevo.seasound.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // just don't autoplay, can't tell user from service
                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set below, because
                        // afterwards isPendingDownload would return false.
                        boolean decrement = false;

                        if (current || isPendingDownload(from)) {
                            decrement = true; // always decrement if this cache is currently active
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        // With two downloads running, the count goes from 2 to 1 and nothing else
                        // happens. From 1 to 0, the cache is saved if dirty and
                        // stopForeground(true) removes the notification.
                        if (decrement) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // if not the active cache, let the updater record the
                    // download in the cache file it belongs to
                    if (!current) {
                        String to = intent.getStringExtra("com.nornevo.seasound.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            from != null && !from.isEmpty() &&
                            to != null && !to.isEmpty()) {

                            Intent updaterIntent = new Intent("com.nornevo.seasound.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied onto the updater request; the cache filename, KEY and PATH
                            // are then set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.nornevo.seasound.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.nornevo.seasound.extra.KEY", from);
                            updaterIntent.putExtra("com.nornevo.seasound.extra.PATH", to);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            if ("com.nornevo.seasound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS updates only the notification; item status is left unchanged.
                String from = intent.getStringExtra("com.nornevo.seasound.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cache.isTracked(from)) { // this download hasn't been cancelled
                        long progressBytes = intent.getLongExtra("com.nornevo.seasound.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.nornevo.seasound.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.nornevo.seasound.extra.TO_PATH");
                        String displayName = "";
                        if (filepath != null) {
                            // The last path segment becomes the display name, for example
                            // "/x/cache/track.mp3" gives "track.mp3". A backslash is tried when no
                            // slash is found, and a path with neither is shown whole.
                            int lastSlash = filepath.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = filepath.lastIndexOf('\\');
                            if (lastSlash >= 0) {
                                displayName = filepath.substring(lastSlash + 1);
                            } else {
                                displayName = filepath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Same id as startForeground, so the foreground notification is updated in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else
            if ("com.nornevo.seasound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.nornevo.seasound.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (current || cache.isTracked(from)) { // this download hasn't been cancelled
                        // Unlike DOWNLOADED, the removal from the pending set and the count
                        // decrement here both happen inside the current-or-pending check.
                        cache.setItemStatus(from, CacheItem.Status.CANCELLED);

                        if (current || isPendingDownload(from)) {
                            // decrement always if this cache is currently active
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if ("com.nornevo.seasound.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.nornevo.seasound.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // With a message, the ERROR broadcast carries the message in its FILE extra
                    // and no URI. Without one, broadcastError sends an empty FILE.
                    if (current || cache.isTracked(from)) { // this download hasn't been cancelled
                        cache.setItemStatus(from, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.nornevo.seasound.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.nornevo.seasound.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.nornevo.seasound.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (current || isPendingDownload(from)) {
                            // decrement always if this cache is currently active
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the result of SET_DOWNLOADED requests sent for downloads that finished while their
     * cache file was not the active one. Only URIs pending here change the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.nornevo.seasound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.nornevo.seasound.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.nornevo.seasound.extra.PATH");

                    if (intent.getBooleanExtra("com.nornevo.seasound.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.nornevo.seasound.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // just don't autoplay, can't tell user from service
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending URI also lowers the count
                    // and may end the foreground state.
                    if (isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }

            } else
            if ("com.nornevo.seasound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast; it only releases a pending URI.
                String from = intent.getStringExtra("com.nornevo.seasound.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.nornevo.seasound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: no broadcast, only the pending
                // URI is released.
                String from = intent.getStringExtra("com.nornevo.seasound.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are matched against savingFilename, so a result for a save that a newer request
     * superseded is ignored. A queued load starts once the save ends, whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.nornevo.seasound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save clears the dirty state.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        // startLoader already clears this when it starts the load; clearing it
                        // here also drops a queued load that startLoader refused because the same
                        // file was already loading.
                        pendingLoadFilename = "";
                    }
                }
            } else
            if ("com.nornevo.seasound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else
            if ("com.nornevo.seasound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of request: plain loads from startLoader, and merge
     * loads marked MERGE_AND_DELETE from startMergeLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.nornevo.seasound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The merge takes effect only when the file is not the current one and a map
                    // is registered for it. That map takes the active map's entries, becomes the
                    // active map, and is registered under the current filename. The merged file is
                    // then deleted, marked missing and dropped from the registry.
                    if (intent.getBooleanExtra("com.nornevo.seasound.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
                                if (newCache != null) {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusCallback = cacheStatusListener;
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache); // merge cache
                                    }
                                    cache = newCache;

                                    // The merged map now stands for the current cache file, so
                                    // later lookups and saves of that file use it.
                                    AudioCacheService.registerCacheMap(currentFilename, cache);
                                    // the merged cache file is no longer needed
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteTaskCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                                // nothing to do either way
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    // Keeps startMergeLoad from asking for this file again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                    delete = true;
                                }
                            }
                        }
                        if (delete) {
                            // Marks the merged cache dirty so the next saveIfChanged writes it
                            // out.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file other than the current one is not adopted.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            // The loaded map, with the earlier in-memory entries merged in, is
                            // marked dirty so it gets saved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else
            if ("com.nornevo.seasound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load being tracked is reported as cancelled.
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else
            if ("com.nornevo.seasound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                // A merge source that is missing is only remembered; no error is broadcast for it.
                if (intent.getBooleanExtra("com.nornevo.seasound.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else
            if ("com.nornevo.seasound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nornevo.seasound.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.nornevo.seasound.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /*
     * static
     */


    static int defaultCacheSize() {
        // Same capacity as the field initializer, used when onCreate or switchCache builds a fresh
        // map.
        return MAX_CACHE_SIZE;
    }

    /*
     * Broadcasts
     */

    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.DOWNLOADED");
        // CATEGORY_DEFAULT is added to every broadcast sent here, so a listener's filter must
        // include that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nornevo.seasound.extra.FROM_URI", from);
        intent.putExtra("com.nornevo.seasound.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the item already on disk, in place of a DOWNLOADED
     * broadcast.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nornevo.seasound.extra.FROM_URI", from);
        intent.putExtra("com.nornevo.seasound.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nornevo.seasound.extra.FROM_URI", from);
        intent.putExtra("com.nornevo.seasound.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String from, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, for example "READY".
        intent.putExtra("com.nornevo.seasound.extra.STATUS", status.name());
        intent.putExtra("com.nornevo.seasound.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        // broadcast that cache has been saved
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nornevo.seasound.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        // broadcast that cache has been loaded
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nornevo.seasound.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME extra tells them apart only
     * by name.
     */
    void broadcastCancelled(String filename) {
        // broadcast that a cache save or load was cancelled
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nornevo.seasound.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nornevo.seasound.extra.FROM_URI", from);
        intent.putExtra("com.nornevo.seasound.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks a generic error. Other ERROR broadcasts put a URI or, for downloader
        // errors, a message in this extra.
        intent.putExtra("com.nornevo.seasound.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.nornevo.seasound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in ERROR_MESSAGE and the URI in FILE.
        intent.putExtra("com.nornevo.seasound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nornevo.seasound.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static and given a context so it can be called from the receivers. apply writes in the
     * background. startMergeLoad reads the same key, and no method here removes it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                // remember that this cache file is gone so it isn't looked up again
                String key = "notfound_" + filename;
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
}
