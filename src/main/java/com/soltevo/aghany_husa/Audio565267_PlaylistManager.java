/*
 * Runs playlist loading, expanding and saving as queued background work. onHandleIntent dispatches
 * each action on the worker thread: loadPlaylist and savePlaylist drive a Playlist.Persister, and
 * expansion builds a new playlist from the static currentPlaylist plus four string-array
 * resources. Every step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so static helpers such as readStatus and isLoadingOrExpanding can report progress to other
 * components. Results go out as local broadcasts; failures carry the status name. A cancel intent
 * is caught in onStartCommand, ahead of the queue, and flags the running loader and expander.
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

public class Audio565267_PlaylistManager extends IntentService {

	/**
	 * Also prefixes every broadcast action; getActionPrefix exposes it so receivers can build
	 * matching filters.
	 */
	private static final String ACTION_PREFIX = "com.soltevo.aghany_husa.Audio565267.PlaylistManager.";

	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.soltevo.aghany_husa.PlaylistManager.";

	private static final String BROADCAST_PLAYLIST_LOADED		
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME
		= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS
		= EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The stored value is an enum name written by setStatus and parsed back by readStatus.
	 */
	private static final String STATUS_PREFS_NAME = "com.soltevo.aghany_husa.Audio565267.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD 
		= ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_CANCEL 
		= ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND 
		= ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 
		24L * 60L * 60L * 1000L;

	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Persister loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, while LOAD,
	 * EXPAND and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	static Intent createLoadIntent(
		final Context context,
		final String filename) {
		final Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio565267_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the freshness test, so any readable file is
		// accepted however old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.Persister();
		if (loader != null) {
			try {
				// Taken before load so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled or fails, null is returned: a failure ends in
				// ERROR_LOADING, a cancel leaves the status to onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = now - loader.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms old gives
					// FRESH; 90,000,000 ms old, or a negative age from a future timestamp, gives
					// STALE and a null result.
					if (maxAgeMillis <= 0
						|| (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
			STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
				KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {return ACTION_PREFIX;}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(
		final Playlist playlist,
		final String filename) {
		// A null or empty filename is reported as ERROR_SAVING; broadcastError then omits the
		// filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Persister(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only once save returns without an IOException, and only then is
					// BROADCAST_PLAYLIST_SAVED sent.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
						EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first so a following broadcastError reports the new status; commit writes
	 * synchronously, so readStatus from another component sees the value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences statusPrefs = getSharedPreferences(
			STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEditor
				= statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(KEY_STATUS, status.name());
				statusPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(
		final String filename,
		final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller runs setStatus before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public Audio565267_PlaylistManager() {
		super("Audio565267_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled on destroy, so an interrupted write is never
		// treated as a cancelled load.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.Persister.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD: validate the filename, load, then report cancelled, loaded or not-loaded in
			// that priority.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, because loadPlaylist
					// deliberately leaves the status unchanged on cancel.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(
								EXTRA_FILENAME, filename);
							i.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(
							EXTRA_STATUS, status.name());
						i.putExtra(
							EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the whole expansion works on one template even if
				// currentPlaylist is replaced meanwhile.
				final Playlist templatePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (templatePlaylist != null) {
					final String templatePlaylistId = templatePlaylist.id;
					// Missing ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename with
					// the flag set still reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(
								templatePlaylist.id,
								templatePlaylist.title);
							if (expander != null) {
								final String[] files
									= res.getStringArray(filesResId);
								final String[] titles
									= res.getStringArray(titlesResId);
								final String[] descriptions
									= res.getStringArray(descriptionsResId);
								final String[] trackTypes
									= res.getStringArray(trackTypesResId);
								// Template metadata is copied onto the builder before addTracks
								// receives the four parallel arrays and build produces the new
								// playlist.
								expander.description = templatePlaylist.description;
								expander.link = templatePlaylist.link;
								expander.author = templatePlaylist.author;
								expander.image = templatePlaylist.image;
								playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					} 
					// Cancellation is checked after build, so a cancel that arrives during
					// expansion wins over a built playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(templatePlaylist);
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template before the broadcast, so
							// a later SAVE writes the expanded one.
							currentPlaylist = playlist;
							i.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is still busy with earlier work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Persister.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
