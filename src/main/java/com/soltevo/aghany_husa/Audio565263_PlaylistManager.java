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
 * An {@link android.app.Service} that loads and saves playlists. It responds to
 * requests to load, expand, or save a playlist. Note that the Service
 * assumes/requires that only one playlist should be considered the "current
 * playlist" at any single time. So when a playlist is loaded or expanded it
 * becomes the current playlist of the Service. The loading and expanding are
 * done in a Service running in a separate thread, so its status is shared
 * through {@link SharedPreferences}.
 * 
 */
public class Audio565263_PlaylistManager extends
		IntentService {

	/** The playlist currently maintained by the service */
	private static Playlist currentPlaylist;

	/** Instance used for loading the playlist */
	private volatile Playlist.Persister loader;

	/** Instance used for expanding the playlist */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Whether the current loading of the playlist has been cancelled. Used so
	 * that we don't send a broadcast that the playlist was loaded when it was
	 * really cancelled.
	 */
	private volatile boolean cancelled;

	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** The current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Instantiates a new audio565263 playlist manager.
	 */
	public Audio565263_PlaylistManager() {
		// The name labels the IntentService worker thread. Intents are handled there one at a
		// time, while onStartCommand runs on the main thread.
		super("Audio565263_PlaylistManager");
	} // end of Constructor

	/**
	 * Create an intent to load a playlist.
	 *
	 * @param context
	 *            whatever activity wants a service started with this.
	 * @param filename
	 *            String. Name of file to load.
	 * @return Intent with parameters set.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent i = new Intent(
				"com.soltevo.aghany_husa.Audio565263.PlaylistManager.action.LOAD",
				null, context, Audio565263_PlaylistManager.class);
		i.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
				filename);

		// Indicate that we do NOT have a limit on how old the playlist can be.
		long maxAge = 0;
		// A max age of 0 turns the staleness check off. Without this extra, onHandleIntent would
		// use a 24-hour limit.
		i.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		return i;
	} // end of createLoadIntent()

	/**
	 * Load a playlist from a file on the device.
	 * 
	 * @param filename
	 *            String. Name of file to load.
	 * @param maxAge
	 *            long. Maximum age of the stored data in milliseconds. If data
	 *            is older than this value --- as compared to the current system
	 *            time --- it is considered stale. A value of zero means that
	 *            the age of the data is ignored.
	 * @return the playlist loaded or null. Note that null is returned if an
	 *         error occurred, if the loading was cancelled or if the data is
	 *         stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		// We check if we can construct the loader instance
		loader = new Playlist.Persister();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not make the data look
				// older than it is.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// If the loading was cancelled or failed we return null.
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					// A failed read ends in ERROR_LOADING. A cancelled one sets no status:
					// onHandleIntent asks the loader itself whether the load was cancelled.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Get the age of the data to determine whether it is stale
				long age = now - loader.timestamp;
				// A timestamp in the future (age < 0) is also stale. Example: with maxAge
				// 86400000, data saved 25 hours ago has age 90000000 and is STALE.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null; // Exit here
				}
				result = this.loader.getPlaylist(this);
				// Status is FRESH before AudioService is told, so anyone reading the status from
				// its callback sees FRESH.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnf) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass and would be swallowed there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	} // end of loadPlaylist()

	/**
	 * Read the status of the playlist manager from the {@link SharedPreferences}
	 * . Note that the status is also kept as a member variable that is only
	 * accessible by the playlist manager instance itself. At all other times the
	 * status must be read from {@link SharedPreferences} since the playlist
	 * manager could be on a separate thread.
	 *
	 * @param wrapper
	 *            the wrapper
	 * @return status value read; default to
	 *         {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.soltevo.aghany_husa.Audio565263.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS")) {
			// valueOf throws if the stored string is not a current PlaylistStatus name, for
			// example after a constant is renamed.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	} // End of readStatus().

	/**
	 * Gets the action prefix.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "com.soltevo.aghany_husa.Audio565263.PlaylistManager.";
	} // end of getActionPrefix()

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist
	 *            the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so the playlist outlives each service instance; an IntentService stops itself
		// once its queue is empty.
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			// Indicate that we are saving
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader, so a cancel or onDestroy during the save acts on this save
			// loader.
			loader = new Playlist.Persister(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent
						.setAction("com.soltevo.aghany_husa.Audio565263.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent
						.putExtra(
								"com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(intent);
				// Only a completed save returns here; an IOException falls through to the error
				// status and broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	} // end of savePlaylist()

	/**
	 * Sets the status.
	 *
	 * @param newStatus
	 *            the new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The member is set first, so broadcastError can read it. The preference is what other
		// threads read, and commit writes it before returning.
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.soltevo.aghany_husa.Audio565263.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	} // End of setStatus().

	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent
				.setAction("com.soltevo.aghany_husa.Audio565263.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure occurred.
		intent.putExtra(
				"com.soltevo.aghany_husa.PlaylistManager.extra.STATUS",
				this.status.name());
		if (null != filename) {
			intent
					.putExtra(
							"com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (null != playlistId) {
			intent
					.putExtra(
							"com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	} // End of broadcastError().

	/**
	 * Fetches the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // End of getCurrentPlaylist().

	/** Returns true if the service is currently expanding a playlist */
	static boolean isExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	} // end of isExpanding()

	/** Returns true if the service is currently loading a playlist */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	} // end of isLoadingOrExpanding()

	/** Returns true if the service is currently saving a playlist */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING also reports true here, as in isLoadingOrExpanding.
		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	} // end of isSavingOrExpanding()

	/* Lifecycle methods. */

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end of onCreate()

	@Override
	public void onDestroy() {
		// Cancel loading if we are not currently saving the file
		// Note that if currently saving, we let the save finish.
		PlaylistStatus status = this.status;
		// A running save is left to finish. Only a load, or a save not marked SAVING, is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (null != loader)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.Persister.FileState.CANCELLED;
		}
		// Cancel expanding
		if ((null != expander)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	} // end of onDestroy()

	// Main event-loop of the service.
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.soltevo.aghany_husa.Audio565263.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Set current status of playlist manager and notify observers
				// via shared preferences
				this.setStatus(PlaylistStatus.LOADING);
				// Get playlist name and max age setting
				String filename = intent
						.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
				// Intents without this extra default to 86400000 ms, i.e. 24 hours.
				// createLoadIntent always sends 0.
				long maxAge = intent
						.getLongExtra(
								"com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a returned playlist: the playlist is then neither
					// made current nor announced as loaded.
					if (cancelled
							|| ((null != loader) && loader.isCancelled())
							|| ((null != expander) && expander
									.isCancelled())) {
						// Operation was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return; // Exit
					} else if (playlist != null) {
						// GOOD: Playlist was loaded.
						if (null != playlist) {
							// Notify anyone listening that the playlist has
							// been loaded.
							final Intent broadcast = new Intent();
							broadcast
									.setAction("com.soltevo.aghany_husa.Audio565263.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcast
									.putExtra(
											"com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
											filename);
							broadcast
									.putExtra(
											"com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Exit here:
						return;
					}
					// Note that loading failed; the status tells why.
					final Intent broadcast = new Intent();
					broadcast
							.setAction("com.soltevo.aghany_husa.Audio565263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(
									"com.soltevo.aghany_husa.PlaylistManager.extra.STATUS",
									this.status.name());
					broadcast
							.putExtra(
									"com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				// No file name was given.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else if ("com.soltevo.aghany_husa.Audio565263.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Set status of the playlist manager
				this.setStatus(PlaylistStatus.EXPANDING);

				// Establish access to the static resources for ids.
				// - FILES_RES_ID: The file names.
				// - TITLES_RES_ID: Titles for the files.
				// - DESCRIPTIONS_RES_ID: Descriptions for the titles.
				// - TRACK_TYPES_RES_ID: Track types of the items.
				// - FILENAME: This is a name of a filename to save as
				// once it's expanded

				// We start by verifying that there is a current playlist
				// to be expanded.
				Playlist playlist = null;
				// Read once into a local, so the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				Playlist current = currentPlaylist;
				if (current != null) {
					String currentPlaylistId = current.id;

					// Get parameters from intent
					int filesResId = intent
							.getIntExtra(
									"com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
					boolean performSaveAfterExpanding = false;
					// Saving after expanding is considered only for a non-empty filename;
					// savePlaylist also rejects a null one.
					if (!("".equals(filename))) {
						performSaveAfterExpanding = intent
								.getBooleanExtra(
										"com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					if (cancelled) {
						// Operation was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return; // Exit
					} else {
						// Proceed if we're still OK to expand
						Resources resources = getResources();
						if (resources != null) {
							// Build the expanded playlist from the resource
							// arrays.
							this.expander = new Playlist.PlaylistBuilder(current.id,
									current.title);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Take over info from previous playlist
								this.expander.description = current.description;
								this.expander.link = current.link;
								this.expander.author = current.author;
								this.expander.image = current.image;

								playlist = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if ((this.expander != null)
							&& this.expander.isCancelled()) {
						// Operation was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
						return; // Exit
					} else if (playlist != null) {
						// GOOD: Playlist was expanded.
						this.setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion. currentPlaylist is
						// switched to the expanded one just below.
						AudioService.onPlaylistExpanded(current);
						if (null != playlist) {
							// Notify anyone listening that the playlist has
							// been expanded.
							final Intent broadcast = new Intent();
							broadcast
									.setAction("com.soltevo.aghany_husa.Audio565263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast
									.putExtra(
											"com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// If necessary, perform a save.
						if (performSaveAfterExpanding) {
							// The save sets its own SAVING, SAVED or ERROR_SAVING status, so after
							// a save EXPANDED is no longer the stored status.
							this.savePlaylist(playlist, filename);
						}
						// Exit here:
					} else {
						// Some error condition occurred.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
					return;
				}
				// There is no current playlist to expand.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			} else if ("com.soltevo.aghany_husa.Audio565263.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Indicate that we are saving
				this.setStatus(PlaylistStatus.SAVING);
				// Get file name to save to
				String filename = intent
						.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
				// Save the current playlist
				this.savePlaylist(currentPlaylist, filename);
			} else if ("com.soltevo.aghany_husa.Audio565263.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand(); the status
				// keeps its current value here.
			}
		}
	} // end of onHandleIntent()

	/**
	 * Handle unique commands here.
	 *
	 * @param intent
	 *            the intent
	 * @param flags
	 *            the flags
	 * @param startId
	 *            the start id
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if ((intent != null)
				&& "com.soltevo.aghany_husa.Audio565263.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			// Never cleared, so every later LOAD or EXPAND handled by this instance is reported as
			// cancelled.
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Persister.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super and queued, where onHandleIntent does
			// nothing for it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	} // End of onStartCommand().
}
