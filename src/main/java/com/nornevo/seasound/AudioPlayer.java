/*
 * Builds its layout in code: a status line, a spinner and a two-column grid of the current
 * playlist. onCreate asks PlaylistManager to load the saved playlist and listens for its
 * broadcasts; a missing playlist is expanded from the app's resources, and a loaded or expanded
 * one refills the grid. While started, the screen stays bound to AudioCacheService, whose listener
 * serves item requests and track info. A tap runs an ItemRequest whose result starts AudioService
 * on the cached path. Fields are touched only on the main thread, and updateControls shows the
 * spinner while any request is open.
 */
package com.nornevo.seasound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: a grid of tiles, one an item of the current playlist. A tap plays the item, a
 * long press shows its track info.
 */
public class AudioPlayer extends Activity {

    /**
     * Passed to PlaylistManager both for loading and for saving after expanding, so the next start
     * finds the saved playlist.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file the service is told to select on every connection.
     */
    static final String CACHE_FILENAME = "audio_cache";
    static final int COLUMN_COUNT = 2;

    /**
     * Shown in statusView by updateControls; playItem clears it before each request.
     */
    String statusMessage = "";
    /**
     * These fields are joined in this order by formatTrackInfo into dialog 2's text, with null or
     * empty ones skipped.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Set when dialog 2 must show a new text. */
    boolean trackInfoPending;
    private String trackInfo = "";
    /** The running track-info request; a result of any other is dropped. */
    private Object trackInfoRequest;
    /**
     * Counts taps whose ItemRequest has not yet reported back; while it is above zero the spinner
     * stays visible.
     */
    private int itemRequestCount;
    /**
     * Null while unbound: set on connect and cleared in onServiceDisconnected and onStop, so every
     * use must check it.
     */
    private AudioCacheListener audioCache;

    /**
     * The grid's data, replaced whole on each loaded or expanded broadcast before the adapter
     * redraws every tile.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private final TileAdapter adapter = new TileAdapter();
    private TextView statusView;
    private ProgressBar progressView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // First start: expand the app's sounds into the template and save the result.
                PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                // The action name is built from PlaylistManager's prefix. Saving after expanding
                // writes the new playlist to PLAYLIST_FILENAME, the file that the load in onCreate
                // reads.
                Intent expand = new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, AudioPlayer.this, PlaylistManager.class);
                expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.sound_files);
                expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sound_titles);
                expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions);
                expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sound_track_types);
                expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // Both LOADED and EXPANDED arrive here; the items come from PlaylistManager's
                // current playlist, not from the intent.
                items.clear();
                items.addAll(PlaylistManager.getCurrentPlaylist().items);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The unchecked cast throws ClassCastException if the binder is not a ServiceBinder.
            audioCache = ((ServiceBinder<AudioCacheListener>) service).getService();
            audioCache.selectCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost; an ordinary unbind does not call
            // it, which is why onStop clears the field too.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        progressView = new ProgressBar(this);
        progressView.setIndeterminate(true);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        grid.setAdapter(adapter);
        layout.addView(statusView);
        layout.addView(progressView);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        // Runs once before any request, so the spinner starts hidden and the status empty.
        updateControls();

        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the reply cannot arrive with no
        // one listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed; the binding lasts from onStart to onStop,
        // so the cache is out of reach while the screen is hidden.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(cacheConnection);
        // Cleared here because onServiceDisconnected is not called for an ordinary unbind.
        audioCache = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Dropping the token means a track-info thread that finishes later delivers nothing.
        stopTrackInfoRequest();
        super.onDestroy();
    }

    /** A tap on a tile: get the item's file into the cache, then play it. */
    void playItem(AudioItem item) {
        statusMessage = "";
        // Each tap starts its own request and raises the count, so several can be open at once and
        // the spinner stays until all report back through handleItemResult.
        itemRequestCount++;
        new ItemRequest(this, audioCache, item, new ItemCallback(this, item)).start();
        updateControls();
    }

