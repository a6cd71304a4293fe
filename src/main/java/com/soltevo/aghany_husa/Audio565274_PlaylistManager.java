/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one at a time,
 * and keeps the most recent playlist in a static field that other components read and replace.
 * Callers build intents whose actions start with getPrefix(). onStartCommand acts on CANCEL at
 * once on the main thread, and onHandleIntent handles the other actions in queue order. Each step
 * writes a PlaylistStatus into shared preferences through setStatus, which the static status
 * queries read back. Each step also ends with a local broadcast of its result or an error. The
 * persister and playlistBuilder fields are how the main thread reaches the work running on the
 * worker thread.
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

/**
 * <p>This class has the responsibility of loading, expanding and saving playlists.
 * A playlist is loaded from a file (see {@link Playlist.Persister}). The loaded
 * playlist may be expanded by adding the tracks listed in string array resources.
 * The resulting playlist may optionally be saved to a file.</p>
 * <p>Loading and saving are each implemented by a private method:
 * <ul>
 *     <li>{@link #loadPlaylist(String, long)}</li>
 *     <li>{@link #savePlaylist(Playlist, String)}</li>
 * </ul>
 * Requests are handled in:
 * <ul>
 *     <li>{@link #onStartCommand(Intent, int, int)} to process a CANCEL request at once</li>
 *     <li>{@link #onHandleIntent(Intent)} to do all the other work of this class</li>
 * </ul>
 * {@link com.soltevo.aghany_husa.Audio565274_PlaylistManager} extends {@link IntentService} so that
 * the processing takes place on a background thread. Progress is stored as a
 * {@link PlaylistStatus} in the shared preferences and reported with local broadcasts.</p>
 */

