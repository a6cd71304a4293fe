/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, with the
 * intent's action choosing the branch in onHandleIntent. Each stage records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static helpers can read the last
 * status from any context. Results and failures go out as local broadcasts that carry filename,
 * playlist id or status extras. A static field holds the loaded or expanded playlist, and the
 * expand and save branches read it, so expanding needs an earlier load or setCurrentPlaylist.
 * Cancel intents are handled in onStartCommand, which flags the running persister or builder and
 * stops the service.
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

public class Audio565272_PlaylistManager extends IntentService
{
    /**
     * Action strings for the four requests; LOAD, EXPAND and SAVE are dispatched in
     * onHandleIntent, while CANCEL is acted on in onStartCommand. All four, and the broadcast
     * actions below, begin with the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.action.CANCEL";

    /**
     * Preferences file and key holding the status as its enum name, written by setStatus and
     * parsed back by getStatus.
     */
    private static final String PREFS_NAME = "com.soltevo.aghany_husa.Audio565272.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_FILENAME = "com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.soltevo.aghany_husa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltevo.aghany_husa.Audio565272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Shared by every instance of the service; set by a successful load, by a successful
     * expansion, or by setCurrentPlaylist, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.Persister playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so any later load or expand
     * handled by the same instance ends as cancelled; save does not check it.
     */
    private volatile boolean cancelled;

    public Audio565272_PlaylistManager()
    {
        super("Audio565272_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillis > 0), so
     * the file is accepted however old it is; a load intent without this extra would instead use
     * the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio565272_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the persister neither failed nor was cancelled and the file is
     * fresh enough; every other path returns null, and the status it sets tells the caller why.
     * Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now, age is
     * 90,000,000, which is over the limit, so STALE is set and null is returned. A timestamp in
     * the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.playlistFile = new Playlist.Persister();
        if (this.playlistFile == null)
            return playlist;
        try
        {
            // Captured before the load, so age is measured from when the load started rather than
            // after the file was read.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // A cancelled load sets no status here and returns null, leaving the caller to report
            // it; a failed one ends in ERROR_LOADING.
            if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
            {
                long age = now - this.playlistFile.timestamp;
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    // playlist is too old
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = this.playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (this.playlistFile.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first
            // to yield NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reports the last persisted status, or UNKNOWN when none was stored; Enum.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.soltevo.aghany_husa.Audio565272.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio565272_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast; an IOException during the write ends the same way,
     * because saved stays false.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the persister is created, so onDestroy, which skips cancelling
            // while the status is SAVING, lets this write finish.
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.Persister(playlist);
            if (this.playlistFile == null)
                return;
            try
            {
                this.playlistFile.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (!saved)
        {
            // Must come before broadcastError, because that method copies the status field into
            // the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then commit writes the preference synchronously, so getStatus
     * called from another component sees the new value as soon as this returns; the blocking write
     * happens on the caller's thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field at send time, so callers set the failure status
     * first. A null filename or id is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, so a status left by an earlier run stays in effect
     * until the next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast uses this manager, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled and is left to finish; any other running or pending
        // file operation is flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING)
        { // cancel any pending file operation
            if (this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
                this.playlistFile.state = Playlist.Persister.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            // stop expansion process
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService handles one intent at a time on its worker thread, so load, expand and save
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding is true from
            // the very start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns. The expander test also catches a
            // builder left over from an earlier expansion that a cancel intent stopped, so that
            // case is reported as a cancelled load too.
            if (this.cancelled ||
                (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            { // broadcast a message to let potential listeners know playlist has been loaded
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is updated before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    Audio565272_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            else
            { // broadcast which playlist caused failure, so receiver can know it was this particular
                // playlist loading that failed and not some other playlist loading; also let receiver
                // know the playlist status
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Status is STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist set it.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId;
            boolean saveAfterExpanding = false;
            // Expansion works on the playlist from an earlier load or setCurrentPlaylist; when
            // there is none, an error broadcast is sent with neither filename nor id.
            playlist = Audio565272_PlaylistManager.currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // Each extra must carry the id of a string-array resource; the four arrays are read in
            // parallel as track files, titles, descriptions and types.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because "".equals(null) is false, so the save flag
            // is still read; savePlaylist then rejects the null name with ERROR_SAVING.
            if (!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                playlist = null;
                return;
            }
            else if (playlist != null)
            {
                Resources res = this.getResources();
                if (res != null)
                {
                    // Kept in a field so that a cancel intent or onDestroy can call cancel on it
                    // while addTracks and build are running.
                    this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (this.expander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The playlist-level metadata is copied over from the loaded playlist;
                        // only the tracks come from the resource arrays.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        expander.image = playlist.image;
                        playlist = expander.addTracks(files,
                                                  titles,
                                                  descriptions,
                                                  trackTypes).build();
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;
            }
            // Cancellation is checked before the result, so a build cancelled midway reports
            // CANCELLED_EXPANDING even if it returned a playlist.
            if ((this.expander != null) && this.expander.isCancelled())
            { // expansion was cancelled while in progress
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(Audio565272_PlaylistManager.currentPlaylist);
                if (playlist != null)
                { // broadcast a message to let receivers know playlist has been expanded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist here means a later save intent writes the
                    // expanded version.
                    Audio565272_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs after EXPANDED is set and broadcast, so the status then moves on
                // to SAVING and ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the shared field holds; when it is null, savePlaylist ends in
            // ERROR_SAVING.
            playlist = Audio565272_PlaylistManager.currentPlaylist;
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancellation is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy. The cancel intent is still passed to super and queued, and it
     * later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.playlistFile != null)
                    this.playlistFile.state = Playlist.Persister.FileState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // Stopping the service triggers onDestroy, which repeats the cancellation checks
                // on the persister and the builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
