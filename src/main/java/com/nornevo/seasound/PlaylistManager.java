/*
 * Runs playlist jobs on the worker thread of an IntentService: each queued intent loads a stored
 * playlist, expands the current playlist from string-array resources, or saves it, and the outcome
 * goes out as a local broadcast. Progress is kept as a PlaylistStatus in a volatile field and
 * mirrored to private shared preferences, so the static helpers can read it from other components
 * without a service instance. The static current playlist links the jobs: a load or expansion
 * replaces it, and expansion and save read it. Cancel requests are acted on at once in
 * onStartCommand, which flags the service and marks the live store and expander cancelled.
 */
package com.nornevo.seasound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.nornevo.seasound.Playlist.PlaylistExpander;
import com.nornevo.seasound.Playlist.PlaylistStore;
import com.nornevo.seasound.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every broadcast here stays inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Changed only through setStatus, which also persists it; volatile because onDestroy reads it
	 * on the main thread while jobs change it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the store and expander of the current job so the main thread can mark them cancelled;
	 * each new job replaces them.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;

	/**
	 * Set by a cancel request and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance: loads and expansions replace it, expansion uses
	 * it as the template and save writes it out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix for every action and broadcast name below; the extras use a separate prefix of their
	 * own.
	 */
	private static final String INTENT_PREFIX = "com.example.seasound.Audioplayer_1601900664_138d36b966.PlaylistManager.";
	private static final String PREFS_NAME = "com.example.seasound.Audioplayer_1601900664_138d36b966.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name.
	 */
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Broadcast actions sent by the worker, each with the default category.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	/**
	 * Actions handled by onHandleIntent; only cancel is also acted on in onStartCommand.
	 */
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	static final String EXTRA_FILENAME = "com.example.seasound.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.seasound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.example.seasound.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.seasound.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.example.seasound.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.seasound.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.seasound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.seasound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries a PlaylistStatus name in the not-loaded and error broadcasts.
	 */
	static final String EXTRA_STATUS = "com.example.seasound.PlaylistManager.extra.STATUS";

	/**
	 * Exposes the prefix shared by the action and broadcast names.
	 */
	public static String getPrefix() {
		return INTENT_PREFIX;
	}

	/**
	 * Lets other classes supply the playlist that a later expand or save job reads.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A store still loading or saving is marked cancelled unless the status is SAVING, so a save
	 * under way is left to finish; a running or pending expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, ahead of jobs already queued, so a
	 * cancel reaches the running job at once; stopSelf then asks the service to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still handed to IntentService, which queues it for
		// onHandleIntent, where cancel does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, that is 24 hours; createLoadIntent sends
				// 0, which turns the age check off in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// includes the filename only when it is the empty string rather than null.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
					broadcastError(playlistFilename, null);
				} else {
					// A null result means stale, missing, failed or cancelled, and the status
					// loadPlaylist left tells these apart.
					playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// If the request hasn't been cancelled and the playlist has been loaded...
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so a receiver that calls getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when the flag, the store or the expander reports a cancel, even
						// if a playlist was returned.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Read once, so the whole job works from one template even if the static field is
				// reassigned meanwhile.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
					// The four ids name string arrays that are passed to expand in this order:
					// files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set and a name that is not empty; a null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expanding so a cancel from the main
							// thread can reach it; the template's id, title and metadata carry
							// over to the result.
							expander = new PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = templatePlaylist.description;
							expander.author = templatePlaylist.author;
							expander.category = templatePlaylist.category;
							expander.language = templatePlaylist.language;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// If the expansion hasn't been cancelled and the playlist has been expanded...
					if (!cancelled && (expander == null || !expander.isCancelled())) {
						// A null playlist here, as when getResources returned null, gives
						// ERROR_EXPANDING; a cancel before or during expansion gives
						// CANCELLED_EXPANDING.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Let the audio service know the template playlist has been expanded.
							AudioService.onPlaylistExpanded(templatePlaylist);
							// Broadcast the new playlist to any interested listeners.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist rather than the template.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// Save the new playlist to local storage.
							if (saveAfterExpanding) {
								// The save moves the status on to SAVING and then SAVED or
								// ERROR_SAVING, and sends its own broadcast after the expanded
								// one.
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; savePlaylist rejects a null playlist or a
				// null or empty filename.
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the stored one is fresh; otherwise returns null with STALE,
	 * NOT_FOUND or ERROR_LOADING set, or leaves LOADING in place after a cancelled load.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		// Assigned before loading so onStartCommand or onDestroy can cancel it from the main
		// thread.
		playlistStore = new PlaylistStore();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Taken before the load, so age is measured from when loading began.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistStore.load(this, playlistFilename);
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					long playlistAgeMillisecs = currentTimeMillisecs - playlistStore.timestamp;
					// With the 86400000 ms default and a timestamp 90000000 ms old, the age
					// exceeds the limit and the result is STALE; a negative age, from a timestamp
					// in the future, is stale too, and a limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new store and broadcasts SAVED or an error with the filename;
	 * the new store replaces the field, and onDestroy leaves it running while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistStore(playlist);

		try {
			playlistStore.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Every status change in this class goes through here, keeping the field and the stored copy
	 * in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_STATUS, newStatus);
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so the status is persisted
				// before the job's next step.
				editor.commit();
			}
		}
	}

	/**
	 * UNKNOWN when nothing has been stored; otherwise the stored name, always written by putStatus
	 * with name(), is turned back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Busy means loading or expanding; SAVING does not count.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving here as well.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 makes a load from this intent accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status so receivers can tell which failure occurred; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String errorFilename, String errorPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (errorFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, errorFilename);
		}
		if (errorPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