    void handleItemResult(AudioItem item, ItemResult result) {
        // Every result lowers the count, failed or not, matching the one raise in playItem.
        itemRequestCount--;
        // A null path means the item could not be fetched; nothing plays and only the controls are
        // refreshed.
        if (result.path != null) {
            startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, result.path));
        }
        updateControls();
    }

    /** A long press on a tile: the tags of a cached file, or else the item's own text. */
    void showTrackInfo(final AudioItem item) {
        // Without a bound cache or a file on disk, the item's own text is shown at once, with no
        // thread or progress dialog.
        if (audioCache == null || !audioCache.containsFile(item.file)) {
            new ShowTrackInfoTask(this, item).run();
            return;
        }
        final String path = audioCache.getItemPath(item.file);
        final TrackInfoListener listener = new TrackInfoCallback(this, item);
        // A fresh token marks this request; a later long press replaces it, so the earlier
        // thread's result fails the identity check below and is dropped.
        final Object request = new Object();
        trackInfoRequest = request;
        // Dialog 3 is the progress dialog built in onCreateDialog.
        showDialog(3);
        updateControls();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    // Reading tags does file I/O, so it runs on its own thread; the result, even
                    // null, is wrapped for delivery on the main thread.
                    final TrackInfo info = readTrackInfo(path);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    };
                } catch (Exception e) {
                    // Any failure, such as a file that cannot be opened, becomes the error task
                    // instead of a result.
                    result = new TrackInfoErrorTask(AudioPlayer.this);
                }
                final Runnable deliver = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the main thread, where trackInfoRequest is always set
                        // and cleared, so it needs no lock.
                        if (trackInfoRequest == request) {
                            stopTrackInfoRequest();
                            deliver.run();
                            updateControls();
                        }
                    }
                });
            }
        }).start();
    }

    /** The file's artist, album and genre tags; null when it has none of them. */
    private static TrackInfo readTrackInfo(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // For example, a file with only a genre tag gives TrackInfo(null, null, genre), so
            // listeners must accept null fields as well as a null result.
            return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
        } finally {
            // Frees the retriever's native resources even when setDataSource throws.
            retriever.release();
        }
    }

    void stopTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /** The text of dialog 2: a line for each field that is not empty. */
    void formatTrackInfo() {
        StringBuilder text = new StringBuilder();
        // For example, title "Waves", an empty artist and album "Sea" give "Waves\nSea": a newline
        // goes only between fields that are present.
        for (String field : new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription}) {
            if (!TextUtils.isEmpty(field)) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfo = text.toString();
    }

    void updateControls() {
        statusView.setText(statusMessage);
        // The spinner stays visible while any item request or a track-info request is open.
        progressView.setVisibility(itemRequestCount > 0 || trackInfoRequest != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, so dialog 2 takes the trackInfo
        // text current at its first showing.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(trackInfo).setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // On reuse the old message would remain, so the pending flag has the newest text copied in
        // once.
        if (id == 2 && trackInfoPending) {
            ((AlertDialog) dialog).setMessage(trackInfo);
            trackInfoPending = false;
        }
    }

    private final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tile = new TextView(AudioPlayer.this);
            // Padding is 24 density-independent pixels; at density 2.0 it is 48 pixels and each
            // margin 12.
            int padding = (int) (24 * getResources().getDisplayMetrics().density);
            tile.setPadding(padding, padding, padding, padding);
            tile.setGravity(Gravity.CENTER);
            tile.setBackgroundResource(R.drawable.tile);
            tile.setTextColor(getResources().getColor(R.color.tile_text));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding / 4, padding / 4, padding / 4, padding / 4);
            tile.setLayoutParams(params);
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set anew on every bind, so a recycled tile acts on the item it now
            // shows.
            final AudioItem item = items.get(position);
            TextView tile = (TextView) holder.itemView;
            tile.setText(item.title);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playItem(item);
                }
            });
            tile.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no tap follows it.
                    return true;
                }
            });
        }
    }
}
