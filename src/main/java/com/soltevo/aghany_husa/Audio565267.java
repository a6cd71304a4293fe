/*
 * Shows an audio playlist with a control bar, sending play, pause, stop and skip intents to
 * AudioService and mirroring the service's state, which arrives through a bound connection and
 * local broadcasts, into the seek bar, time labels, title and buttons. The list is built from
 * resource arrays or is loaded and expanded by Audio565267_PlaylistManager, whose broadcasts
 * replace `playlist` and pass it to the service when the service is free or on the same list.
 * Binding and receivers exist only between onStart and onStop. Shuffle and repeat modes persist in
 * preferences. Row context menus set sounds, share, show metadata or manage cached downloads.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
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

public class Audio565267 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch, because onPrepareDialog
     * launches a task each time that dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches on it, and it differs from the codes 1 to 3 so it cannot be
     * mistaken for a storage permission request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * These three codes serve both as `pendingRequest` values and as the request codes of the
     * storage permission request. setAsWithStorage and onRequestPermissionsResult each map 1, 2
     * and 3 to the RingtoneManager ringtone, notification and alarm types.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * A context-menu item's group id selects the action, while its item id carries the row
     * position. onContextItemSelected therefore switches on the group and reads the position back
     * from the id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_TO_START = 18;
    private static final int MENU_GROUP_REMOVE_CACHED_FILE = 19;

    /**
     * Shared by every instance of the activity. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Delivers the service, ringtone and playlist-manager broadcasts inside the process. onStart
     * registers the receivers on it and onStop removes them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list the rows show. It can be replaced by the manager's broadcasts or by the service's
     * own instance in onServiceConnected, so code must not keep an older reference to it.
     */
    private Playlist playlist;

    /**
     * Control views are looked up lazily. onStop resets titleView and seekBar to null, and
     * playTrack also resets titleView, so the next use finds them again in the layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One Toast reused by showToast and created on first use.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item whose action view is swapped for a spinner. It is null before the
     * options menu exists and whenever the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it
     * once refreshItem is found, and it survives recreation under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * True while the track-info dialog is up. It lowers the playlist max age to 0 in onCreate and
     * tells onPrepareDialog to fill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Set when a configuration-change instance is retained, and cleared again in onPause.
     */
    private boolean retainInstance;
    /**
     * Derived from the track type and file arrays by Playlist.isExpandable. It decides whether
     * onCreate loads a saved file, whether onRestart reloads or expands, and whether onStop saves
     * the list.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. refreshList or
     * onServiceConnected consumes it by playing track 0 once.
     */
    private boolean startPlayback;

    /**
     * -1 means not yet resolved. onCreate asks AppInfo for the name resource, which the share
     * actions use as fallback text.
     */
    int appNameResId = -1;

    /**
     * Last toolbar swatch colour, also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Tints for the control icons and time texts. applyThemeColors replaces both start values, and
     * the inactive tint marks shuffle and repeat while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Feature switches, checked both when the row menu is built and again when an item is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action stays in the toolbar with its icon. When false, the share item
     * is removed from the options menu.
     */
    private boolean shareInMenu = true;

    /**
     * Carry the pending sound type (1 to 3) and the row position through the confirm dialog, the
     * permission request and the write-settings screen. -1 means nothing is pending, and each
     * denial, cancel or permission result resets both.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    /**
     * The next visibility the blinker applies to the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run there and can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index asked for by the launch intent's "AutoPlayTrack" extra, or -1. It is read on a
     * fresh launch only and takes priority over startPlayback.
     */
    private int autoPlayTrack = -1;

    /**
     * Listens for SetRingtoneService's done and error broadcasts while the activity is started.
     * onStart registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors service broadcasts into the control bar. Each broadcast is dropped while the service
     * is on another playlist, so this screen keeps its idle controls instead of showing another
     * list's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
                intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on an unknown name and on a null name, so the service has to
                // send the STATE extra holding one of these constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: its title is shown, the pause button appears, and
                    // the seek bar and elapsed time go back to the start.
                    case Preparing:
                        if (audioService != null) {
                            // set title
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls sets the seek bar maximum from the service's duration and
                        // starts the once-a-second progress polling.
                        updateControls();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    // Paused keeps the position but flashes the elapsed time to show that playback
                    // is on hold.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast after a restart finds the
                        // bar again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the "no
                        // track" text, so that text stays once it is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is in the same unit as the seek bar maximum, which updateControls sets
                // from the service duration. A missing extra moves the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows "no track". When the service is already stopped and
                // the title shows real text, the new text becomes an empty string. For example, a
                // title change arriving after stopping "Song A" leaves the title blank rather than
                // showing the new name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.soltevo.aghany_husa.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String message = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * audioBinding is set when bindService is called, and audioBound is set once the connection
     * arrives. onStop unbinds if either is set, and onStart binds only when both are false.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Receives the AudioService instance, then brings the service's playlist, the launch autoplay
     * request and the mode indicators into line with this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose `serviceRef` holds an AudioService. The result
            // is null-checked below before use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // audioService must be set before updateControls, which reads the duration, position
            // and playlist from it.
            audioBound = true;
            updateControls();

            // A track left paused on this list starts the blinking time label again, because no
            // Paused broadcast arrives for a pause that happened while the activity was away.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service gets this list without auto-resume. A service on the same list
            // keeps its own instance, which becomes `playlist` and the adapter's list, so the
            // shown current index and player state are the service's. A service on another list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Launch requests wait for the binding because playing needs the service.
                // `autoPlayTrack` wins over `startPlayback`. As in `refreshList`, either plays
                // only if the service is stopped, or is paused on a different list. Both are
                // cleared so a later rebind does not start playback again.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }

            // The indicators are redrawn from the saved preferences now that the service exists.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. playTrack checks it and binds again on the next play.
            audioBound = false;
        }
    };

    /**
     * AudioCacheService instance received through cacheConnection. While it is null, the download
     * and remove menu actions fall back to sending intents to the service class.
     */
    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean cacheBound;

    /**
     * Connection to AudioCacheService. On connect it keeps the instance, selects the shared cache
     * file and then merges this activity's saved cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Select cache file and load from cache.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio565267_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the bound flag and cacheApi are both cleared.
            cacheBound = false;
            cacheApi = null;
        }
    };

    private AudioCacheApi cacheApi;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles Audio565267_PlaylistManager results. A loaded or expanded list replaces `playlist`,
     * a load that finds no list triggers an expansion from resources, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The sync decision is taken before `playlist` is replaced, because `isSamePlaylist` has
                // to compare the service's list with the list shown until now. The service adopts
                // the new list only if it had no list or was playing the old one. A service
                // playing some other playlist is left alone.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences and are written into the new list, so a list
                // read from a file cannot override the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565267_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are copied into the new list before
                    // refreshList draws it, so the row of the playing track is marked straight
                    // away.
                    syncServicePlaylist(newPlaylist);
                    refreshList();
                    updateShuffleAndRepeat();
                    // The freshly loaded list is written back through the manager, which also
                    // receives it as its current list.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // The same blink restore as in onServiceConnected, for a list loaded while
                    // playback is paused.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The list is rebuilt from resources instead. The answer comes back as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like PLAYLIST_LOADED, except that no save is sent, because the expand
                // request already asked the manager to save after expanding, and the controls are
                // not refreshed. The spinner stops even when the manager holds no list.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565267_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(newPlaylist);
                    refreshList();
                    updateShuffleAndRepeat();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. Only ERROR_EXPANDING has an effect: it stops
                // the spinner started by expandPlaylist.
                String statusName = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Running cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Routes the control-bar buttons. Play, pause and stop go to AudioService as intents and need
     * the service bound. Previous and next only move this list's current row while the service
     * plays something else. Shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // The service is always given this list first, so play starts here even if the
                    // service was on another playlist. With no list, track 0 is asked for.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // Without playback on this list, previous and next only move the highlighted row.
                // The next press of play then starts from that row through getCurrentIndex.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so each press switches between the
                // two modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set. The other cases reset the
     * drawable as well.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = Audio565267.this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            Audio565267.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            Audio565267.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, saves it and shows an optional toast.
     * Going back to SEQUENTIAL only changes the flag, and neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // save in playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only if `hasSameOrder` says it differs from ours. A
            // list shared with the service is not reshuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // update the UI
        updateShuffleIndicator(mode);

        // save shuffle mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show message if not null
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own drawable. ALL_TRACKS uses the plain icon and differs
     * from OFF only in its active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            Audio565267.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            Audio565267.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            Audio565267.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeAttributes.getColor(Audio565267.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            Audio565267.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is given to the service itself rather than to the service's
     * playlist, and it is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // save in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // save in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update the UI
        updateRepeatIndicator(mode);

        // save repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        //  show message if not null
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Polls the service's position once a second while it plays, posting itself on the seek bar.
     * Once the service stops playing the chain ends until updateControls posts it again. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The label is forced visible because the blinker may stop in its hidden phase.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the elapsed-time label on each tick. A Paused broadcast starts it and stopBlink ends
     * it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each added item carries the row position as its item id, which onContextItemSelected reads
     * back. An invalid position adds nothing, and a row without an item gets a generic header and
     * no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone radio.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Taps at negative positions are ignored. Any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The view is looked up on first use and then kept.
     */
    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Values shown in the track-info dialog. showTrackInfo fills them, and onSaveInstanceState
     * saves them under the "TrackInfo..." keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. While it is non-null, onCreate asks for a playlist max
     * age of 0. It is saved under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch. Cancelling the waiting dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL of a stream whose HTML is not fetched again. isDifferentHtml compares against it.
     * volatile makes a write from one thread visible to reads on another. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * A null URL counts as not different, so a stream without a URL is shown with empty stream
     * info.
     */
    private boolean isDifferentHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Starts the given row. The index is set on this list first and the list is handed to the
     * service, so the service plays from this list's position. For example, tapping row 3 sets
     * index 3 and sends TRACK_INDEX 3. If the adapter has no item there or the service is unbound,
     * nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            // Must be non-null for play command to work
            audioService.setPlaylist(playlist);

            // Indicate not to start automatically
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Now start play
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;   // forget previous control
            // When unbound, the play intent is also used to bind, and updateControls then runs
            // from onServiceConnected.
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so that list is set
     * before the SAVE intent starts the manager.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soltevo.aghany_husa.Audio565267.PlaylistManager.action.SAVE", null,
                this, Audio565267_PlaylistManager.class);
        saveIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
                "Audio565267_playlist.json");
        Audio565267_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a list built from only the id, modes and owner class, then hands it
     * the four resource arrays to fill the list from. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soltevo.aghany_husa.Audio565267.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio565267_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio565267/playlist_1005635_865048_565267";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio565267_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio565267_track_files);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio565267_track_titles);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio565267_track_descriptions);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio565267_track_types);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
                "Audio565267_playlist.json");
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * A service without a list simply receives the new one. If the service's list is the old
     * `playlist`, only the player state is copied over. If it is a different playlist from the new
     * one, the method returns and the service keeps its list. Otherwise the new list first takes
     * the service's current index, then its state, and becomes the service's list with start
     * position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Carry the service's current track and playback state over to the new playlist
        // and hand the new playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if the item there is the
                    // one the service is actually playing. If not, the service's current item is
                    // looked up in the new list, first as the same item and then by URI. If it is
                    // found nowhere the index becomes -1, `isValidIndex(-1)` fails, and the new list
                    // keeps its own index.
                    int thisCurrent = servicePlaylist.getCurrentIndex();
                    if (thisCurrent == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(thisCurrent),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            thisCurrent = newPlaylist.indexOf(serviceCurrent);
                            if (thisCurrent == -1) {
                                thisCurrent = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            thisCurrent = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(thisCurrent)) {
                        newPlaylist.setCurrentIndex(thisCurrent);
                    }
                }
                // Copied so the rows can mark the playing or paused track straight away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes. The list scroll row and
     * player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soltevo.aghany_husa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences default to OFF, and enum valueOf never returns null, so the playlist and service
     * fallbacks run only when getPrefs returns null. A stored name unknown to the enum throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row. NO_POSITION, which is -1 when no row is fully visible, is
     * stored as 0. Nothing is saved before the layout manager exists. `playerState` must be
     * non-null when a playlist exists.
     */
    private void savePrefs() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service is unbound or there is no list. Otherwise isSamePlaylist decides
     * whether the service's list is this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the new list. It then
     * restores the saved first visible row and serves any pending autoplay request from the launch
     * intent.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio565267));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row saved by savePrefs in onPause or before a refresh. It is 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending autoplay request plays only if the service is stopped, or is paused on a
        // different list. A track paused on this same list is not replaced by the request. The
        // request is consumed either way. If the service is not bound yet, the request stays set
        // and `onServiceConnected` plays it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayback = false;
            } else if (startPlayback) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                startPlayback = false;
            }
        }
    }

    /**
     * Stores the pending type and row before asking, so onActivityResult can continue after the
     * settings screen. Cancelling the dialog or pressing its negative button drops the request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                settingsIntent.setData(Uri.parse("package:com.soltevo.aghany_husa"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Stores the request, then either asks for the storage permission, first showing an
     * explanation if the system says one is due, or, when the permission is already held, sets the
     * sound at once and clears the pending values. A request sent to the system ends in
     * onRequestPermissionsResult.
     */
    private void setAsWithStorage(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingPosition = position;

        // Permission check.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is taken from pendingRequest, which
                                        // still equals the code given to setAsWithStorage unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio565267.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation need to be shown to the user.
                // Simply request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index with an item, not a live
     * stream, and a phone radio unless the type is notification or alarm. The first failing check
     * shows a toast. For example, on a device without a phone radio a ringtone request only
     * toasts, while an alarm request for the same track starts SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position); // item may be null here
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio565267.this, SetRingtoneService.class);
                            intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio565267.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio565267.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio565267.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio565267.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio565267.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void updateShuffleAndRepeat() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so there is no
     * runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasPhone() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types used here are accepted. Any other type throws.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * While the menu item does not exist yet, the request is stored in progressPending and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending too keeps a later menu build from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * statusText is stored even when the view is not found, because the Stopped and now-playing
     * handlers compare it and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pause button shows only when `playing` is true and the service is on this list. In every
     * other case the play button shows instead.
     */
    private void updatePlayControls(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the seek bar in the layout again on each call. If the service plays this list, it
     * syncs the maximum, position, times, title and seek listener with the service. Otherwise it
     * resets everything to the idle "no track" state.
     */
    private void updateControls() {
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Before the track is prepared no duration or position is asked for. The bar stays at
            // 0 but stays enabled.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only when none is known yet or the
                // current one is the "no track" text, so a message shown by the ERROR broadcast is
                // kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // -1 means the duration is unknown and is shown as "0:00".
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean touched) {
                    // Only user drags seek, because progress set by code arrives with touched
                    // false. A drag still updates the time label while the service plays another
                    // list, but no seek is sent then.
                    if (touched) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // The buttons follow the service's actual playing flag, so a prepared but paused track
            // shows the play button.
            updatePlayControls(audioService.isPlaying());
        } else {
            // With another list playing, or no service, the bar is disabled so drags cannot seek.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Rows are redrawn to match the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * -1 means no colour was given. The active colour then comes from the toolbar theme's primary
     * text colour, or keeps its start value when there is no theme. The inactive colour takes the
     * theme's secondary text colour and falls back to the active one. Play, pause, previous, next
     * and the texts get the active colour, while shuffle and repeat get the inactive one until
     * their indicators repaint them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // Use default active color if no theme.
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.resolveStyle(this, themeResId));
            }
        } else {
            // override default active color
            activeColor = accentColor;
        }

        // by default inactive defaults to active color.
        inactiveColor = activeColor;

        // if theme, use a contrast color for inactive
        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.resolveStyle(this, themeResId), activeColor);
        }

        ImageView image;
        image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`. A back press or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog styledDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        styledDialog.show();
    }

    /**
     * One Toast is reused, so quick presses replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets up the control bar and the list, restores the saved dialog and title state, reads the
     * launch autoplay request, then builds or requests the playlist. Binding and receivers come
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565267_activity_title);

        // The stub's layout is inflated in place. If inflation yields nothing, the stub is hidden.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Create the recycling list custom row layout view
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain the recycler. Adapter changes do not resize the view itself,
        // which lets it skip a full layout pass.
        recyclerView.setHasFixedSize(true);

        // Choose and set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // The keys match those written by onSaveInstanceState. A restored title is shown at once,
        // so an error or blank title survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was running before recreation is started again once
            // onCreateOptionsMenu finds the refresh item.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Startup intent may include new track to play
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The track is asked for on a fresh launch only, like `startPlayback` below.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A relaunch from the notification only shows the screen and does not start playback.
        // Recreation, for example after rotation, does not start it either.
        startPlayback = savedInstanceState == null && !fromNotification;

        // If the manager is not already working, an expandable list is loaded from its saved file
        // and a fixed list is built straight from the resources. Max age: 24 hours. It stays 0
        // while track info is shown or pending.
        if (!Audio565267_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565267_track_types,
                    R.array.Audio565267_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Use saved copy of original if possible, reload when track info is involved.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && trackInfoItem == null) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A fixed list is built from four parallel resource arrays and shown at once,
                // without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio565267/playlist_1005635_865048_565267";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio565267_track_files,
                        R.array.Audio565267_track_titles,
                        R.array.Audio565267_track_descriptions,
                        R.array.Audio565267_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable and refresh flags are derived again. After
            // recreation the saved ones are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio565267_track_types,
                        R.array.Audio565267_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps the spinner visible on the new instance.
            if (Audio565267_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // Until then, the playlist the manager already holds is shown.
            playlist = Audio565267_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
        }

        // Let the system know we want to be able to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any ads in the header.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // AdManager fills the header ad layout.
        AdManager.loadContentAd(this, adLayout);

        // Get latest device rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The theme defaults come first. onToolbarSwatchReady may later replace them with the
        // swatch colours.
        applyThemeColors(-1);
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The keys have to match the reads in onCreate. The dialog's scroll offset is read from its
     * live view only while the dialog is showing. Otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private String statusText;

    /**
     * Cancels any running metadata fetch and drops the item and service references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Supplies audio_main as the layout. The views onCreate looks up live in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means there is no toolbar colour. The control colours are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings AudioCacheService records into line with the playlist and with what the service
     * plays. It returns whether any record changed, so onPostExecute redraws the rows only then.
     * `activity` must be set before execute, and doInBackground reads its fields on the worker
     * thread.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio565267 activity;

        @Override
        protected final Object doInBackground(Object[] object) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkChecker.isAvailable();
                boolean onNetwork = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    AudioItem current;
                    // A row counts as current only when the service plays this list and the row's
                    // item matches the service's current item.
                    boolean currentOnThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentOnThisList) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getPath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only when downloads are allowed, the
                                // item is cacheable and it is not a live stream.
                                if (onNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else {
                                    // A record left as playing or streaming is set to stopped
                                    // unless it belongs to the track the service is on.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!currentOnThisList || !currentItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record then follows the service: streaming or
                            // playing while it plays, paused while it is paused, and unchanged
                            // while it is stopped.
                            if (currentOnThisList && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download records are checked.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getPath(cacheItem.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled run, or one without changes, leaves the list as it is.
            boolean changed = (Boolean) object;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.soltevo.aghany_husa.Audio565267.PlaylistManager.action.LOAD", null,
                this, Audio565267_PlaylistManager.class);
        loadIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME",
                "Audio565267_playlist.json");
        loadIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Back from the background, an expanded list is expanded again from resources. A saved list is
     * reloaded if no older than 24 hours (DateUtils.DAY_IN_MILLIS).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            // Any other status leaves the list untouched.
            PlaylistStatus status = Audio565267_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The same 24-hour age limit as in `onCreate`.
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * savePrefs runs on every pause, so the scroll row and player state are stored before the
     * activity may be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePrefs();
        retainInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // When the manager is already saving or expanding, its own save covers the list.
        if (playlistExpandable && !Audio565267_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioBound || audioBinding) {
            // A bind still in flight is released too.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Once the receivers are removed, broadcasts sent while the activity is stopped are
        // missed. updateControls in onStart reads the service state again instead.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // forget so these will be retrieved next time from layout
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * refreshItem is captured here so startRefreshAnimation can swap its view. A spinner that was
     * asked for earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for lists that can be expanded again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the saved modes each time the menu opens. An unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem group = menu.findItem(R.id.shuffle_mode);
        if (group != null) {
            SubMenu shuffleMenu = group.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem child = shuffleMenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        group = menu.findItem(R.id.repeat_mode);
        if (group != null) {
            SubMenu repeatMenu = group.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem child = repeatMenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items leave `handled` false, so after the mode changes they are passed on to the
     * superclass too. The repeat items count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll row is saved first, so refreshList can restore it after the new
            // expansion.
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // If the service has a prepared track, the text is "listening to" its title plus
                // its URI when shareable. Otherwise it comes from this list's current row. If it
                // is still empty, the app name is used. For example, title "Song" with a shareable
                // URI gives the listening_to text for "Song", a space and the URI.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    text = "";
                } else {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            boolean ancestorHandled = super.onOptionsItemSelected(item);
            if (ancestorHandled) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The analytics title is the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565267_activity_title);
    }

    /**
     * Reloads the header ad into the same layout onCreate used, after the superclass's
     * delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds "Title (artist, album, year)" from only the parts present, adds the URI when it is
     * shareable, and wraps the result in the listening_to string. For example, title "Song", album
     * "Best", year "1999" and no artist give "Song (Best, 1999)". With no title the URI alone is
     * used. With neither, an empty string is wrapped.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {    // one part is enough
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Managed dialogs are created once per id and reused, so their content is filled in
     * onPrepareDialog on every show. removeDialog discards one so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return trackInfoDialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait aborts the fetch and discards the dialog, so the next
                // request gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For track info, artist, album, year, stream details and description each show with their
     * heading and divider only when non-empty. The title always shows and falls back to "no
     * title". For the waiting dialog, a fetcher is chosen for the item and started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading, line;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the description has been
                            // laid out.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Leave message text unchanged
                final AudioItem item = trackInfoItem;
                // A live stream gets an HTML fetch, unless its URL equals lastBadHtml, in which
                // case empty stream info is shown at once. An asset is opened from the playlist
                // folder, and any other item is read by URL. A null item posts an error runnable.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.uri)) {
                            trackInfoItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new MetadataLoadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {     // not a stream
                        trackInfoItem = item;
                        TrackInfoListener infoListener = new TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask metaDataTask = new AssetInfoTask(infoListener);
                            trackInfoTask = metaDataTask;
                            try {
                                String file = item.uri;
                                String folderPath = playlist.folder;
                                // For example, folder "audio" and uri "a.mp3" open the asset
                                // "audio/a.mp3". A null or empty folder uses the uri alone.
                                if (folderPath != null && !"".equals(folderPath)) {
                                    file = folderPath + "/" + file;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(file);
                                metaDataTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // reset runnable is posted.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ResetTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state, then on the handler's thread closes the waiting dialog, fills the
     * track-info fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog copies them into views.
     * Artist, album and year are always cleared here, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with StreamInfo.empty(). Null or matching info shows
                    // the item title with no stream details.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder text = new StringBuilder();
                        // With a stream title, the title becomes the item title, a blank line,
                        // then the stream title: "Radio" and "Now: Song" give three lines, with
                        // the middle one empty.
                        if (streamInfo.getStreamTitle().length() > 0) {
                            text.append(item.title).append(lineSeparator)
                                    .append(lineSeparator).append(streamInfo.getStreamTitle());
                        } else {
                            text.append(item.title);
                        }
                        trackInfoTitle = text.toString();
                        text.setLength(0);
                        // Any non-zero `status` value counts as online.
                        text.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        trackInfoShoutcast = text.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * The item id is the playlist position set in `onCreateItemContextMenu`. Id -1 and unknown groups
     * go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int position = itemId;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Sets the item and shows the waiting dialog. onPrepareDialog then starts the
                // fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // The write-settings check comes first. The storage permission and the actual
                // sound change follow in setAsWithStorage, possibly after the settings screen.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStorage(RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStorage(NOTIFICATION_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStorage(ALARM_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                // The share text for the row comes from getNowPlayingText, with the app name as
                // fallback.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Downloads the track and gives the cache a PendingIntent that plays it when done.
                // The play intent carries the row, playlist id, manager action prefix, title and a
                // pending load intent so the service can reload this list. Fresh IdGenerator
                // request codes keep both PendingIntents apart from earlier ones, since
                // PendingIntents with equal request codes and matching intents are shared
                // regardless of extras.
                case MENU_GROUP_CACHE_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.nextId();
                            Playlist lastUsedPlaylist = playlist;
                            String title = audioItem.title;
                            // Download the track and start playback when the download completes.
                            Intent autoplayIntent = new Intent("com.soltevo.aghany_husa.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoplayIntent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                            if (lastUsedPlaylist != null) {
                                autoplayIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID",
                                        lastUsedPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio565267_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.soltevo.aghany_husa.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio565267_PlaylistManager.createLoadIntent(this,
                                    "Audio565267_playlist.json");
                            autoplayIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestId, autoplayIntent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String fromUri = audioItem.uri;
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent carrying the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(fromUri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", fromUri);
                                    downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // The same download, without autoplay.
                case MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(fromUri);
                            } else {
                                Intent intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", fromUri);
                                intent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is playing from this list. Any
                // other row does nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the playing row the service also seeks to 0. For any row, the cached
                // progress of its URI is reset when the cache service is bound. The rows are
                // redrawn only when something changed.
                case MENU_GROUP_RESET_TO_START:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (current) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_REMOVE_CACHED_FILE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * An empty result array, as for a cancelled request, counts as denied. The pending values are
     * cleared after any result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * The permission is checked again instead of trusting resultCode. If it is granted, the
     * remembered request goes on to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPosition != -1) {
                    setAsWithStorage(pendingRequest, pendingPosition);
                }
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds AudioService with a START intent unless it is bound or binding, registers the three
     * receivers if they are absent, and refreshes the controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound) {
            if (!audioBinding) {
                audioBinding = true;
                Intent startIntent = new Intent("com.soltevo.aghany_husa.audio.action.START",
                        null, this, AudioService.class);
                startIntent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then
                // finishes the setup.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.aghany_husa.Audio565267.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the connection arrives this shows whatever state the last known service reports,
        // or the idle state. onServiceConnected calls updateControls again.
        updateControls();
    }
}