public class Audio565274_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; it holds the persister of the latest load or
     * save.
     */
    private volatile Playlist.Persister persister;
    /**
     * Set on the worker thread for each EXPAND request so that a CANCEL or onDestroy on the main
     * thread can stop the expansion in progress.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL request and never cleared here, so every later LOAD or EXPAND handled
     * by the same service instance ends as cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * @return a prefix string for use as actions and categories
     */
    public static String getPrefix() {
        // Action strings are this prefix plus "action.X" or "broadcast.X"; the extra keys are
        // separate literals and do not start with it.
        return "com.soltevo.aghany_husa.Audio565274.PlaylistManager.";
    }

    /*
     * This intent will be handled by onHandleIntent() once it has been queued by onStartCommand().
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(getPrefix() + "action.LOAD"
                , null, context, Audio565274_PlaylistManager.class);
        loadIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", fileName);
        // An age limit of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted; without this extra the limit would default to 24 hours.
        loadIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /*
     * The current playlist is the last playlist loaded or expanded, or the one set
     * through setCurrentPlaylist(). It is null until then.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last status written by setStatus for this instance; onDestroy reads it to decide
     * whether a save may finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the status that setStatus stored, so any component with a ContextWrapper can query it
     * without binding to the service. The preferences name is the prefix without its trailing dot.
     * With no stored value the result is UNKNOWN. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                storedStatus = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }


    public Audio565274_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio565274_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        // Static and shared by all instances, so it outlives the service and may be null if
        // nothing has been loaded or set.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // LOADING and EXPANDING are the two statuses during which the current playlist is about to
        // be replaced.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here because an expansion may end with a save when SAVE_AFTER_EXPANDING
        // is set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any request reaches onStartCommand or onHandleIntent, so every
        // broadcast method can rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Terminate any persister that may still be busy, or any playlistBuilder
         * that may still be expanding.
         *
         * A persister is left to complete while the status is SAVING.
         */
        if (this.status != PlaylistStatus.SAVING) {
            // Marking the state CANCELLED is the only way the shown code stops a persister; it
            // acts only on one that is still running or pending.
            if (this.persister != null && (this.persister.isRunning() || this.persister.isPending())) {
                this.persister.state = Playlist.Persister.FileState.CANCELLED;
            }
        }
        if (this.playlistBuilder != null
                && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /*
     * A CANCEL request is handled here at once instead of being queued, so that the
     * work in progress is stopped and the queued requests are cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service, so the action is read only
        // after this check.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Set before the work is cancelled so that onHandleIntent, when it checks the flag
                // after loadPlaylist returns or before expanding, reports CANCELLED_LOADING or
                // CANCELLED_EXPANDING.
                this.cancelled = true;
                if (this.persister != null) {
                    this.persister.state = Playlist.Persister.FileState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, but onHandleIntent
                // matches none of its branches, so it does nothing there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /*
         * This class handles three different requests, all coming via Intents:
         *
         * ACTION_LOAD to load the playlist
         * ACTION_EXPAND to expand the playlist
         * ACTION_SAVE to save the playlist
         */
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getPrefix() + "action.LOAD").equals(action)) {
            // LOADING is stored first. loadPlaylist then replaces it with FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING. It stays LOADING only if the persister was cancelled.
            this.setStatus(PlaylistStatus.LOADING);
            Playlist playlist;
            final String fileName = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
            final long ageLimit = intent.getLongExtra(
                    "com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", (4L * 6L * 3600L * 1000L));
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                playlist = loadPlaylist(fileName, ageLimit);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a CANCEL is discarded and currentPlaylist keeps its old value.
                if (this.cancelled || (this.persister != null && this.persister.isCancelled())
                        || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra tells receivers why nothing was loaded, for example STALE
                    // when the file is older than the age limit, NOT_FOUND, or ERROR_LOADING.
                    broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if ((getPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current playlist. If none is set, the request fails at
            // once with ERROR_EXPANDING and no id in the broadcast.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String fileName = null;
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            boolean saveAfterExpanding = false;

            Playlist expandedPlaylist = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // All four resource id extras are required: a missing one stays 0, which names no
                // resource, so getStringArray throws Resources.NotFoundException.
                filesResId = intent.getIntExtra(
                        "com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra(
                        "com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(
                        "com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra(
                        "com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra(
                        "com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, so saving can still be requested;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            "com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder gets the current playlist's id and title, and the lines below
                    // copy its description, shuffle and repeat modes and current index. The
                    // expanded playlist therefore keeps the same identity and playback position,
                    // with the resource tracks added.
                    this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (this.playlistBuilder != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistBuilder.description = playlist.description;
                        this.playlistBuilder.shuffleMode = playlist.shuffleMode;
                        this.playlistBuilder.repeatMode = playlist.repeatMode;
                        this.playlistBuilder.currentIndex = playlist.getCurrentIndex();
                        expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A builder cancelled by CANCEL or onDestroy takes precedence over any playlist it
            // returned.
            if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told with the playlist as it was before expansion;
                // currentPlaylist is replaced with the expanded one only afterwards.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // Saving runs on the same worker thread after the EXPANDED broadcast, so the
                    // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getPrefix() + "action.SAVE").equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(
                    "com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME");
            // currentPlaylist may be null here; savePlaylist turns that into ERROR_SAVING.
            savePlaylist(playlist, fileName);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus called from any thread or
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * STATUS is always sent, so receivers tell the errors apart by its value; the file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String fileName, long ageLimit) {
        Playlist playlist = null;
        this.persister = new Playlist.Persister();
        if (this.persister != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in its age.
                long millisecondsSince1970 = System.currentTimeMillis();
                this.persister.load(this, fileName);
                if (this.persister.isCancelled() || this.persister.hasFailed()) {
                    /*
                     * Either the loading operation has been cancelled or it failed.
                     * A null playlist is returned; a failure ends in ERROR_LOADING.
                     */
                    if (this.persister.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the 24-hour default of 86,400,000 ms, a file stamped 25 hours
                    // ago has an age of 90,000,000 and is STALE. A timestamp in the future gives a
                    // negative age, which is also treated as STALE.
                    long fileAge = millisecondsSince1970 - this.persister.timestamp;
                    if (ageLimit > 0 && (fileAge < 0 || fileAge > ageLimit)) {
                        /*
                         * There is a time limit set and the file age
                         * lies outside this limit.
                         */
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file yields a playlist. STALE and failure paths return
                        // null, which onHandleIntent reports as PLAYLIST_NOT_LOADED.
                        playlist = this.persister.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Stays false if save throws, so the SAVED status and broadcast are reached only after
        // save returns normally.
        boolean isSaved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the persister field means a CANCEL or onDestroy now acts on this save
            // rather than on any earlier load.
            this.persister = new Playlist.Persister(playlist);
            try {
                if (this.persister != null) {
                    this.persister.save(this, fileName);
                    isSaved = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
            if (isSaved) {
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        getPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // A null playlist, a null file name and an empty file name all end here, and the error
            // broadcast carries the file name only when it is not null.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}
