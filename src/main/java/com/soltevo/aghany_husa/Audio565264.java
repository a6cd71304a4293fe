/*
 * Playlist screen with transport controls, bound to AudioService for playback. onCreate inflates
 * the controls and either builds the playlist from resource arrays or asks
 * Audio565264_PlaylistManager, an intent service, to load or expand it. The manager's replies
 * arrive as local broadcasts that replace playlist, reconcile it with the track the service is on
 * and rebuild the adapter. onStart binds the service and registers the receivers, and onStop
 * undoes both and asks the manager to save. The playlist field, the bound service and the lazily
 * cached views are the state most methods share, and several methods use recyclerView without a
 * null check, so onCreate must run first.
 */
package com.soltevo.aghany_husa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen with playback controls. It binds AudioService and AudioCacheService, and it
 * registers local-broadcast receivers for the audio service, ringtone service and playlist manager
 * in onStart, removing them in onStop.
 */
public class Audio565264 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // subclass the BroadcastReceiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the action
            String action = intent.getAction();

            // abort if this isn't the current playlist
            if(!isPlayingThisPlaylist())
                return;

            // broadcast: state has changed
            if("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action))
            {
                // get the playback state and player type
                String state = intent.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
                // The state extra must hold a PlaybackState name: valueOf in the switch below
                // throws NullPointerException when it is missing and IllegalArgumentException for
                // an unknown name.
                intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);

                // process the playback state
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // started preparing to play
                    case Preparing:
                        // update track title
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // update Play/Pause button
                        updatePlayPauseButtons(true);
                        // stop blinking
                        stopBlinking();
                        // show beginning of song
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        // The time label is reset even when seekBar is missing.
                        setCurrentTime("0:00");
                        break;

                    // started playing
                    case Playing:
                        // Reloads the duration, position and title from the service and restarts
                        // the once-per-second progress updates while playing.
                        refreshControls();
                        // update Play/Pause button
                        updatePlayPauseButtons(true);
                        // stop blinking
                        stopBlinking();
                        break;

                    // paused
                    case Paused:
                        // update Play/Pause buttons
                        updatePlayPauseButtons(false);
                        // start blinking
                        if(blinker != null)
                            blinker.start();
                        break;

                    // stopped
                    case Stopped:
                        // Stopped resets the seek bar and time to the start, shows Play, stops
                        // blinking and blanks the title unless it shows the no-track text. seekBar
                        // may have been cleared by onStop, so it is looked up again first.
                        if(seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        // reset the seek bar
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        // show beginning of song
                        setCurrentTime("0:00");
                        // update Play/Pause buttons
                        updatePlayPauseButtons(false);
                        // stop blinking
                        stopBlinking();
                        // set track title
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Any other state changes no control but still reaches the list redraw below.
                    default:
                        break;
                }

                // update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change, so their playing or paused marks
                // follow the service.
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // broadcast: position has changed
            else if("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action))
            {
                // update SeekBar position
                if(seekBar != null)
                {
                    // The same value drives the seek bar and the time label, so it is in the units
                    // of the seek bar's max, which comes from getDuration().
                    int position = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // Without a seek bar, neither the bar nor the time label moves. The Stopped
                    // case differs, because it looks the bar up again first.
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            // broadcast: now playing text has changed
            else if("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // get text
                String text = intent.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");

                // show no track if text is empty
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    // if we're not playing, and we already have non-empty status text,
                    // then set text to an empty string
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                }

                // set the text
                setTrackTitle(text);
            }
            // broadcast: track changed
            else if("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            // broadcast: error
            else if("com.soltevo.aghany_husa.broadcast.ERROR".equals(action))
            {
                // get message
                String msg = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");

                // A null message leaves the current title in place.
                if(msg != null)
                    setTrackTitle(msg);
            }
        }
    }
    /**
     * Non-null exactly while registered with localBroadcastManager.
     */
    private AudioServiceReceiver receiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // subclass the BroadcastReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the action
            String action = intent.getAction();

            // Both outcomes of SetRingtoneService are received and ignored, so the screen shows
            // nothing when a sound is set or when setting it fails.
            if("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // do nothing
            }
            else if("com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(action))
            {
                // do nothing
            }
        }
    }
    /**
     * Non-null exactly while registered with localBroadcastManager.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // PlaylistManagerReceiver - subclass the BroadcastReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // PlaylistManagerReceiver - called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get the action
            String action = intent.getAction();

            // LOADED replaces the screen's playlist with the manager's copy and hands it to the
            // service, and NOT_LOADED falls back to expanding from resources. EXPANDED repeats the
            // LOADED work without saving, SAVED is ignored, and ERROR clears the refresh indicator
            // only for expansion errors.
            if("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // check if currently playing playlist is the same as the one we're loading
                boolean updatingCurrentPlaylist = false;
                // Evaluated before playlist is replaced below, so isSamePlaylist() compares the
                // service's playlist with the playlist shown until now. It is true when the service
                // has no playlist at all.
                if(audioService != null)
                    updatingCurrentPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                // get current repeat and shuffle modes from Preferences if possible
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before playlist is reassigned. When preferences are
                // unavailable, getRepeatMode and getShuffleMode fall back on the current
                // playlist's fields.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get loaded playlist from the playlist manager
                Playlist newPlaylist = Audio565264_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and the service untouched.
                if(newPlaylist != null)
                {
                    // update current repeat and shuffle modes
                    playlist = newPlaylist;
                    // The stored repeat and shuffle choices override whatever modes the loaded
                    // file carried, so the user's last setting wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update our AudioService with new playlist
                    syncService:
                    if(audioService != null && playlist != null)
                    {
                        // make sure that current track is still retained
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service without a playlist skips the index sync but still receives the
                        // loaded playlist below.
                        if(servicePlaylist != null)
                        {
                            Playlist.prepare();
                            // Identical playlists need no index correction; only the playback
                            // state below is copied across.
                            if(!servicePlaylist.isEqualTo(playlist))
                            {
                                // service plays another playlist ? leave it alone
                                if(!servicePlaylist.isSamePlaylist(playlist))
                                    break syncService;

                                // Keep the track the service is actually on. The service's own
                                // index is trusted only when it is not -1 and its item is still
                                // the service's current item. Otherwise the current item is
                                // searched in the new playlist, first as an item and then by its
                                // location string. -1 means it was not found, and the check below
                                // then leaves the new playlist's own index alone.
                                int newTrackIndex = servicePlaylist.getCurrentIndex();
                                if(newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                                {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    // Suppose the service's index no longer points at the item it
                                    // plays, and that item sits at position 5 of the loaded list:
                                    // indexOf yields 5. When the service's index does match its
                                    // item, that same index number, say 2, is used on the loaded
                                    // list.
                                    newTrackIndex = audioItem != null ? playlist.indexOf(audioItem) : -1;
                                    if(newTrackIndex == -1 && audioItem != null)
                                        newTrackIndex = playlist.indexOfUri(audioItem.uri);
                                }
                                // isValidIndex rejects -1 and out-of-range values, so a track that
                                // cannot be found keeps the loaded playlist's stored current
                                // index.
                                if(playlist.isValidIndex(newTrackIndex) )
                                    playlist.setCurrentIndex(newTrackIndex);
                            }
                            // synchronize playback state
                            playlist.playerState = audioService.getState();
                        }

                        // update playlist
                        audioService.setPlaylist(playlist);
                        // Every playlist handed to the service starts its next track from the beginning.
                        audioService.startPosition = 0;
                    }

                    // update adapter with current playlist
                    setupAdapter();

                    // update list shuffle, repeat icons
                    updateShuffleIcon(getShuffleMode());
                    // Both getters read preferences again, so they return the modes just assigned
                    // to playlist.
                    updateRepeatIcon(getRepeatMode());

                    // save the new playlist
                    savePlaylist();

                    // update member var playlist with current playlist
                    if(updatingCurrentPlaylist)
                    {
                        // updatingCurrentPlaylist is set true only inside the audioService check
                        // at the top, so audioService is non-null here. A service whose playlist
                        // was null also lands here and receives this list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // refresh status controls
                    refreshControls();

                    // start blinking if paused
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if(blinker != null)
                            blinker.start();
                }
            }
            else if("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist hasn't been loaded, so start expanding the items in the playlist
                expandPlaylist();
            }
            else if("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // check if currently playing playlist is the same as the one we're loading
                boolean updatingCurrentPlaylist = false;
                // Same reconciliation as for PLAYLIST_LOADED, with two differences: the playlist
                // is not saved again, and the refresh indicator is hidden even when the manager
                // returned no playlist.
                if(audioService != null)
                    updatingCurrentPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                // get current repeat and shuffle modes from Preferences if possible
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get expanded playlist from the playlist manager
                Playlist newPlaylist = Audio565264_PlaylistManager.getCurrentPlaylist();
                // As in the LOADED case, a null result changes nothing except the refresh
                // indicator below.
                if(newPlaylist != null)
                {
                    // update current repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update our AudioService with new playlist
                    syncService:
                    if(audioService != null && playlist != null)
                    {
                        // make sure that current track is still retained
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if(servicePlaylist != null)
                        {
                            Playlist.prepare();
                            if(!servicePlaylist.isEqualTo(playlist))
                            {
                                // service plays another playlist ? leave it alone
                                if(!servicePlaylist.isSamePlaylist(playlist))
                                    break syncService;

                                int newTrackIndex = servicePlaylist.getCurrentIndex();
                                if(newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                                {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    newTrackIndex = audioItem != null ? playlist.indexOf(audioItem) : -1;
                                    if(newTrackIndex == -1 && audioItem != null)
                                        newTrackIndex = playlist.indexOfUri(audioItem.uri);
                                }
                                if(playlist.isValidIndex(newTrackIndex) )
                                    playlist.setCurrentIndex(newTrackIndex);
                            }
                            // synchronize playback state
                            playlist.playerState = audioService.getState();
                        }

                        // update playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // update adapter with current playlist
                    setupAdapter();

                    // update list shuffle, repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // do not save the new playlist. It's been saved in Expand task

                    // update member var playlist with current playlist
                    if(updatingCurrentPlaylist)
                    {
                        // Unlike the LOADED branch, this one calls neither refreshControls nor the
                        // blinker, so the controls keep their state until the next refresh or
                        // service broadcast.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // hide the refresh action item
                hideRefreshAction();
            }
            else if("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do NOT restart the service if new playlist was saved. It stops itself after saving.
            }
            else if("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // get the status
                String statusName = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException for any name that is not a
                // PlaylistStatus constant.
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors stop the refresh indicator; load and save errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            // hide the refresh action item
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Non-null exactly while registered with localBroadcastManager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // subclass AsyncTask to update CacheItems in the background
    final class CacheSyncTask extends AsyncTask
    {
        // reference back to the main activity
        Audio565264 owner;

        // update CacheItems for streaming playlist items
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Tells onPostExecute whether the list needs redrawing.
            boolean cacheChanged = false;

            // Both the playlist and a bound cache service are required; otherwise the task reports
            // no change.
            if(owner.playlist != null && owner.cacheService != null)
            {
                // query current network settings, in preferences
                boolean allowCaching = NetworkChecker.isAvailable();
                // Read once per run, so a setting changed during a run takes effect on the next
                // run.
                boolean allowDownloads = NetworkChecker.isDownloadAllowed();

                // if audio service is available, get current playback item
                if(owner.audioService != null)
                {
                    // get current track info
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, currentTrack is the empty item, so
                    // no entry in this list counts as current.
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // iterate through list of files in the playlist
                    int n = owner.playlist.size();
                    // isCancelled() is checked for every item, so cancel(true) from onStop ends
                    // the loop early. Cache updates already made stay in place.
                    for(int i = 0; i < n; i++)
                    {
                        // activity is no longer being displayed
                        if(isCancelled())
                            break;

                        // get current item
                        AudioItem item = owner.playlist.getItem(i);

                        // abort if null
                        if(item == null)
                            continue;

                        // get filename
                        String filename = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        // see if file is downloaded
                        if(owner.cacheService.isDownloaded(filename))
                        {
                            // query item for cache status
                            CacheItem ci = owner.cacheService.getItem(filename);

                            // file is cached ?
                            if(ci.downloaded)
                            {
                                // see if cached file still exists
                                boolean fileExists = allowCaching && owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(owner.cacheService.getPath(ci.fileName))).exists();

                                // no longer exists ?
                                if(!fileExists)
                                {
                                    // fileExists is also false when caching is disallowed, so
                                    // turning caching off clears the downloaded flag on every
                                    // cached item.
                                    owner.cacheService.setDownloaded(filename, false);
                                    // Any change only sets the flag, so onPostExecute redraws the
                                    // list once at the end of the run rather than once per item.
                                    cacheChanged = true;
                                }
                            }
                            // file is not cached ?
                            else
                            {
                                // see if download completed ?
                                if(ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // see if cached file still exists
                                    boolean fileExists = allowCaching && owner.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(owner.cacheService.getPath(ci.fileName))).exists();

                                    // yes ? update cache status and continue
                                    if(fileExists)
                                        owner.cacheService.setDownloaded(filename, true);
                                    // no ? update cache status
                                    else
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);

                                    // A DOWNLOADED state without the downloaded flag gets
                                    // reconciled. The flag is set when the file is present,
                                    // otherwise the state resets to NONE. Either way the list
                                    // needs a redraw.
                                    cacheChanged = true;
                                }
                            }

                            // check current status
                            CacheItem.CacheState state = ci.state;

                            // is item queued for download ?
                            if(allowDownloads && state == CacheItem.CacheState.QUEUED)
                            {
                                // if file is really still linked to a URL, download it in background
                                if(item.isCacheable() && !item.type.isLiveStream())
                                    owner.cacheService.downloadFile(item.uri);
                            }
                            // status needs to be updated ?
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING))
                            {
                                // if file no longer playing, or if it is not the current playback track
                                if(!isCurrentPlaylist || !isCurrentTrack)
                                {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the service's current track drops to STOPPED.
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    // Only PLAYING and STREAMING marks are downgraded here; a
                                    // PAUSED mark on another track is left in place.
                                    cacheChanged = true;
                                }
                            }

                        }

                        // currently playing ?
                        if(isCurrentPlaylist && isCurrentTrack)
                        {
                            // The current track's state is written on every run, whether or not it
                            // is downloaded, so streamed tracks are marked too. When the service
                            // is neither playing nor paused, nothing is written.
                            if(owner.audioService.isPlaying())
                            {
                                if(owner.audioService.isStreaming())
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                else
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                // This is written on every run while playing, so cacheChanged is
                                // true and the list redraws after each pass during playback.
                                cacheChanged = true;
                            }
                            else if(owner.audioService.isPaused())
                            {
                                // A paused current track likewise forces a redraw on every pass.
                                owner.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }

                    }
                }
                // if audio service is not available
                else
                {
                    // iterate through list of files in the playlist
                    int n = owner.playlist.size();
                    // Without the audio service, only file existence is reconciled. Playback marks
                    // are left as they are.
                    for(int i = 0; i < n; i++)
                    {
                        // activity is no longer being displayed
                        if(isCancelled())
                            break;

                        // get current item
                        AudioItem item = owner.playlist.getItem(i);

                        // abort if null
                        if(item == null)
                            continue;

                        // get filename
                        String filename = item.uri;

                        // see if file is downloaded
                        if(owner.cacheService.isDownloaded(filename))
                        {
                            // query item for cache status
                            CacheItem cacheitem = owner.cacheService.getItem(filename);

                            // file is cached ?
                            if(cacheitem.downloaded)
                            {
                                // see if cached file still exists
                                boolean fileExists = allowCaching && owner.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(owner.cacheService.getPath(cacheitem.fileName))).exists();

                                // no longer exists ?
                                if(!fileExists)
                                {
                                    // This is the same existence check as in the branch with a
                                    // service, but here no row is treated as the current track.
                                    owner.cacheService.setDownloaded(filename, false);
                                    cacheChanged = true;
                                }
                            }
                            // file is not cached ?
                            else
                            {
                                // see if download completed ?
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // see if cached file still exists
                                    boolean fileExists = allowCaching && owner.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(owner.cacheService.getPath(cacheitem.fileName))).exists();

                                    // yes ? update cache status and continue
                                    if(fileExists)
                                        owner.cacheService.setDownloaded(filename, true);
                                        // no ? update cache status
                                    else
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);

                                    // As above, a DOWNLOADED state without the flag is settled one
                                    // way or the other and counts as a change.
                                    cacheChanged = true;
                                }
                            }

                        }

                    }
                }
            }
            else if(owner.playlist != null)
            {
            }

            // return whether or not the cache was changed
            return cacheChanged;
        }

        // called on UI thread after doInBackground() returns
        @Override
        protected final void onPostExecute(Object obj)
        {
            // get cache changed flag
            Boolean cacheChanged = (Boolean)obj;

            // task was not cancelled ?
            if(!isCancelled() && cacheChanged)
            {
                // redraw the list if cache changed
                if(owner.recyclerView != null)
                {
                    // Redraws only when the run changed something and the task was not cancelled.
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    // The adapter is looked up only now, so a list whose adapter was swapped while
                    // the task ran is redrawn through its new adapter.
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        // called on UI thread if doInBackground() was cancelled
        @Override
        protected final void onCancelled()
        {
        }

    }
    // declare a CacheSyncTask to update CacheItems in background
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once, in onCreateDialog for DIALOG_TRACK_INFO, and null until then. onPrepareDialog
     * and onSaveInstanceState skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState while the dialog
     * shows, restored by a posted scrollTo in onPrepareDialog, and reset to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. showTrackInfo fills them, and they survive
     * recreation under the TrackInfo keys. An empty title shows track_has_no_title, and any other
     * empty field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending, and it is saved in
     * instance state.
     */
    AudioItem trackInfoItem;
    /**
     * Set in onCreate. onStart registers and onStop unregisters all three receivers through it, so
     * onCreate must come first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The fetch behind the progress dialog, or null when none runs. onDestroy and the dialog's
     * cancel listener cancel it, and showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created in onCreate; savePlaybackState and setupAdapter skip their list-position work while
     * it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Saved under the key "LastBad7Html". volatile, so a write on one thread is seen by reads on
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Decides three paths: onCreate loads through the manager instead of building from resources,
     * onStop asks the manager to save, and onRestart refreshes. It is kept across recreation under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start that did not come from the notification. The first track plays once
     * both the service and the playlist are ready.
     */
    private boolean autoPlayPending;
    /**
     * Cleared in onPause and set again by onRetainCustomNonConfigurationInstance, so it is true
     * only while the activity is being kept across a configuration change.
     */
    private boolean retainingInstance;
    /**
     * Found in onCreate. Several methods call getAdapter on it without a null check, so none of
     * them may run before onCreate.
     */
    protected RecyclerView recyclerView;
    /**
     * Taken from the menu in onCreateOptionsMenu. It is null before the menu exists, or when the
     * refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh indicator was requested before the menu item existed.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up. It is set before showDialog and cleared by the
     * OK button, by cancel, and when the progress dialog found no item. It is saved as
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. Once onServiceConnected adopts the service's list, both fields refer
     * to the same object, so changing its index or order here also changes the playlist the
     * service holds.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Looked up by refreshControls and cleared by onStop; the receiver and progressRunnable treat
     * null as nothing to update.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause overlap on screen; updatePlayPauseButtons keeps exactly one of the two
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background given to the controls by onToolbarSwatchReady. It starts at 0, and only a colour
     * other than -1 replaces it.
     */
    private int toolbarColor;
    /**
     * Mirrors the title text shown, including the no-track string it is compared with.
     */
    private String statusText;
    /**
     * -1 until onCreate reads the resource of the manifest label; the share actions use it for
     * their fallback text.
     */
    int appNameResId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private static boolean initialized = true;
    /**
     * Holds no state, so one static instance serves every instance of this screen.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Up goes to the first class name in this array; NavigationHelper and AndromoActivity read
        // only that entry.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // True when that first name loads as a class other than this one. The same result turns on
        // the Up arrow in setToolbarTitle and allows Up in onOptionsItemSelected.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide R.id.recycler, which onCreate uses without a null check. The
        // toolbar, the controls stub and the other views are optional, and the code checks each of
        // them for null.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses a fixed resource title rather than getTitle(), so analytics see the same text
        // whatever the toolbar shows.
        return getString(R.string.Audio565264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String analyticsEventName()
    {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTime(final String text)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Same lazy lookup as setCurrentTime; without a time_total view the text is dropped.
     */
    private void setTotalTime(final String text)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(final String text)
    {
        // statusText is updated even when the view is missing, so saved state and comparisons
        // still see the text.
        statusText = text;
        // Looked up lazily; onStop and playTrack clear it, so the next call finds the view again.
        if(trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    // IDs for request codes
    private static final int RINGTONE_ID = 1;
    /**
     * These values double as context-menu group ids (see onCreateItemContextMenu) and as
     * permission request codes. They must stay distinct and in step with both.
     */
    private static final int NOTIFICATION_SOUND_ID = 2;
    private static final int ALARM_SOUND_ID = 3;

    // RequestCode used for callback
    private int pendingRequestCode = -1;
    /**
     * -1 in pendingRequestCode and pendingTrackIndex means no ringtone request is waiting. Both
     * are reset together whenever a request finishes, is denied or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Example: title "T", album "Al", artist "Ar", year "1999" gives "T (Al, Ar, 1999)". Year
     * alone gives "T (1999)". Web links get the location appended. The result always goes through
     * R.string.listening_to, even when the description is empty.
     */
    private String describeItem(final AudioItem item)
    {
        // Starts empty, so a null item still yields listening_to, filled with an empty string.
        String description = "";

        if(item != null)
        {
            String trackTitle = item.title;
            // A null or empty title takes the else branch, so album, artist and year are used only
            // alongside a title.
            if(trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                if(haveAlbum || haveArtist || haveYear)
                {
                    trackTitle += " (";

                    // Present parts are joined with ", " in album, artist, year order. For
                    // example, artist "Ar" and year "1999" with no album give "T (Ar, 1999)".
                    if(haveAlbum)
                    {
                        trackTitle += trackAlbum;
                        if(haveArtist)
                            trackTitle += ", " + trackArtist;
                        if(haveYear)
                            trackTitle += ", " + trackYear;
                    }
                    else if(haveArtist)
                    {
                        trackTitle += trackArtist;
                        if(haveYear)
                            trackTitle += ", " + trackYear;
                    }
                    else if(haveYear)
                        trackTitle += trackYear;

                    trackTitle += ")";
                }

                // item is a web link ?
                if(item.hasShareableUri())
                {
                    // separate with space
                    if(trackTitle.length() > 0)
                        trackTitle += " ";

                    // append the link
                    trackTitle += item.uri;
                }

                description = trackTitle;
            }
            else
            {
                // With no title, the location is used alone and is not appended a second time.
                String fileName = item.uri;
                if(fileName != null && fileName.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Runs once write-settings access is granted. It either asks for storage permission or, if
     * that is already held, sets the sound at once. The pending code and index it stores are what
     * the dialog, the permission result and onActivityResult act on.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex)
    {
        // store this for callback
        pendingRequestCode = requestCode;
        // Stored before anything else, so the dialog callbacks and onRequestPermissionsResult know
        // which track and sound type to set.
        pendingTrackIndex = trackIndex;

        // check file permission
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // which is the button constant that showConfirmDialog passes,
                                // because one listener serves both OK and Cancel.
                                switch(which)
                                {
                                    // Continue button ?
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio565264.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        // pendingRequestCode is the code stored above, so the
                                        // result comes back to the matching case in
                                        // onRequestPermissionsResult.
                                        break;

                                    // Cancel button ?
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button drop the pending request.
                                    default:        // cancelled
                                        // cancel callback
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog without pressing a button clears the pending
                            // pair, just as Cancel does.
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // cancel callback
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                // Result will be delivered to onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        }
        else
        {
            // Permission is already held, so the sound is set now. Each request code maps to its
            // RingtoneManager type, and unknown codes do nothing.
            switch(requestCode)
            {
                case RINGTONE_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_ID:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // job done, cancel callback
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    // called by Android when the permission callback returns
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Make sure it's our callback ID
        switch(requestCode)
        {
            // An interrupted request gives empty arrays, and a denial only clears the pending
            // request.
            case RINGTONE_ID:
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_ID:
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_ID:
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            // Codes other than the three sound ids go to the base class. The pending pair is still
            // cleared below, so an unrelated permission result also drops a waiting sound request.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // job done, cancel callback
        pendingRequestCode = -1;
        // The pending request is cleared on every path, including codes handled by the base class.
        pendingTrackIndex = -1;
    }

    // called by Android when the Write Settings activity is exited
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // called from Settings.ACTION_MANAGE_WRITE_SETTINGS
        if(requestCode == 50)
        {
            // 50 is the code passed to startActivityForResult in requestWriteSettingsPermission.
            // If write access was granted, the flow continues to the storage-permission step with
            // the saved code and index; otherwise the request is dropped.
            if(canWriteSettings())
            {
                // get the pending request code
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                // just cancel pending operation
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class is called for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Results come back through PlaylistManagerReceiver. onCreate passes a max age of 0 while
     * track info is showing or pending. Otherwise, and from onRestart, it passes one day
     * (DateUtils.DAY_IN_MILLIS).
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // The component is set explicitly, so only Audio565264_PlaylistManager receives the LOAD
        // action. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one makes
        // the receiver expand the playlist instead.
        Intent loadIntent = new Intent("com.soltevo.aghany_husa.Audio565264.PlaylistManager.action.LOAD", null, this, Audio565264_PlaylistManager.class);
        // The same file name is used by the SAVE and EXPAND intents and by the download-and-play
        // load intent, so all of them act on one stored playlist.
        loadIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565264_playlist.json");
        // The max age travels as a long; onCreate sends 0 while track info is pending.
        loadIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * All dialog work is posted to the handler, so this may be called from task callbacks.
     */
    public void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        // forget the finished task
        trackInfoTask = null;
        // Cleared first, so the progress dialog's cancel listener finds no task to cancel once a
        // result has arrived.
        trackInfoItem = null;

        // run on the UI thread
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                // Posting defers the work to after the current call returns. That matters when
                // showTrackInfo is called from inside onPrepareDialog for a live stream already
                // recorded in lastBadHtml.
                public void run()
                {
                    // remove the progress dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // show Track Info screen
                    String trackInfo = "";

                    // got info ?
                    if(streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        // When the stream reports a title, the dialog title is the item title, a
                        // blank line, then the stream title. A non-zero status reads as online.
                        String br = System.getProperty("line.separator");

                        // Title
                        trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ? audioItem.title + br + br + streamInfo.getStreamTitle() : audioItem.title;
                        // Status
                        trackInfo =  getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline
                        );
                        // Each stream fact goes on its own line, in this order: status, current
                        // and unique listeners, peak, maximum, then bitrate. String resources
                        // format each line.
                        trackInfo += br;

                        // current listeners
                        trackInfo +=  getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners);
                        trackInfo += br;
                        // peak listeners
                        trackInfo +=  getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        trackInfo += br;
                        //max listeners
                        trackInfo +=  getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        trackInfo += br;
                        // bitrate
                        trackInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        // Stream info leaves artist, album and year empty, which hides their rows
                        // in onPrepareDialog. The listener and bitrate text goes into the
                        // shoutcast row.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = trackInfo;
                        trackInfoDescription = audioItem.description;
                    }
                    // no info ?
                    else
                    {
                        // Without stream info, trackInfoShoutcast is the empty string, so its row is
                        // hidden too.
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = trackInfo;
                        trackInfoDescription = audioItem.description;
                    }

                    // show track info
                    trackInfoScrollY = 0;
                    // The scroll position is reset for a fresh dialog. showingTrackInfo must be
                    // true before showDialog, because onPrepareDialog fills the view only when it
                    // is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String trackUrl)
    {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Any phone type other than NONE counts, and so does a missing TelephonyManager.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and skip buttons, the title and time labels, and the shuffle or
     * repeat icon while active, until applyTheme replaces it.
     */
    private int foregroundColor = 0xDFFFFFFF;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Request code 50 must match the check in onActivityResult. The pending code and index are
     * kept so the flow can continue after the settings screen.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            // Continue button ?
                            case DialogInterface.BUTTON_POSITIVE:
                                // let the user grant the permission in the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI opens the write-settings page for this app
                                // only.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            // Cancel button ?
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:        // cancelled
                                // cancel callback
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // cancel callback
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type)
    {
        int label;
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(label);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, then the phone rule for ringtones. The work itself is done by
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type)
    {
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(!isExternalStorageAvailable)
        {
            // Storage is checked before anything else, so even a bad index reports missing storage
            // first.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            AudioItem item = null;
            // An index outside the playlist leaves item null and leads to the could-not-get-item
            // toast.
            if(playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A live-stream item is refused with its own toast, before the phone check
                    // runs.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // ringtones can only be set on devices with a phone
                if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                {
                    // Notification and alarm sounds are allowed on devices with no phone; only
                    // TYPE_RINGTONE needs one.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The AudioItem travels as a parcelable extra.
                    intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE", type);
                    // The service does the work after this returns. Its RINGTONE_SET and ERROR
                    // replies reach SetRingtoneReceiver, which ignores them.
                    startService(intent);
                }
                else
                {
                    // Reached only for TYPE_RINGTONE on a device that hasTelephony reports as
                    // having no phone.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * These flags choose which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the menu and shows it as a toolbar action, instead of removing it.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blink. stopBlinking forces the label visible without resetting this flag, so a
     * later blink starts from whichever phase came last.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick flips the current-time label between visible and invisible. Ticks do nothing until
     * that view has been looked up, and stopBlinking forces it visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1: no display rotation read yet, or no AutoPlayTrack extra.
     */
    private static final int UNKNOWN = -1;

    /**
     * Both keys store enum name() strings, which getShuffleMode and getRepeatMode parse with
     * valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids. The runnables pass 3 literally for DIALOG_TRACK_INFO_PROGRESS.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Holds the repeat and shuffle modes only. The list index, player state and current track
     * (PREF_* keys) go through getPreferences(), which is a separate per-activity file.
     */
    private static final String PREFS_NAME = "com.soltevo.aghany_husa.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Track index from the AutoPlayTrack extra. -1 means none, and it is consumed once by
     * setupAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It stays set
     * after onServiceDisconnected and after onStop unbinds, so a non-null value does not prove
     * that the service is still bound.
     */
    private AudioService audioService;

    private SharedPreferences getPrefs()
    {
        // A named file shared across the app, unlike the getPreferences() file that holds the list
        // position, so these modes are not tied to this activity class.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * valueOf throws on an unknown stored name. A missing key yields OFF, so the fallback below
     * applies only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // For example, a stored "ALL_TRACKS" returns ALL_TRACKS, and a file without the key
        // returns OFF.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // not found in Prefs ? Use current playlist
        if(repeatMode == null)
        {
            // Reached only when preferences are unavailable. The current playlist's mode comes
            // first, then the service's, then OFF.
            if(playlist != null)
                repeatMode = playlist.repeatMode;
                // if no current playlist, use the AudioService playlist
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the foreground tint; OFF uses indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
        {
            // repeatMode must be non-null, because a switch on null throws NullPointerException.
            switch(repeatMode)
            {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // OFF shows the plain repeat drawable in indicatorColor instead of the
                    // foreground colour, so only an active mode takes the foreground tint.
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and preferences, in that order. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // update audio service
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        // update current playlist
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        // update list repeat icon
        updateRepeatIcon(repeatMode);

        // save repeat mode to prefs
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored as the enum name, which getRepeatMode parses back with valueOf; renaming
                // a constant would make an old stored value throw.
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                // commit() writes to storage before returning.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * valueOf throws on an unknown stored name. A missing key yields SEQUENTIAL, so the fallback
     * below applies only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same pattern as getRepeatMode: a stored "SHUFFLE" returns SHUFFLE, and a missing key
        // returns SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        // not found in Prefs ? Use current playlist
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
                // if no current playlist, use the AudioService playlist
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only retints the current drawable. Other modes reset the drawable and use
     * indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
        {
            switch(shuffleMode)
            {
                case SHUFFLE:
                    shuffleImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reorders the activity's playlist. The service's playlist is reshuffled
     * only when its order differs from ours, so an object shared by both is not shuffled twice.
     * Switching to SEQUENTIAL changes only the mode here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // update current playlist
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Each time SHUFFLE is chosen the list is reordered, even when shuffle was already on.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // update audio service
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    // For example, when both fields refer to one object, that object was just
                    // shuffled above, so the orders match and it is left alone. A separate copy
                    // still in the old order is shuffled on its own.
                    if(!svcPlaylist.hasSameOrder(playlist))
                        svcPlaylist.shuffle();
                }
                else
                    svcPlaylist.shuffle();
            }
        }

        // update list shuffle icon
        updateShuffleIcon(shuffleMode);

        // save shuffle mode to prefs
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Saved under PLAYLIST_MODE as the enum name, which getShuffleMode and, through
                // it, onPrepareOptionsMenu read back.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Display rotation read at the end of onCreate, or UNKNOWN when there is no display.
     */
    private int lastRotation = UNKNOWN;

    /**
     * Hands the manager an empty playlist carrying this list's name, modes and owner. The manager
     * is then asked to fill it from the resource arrays and save it. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh indicator stays on until then.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.soltevo.aghany_husa.Audio565264.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565264_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built in onCreate.
        builder.id = "Audio565264/playlist_1005635_865048_565264";
        // Uses the same AUTOMATIC expand mode that onCreate gives a playlist built from resources.
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService, so the playlist is in place by the time the manager handles the
        // intent.
        Audio565264_PlaylistManager.setCurrentPlaylist(builder.build());

        // These are the same four arrays that onCreate passes to fromResources for a playlist that
        // needs no expansion.
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565264_track_files);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565264_track_titles);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565264_track_descriptions);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565264_track_types);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565264_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not save again.
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // show the refresh action item
        showRefreshAction();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts true; cases that leave the item to the base class set it to false.
        boolean handled = true;
        int itemId = item.getItemId();

        switch(itemId)
        {
            // Shuffle choices also go on to the base class, because handled is left false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // also passed on to the base class
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // also passed on to the base class
                handled = false;
                break;

            // Without a playlist, the repeat choices are passed to the base class instead.
            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            // Always answers with the no-current-track toast; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The default label sits before later cases; Java still dispatches R.id.refresh, share
            // and stop to their own cases.
            default:
                handled = false;
                break;

            // List position and playback state are saved before expanding, so they survive the
            // playlist being rebuilt.
            case R.id.refresh:
                // save state of playback for restoring after Expand playlist completes
                savePlaybackState();

                // expand the playlist
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text order: now-playing text plus the web link when the service has a track,
            // otherwise the selected track's description, otherwise the app's display name.
            case R.id.share:
                // get text to describe the playlist
                String text = "";

                // use song currently playing if current playlist is playing
                if(audioService != null && audioService.isPrepared())
                {
                    // use now playing text
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as if it were a track.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    // append the link of the current item, if any
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A shareable location is appended after a space, or stands alone when there
                    // was no now-playing text.
                    if(audioItem != null && audioItem.hasShareableUri())
                    {
                        // separate with a space
                        if(text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                // use currently selected track
                else if(playlist != null)
                {
                    // -1 means no selected track, and the text then falls back to the app name
                    // below.
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1)
                        text = describeItem(playlist.getCurrentItem());
                }

                // no text ?
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                // create intent to request that user pick app(s) to share this text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                // show the app chooser dialog
                startActivity (intent);
                break;

            case R.id.stop:
                // use AudioService, if found
                if(audioService != null)
                {
                    // The stop action is taken from the service, and the component from its
                    // runtime class.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
        }

        // didn't handle ?
        if(!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Tint for shuffle and repeat while inactive; applyTheme derives it from the toolbar theme.
     */
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Re-posts itself every 1000 ms while the service is playing. It stops when the service is
     * gone, when seekBar was cleared in onStop, or when playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // no service ?
            if(audioService == null)
                return;

            // activity has died
            if(seekBar == null)
                return;

            // get current file position
            int position = audioService.getCurrentPosition();
            // -1 is the service's value for no position. setProgress clamps it to the bar's
            // minimum, so the bar shows the start next to "0:00".
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // keep updating if still playing
            if(audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is kept, it is forced to show as a toolbar action with the share icon;
        // otherwise it is removed from the menu.
        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // handle the refresh action menu icon
        if(needRefreshAction)
        {
            // Kept so that showRefreshAction and hideRefreshAction can act later. A start
            // requested before the menu existed (startProgressWhenActionReady) is applied here.
            refreshItem = menu.findItem(R.id.refresh);
            // start or stop the progress indicator
            if(startProgressWhenActionReady)
                showRefreshAction();
        }
        else
        {
            // Without a refresh item, later show and hide calls only record the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base overload that takes the inflater; it returns true, so the menu is always
        // shown.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Check marks are recomputed from preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        // check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without its own case, checks repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Called by AndromoActivity from onPostCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // cancel a running track info task
        if(trackInfoTask != null)
        {
            // cancel(true) may interrupt the task, and clearing the field keeps a late result from
            // being treated as current.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending item is forgotten too, so nothing restarts a fetch for this instance.
        trackInfoItem = null;
        // The service binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * DIALOG_TRACK_INFO is filled from the track* fields every time it is shown. An empty field
     * hides its heading, divider and text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Otherwise the dialog keeps whatever it showed last.
                if(showingTrackInfo && trackInfoView != null)
                {
                    // set Title
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if(text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // set Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    // set Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    // set Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    // set Info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }

                    // set Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the dialog has laid out its text.
                            if(scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog is what starts the fetch. It works on
            // trackInfoItem, which the context menu sets and saved state can restore.
            case DIALOG_TRACK_INFO_PROGRESS:
                // get item user wants info about
                final AudioItem audioItem = trackInfoItem;
                if(audioItem != null)
                {
                    // it's a live stream ?
                    if(audioItem.type.isLiveStream())
                    {
                        // A live stream whose URL equals lastBadHtml skips the network fetch and
                        // shows the dialog with empty stream info.
                        if(isNewHtml(audioItem.uri))
                        {
                            // get item user wants info about
                            trackInfoItem = audioItem;

                            // get station info using task
                            final TrackLoadListenerAlt listener = new TrackLoadListenerAlt(this, audioItem);
                            // The result goes to TrackLoadListenerAlt, built for this activity and
                            // item.
                            HtmlFetchTask shoutcastInfoTask = new HtmlFetchTask(listener);
                            trackInfoTask = shoutcastInfoTask;
                            // trackInfoTask is set before execute, so cancelling the progress
                            // dialog can stop the fetch at once.
                            shoutcastInfoTask.execute(audioItem.uri);
                        }
                        // no valid HTML ?
                        else
                        {
                            // show empty info
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // get item user wants info about
                        trackInfoItem = audioItem;

                        // get track info listener
                        final TrackInfoListener listener = new  TrackInfoListenerAlt(Audio565264.this, audioItem);

                        // is track on device ?
                        if(audioItem.isAsset())
                        {
                            // create an AssetInfoTask and execute it
                            AssetInfoTask assetFileInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetFileInfoTask;
                            try
                            {
                                // execute the task
                                String fileName = audioItem.uri;
                                // Assets may sit under the playlist's folderName. For example,
                                // folder "music" and location "a.mp3" open "music/a.mp3". A null
                                // or empty folder opens the location as given.
                                String folderName = playlist.folder;
                                if(folderName != null && !"".equals(folderName))
                                    fileName = folderName + "/" + fileName;
                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a descriptor, and the catch below handles it. On
                                // success, AssetInfoTask closes the descriptor.
                                assetFileInfoTask.execute(getAssets().openFd(fileName));
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the info dialog is shown empty through the handler.
                                e.printStackTrace();

                                // cancel callback
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // show empty info
                                if(handler != null)
                                    handler.post(new ResetTrackRunnableAlt(this, audioItem));

                            }
                        }
                        // track must be streaming from a URL
                        else
                        {
                            // create a UrlInfoTask and execute it
                            UrlInfoTask urlFileInfoTask = new UrlInfoTask(listener);
                            trackInfoTask = urlFileInfoTask;
                            // Tracks that are not assets go to UrlInfoTask with the item's
                            // location, and it reports to the same listener.
                            urlFileInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                // must have been cancelled before screen was created !
                else
                {
                    // The progress dialog was shown with no item to fetch. It is closed by a
                    // posted runnable, which runs after this preparation returns and toasts the
                    // failure.
                    showingTrackInfo = false;
                    if(handler != null)
                        handler.post(new TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            // Both dialogs are managed: each is created here once, then prepared in
            // onPrepareDialog on every showDialog.
            case DIALOG_TRACK_INFO:
                // create the view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // build the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // The OK button only clears showingTrackInfo; the managed dialog stays
                            // cached for the next showDialog.
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // called when dismissed by a dialog button
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // called when the dialog is cancelled
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or an outside touch cancels the running info task. With no task running,
                // nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Removal happens only when a task was running. With none, the cancelled
                    // dialog is just dismissed and kept for reuse.
                    public void onCancel(DialogInterface dialog)
                    {
                        // got a track info task to cancel ?
                        if(trackInfoTask != null)
                        {
                            // cancel the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // remove the dialog
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                // Track info dialog: the inflated view is kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Hands our playlist to the manager just before the SAVE action starts. Replies arrive as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.soltevo.aghany_husa.Audio565264.PlaylistManager.action.SAVE", null, this, Audio565264_PlaylistManager.class);
        saveIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565264_playlist.json");
        Audio565264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; Back or an
        // outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Also forms this activity's cache file name, "Audio565264_cache.dat".
     */
    final static String TAG = "Audio565264";

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // indicate service is bound
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Controls are refreshed here, because onStart's refresh may have run before the
            // service was bound.
            serviceConnected = true;

            // make sure controls are refreshed
            refreshControls();

            // if paused, start blinking
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                    blinker.start();
            }

            // handle playlists
            if(playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // does service have a null/empty playlist ? use current playlist, if any
                if(svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // A service with no tracks takes this screen's playlist, with startPosition 0
                    // and autoResume off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // else if service player has a non-null playlist, update our playlist with changes to service's playlist
                else
                {
                    // update current playlist
                    if(playlist.isSamePlaylist(svcPlaylist))
                    {
                        // update current playlist
                        playlist = svcPlaylist;
                        // From now on, this screen and the service share one playlist object, so
                        // index and order changes made by either are seen by both; the adapter is
                        // switched to the same object.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }

                // auto-play ? As in setupAdapter, only when the service is stopped, or paused on
                // a different playlist
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // autoPlayTrack takes precedence over autoPlayPending, and both requests are used
                // up whether or not canPlay allowed them.
                if(autoPlayTrack >= 0)
                {
                    if(canPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // auto-play pending ?
                else if(autoPlayPending)
                {
                    if(canPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update shuffle and repeat icons on the list
            updateShuffleIcon(getShuffleMode());
            // The icons are redrawn on every connection, whether or not a playlist was present.
            updateRepeatIcon(getRepeatMode());
        }

        // serviceBinding is left set, so onStart does not bind again while the connection is only
        // interrupted.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // indicate service is no longer bound
            serviceConnected = false;
        }
    };
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceConnected = false;
    /**
     * True from bindService until onStop, so onStart never binds twice.
     */
    private boolean serviceBinding = false;


    // bind to AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // indicate service is bound
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            // The shared audio_cache.dat is selected first, and then this screen's own cache file
            // is merged into it.
            cacheBound = true;

            // select song cache
            cacheService.selectFile("audio_cache.dat");

            // merge our hashmap with song cache
            cacheService.loadAndMerge(TAG + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // indicate service is no longer bound
            cacheBound = false;
            cacheApi = null;
        }

    };
    /**
     * Null until the cache connection delivers it. While it is null, the download and delete
     * actions start AudioCacheService with an intent instead; removal has no such path.
     */
    private AudioCacheService cacheService;

    // true if bound to AudioCacheService
    private boolean cacheBound;

    /**
     * False whenever the service or playlist is missing. Only playlist identity is compared, not
     * the current track.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The scroll position comes
     * from the per-activity preferences written by savePlaybackState.
     */
    private void setupAdapter()
    {
        // There is nothing to set up until onCreate has found the list.
        if(recyclerView == null)
            return;

        // set up the adapter
        if(recyclerView.getAdapter() == null)
        {
            // Created on the first call only, with this screen's own row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565264);
            recyclerView.setAdapter(adapter);
        }
        // old adapter ? change its playlist
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The per-activity file written by savePlaybackState; with no stored index, the list
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // handle playlists
        if(playlist != null && audioService != null)
        {
            // auto-play next track ?
            if(autoPlayTrack >= 0)
            {
                // This block needs both the playlist and the service. While the service is
                // unbound, the requests stay set for onServiceConnected, which applies the same
                // rule.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist. Otherwise the request is dropped, so opening the screen never
                // interrupts a track that is playing. autoPlayTrack is cleared either way.
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            // play track only if autoplay is pending
            else if(autoPlayPending)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            }
            else
                return;
            // Reached after either request, so a pending auto-play is used up even when the
            // service state did not allow it.
            autoPlayPending = false;
        }
    }

    /**
     * Skipped until the layout manager exists. The activity's own playlist state is saved, not the
     * service's.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // get current list position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible; it is stored as 0.
            if(index == RecyclerView.NO_POSITION)
                index = 0;

            // save list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    // save index of first completely visible item
                    editor.putInt(PREF_LIST_INDEX, index);

                    // save playback state (use CURRENT playlist, not SERVICE playlist)
                    if(playlist != null)
                    {
                        // playerState and the current index come from this screen's playlist, and
                        // playerState must be non-null for name().
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate calls the setContentView() hook, so every findViewById below sees
        // audio_main.
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Audio565264_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);
        if(controls != null)
        {
            // The stub is swapped for music_controls here, which is what lets the buttons below be
            // found.
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id defined in the inflated layout instead of replacing it.
            controls.setInflatedId(View.NO_ID);
            if(controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches them; the
        // other buttons are wired once and not kept.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        // set up listener for Next button
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        // The shuffle and repeat indicators are clickable too: onClick toggles shuffle and cycles
        // repeat.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // get the list view
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize(true): adapter changes never resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout; savePlaybackState stores its first fully visible row.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved.
        if(appNameResId == -1)
            appNameResId = AppInfo.getNameResId(this);

        // true if track info was showing or being fetched
        boolean trackInfoPending = false;

        // have saved state ?
        if(savedInstanceState != null)
        {
            // get whether Track Info was showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Track info counts as pending if the dialog was showing or a fetch was under way. The
            // keys read here must match onSaveInstanceState exactly.
            trackInfoPending = showingTrackInfo;
            // get the last bad HTML (used to prevent it from being displayed again)
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // get track info
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // status text is the same as the track title
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if(statusText != null)
                setTrackTitle(statusText);
            // get refresh item needs
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // get refresh item
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // get playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get the AutoPlayTrack extra from the intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // get the AutoPlayTrack extra from the intent, on a fresh start only
            if(savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", UNKNOWN);
            // get the FromNotification extra from the intent
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play only on a fresh start that did not come from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // is playlist being loaded ? Just set up a listener
        if(Audio565264_PlaylistManager.isLoadingOrExpanding(this))
        {
            // if there is no saved state, check whether the playlist is expandable
            if(savedInstanceState == null)
            {
                // While the manager is still busy, the expandable flag is computed only on a fresh
                // start; restored state keeps the saved values. Results arrive through the
                // receivers registered in onStart.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio565264_track_types, R.array.Audio565264_track_files);
                // On the path where the manager is busy, the refresh item is offered exactly when
                // the playlist is expandable.
                needRefreshAction = playlistExpandable;
            }
            if(Audio565264_PlaylistManager.isExpanding(this))
            {
                // show the refresh action icon
                showRefreshAction();
            }
            // until the manager's broadcast arrives, show the playlist it already holds
            playlist = Audio565264_PlaylistManager.getCurrentPlaylist();
            // The manager may still hold null at this point; the list then stays empty until its
            // broadcast arrives.
            if(playlist != null)
                setupAdapter();
        }
        // not being loaded
        else
        {
            // Expandable playlists come from the playlist manager. Other playlists are built
            // directly from the resource arrays and shown right away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565264_track_types, R.array.Audio565264_track_files);

            // playlist expandable ?
            if(playlistExpandable)
            {
                // show the refresh action icon
                needRefreshAction = true;

                // get the playlist, then let the PlaylistManagerReceiver set up adapter
                startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // build playlist manually
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string that expandPlaylist uses.
                builder.id = "Audio565264/playlist_1005635_865048_565264";
                // fromResources returns the builder that is configured from here on.
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio565264_track_files, R.array.Audio565264_track_titles, R.array.Audio565264_track_descriptions, R.array.Audio565264_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // Built on this thread, so the list fills at once. If the service is not bound
                // yet, onServiceConnected handles auto-play later.
                playlist = loaded.build();

                // set up the adapter
                setupAdapter();
            }
        }

        // adjust volume for changes via UI
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create the content ad layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get the display associated with this UI context
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 resolves colors from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and playback state are saved on every pause. retainingInstance is set back
        // to true by onRetainCustomNonConfigurationInstance when the activity is kept for a
        // configuration change.
        this.savePlaybackState();

        // activity is NOT being replaced by a configuration change
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 leaves the controls' background unchanged. The text color goes on to applyTheme,
        // where -1 again means "resolve from the theme".
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            // The controls bar takes the toolbar's background whenever the swatch supplies one.
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    /**
     * -1 takes the primary text color of the toolbar theme. Any other value is used as given.
     */
    private void applyTheme(int textColor)
    {
        // -1: take the color from the toolbar theme
        if(textColor == -1)
        {
            // 0 means the theme has no toolbar_theme; foregroundColor then keeps its previous
            // value even though textColor was -1.
            int textTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(textTheme != 0)
            {
                textColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.resolveStyle(this, textTheme));

                foregroundColor = textColor;
            }
        }
        else
            foregroundColor = textColor;

        // Shuffle and repeat start with the foreground color and take the theme's secondary text
        // color when the toolbar theme resolves. 0 means no theme, and then the foreground color
        // stays.
        indicatorColor = foregroundColor;
        int textTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(textTheme != 0)
            indicatorColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveStyle(this, textTheme), foregroundColor);

        // The play, pause and skip controls, the title and both time labels take foregroundColor.
        // Only the two indicators take indicatorColor, until updateShuffleIcon or updateRepeatIcon
        // retints an active one.
        ImageView image = findViewById(R.id.play);
        if(image != null)
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.pause);
        if(image != null)
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(foregroundColor);

        textView = findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(foregroundColor);

        image = findViewById(R.id.prev);
        if(image != null)
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.next);
        if(image != null)
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.indicator_shuffle);
        if(image != null)
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.indicator_repeat);
        if(image != null)
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(foregroundColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save trackInfoItem
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // always save the last bad HTML
        outState.putString("LastBad7Html", lastBadHtml);
        // save whether track info dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save scroll position of track info view if it is showing
        if(showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is captured only while the dialog shows. Otherwise the key is
            // absent and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // The info strings are saved even when the dialog is closed, so a recreated screen can
        // show the same content again.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // save refresh item needs
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        // save refresh item
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // save playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // call base implementation
        super.onStart();

        // read the playback mode from preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // bind to AudioService if it is not bound and not binding
        if(!serviceConnected && !serviceBinding)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running. The START action and
            // player type 0 travel with the bind intent.
            Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up a listener for audio service broadcasts
        if(receiver == null)
        {
            // onStop unregisters and nulls each receiver, so these null checks keep a repeated
            // onStart from registering a receiver twice.
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();
            if(receiver != null)
                localBroadcastManager.registerReceiver(receiver, filter);
        }

        // set up a listener for set ringtone service broadcasts
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // set up a listener for playlist manager broadcasts
        if(playlistManagerReceiver == null)
        {
            // These actions carry Audio565264 in their names, so replies meant for other playlist
            // screens are not received here.
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.aghany_husa.Audio565264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // make sure controls are refreshed
        refreshControls();

    }

    // refresh controls with service, playlist data
    private void refreshControls()
    {
        // get the seek bar
        seekBar = findViewById(R.id.seekbar);
        // seekBar is looked up again on every call, because onStop clears it.
        if(seekBar != null)
        {
            // do we have an audio service playing this playlist ?
            if(audioService != null && isPlayingThisPlaylist())
            {
                // enable the seek bar
                seekBar.setEnabled(true);

                // show progress of current track, if any
                if(audioService.isPrepared())
                {
                    // set seek bar to current track
                    seekBar.setMax(audioService.getDuration());

                    // update track title
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // get position
                    int position = audioService.getCurrentPosition();
                    // The title above is replaced only when no title view is cached, no text is
                    // stored, or the no-track text is showing, so an error message set by the
                    // receiver stays.
                    String timeString;
                    if(position != -1)
                    {
                        // update seek position
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    }
                    // stopped
                    else
                    {
                        // reset the seek bar
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    // update total duration
                    position = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTime(position != -1 ? TimeFormat.format(position) : "0:00");

                    // keep updating the position while playing
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                // current track is not available
                else
                {
                    // reset the seek bar
                    seekBar.setProgress(0);
                }

                // set up a progress seek handler
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // A fresh listener is set on every refresh and replaces the previous one. Only
                    // user drags act, and when another playlist is playing a drag moves only the
                    // label, not playback.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
                    {
                        if(fromuser && audioService != null)
                        {
                            // set playback position as well
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // disable seek bar with empty playlist or no audio service
                seekBar.setEnabled(false);
                // reset the seek bar
                seekBar.setProgress(0);

                // update the play/pause buttons
                updatePlayPauseButtons(false);

                // reset current time
                setCurrentTime("0:00");

                // reset total time
                setTotalTime("0:00");

                // set status text
                setTrackTitle(getString(R.string.no_track));

                // stop blinking
                stopBlinking();

                // force redraw of the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The whole list is redrawn, so no row keeps a playing or paused mark.
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // we are retaining the activity instance for a configuration change
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return, an expandable playlist is refreshed. EXPANDED status expands it again, SAVED
     * loads it with a one-day max age, and any other status leaves it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // refresh the playlist if it is expandable
        if(this.playlistExpandable)
        {
            // clear the refreshes
            AdManager.reset();

            // read playlist status
            PlaylistStatus playlistStatus = Audio565264_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                // expand again
                this.expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. The label is forced visible because
     * the last tick may have hidden it.
     */
    private void stopBlinking()
    {
        // stop blinking
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // make sure current time is displayed
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshAction()
    {
        // Removing the action view puts the item's icon back.
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        // Also clears the pending start, so a later onCreateOptionsMenu does not turn the
        // indicator back on.
        startProgressWhenActionReady = false;
    }

    private void showRefreshAction()
    {
        if(refreshItem != null)
        {
            // The spinner layout takes the item's place until hideRefreshAction removes it; the
            // pending flag is cleared because the request is now met.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
            startProgressWhenActionReady = false;
        }
        else
            startProgressWhenActionReady = true;
    }

    /**
     * Releases everything onStart set up, so a later onStart starts clean.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // make sure current playlist is saved by the PlaylistManager
        if(playlistExpandable && !Audio565264_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, so this save does not overlap one
            // already under way.
            savePlaylist();
        }

        // cancel the cache sync task
        if(cacheSyncTask != null)
        {
            // Stops the background cache pass; its result is no longer needed.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the AudioService
        if(serviceConnected || serviceBinding)
        {
            // Unbinds a connection, or a bind still waiting for one; both binding flags are reset
            // so onStart binds afresh.
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // stop listening for changes
        if(receiver != null)
        {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }

        // stop listening for ringtone changed broadcast
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // stop listening for playlist manager broadcasts
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next use looks the views up again. A null seekBar also ends
        // progressRunnable.
        trackTitleView = null;
        seekBar = null;

        // refreshItem stays set, so the spinner can come back on the next showRefreshAction.
        this.hideRefreshAction();

    }

    /**
     * The playlist's current index changes even when nothing plays. Playback needs both an adapter
     * item at index and a service reference.
     */
    private void playTrack(int index)
    {
        // set current track in playlist
        if(playlist != null)
            playlist.setCurrentIndex(index);

        // get current track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside it plays nothing, even though the
        // playlist's index was already changed above.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null && audioService != null)
        {
            // reset playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // start playback
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX tells the service which entry to start.
            serviceIntent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // look up the track title view again
            trackTitleView = null;

            // if service was not bound, then refreshControls will be called when it connects
            if(!serviceConnected)
            {
                // audioService can still be set after onServiceDisconnected. Binding again lets
                // onServiceConnected refresh the controls.
                serviceBinding = true;
                // The play intent doubles as the bind intent, and serviceBinding makes onStop
                // unbind it.
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            // if service was already bound, then updates need to be made immediately
            else
                refreshControls();
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            // get id
            int viewId = view.getId();

            // Play button ?
            if(viewId == R.id.play)
            {
                // if service exists, play the current playlist
                if(audioService != null)
                {
                    // reset playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // start playback
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 with no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                    // The play intent names the playlist's current index, so Play after Prev or
                    // Next without playback starts the track those buttons selected.
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Pause button ?
            else if(viewId == R.id.pause)
            {
                // if service exists, pause playback
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    // Pause is sent to the service whichever playlist it is playing.
                    startService(intent);
                }
            }
            // Stop button ?
            else if(viewId == R.id.stop)
            {
                // if service exists, stop playback
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            // Prev button ?
            else if(viewId == R.id.prev)
            {
                // if this service is playing, jump to prev track
                if(this.isPlayingThisPlaylist())
                {
                    // While this playlist plays, the service moves between tracks. Otherwise only
                    // the playlist's own index moves, and the rows are redrawn.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // set to prev track, update UI
                else
                {
                    if(playlist != null)
                    {
                        // set to prev track
                        playlist.previous();

                        // force redraw of the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Next button ?
            else if(viewId == R.id.next)
            {
                // if this service is playing, jump to next track
                if(this.isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // set to next track, update UI
                else
                {
                    // manually advance the current track pointer
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // force redraw of the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            // Shuffle indicator ?
            else if(viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            // Repeat indicator ?
            else if(viewId == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored.
        if(trackIndex < 0)
            return;

        playTrack(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track index and the group id carries the action, which is how
     * onContextItemSelected dispatches.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // make sure we have a selected item
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem dialogItem = playlist.getItem(index);

            if(dialogItem != null)
            {
                menu.setHeaderTitle(dialogItem.title);
                // Group 6 is the Track Info case in onContextItemSelected.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // set ringtone only on a phone
            if(ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);

            // The notification and alarm entries need no phone, unlike the ringtone entry above.
            if(notificationEnabled)
                menu.add(NOTIFICATION_SOUND_ID, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(ALARM_SOUND_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            // Group 4 is the share case in onContextItemSelected.
            if(shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // called when user selects a context menu option
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get selected item
        int index = item.getItemId();
        // An id of -1 carries no track index and goes to the base class.
        if(index == -1)
            return super.onContextItemSelected(item);

        // dispatch on the type of menu user chose
        int groupId = item.getGroupId();
        // Cases that return skip the analytics calls after the switch. Only play, and a started
        // download-and-play, break out to them.
        switch(groupId)
        {
            // Set as Ringtone?
            case RINGTONE_ID:
                // Ringtone, notification and alarm all follow the same chain: write-settings
                // access (API 23+), then storage permission, then setRingtone.
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        requestRingtonePermission(RINGTONE_ID, index);
                    else
                        requestWriteSettingsPermission(RINGTONE_ID, index);
                }
                // Returns true even when the entry is disabled, so the base class never sees these
                // groups.
                return true;

            // Set as Notification Sound?
            case NOTIFICATION_SOUND_ID:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        requestRingtonePermission(NOTIFICATION_SOUND_ID, index);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_ID, index);
                }
                return true;

            // Set as Alarm Sound?
            case ALARM_SOUND_ID:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        requestRingtonePermission(ALARM_SOUND_ID, index);
                    else
                        requestWriteSettingsPermission(ALARM_SOUND_ID, index);
                }
                return true;

            // Share item?
            case 4:
                if(shareEnabled)
                {
                    Intent intent = null;

                    if(playlist != null)
                    {
                        // get selected track
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            // describe the item
                            String description = describeItem(audioItem);
                            if(description.length() == 0)
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            // create an intent to send a text message
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        // no item ?
                        else
                            Toast.makeText(Audio565264.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    // no playlist ?
                    else
                        Toast.makeText(Audio565264.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // got an intent ?
                    if(intent != null)
                    {
                        // show the app chooser dialog
                        startActivity(intent);
                    }
                }
                return true;

            // Play the item?
            case 14:
            // The play cases and case 11 break rather than return, so they reach the analytics
            // calls after the switch.
            case 15:
                playTrack(index);
                break;

            // Pause the item?
            case 16:
                // Pause and stop act only when the track at index is the service's current track on
                // this playlist.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // startPosition 0 and autoResume off are set before the pause action, as in
                    // the other service actions on a single item.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Stop the item?
            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Replay the item?
            case 18:
                // get status of service
                if(audioService != null && playlist != null)
                {
                    // is this item currently playing ?
                    boolean dirty = false;
                    // The current track seeks to 0. With a bound cache service, any track's stored
                    // position is also reset to 0.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        // reset the cached position
                        if(cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        dirty = true;
                    }
                    // this item is NOT playing ?
                    else if(cacheService != null)
                    {
                        // reset the cached position
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        dirty = true;
                    }

                    // redraw the list
                    if(dirty)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Download to cache and play ?
            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // unique ID for the pending intent
                        int pendingIntentId = IdGenerator.nextId();
                        // create a reference to the current playlist
                        Playlist currentPlaylist = playlist;
                        // create a reference to the current track title
                        String currentTitle = audioItem.title;

                        // create an intent to play the current track on the current playlist
                        Intent playIntent = new Intent("com.soltevo.aghany_husa.audio.action.PLAY", null, this, AudioService.class);
                        // This intent plays the track later, when the download's pending intent
                        // fires. It carries the index, the player type, the playlist id, the
                        // manager's action prefix and any non-empty title.
                        playIntent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                        // store the current playlist Id
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID", currentPlaylist.id);
                        // store the current playlist prefix
                        playIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX", Audio565264_PlaylistManager.getActionPrefix());
                        // store the current track title
                        if(currentTitle != null && !currentTitle.isEmpty())
                            playIntent.putExtra("com.soltevo.aghany_husa.extra.TITLE", currentTitle);
                        // store the intent that loads the playlist
                        Intent loadIntent = Audio565264_PlaylistManager.createLoadIntent(this, "Audio565264_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator, so an
                        // equal intent from an earlier request is not reused in its place.
                        playIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // build the pending intent
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if(autoPlayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested by starting AudioCacheService with an intent.
                            if(cacheService != null)
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            else
                            {
                                // download song to local device, then send pending auto play intent
                                Intent cacheIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                // Without a bound cache service, the download-and-play request
                                // goes to AudioCacheService as an intent that carries the same
                                // pending play intent.
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            // A missing pending intent stops the request with a toast, and no
                            // download starts.
                            Toast.makeText(Audio565264.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // break reaches the analytics calls. A track that cannot be cached returns
                        // true below without them.
                        break;
                    }
                }
                return true;

            // Download to cache ?
            case 12:
                // Only remote tracks that are not live streams can be downloaded.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // queue up a download
                        if(cacheService != null)
                            cacheService.downloadFile(audioItem.uri);

                        else
                        {
                            // download song to local device
                            Intent cacheIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // With AUTOPLAY false the file is only stored, and no play intent is
                            // attached.
                            cacheIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Remove file from cache ?
            case 13:
                // Removal needs a bound cache service; there is no intent path here.
                if(cacheService != null && playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;

            // Delete cached file ?
            case 19:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        // delete the file from the cache
                        if(cacheService != null)
                            cacheService.removeCachedFile(audioItem.uri);

                        else
                        {
                            // Without a bound cache service, the DELETE action takes the place of
                            // removeCachedFile.
                            Intent cacheIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Track Info ?
            case 6:
                if(playlist != null)
                {
                    // get selected track
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // the progress dialog starts fetching the info
                        trackInfoItem = audioItem;
                        // Showing the progress dialog starts the fetch in onPrepareDialog.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;

            default:
                // don't know how to handle this
                return super.onContextItemSelected(item);
        }

        analyticsEventName();
        getActivityTitleForAnalytics();

        // flag that it was handled
        return true;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing counts only for this playlist, so playback of another list shows Play here.
        // Exactly one of the two overlapping buttons is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // save reference to overlapping Play, Pause buttons
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            // show Play only when not playing
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        // Looked up lazily, because onCreate may run before the controls are inflated.
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            // show Pause only when playing
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
