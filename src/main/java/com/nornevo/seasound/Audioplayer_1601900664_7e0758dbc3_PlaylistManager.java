/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a stored playlist file,
 * checks its age and publishes it. An expand builds a full playlist from the current playlist's
 * metadata plus four string-array resources, and can then save the result. A save writes the
 * current playlist to a file. The static currentPlaylist links the actions: a successful load or
 * expand sets it, and expand and save read it. Each setStatus call also persists the status to
 * SharedPreferences so that getStatus and its helpers can query it, while cancel intents are
 * intercepted on the main thread in onStartCommand.
 */
package com.nornevo.seasound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous Playlist loading,
 * expanding and saving.
 *
 * Create a playlist loading Intent using {@link #createLoadIntent(Context, String)}.
 */
public class Audioplayer_1601900664_7e0758dbc3_PlaylistManager extends IntentService {

    /** Extras */
    public static final String PLAYLIST_ID = "com.nornevo.seasound.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used in request intents and in every broadcast type except the expanded one, which carries
     * only the playlist id.
     */
    public static final String FILENAME = "com.nornevo.seasound.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or below turns off the age check; when the extra is absent, the load action
     * uses 24 hours.
     */
    public static final String MAX_AGE_MILLISECS = "com.nornevo.seasound.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID = "com.nornevo.seasound.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.nornevo.seasound.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.nornevo.seasound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.nornevo.seasound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.nornevo.seasound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in not-loaded and error broadcasts.
     */
    public static final String STATUS = "com.nornevo.seasound.PlaylistManager.extra.STATUS";

    /** IntentService actions */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Acted on in onStartCommand rather than in the queued handler.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Local Broadcast actions */
    public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** SharedPreferences id. */
    private static final String SHARED_PREFS = "com.nornevo.seasound.Audioplayer_1601900664_7e0758dbc3.PlaylistManager";
    /** SharedPreferences key of the saved status. */
    private static final String STATUS_KEY = "STATUS";

    /** Set after a successful load or expand; used by the save action. */
    private static Playlist currentPlaylist;

    /** Local event Broadcaster */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set on this instance; the not-loaded and error broadcasts copy it. Volatile
     * because the main thread and the worker thread both touch this service's fields.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a cancel intent and never cleared here, so everything this instance handles
     * afterwards takes the cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save, so it refers to the most recent store operation for
     * cancellation.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Set only by the expand action.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1601900664_7e0758dbc3_PlaylistManager() {
        super("Audioplayer_1601900664_7e0758dbc3_PlaylistManager");
        // Held only in memory; nothing is persisted until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a store op
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING, the store is left untouched; otherwise a pending or
            // running store is marked cancelled.
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // cancel a parse op
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Service cancel switch -- IntentService handles work queing, so this is how we actually stop stuff.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService queues intents behind the running one, so a cancel is checked here, where
        // it arrives on the main thread at once and can flag the store and expander that the
        // worker is using.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and the CANCEL branch of onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns, because a cancel can land while it runs; a
                    // cancelled load reports CANCELLED_LOADING and replaces whatever status
                    // loadPlaylist set.
                    if (!cancelled
                        && (playlistStore == null || !playlistStore.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null) {
                            sendLoadedBroadcast(playlist, filename);
                        } else {
                            sendNotLoadedBroadcast(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, because sendExpandedBroadcast later replaces the static field.
                final Playlist playlistTemplate = currentPlaylist;
                Playlist playlist = null;
                if (playlistTemplate != null)
                {
                    final String playlistId = playlistTemplate.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String stored = intent.getStringExtra(FILENAME);
                    // Saves only when the flag is true and the filename isn't empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(stored) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (!cancelled)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Only the metadata comes from the template; the tracks come from the
                            // resource arrays.
                            expander.description = playlistTemplate.description;
                            expander.category = playlistTemplate.category;
                            expander.author = playlistTemplate.author;
                            expander.artwork = playlistTemplate.artwork;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The expander may have been cancelled during expand(), so this is checked
                    // before the result is used.
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the template, not the expanded playlist, before
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlistTemplate);

                        sendExpandedBroadcast(playlist);
                        if (save) {
                            // Runs on the same worker thread after the broadcast, so the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, stored);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    // Without a current playlist there is no id to report, so both extras are
                    // omitted.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; a null current playlist or an empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Load the playlist from the file.
     *
     * @param filename The name of the playlist file to load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist loaded = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when the request started.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancellation the status stays LOADING and null is returned; the caller then
                // sets CANCELLED_LOADING.
                if (!playlistStore.isCancelled())
                {
                    if (!playlistStore.hasError())
                    {
                        // Example: a timestamp of 1,000 and a current time of 5,000 give 4,000
                        // elapsed, which is STALE with a 3,600 maximum and fresh with 0. A
                        // negative elapsed time, such as from a future timestamp, counts as STALE
                        // unless the maximum is 0 or less.
                        long elapsed = currentTime - playlistStore.timestamp;
                        if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis))
                        {
                            loaded = playlistStore.createPlaylist(this);
                            // currentPlaylist is not set here; the caller's sendLoadedBroadcast
                            // sets it.
                            setStatus(PlaylistStatus.FRESH);

                            AudioService.onPlaylistLoaded(loaded);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                // Handled by returning null.
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Save the playlist to the file.
     */
    private void savePlaylist(final Playlist template, final String filename)
    {
        try {
            // Every failed guard falls through to the error report below.
            if (template != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistStore(template);
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here skips the error status and the error broadcast.
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached on invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Set the playlist status to be saved between Service invocations.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Persisted on every change so that other components can read it through getStatus.
        // commit() writes synchronously on the calling thread.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Save a playlist status to shared preferences.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Return the playlist status that was saved between Service invocations.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        // Returned when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            // The stored string must match a PlaylistStatus constant name, because valueOf throws
            // otherwise.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {

        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {

        PlaylistStatus status = getStatus(ctx);

        // Counts EXPANDING as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isWorking(ContextWrapper ctx) {

        PlaylistStatus status = getStatus(ctx);

        // Counts SAVING and EXPANDING, but not LOADING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create an IntentService intent that loads a playlist file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601900664_7e0758dbc3_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A maximum age of 0 skips the staleness check, so any readable stored playlist loads as
        // FRESH.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcasts the loaded playlist and makes it the current one.
     */
    private void sendLoadedBroadcast(final Playlist playlist, final String filename)
    {
        Intent local = new Intent();
        local.setAction(BROADCAST_LOADED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        local.putExtra(FILENAME, filename);
        local.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcasts that no playlist was loaded from the file.
     */
    private void sendNotLoadedBroadcast(final String filename)
    {
        Intent local = new Intent();
        local.setAction(BROADCAST_NOT_LOADED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        local.putExtra(STATUS, status.name());
        local.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcasts the expanded playlist and makes it the current one.
     */
    private void sendExpandedBroadcast(final Playlist playlist)
    {
        Intent local = new Intent();
        local.setAction(BROADCAST_EXPANDED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        local.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcasts the saved playlist.
     */
    private void sendSavedBroadcast(final String filename)
    {
        Intent local = new Intent();
        local.setAction(BROADCAST_SAVED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcasts an error playlist.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        Intent local = new Intent();
        local.setAction(BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);

        // The caller sets the status just before sending this, so the status describes this error.
        local.putExtra(STATUS, status.name());

        if (filename != null) {
            local.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            local.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(local);
    }

    /**
     * Returns the prefix of this service's action strings.
     */
    public static String getActionPrefix() {
        // Returns a constant, so the static action fields can be built from it during class
        // initialization.
        return "com.nornevo.seasound.Audioplayer_1601900664_7e0758dbc3.PlaylistManager.";
    }
}
