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

/**
 * Handles load, expand, save and cancel intents one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and each status is stored in shared preferences so
 * readStatus can report it from elsewhere.
 */
public class Audio565264_PlaylistManager extends IntentService {
	public Audio565264_PlaylistManager() {
		super("Audio565264_PlaylistManager");
	}

	static private final String INTENT_ACTION_PREFIX = "com.soltevo.aghany_husa.Audio565264.PlaylistManager.";

	static private final String INTENT_EXTRA_PREFIX = "com.soltevo.aghany_husa.PlaylistManager.extra.";

	static public final String IntentExtra_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";

	static public final String IntentExtra_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

	static public final String IntentExtra_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

	static public final String IntentExtra_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";

	static public final String IntentExtra_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";

	static public final String IntentExtra_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static public final String IntentExtra_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Boolean; for the expand action: whether to save the expanded playlist to the given file.
	 */
	static public final String IntentExtra_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static private final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";

	/**
	 * Long, in millisecs; default is one day; if positive, the playlist will not be
	 * loaded if its age (current time minus its timestamp) exceeds this value.
	 */
	static private final String IntentExtra_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent res = new Intent(ACTION_LOAD, null, context, Audio565264_PlaylistManager.class);
		res.putExtra(IntentExtra_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. The one-day default applies only
		// when this extra is absent.
		res.putExtra(IntentExtra_MAX_AGE_MILLISECS, 0L);
		return res;
	}

	/**
	 * Expands the current playlist with the tracks given by the resource-array extras.
	 */
	static public final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";

	/**
	 * This intent action will cancel any loading or expanding of the playlist that is in progress
	 */
	static public final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	/**
	 * The action prefix without its trailing dot.
	 */
	static private final String SHARED_PREFS_FILENAME = INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1);

	static private final String SHARED_PREFS_STATUS = "STATUS";

	static private final String BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";

	static public final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	static public final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	static public final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	static public final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	static public final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any file operation or expansion still in progress (unless the playlist is being saved)
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.Persister.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	volatile private boolean cancelled;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(IntentExtra_FILENAME);
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(IntentExtra_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Check if the operation was performed successfully:
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							msg.putExtra(IntentExtra_FILENAME, filename);
							msg.putExtra(IntentExtra_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msg);
						}
					} else {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING.
						msg.putExtra(IntentExtra_STATUS, status.name());
						msg.putExtra(IntentExtra_FILENAME, filename);
						broadcastManager.sendBroadcast(msg);
					}

				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist current = getCurrentPlaylist();

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				// All four resource extras are needed. A missing one defaults to 0, and
				// getStringArray throws Resources.NotFoundException for an id that does not exist.
				int filenamesResId = intent.getIntExtra(IntentExtra_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(IntentExtra_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(IntentExtra_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(IntentExtra_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(IntentExtra_FILENAME);
				// A null filename passes this test when the flag is set; savePlaylist then rejects
				// it with ERROR_SAVING.
				boolean saveExpanded = !"".equals(filename)
						&& intent.getBooleanExtra(IntentExtra_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Kept in a field so a cancel handled in onStartCommand or onDestroy can
						// stop it mid-build.
						expander = new Playlist.PlaylistBuilder(current.id, current.title);
						if (expander != null) {
							String[] files = res.getStringArray(filenamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.title = current.title;
							expander.author = current.author;
							expander.description = current.description;
							expander.image = current.image;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Runs before setCurrentPlaylist below, and is passed the unexpanded playlist.
					AudioService.onPlaylistExpanded(current);
					if (expanded != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						msg.putExtra(IntentExtra_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(msg);
					}

					if (saveExpanded) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when the intent is handled. If none is set,
				// the result is ERROR_SAVING.
				savePlaylist(Audio565264_PlaylistManager.currentPlaylist, intent.getStringExtra(IntentExtra_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do: cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent would only see this intent after the current job finishes.
			cancelled = true;

			if (loader != null) {
				// If busy loading playlist, then cancel
				loader.state = Playlist.Persister.FileState.CANCELLED;
			}
			if (expander != null) {
				// If busy expanding playlist, then cancel
				expander.cancel();
			}

			stopSelf(); // onDestroy will be called next
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static public final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";

	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist
	 * callers.
	 */
	static private Playlist currentPlaylist;

	volatile private Playlist.Persister loader;

	volatile private Playlist.PlaylistBuilder expander;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// From here on, a cancel in onStartCommand acts on this save persister.
		loader = new Playlist.Persister(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent msg = new Intent();
			msg.setAction(BROADCAST_PLAYLIST_SAVED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(IntentExtra_FILENAME, filename);
			broadcastManager.sendBroadcast(msg);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// Fall through
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;

	}

	/**
	 * Records the new status and stores it in the shared preferences, where
	 * {@link #readStatus(ContextWrapper)} can find it.
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the status is stored before any broadcast that follows.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message carrying the current status and, where given, the
	 * filename and playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before this.
		msg.putExtra(IntentExtra_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(IntentExtra_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(IntentExtra_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * Loads the playlist from the given file.  Returns null if loading was cancelled or failed,
	 * or if the file is older than the given maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.Persister();
		try {
			if (loader != null) {
				// Taken before loading, so the time spent reading does not count towards the
				// file's age.
				final long TIMESTAMP_START = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() ||
						loader.hasFailed()) {
					// Returns null: a failed read ends in ERROR_LOADING, a cancelled one leaves
					// the status at LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: start 1,000,000,000 and stored timestamp 913,600,000 give an age of
				// 86,400,000. That equals one day, which is not stale. A timestamp in the future
				// gives a negative age, which is treated as stale.
				long fileAge = TIMESTAMP_START - loader.timestamp;
				if (maxAgeMillisecs > 0/* file age not relevant otherwise*/ &&
						(fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this); // Retrieve audio items from the loaded file
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status of the current playlist from its shared prefs.
	 *
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a constant
			// of PlaylistStatus.
			res = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	/**
	 * Returns true if the current playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {

		// Reads the stored status, so this reflects the last status written even after the service
		// has stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);

	}

	/**
	 * Returns true if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus currentStatus = readStatus(context);

		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the current playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus currentStatus = readStatus(context);

		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The returned prefix ends with a dot.
	 */
	static public String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}
}
