/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting
 * progress through a status value kept in shared preferences and through local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD goes through loadPlaylist, EXPAND builds a
 * new playlist from string-array resources plus the current playlist's metadata and may then save
 * it, and SAVE writes the current playlist through savePlaylist. A static currentPlaylist holds
 * the result of a successful LOAD or EXPAND for other components. CANCEL is caught in
 * onStartCommand on the main thread, where it flags cancellation and stops any active persister or
 * builder.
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

public class Audio565269_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance while the process lives; it is replaced
     * only after a successful LOAD or EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.Persister loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;


    public Audio565269_PlaylistManager() {
        super("Audio565269_PlaylistManager");
    }

    /**
     * A max age of 0 means no age limit in loadPlaylist; an intent without this extra gets the
     * one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.LOAD", null, context,
                Audio565269_PlaylistManager.class);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Load a playlist from a file.
     *
     * @param maxAgeMillisecs
     *            The maximum age (since the last modification) in milliseconds
     *            of the file to load; 0 or less means no limit.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load is running.
        loader = new Playlist.Persister();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before loading, so age is measured from when the request
                // started; a timestamp in the future gives a negative age, which is rejected
                // unless there is no limit.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageOfPlaylistMillisecs = nowMillisecs - loader.timestamp;

                    // Example: with maxAgeMillisecs 86,400,000 (one day), a file 90,000,000 ms old
                    // fails the check and the load ends as STALE with a null result.
                    if (maxAgeMillisecs <= 0 || (ageOfPlaylistMillisecs >= 0 && ageOfPlaylistMillisecs <= maxAgeMillisecs)) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // FRESH is already persisted when AudioService is told about the playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                        return newPlaylist;
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    // A cancelled load returns null without setting a status, so the caller's
                    // LOADING stays in place.
                    return newPlaylist;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached for STALE, ERROR_LOADING and NOT_FOUND; each returns null, which
            // onHandleIntent reports as PLAYLIST_NOT_LOADED.
            setStatus(newStatus);
        }

        return newPlaylist;
    }
    /**
     * Reads the preference setStatus writes, giving UNKNOWN if none was ever stored; valueOf
     * throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = cw.getSharedPreferences("com.soltevo.aghany_husa.Audio565269.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast action string here starts with this prefix; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.soltevo.aghany_husa.Audio565269.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio565269_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so onDestroy's SAVING check is what keeps a save from being
            // marked cancelled on destroy.
            loader = new Playlist.Persister(playlist);
            if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast to any interested receiver.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
            }
        }
    }
    /**
     * Updates the in-memory status, which broadcastError and the not-loaded broadcast read, and
     * persists it with a synchronous commit so the static getStatus readers see the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the status in a preference.
        SharedPreferences sharedPreferences = getSharedPreferences("com.soltevo.aghany_husa.Audio565269.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }
    /**
     * The STATUS extra is taken from the current field, so callers set the status first; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }




    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These static checks read the persisted status, so they work from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it is set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but not while the status is SAVING, so an
        // in-progress save is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Persister.FileState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding is true for the whole load; a cancelled load
                // leaves LOADING until CANCELLED_LOADING replaces it below.
                setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;
                // Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three sources counts as cancellation; builder may still hold one from
                    // an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast to any interested receiver.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before sending so receivers calling
                            // getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist;
				// without one it ends as ERROR_EXPANDING.
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Playlist newPlaylist = null;
					Resources resources;
					// Each id names a string-array resource; the four arrays are handed to
					// addTracks together.
					int filesResId = intent.getIntExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = !"".equals(filename)
							&& intent.getBooleanExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);



					// A CANCEL that arrived before this intent ran stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null && (resources = getResources()) != null) {
						// The new playlist keeps the source's id and title, and the next lines
						// copy its remaining metadata.
						builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (builder != null) {
							String[] filesList = resources.getStringArray(filesResId);
							String[] titlesList = resources.getStringArray(titlesResId);
							String[] descriptionsList = resources.getStringArray(descriptionsResId);
							String[] trackTypesList = resources.getStringArray(trackTypesResId);


							builder.description = sourcePlaylist.description;
							builder.image = sourcePlaylist.image;
							builder.author = sourcePlaylist.author;
							builder.link = sourcePlaylist.link;

							newPlaylist = builder.addTracks(filesList, titlesList,
									descriptionsList, trackTypesList).build();
						}
					}
					// The builder can be cancelled mid-build from onStartCommand, which takes
					// precedence over a null result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the source playlist, not the newly built one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// Broadcast to any interested receiver.
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.soltevo.aghany_husa.Audio565269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the current playlist is replaced before the broadcast
							// goes out.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so the persisted status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the current playlist is; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME"));
            } else if ("com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a load or expansion already running on the worker thread.
        if (intent != null && "com.soltevo.aghany_husa.Audio565269.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // Force the load to stop.
                loader.state = Playlist.Persister.FileState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // CANCEL is still queued after stopSelf, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }


}
