/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each action records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll it through readStatus and
 * the isXxx helpers without binding to the service. The static lastPlaylist links the actions: a
 * successful load or expansion stores its result there, and expand and save read from it, so a
 * load must succeed before expand or save has anything to work on. Cancel is acted on in
 * onStartCommand on the main thread by flagging the running Persister or PlaylistBuilder, because
 * onHandleIntent takes queued intents one at a time and would reach a cancel only after the work
 * it is meant to stop.
 */
package com.soltevo.aghany_husa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565266_PlaylistManager extends IntentService {

	/**
	 * Builds every action and broadcast name and the preferences file name; the extras use their
	 * own separate literal prefix.
	 */
	public static String getPrefix() {
		return "com.soltevo.aghany_husa.Audio565266.PlaylistManager.";
	}

	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.soltevo.aghany_husa.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SharedPreference constants
    private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
	/**
	 * The preferences file name is the prefix without its trailing dot:
	 * "com.soltevo.aghany_husa.Audio565266.PlaylistManager". This key holds a PlaylistStatus name.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static so it outlives this service instance, which IntentService destroys once its queue
	 * empties; it is the handoff from a LOAD to later EXPAND and SAVE requests.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy read and flag them on the main
	 * thread while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.Persister loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; checked after a load and before an expansion
	 * builds anything.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra
	 * onHandleIntent would fall back to its 86400000 ms default.
	 */
	static Intent createLoadIntent(Context c, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio565266_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. A failed read ends in
	 * ERROR_LOADING; a cancelled one leaves the status as it was before the call.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMs) {
		Playlist playlist = null;
		// The persister goes into the field before load starts, so a cancel that arrives during
		// the read can flag it.
		loader = new Playlist.Persister();
		if (loader == null) {
			return null;
		}

		try {
			// Taken before the read, so the age is measured from the start of the load, not its
			// end.
			long now = System.currentTimeMillis();
			loader.load(this, file);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Example: with maxAgeMs 3600000 and a file timestamp 7200000 ms before now, fileAge
			// 7200000 exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age and is also stale, while maxAgeMs of 0 or less skips the check.
			long fileAge = now - loader.timestamp;
			if (maxAgeMs > 0l && (fileAge < 0l || fileAge > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Status becomes FRESH and AudioService is told before onHandleIntent sends the loaded
			// broadcast.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }

		return playlist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast, without creating a persister.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if (playlist == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
			return;
		}

		// SAVING has to be set before writing, because onDestroy skips cancelling the loader only
		// while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a cancel intent during the write flags this persister.
		loader = new Playlist.Persister(playlist);
		if (loader == null) {
			return;
		}

        try {
            loader.save(this, file);
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, file);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
	}

	/**
	 * The current status goes into the broadcast, so callers set the failure status first and
	 * listeners can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist the status so it can be read back through readStatus().
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor p = settings.edit();
			if (p != null) {
				p.putString(PREFS_STATUS, status.name());
				p.commit();
			}
		}
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio565266_PlaylistManager() {
		super("Audio565266_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.Persister.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
			setStatus(PlaylistStatus.LOADING);

			String file = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist = null;
			// A missing or empty name fails before any persister is created.
			if (file == null || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
			} else {
				playlist = loadPlaylist(file, maxAgeMs);
				// A cancel wins over any result: even when a playlist came back, the status is
				// overwritten with CANCELLED_LOADING and an error is broadcast.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only on a successful load; a failed load keeps
							// the previous one.
							lastPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, file);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, file);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			String file = "";

			// Read once into a local so every later step works on the same base playlist.
			Playlist base = lastPlaylist;
			if (base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				playlistId = null;
				broadcastError(null, null);
			} else {
				playlistId = base.id;
        		// Each resource id defaults to 0 when its extra is absent.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				file = intent.getStringExtra(EXTRA_FILENAME);
				boolean expandAndSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Only an empty name turns saving off; a null name still reaches savePlaylist,
				// which then reports ERROR_SAVING.
				if (file != null && "".equals(file)) {
					expandAndSave = false;
				}

				// A cancel flagged before this point returns without building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				} else {
					if (base != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(base.id, base.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the base playlist's id, title,
								// description, image, author and link, and takes its tracks from
								// four parallel string arrays.
								expander.description = base.description;
								expander.image = base.image;
								expander.author = base.author;
								expander.link = base.link;
								playlist = expander
										         .addTracks(files, titles, descriptions, types)
										         .build();
							}
						}
					}
				}
				// A builder cancelled during the build discards its result and reports
				// CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					playlist = null;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(base);

					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces lastPlaylist, so a later SAVE writes the
						// expanded version.
						lastPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Saving runs in the same worker call, so the status moves from EXPANDED on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (expandAndSave) {
						savePlaylist(playlist, file);
					}
				} else {
					// Reached when resources or the builder were unavailable and no playlist was
					// built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves lastPlaylist; when nothing has been loaded or expanded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String file = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(lastPlaylist, file);
		} else if (ACTION_CANCEL.equals(action)) {
			// noop
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so it flags work already in progress; the queued
		// cancel intent itself does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Persister.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
