/*
 * Runs playlist load, track-expansion and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast built from the string constants below.
 * Each step writes a PlaylistStatus to the status field and to private SharedPreferences, so the
 * static readStatus helpers let other components poll progress without holding the service. A
 * successful load or expansion stores its result in the static lastPlaylist, which later EXPAND
 * and SAVE requests take as their input, so one of those must come first. Cancel requests are
 * caught in onStartCommand on the main thread, which sets the volatile cancelled flag and cancels
 * the current Persister or PlaylistBuilder while the worker may still be using them.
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

public class Audio565271_PlaylistManager extends IntentService
{
        /**
         * Shared by every instance and the static accessors; set by a successful load or expansion
         * and read as the input of EXPAND and SAVE, so it outlives the service between requests.
         */
        private static Playlist lastPlaylist;
        /**
         * Also names the SharedPreferences file that holds the persisted status, and is the start
         * of every action and broadcast name below.
         */
        private static final String  PREFS_NAME   = "com.soltevo.aghany_husa.Audio565271.PlaylistManager";
        private static final String  ACTION_LOAD  = "com.soltevo.aghany_husa.Audio565271.PlaylistManager.action.LOAD";
        private static final String  ACTION_EXPAND  = "com.soltevo.aghany_husa.Audio565271.PlaylistManager.action.EXPAND";
        private static final String  ACTION_SAVE = "com.soltevo.aghany_husa.Audio565271.PlaylistManager.action.SAVE";
        private static final String  ACTION_CANCEL = "com.soltevo.aghany_husa.Audio565271.PlaylistManager.action.CANCEL";
        private static final String  PLAYLIST_LOADED       =
                        "com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String  PLAYLIST_NOT_LOADED   =
                        "com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String  PLAYLIST_EXPANDED     =
                        "com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String  PLAYLIST_SAVED        =
                        "com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String  ERROR               =
                        "com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.ERROR";
        /**
         * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does
         * not match them.
         */
        private static final String  STATUS        = "com.soltevo.aghany_husa.PlaylistManager.extra.STATUS";
        public static final String  FILENAME           = "com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME";
        public static final String  MAX_AGE_MILLISECS  = "com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String  FILES_RES_ID        = "com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID";
        private static final String  TITLES_RES_ID       = "com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID";
        private static final String  DESCRIPTIONS_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String  TRACK_TYPES_RES_ID  = "com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String  PLAYLIST_ID         = "com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID";
        private static final String  SAVE_AFTER_EXPANDING =
                        "com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int before widening to long; used
         * only when a LOAD intent has no MAX_AGE_MILLISECS extra at all.
         */
        private static final long DEFAULT_MAX_AGE_MILLISECS   = 24 * 60 * 60 * 1000;
        private static final String  STATUS_KEY        = "STATUS";
        private LocalBroadcastManager   broadcastManager;
    /**
     * These fields are volatile because the worker thread sets them while onStartCommand and
     * onDestroy read and change them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.Persister  fileTask;
        /**
         * Set only by a cancel request and not cleared anywhere here, so it stays true for the
         * rest of this instance.
         */
        private volatile boolean        cancelled;

    /**
     * Broadcasts copy this field into their STATUS extra, so setStatus must run before each
     * broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio565271_PlaylistManager() {
        super("Audio565271_PlaylistManager");
    }

    // Load intent without an age limit.
    static Intent createLoadIntent(Context context, String filename) {
            Intent intent = new Intent(ACTION_LOAD, null, context,
                            Audio565271_PlaylistManager.class);
            intent.putExtra(FILENAME, filename);
            // A zero age takes loadPlaylist's maxAgeMillis <= 0 branch, so any file timestamp is
            // accepted.
            intent.putExtra(MAX_AGE_MILLISECS, 0L);

            return intent;
    }

    /**
     * Matches the start of each ACTION_* and broadcast constant, letting receivers recognise this
     * service's actions by prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }


    /**
     * Reads through a new Persister kept in fileTask, so a cancel arriving meanwhile can reach it,
     * and returns the playlist only when the stored timestamp passes the age test; every other
     * outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename,
                    long maxAgeMillis) {
            Playlist playlist = null;

            fileTask = new Playlist.Persister();
            if (fileTask != null) {
                    // Found file task object.
                    long now = System.currentTimeMillis();

                    // FileNotFoundException is a subclass of IOException, so its catch must come
                    // first to give NOT_FOUND instead of ERROR_LOADING.
                    try {
                        fileTask.load(this, filename);
                            // If open ends cancelled, no status is set here, so it stays LOADING;
                            // a failed open ends in ERROR_LOADING. Both return null.
                            if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                                    // With the default limit, now 100,000,000 and timestamp
                                    // 50,000,000 give 50,000,000 ≤ 86,400,000, so FRESH; a
                                    // timestamp after now gives a negative age and STALE.
                                    long ageMillis = now - fileTask.timestamp;
                                    if ((maxAgeMillis <= 0)
                                                    || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

                                            playlist = fileTask.getPlaylist(this);
                                            setStatus(PlaylistStatus.FRESH);
                                            // AudioService hears of the load here, before
                                            // onHandleIntent sends PLAYLIST_LOADED.
                                            AudioService.onPlaylistLoaded(playlist);
                                    } else {
                                            // Too old or in the future.
                                            setStatus(PlaylistStatus.STALE);

                                    }
                            } else if (fileTask.hasFailed()) {
                                    setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                    } catch (FileNotFoundException e) {
                            // Playlist file not found.
                            setStatus(PlaylistStatus.NOT_FOUND);

                    } catch (IOException e) {
                            // An I/O error occurred reading the file.
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_LOADING);

                    }
            }

            return playlist;
    }

    /**
     * Null or empty playlist or filename never reaches the disk; otherwise writes through a new
     * Persister and ends with either PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
            if (playlist == null || filename == null || "".equals(filename)) {
                    // No playlist to save or invalid filename.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The status is set first because broadcastError copies the current status
                    // into its STATUS extra.
                    broadcastError(filename, null);

            } else {
                    // Save the new playlist.
                    setStatus(PlaylistStatus.SAVING);

                    // While status is SAVING, onDestroy leaves this Persister alone, so a write is
                    // not cut off part way.
                    fileTask = new Playlist.Persister(playlist);
                    if (fileTask != null) {
                            try {
                                    // Found file task object.
                                    fileTask.save(this, filename);
                                    setStatus(PlaylistStatus.SAVED);
                                    Intent intent = new Intent();
                                    intent.setAction(PLAYLIST_SAVED);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(FILENAME, filename);
                                    broadcastManager.sendBroadcast(intent);
                            } catch (IOException e) {
                                    // I/O error saving the playlist file.
                                    e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_SAVING);
                                broadcastError(filename, null);
                            }
                }
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts. commit
     * writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
            this.status = status;
            // Persisting lets readStatus answer from any Context, even after this service has
            // stopped.
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    if (editor != null) {
                            editor.putString(STATUS_KEY, status.name());
                            editor.commit();
                    }
            }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction(ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS, status.name());
            if (filename != null) {
                    intent.putExtra(FILENAME, filename);
            }
            if (playlistId != null) {
                    intent.putExtra(PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN until some status has been stored; after that, maps the stored name back to
     * its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus reply = PlaylistStatus.UNKNOWN;
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null && sp.contains(STATUS_KEY)) {
                    String name = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                    reply = PlaylistStatus.valueOf(name);
            }

            return reply;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);

            // EXPANDING counts as loading here, and also in isExpanding and isSavingOrExpanding.
            return status == PlaylistStatus.LOADING
                            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);

            return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
            return lastPlaylist;
    }

    /**
     * Static, so other components can read or replace the playlist that the next EXPAND or SAVE
     * will use.
     */
    static void setLastPlaylist(Playlist playlist) {
            lastPlaylist = playlist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);

            return status == PlaylistStatus.SAVING
                            || status == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
            super.onCreate();

            // Every result path sends through this manager, and onCreate runs before any intent is
            // handled.
            broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /*
         * (non-Javadoc)
         *
         * @see android.app.IntentService#onDestroy()
         */
    @Override
    public void onDestroy() {
            /*
             * Cancel file read or write in progress, unless we're actually in the
             * middle of writing the file.
             */
            if ((status != PlaylistStatus.SAVING) && fileTask != null
                            && (fileTask.isRunning() || fileTask.isPending())) {
                    // Sets the task state directly, as onStartCommand does for a cancel request.
                    fileTask.state = Playlist.Persister.FileState.CANCELLED;
            };

            /*
             * Cancel track list expansion in progress.
             */
            if (expander != null && (expander.isRunning() || expander.isPending())) {
                    // The worker checks expander.isCancelled() after build and then reports
                    // CANCELLED_EXPANDING.
                    expander.cancel();
            }

            super.onDestroy();
    }

    /*
     *
     * (non-Javadoc)
     *
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap;
        // a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
                // Each branch sets its in-progress status first, so readStatus callers see
                // LOADING, EXPANDING or SAVING while the work runs.
                if (ACTION_LOAD.equals(action)) {
                // Load playlist request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // An absent extra means the 24-hour default; an explicit 0, as from
                // createLoadIntent, means no limit.
                final long maxAgePresetMillis = intent.getLongExtra(
                                MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgePresetMillis);
                    // Cancellation wins over any result: even a fully read playlist is dropped and
                    // reported as CANCELLED_LOADING through ERROR.
                    if (cancelled
                                    || (fileTask != null && fileTask.isCancelled())
                                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(STATUS,
                                        status.name());
                        playlistNotLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver calling getLastPlaylist
                            // sees the new playlist.
                            lastPlaylist = playlist;
                            playlistLoadedIntent.putExtra(FILENAME, filename);
                            playlistLoadedIntent.putExtra(PLAYLIST_ID,
                                            playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist request.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load or expansion stored; with none, it
                // fails at once.
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts below, which report the id of the playlist
                    // being expanded.
                    String oldPlaylistId = playlist.id;
                    // Each id names a string-array resource; a missing extra gives 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                                    DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)) && intent
                                    .getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point ends the request without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old id and title and copies description,
                            // author, link and image, so only the tracks come from the resource
                            // arrays; it sits in a field so a cancel can reach it during the
                            // build.
                            expander = new Playlist.PlaylistBuilder(
                                            playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources
                                                .getStringArray(filesResId);
                                String[] titles = resources
                                                .getStringArray(titlesResId);
                                String[] descriptions = resources
                                                .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                                .getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.image = playlist.image;
                                newPlaylist = expander
                                                .addTracks(files, titles,
                                                                descriptions,
                                                                trackTypes).build();
                            }
                        }
                    }
                    // Checked before newPlaylist, so a cancelled build is reported as cancelled
                    // even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later SAVE writes
                            // it rather than the one loaded.
                            lastPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(PLAYLIST_ID,
                                            newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Runs after PLAYLIST_EXPANDED is sent, so receivers get the expansion
                        // result before any save result.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save playlist request.
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static lastPlaylist; with none yet, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /*
         * (non-Javadoc)
         *
         * @see
         * android.app.Service#onStartCommand(android.content.Intent, int, int)
         */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on the main thread before the intent is queued, so a cancel takes effect at
            // once instead of waiting behind the request it stops.
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                    // Requested to cancel the action.
                    cancelled = true;

                    // Cancel file action in progress.
                    if (fileTask != null) {
                            fileTask.state = Playlist.Persister.FileState.CANCELLED;
                    }

                    // Cancel playlist expansion in progress.
                    if (expander != null) {
                            expander.cancel();
                    }

                    stopSelf();
            }

                // The cancel intent is still passed on and queued, where onHandleIntent does
                // nothing with it.
                return super.onStartCommand(intent, flags, startId);
    }
}
