/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each result as a local broadcast carrying a filename, playlist id or status
 * extra. A loaded or expanded playlist goes into a static field, so other classes can reach it
 * through getCurrentPlaylist and setCurrentPlaylist without a service instance. Every status
 * change is also written to private shared preferences, so readStatus and the is... helpers can
 * query progress from any context. Cancel requests are caught in onStartCommand on the main
 * thread. There they set flags and cancel the current persister or expander, and the worker checks
 * these between steps.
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

public class Audio565268_PlaylistManager extends IntentService {

	/**
	 * Request actions, dispatched in onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.action.CANCEL";
	/**
	 * setStatus and readStatus both drop the last character of this prefix to name their
	 * preferences file.
	 */
	public static String getActionPrefix() { return "com.soltevo.aghany_husa.Audio565268.PlaylistManager."; }
	/**
	 * These go out through LocalBroadcastManager, so only receivers registered with that manager
	 * in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.soltevo.aghany_husa.Audio565268.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences key whose value is a PlaylistStatus constant name.
	 */
	public static final String PLMAN_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = "com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.soltevo.aghany_husa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * loadPlaylist treats a value of 0 or less as no age limit; when the extra is absent,
	 * onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives the service instance, which may be destroyed once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.Persister persister;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand and never reset, so after one cancel every later request to this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast path depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio565268_PlaylistManager() {
		super("Audio565268_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread while the worker may still be inside load or build, so
		// cancellation is signalled through shared state and not waited for.
		if (status != PlaylistStatus.SAVING && persister != null
				&& (persister.isRunning() || persister.isPending()))
			persister.state = Playlist.Persister.FileState.CANCELLED; // saving is not interrupted
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a stored playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565268_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loaded;
				// With a null filename, the error broadcast carries no filename extra, because
				// broadcastError skips null values.
				if (filename != null && !"".equals(filename))
					loaded = loadPlaylist(filename, maxAgeMs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// currentPlaylist is replaced only when a playlist was loaded
				if (cancelled
						|| (persister != null && persister.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Checked after the load returns, so even a playlist that loaded fine is
					// dropped and reported as CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The status is already FRESH, set by loadPlaylist, and currentPlaylist is
				// replaced before the broadcast is sent, so receivers that call getCurrentPlaylist
				// see the new playlist.
				if (loaded != null) {
					if (loaded != null) {
						// broadcast filename loaded
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loaded;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				
				// not found, stale or error
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED); // status describes why
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local copy of the static field, so a concurrent setCurrentPlaylist cannot change
				// which playlist this request expands.
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					// A missing id extra stays 0, which is not a valid resource id, and
					// getStringArray then throws Resources.NotFoundException, which this method
					// does not catch.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = false;
					if (!"".equals(filename))
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks and build run.
							expander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Playback index, shuffle and repeat carry over, so
								// expanding does not reset playback.
								expander.currentIndex = current.getCurrentIndex();
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
							}
						}
					}
					
					// expansion was cancelled while running
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);							
						// AudioService gets the playlist as it was before expanding; the expanded
						// one replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(current);
						
						if (expanded != null) {
							// broadcast playlist ID
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// savePlaylist sets SAVED or ERROR_SAVING and sends its own broadcast, so
						// after a save the stored status is the save result, not EXPANDED.
						if (saveAfter) {
							savePlaylist(expanded, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing is loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// empty cause the cancellation is already carried out in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expand is still running on the worker. super still queues the intent, which is why
	 * onHandleIntent keeps an empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// stop the running work and the service
				if (persister != null)
					persister.state = Playlist.Persister.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null on every failure and leaves the reason in status. Example: with a one-day limit
	 * of 86400000 ms and a timestamp 25 hours old, the age is 90000000 > 86400000, so the result
	 * is STALE. A timestamp in the future (age < 0) counts as stale too. If the load is cancelled
	 * without failing, status stays LOADING, and the caller's cancel check reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		try {
			persister = new Playlist.Persister();
			if (persister != null) {
				// Taken before load, so the time spent loading does not add to the age.
				long loadDate = System.currentTimeMillis();
				persister.load(this, filename);
				if (!persister.isCancelled() && !persister.hasFailed()) {
					long age = loadDate - persister.timestamp;
					if (maxAgeMilliseconds > 0L && (age < 0 ||
													age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = persister.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (persister.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * A null playlist, a null or empty filename, or an IOException each fall through to
	 * ERROR_SAVING and an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			persister = new Playlist.Persister(playlist);
			if (persister == null)
				return;
			try {
				persister.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Audio565268_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio565268_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a readStatus called after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The prefs file is the action prefix without its trailing dot,
		// "com.soltevo.aghany_husa.Audio565268.PlaylistManager". readStatus must use the same
		// name.
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() -1), MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLMAN_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every caller sets the failure status just before calling, so the STATUS extra names that
	 * failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static accessors for the shared playlist, usable without a service instance.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio565268_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing was ever written; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences
													(getActionPrefix().substring(0, getActionPrefix().length() -1), MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PLMAN_STATUS))
			status = PlaylistStatus.valueOf
						(sharedPreferences.getString(PLMAN_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component, even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; // expansion counts as loading
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // expansion counts as saving
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
}
