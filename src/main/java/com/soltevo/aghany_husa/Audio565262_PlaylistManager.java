/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. CANCEL is acted on in onStartCommand on the main
 * thread, where it sets flags and cancels the running persister or builder that the worker later
 * checks. Every status change goes to both a volatile field and SharedPreferences, so the static
 * getStatus and is* helpers can read it from any Context. The static currentPlaylist links the
 * actions: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes
 * it. EXPAND and SAVE therefore need a prior load or a setCurrentPlaylist call.
 */
package com.soltevo.aghany_husa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565262_PlaylistManager extends IntentService {
	public static final String BROADCAST_ERROR = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.soltevo.aghany_husa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This is static, so it is shared by every service instance in the process and outlives a
	 * single onHandleIntent run.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The result matches the start of the ACTION_ and BROADCAST_ strings and PREFS_NAME, but not
	 * the EXTRA_ keys.
	 */
	public static final String getPrefix() {
		return "com.soltevo.aghany_husa.Audio565262.PlaylistManager.";
	}
	private static final String PREFS_NAME = "com.soltevo.aghany_husa.Audio565262.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * It is volatile because onStartCommand and onDestroy on the main thread read it and set its
	 * state while the worker thread is using it.
	 */
	private volatile Playlist.Persister persister;

	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * It is only ever set to true, by onStartCommand, so once set every later LOAD or EXPAND in
	 * this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	public static final String ACTION_LOAD = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.soltevo.aghany_husa.Audio565262.PlaylistManager.action.CANCEL";
	/**
	 * 86,400,000 ms; it applies only when a LOAD intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio565262_PlaylistManager() {
		super("Audio565262_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the freshness check in loadPlaylist, so a saved file of any age
	 * is accepted.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio565262_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. A failed read
	 * ends in ERROR_LOADING; a cancelled one leaves the status unchanged.
	 */
	private final Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		persister = new Playlist.Persister();
		if (persister != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				persister.load(this, filename);
				if (!persister.isCancelled() && !persister.hasFailed()) {
					final long ageMillisecs = now - persister.timestamp; 
					// Example: with a one-day limit, a two-day-old file is STALE. A negative age,
					// where the timestamp is later than now, is also STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = persister.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (persister.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * This reads only the persisted value, so it works without a running service. It returns
	 * UNKNOWN when nothing was ever stored, and a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	final static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status =
					PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
		}
		return status;
	}
	
	static final void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
	 * an error broadcast, as an IOException does. On success the early return avoids that error
	 * path.
	 */
	private final void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			persister = new Playlist.Persister(playlist);
			if (persister == null) {
				return;
			}
			try {
				persister.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The status is written to the field first, then committed synchronously to preferences so
	 * other components see it at once. The commit blocks the calling thread.
	 */
	private final void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
 				editor.putString(PREF_STATUS, status.name());
 				editor.commit();
        	}
        }
	}
	
	/**
	 * The intent carries the current status, so callers must call setStatus before calling this.
	 */
	private final void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static final boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must exist before onHandleIntent runs.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// The persister is not cancelled while status is SAVING, which leaves a save in progress
		// alone.
		if (status != PlaylistStatus.SAVING && persister != null && (persister.isRunning() || persister.isPending())) {
			persister.state = Playlist.Persister.FileState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result because loadPlaylist also
					// returns null when cancelled. Otherwise a cancel would be reported as
					// NOT_LOADED.
					if (cancelled || (persister != null && persister.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
						// loading failed.
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
					else if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing ids default to 0, and Resources.getStringArray throws
					// NotFoundException for an id it cannot find, so callers must supply all four
					// array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
				            this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder copies the loaded playlist's metadata, so the
								// expanded playlist keeps its id, title, description, author, link
								// and image.
								playlistBuilder.description = playlist.description;
								playlistBuilder.author = playlist.author;
								playlistBuilder.link = playlist.link;
								playlistBuilder.image = playlist.image;
								expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during building is checked before the result, so it is
					// reported as CANCELLED_EXPANDING and not as a success.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This replaces the shared playlist, so a later SAVE writes the
							// expanded copy.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while the worker may be busy, so the cancel takes effect at
		// once instead of waiting in the queue. The intent is still passed to super, which queues
		// it for onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (persister != null) {
				persister.state = Playlist.Persister.FileState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
            stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
