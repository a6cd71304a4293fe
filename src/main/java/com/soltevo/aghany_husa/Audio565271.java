/*
 * An Android activity that lists a fixed set of tracks and controls their playback through a bound
 * AudioService. It sends commands to the service as startService intents and follows the service
 * through local broadcasts. onCreate either builds the playlist directly from array resources or
 * asks Audio565271_PlaylistManager to load or expand it; the manager's broadcasts later swap the
 * result in and hand it to the service. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so every call that needs the service checks audioService
 * for null. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's playlist and the service's. A per-row context menu sets sounds after permission
 * checks, shares tracks, drives the cache service and opens a metadata dialog filled by background
 * tasks.
 */
package com.soltevo.aghany_husa;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.soltevo.aghany_husa.Playlist.RepeatMode;
import com.soltevo.aghany_husa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows and plays the Audio565271 playlist.
 */
public class Audio565271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached, passing the literal "material".
     */
    private static NavigationHelper parentResolver = new NavigationHelper();

    /*
     * Public constants
     */
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
     * runs on every showDialog. For the gather-data dialog, onPrepareDialog is where the metadata
     * fetch starts, so showing that dialog is what starts a fetch.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GATHER_DATA = 3;

    /*
     * Request codes for permission requests
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * With the ringtone code above, each of these three codes is both the runtime permission
     * request code and the choice of sound. onRequestPermissionsResult and setSoundWithPermission
     * map them back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and, if
     * settings can now be written, continues the pending sound request. Its value does not clash
     * with the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /*
     * Instance variables
     */
    private int controlsColor;
    /**
     * The last text passed to setTrackTitle, stored even when the title view is missing. It is
     * saved and restored across recreation. Several places compare it with the no_track string to
     * decide whether a real title is showing, for example before a stopped player blanks the
     * title.
     */
    private String statusText;

    // Saved instance state bundle keys
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. A key renamed on only
     * one side loses that value after recreation. The GettingTrackInfo key holds the parcelable
     * trackInfoItem, and its presence alone tells onCreate that a metadata fetch was under way.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * The scroll offset is stored only while the info dialog is open, so onCreate's getInt default
     * of 0 applies in every other case.
     */
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * The resource id of the app name, resolved once in onCreate; -1 means not yet resolved. The
     * share paths use it for the listening_to fallback when nothing else could be described.
     */
    int appNameResId = -1;
    /**
     * A sound request waiting on a permission answer, held as the request code and the playlist
     * row index. Both are -1 when nothing is waiting. They are set together by
     * setSoundWithPermission or requestWriteSettingsPermission and cleared together when the
     * request is answered, declined or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queuing a second one.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces both from the toolbar
     * theme in onCreate, and again from the toolbar swatch, before the shuffle and repeat icons
     * are tinted.
     */
    private int onColor = 0xDFFFFFFF;
    private int offColor = 0xDFFFFFFF;

    // Set while the activity is being recreated for a configuration change
    private boolean configChanging;

    /**
     * Assigned in onCreate. playTrackAt, refreshPlayerControls and the receivers call getAdapter
     * on it directly, so none of them may run before onCreate has set it.
     */
    protected RecyclerView recyclerView;

    // Layout manager for RecyclerView
    protected LinearLayoutManager layoutManager;

    /*
     * The refresh menu item. Its action view is toggled while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that a refresh spin was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner once it finds the refresh item, and startRefreshSpin
     * clears the flag once the item is there. The flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True only for expandable playlists. When it is false, onCreateOptionsMenu removes the
     * refresh item, and refreshMenuItem stays null so spin requests only set the flag above.
     */
    private boolean needRefreshAction;

    /*
     * These are for showing the track information dialog.
     */
    boolean showingTrackInfo;

    // Asynchronous task for getting track metadata
    TrackInfoTask trackInfoTask;

    // The track item being used to gather data.
    AudioItem trackInfoItem;

    // Track information dialog instance variables
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. fillTrackInfo and the tag listeners set them, and
     * onPrepareDialog reads them. A null or empty optional field hides its row, heading and
     * divider. All six are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is 0 when showTrackInfo opens the dialog. After recreation it is the offset read from
     * the scroll view in onSaveInstanceState, so the description reopens where it was left.
     */
    int trackInfoScrollY;

    // HTML page most recently found not to contain metadata
    volatile String lastBadHtml;

    /**
     * Whether the track resources need Audio565271_PlaylistManager to build the list. On a fresh
     * start it is decided from the resources. After recreation it comes from saved state, unless
     * the manager is idle, in which case it is decided again. onRestart and onStop use it to
     * reload or save the playlist file.
     */
    private boolean playlistExpandable;

    /*
     * Receives broadcasts from the playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /*
     * AudioServiceReceiver is the Broadcast Receiver for receiving messages
     * from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart and dropped in onStop, like the other two receivers. Its handler
     * reacts to neither result.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist shown by this activity
    private Playlist playlist;

    /**
     * All three receivers register with this manager, so they only get broadcasts sent through
     * LocalBroadcastManager inside this app process. It is set first in onCreate, before onStart
     * needs it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheApi cacheApi;
    private CacheSyncTask cacheSyncTask;

    /**
     * autoPlayPending asks for track 0 to play once both the playlist and the service are ready.
     * autoPlayTrack, when 0 or more, names a specific row and wins over autoPlayPending. Whichever
     * of onServiceConnected or refreshPlaylistView first finds both ready consumes and clears
     * them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Views looked up lazily by their setters. onStop drops seekBar and trackTitleView, so the
     * next refresh looks them up again with findViewById.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Interface to the audio service
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only if neither is set, and onStop unbinds if either is
     * set and then clears both, so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Interface to the audio cache service
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /*
     * Context menu options
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Like the ringtone flag above, each of these flags controls one context menu entry in
     * onCreateItemContextMenu. onContextItemSelected checks the flag again before acting, so
     * turning one off also blocks its action.
     */
    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    // Show the share action in the options menu
    private boolean shareActionVisible = true;

    /*
     * Time blinker, used while playback is paused
     */
    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so the elapsed time
     * flashes while playback is paused. Nothing happens until setCurrentTimeText has looked the
     * view up. stopTimeBlink stops the blinker and leaves the view visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // The flag holds the state to apply on the next tick, so successive ticks
                // alternate between visible and invisible.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Handler to the UI thread
    private final Handler handler = new Handler();

    /**
     * The display rotation read once in onCreate; it stays -1 if the display is unavailable.
     */
    private int displayRotation = -1;

    // Service connections

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // The binder carries a reference to the service whose get() may return null. The steps
            // below check audioService for null, but serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI
            refreshPlayerControls();

            if (audioService != null) {

                // If playback of this playlist is paused, start the blinking.
                if (isPlayingPlaylist()) {
                    // The time blinks only if the service is paused on this activity's playlist. A
                    // pause on another playlist leaves the time steady.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {

                /*
                 * Let service know which playlist to play from
                 */
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist with the same identity, its
                // object replaces the activity's copy, so the list and the service share one
                // object and its current index. A non-empty playlist that is not the same is left
                // alone. A missing or empty one is replaced with this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps the shuffle order and current index
                        // the service is using, and the adapter is pointed at that same object.
                        playlist = servicePlaylist;
                        // Each hand-off to the service also resets its start position to 0 and
                        // turns auto resume off, the same pair of calls that the other hand-offs
                        // make.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Runs only after the playlist has been settled above. An explicit track index
                // beats the first-track default. As in refreshPlaylistView, either plays only when
                // the service is stopped, or paused on a different playlist. Both flags are
                // cleared so that refreshPlaylistView does not play again.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
                // For example, a fresh start with AutoPlayTrack 3 and a stopped service plays row
                // 3 and then clears both flags. The later refreshPlaylistView then sees -1 and
                // false and returns before playing anything.
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes on every connection, since an adopted
            // service playlist may carry its own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy or
            // the next connection replaces it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            // The service's data file is selected first, and this activity's own cache file is
            // then merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            // Load data and start more updates
            cacheService.loadAndMerge("Audio565271_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a click on a
        // row being removed plays nothing.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-row menu. Each item's id carries the row position and its group id
        // carries the action, and onContextItemSelected switches on the group. Nothing is added
        // for a null playlist or an index that is not valid.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            // The track info entry needs an item to describe, so it is added only when the row has
            // one; otherwise a generic header title is used.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. hasTelephony returns true when there is no
            // TelephonyManager, so only a device that reports PHONE_TYPE_NONE loses the entry.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this activity's playlist to the service and asks it to start at the
        // playlist's current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Commands reach the service as startService intents that use the action names the
                // service reports and target its own class.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it is on this playlist.
            // Otherwise the activity moves its own current index and redraws the list, which moves
            // the marked row without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with a confirmation toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast that names each new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565271_activity_title);

        // Inflate the music controls.
        ViewStub stub = findViewById(R.id.music_controls);
        // The music controls are inflated from a stub. With setInflatedId(NO_ID) the inflated root
        // keeps whatever id its own layout gives it.
        if (stub != null) {

            // Specify the layout to inflate
            stub.setLayoutResource(R.layout.music_controls);

            // Inflate the layout
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the onClick callbacks
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Play and pause are both wired here, and updatePlayPauseButtons makes exactly one of them
        // visible at a time.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
        // the view's own size, so item changes need not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // Becomes true when a saved trackInfoItem shows that a metadata fetch was under way.
        // Together with showingTrackInfo, it makes the playlist load below pass a maximum age of
        // 0.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            // Only the item being described survives recreation, not its task. Showing the
            // restored gather-data dialog runs onPrepareDialog, which can start the fetch again.
            trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);

            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // A restored title is shown at once, before the service reconnects and refreshes the
            // controls.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // The requested track index counts only on a fresh start. After recreation it is -1,
            // so a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playing the first track is armed only on a fresh start that did not come from the
        // notification. The AUTO_PLAY_TRACK index is read on a fresh start only and is checked
        // before this flag.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent. The activity
        // shows the manager's last playlist, if it has one, and waits for the manager's broadcast.
        if (Audio565271_PlaylistManager.isLoadingOrExpanding(this)) {

            // Only decide whether the playlist is expandable on the initial start of the activity.
            if (savedInstanceState == null) {
                // On a fresh start, expandability is worked out from the resources. After
                // recreation, the saved value stands.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio565271_track_types, R.array.Audio565271_track_files);
                needRefreshAction = playlistExpandable;

            }

            // Start the refresh indicator if the playlist is being expanded, even after configuration restart
            if (Audio565271_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists this only sets startProgressWhenActionReady, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshSpin();
            }

            // Until the manager's broadcast arrives, the playlist it already holds is shown.
            playlist = Audio565271_PlaylistManager.getLastPlaylist();
            // A null last playlist leaves the list without an adapter until
            // PlaylistManagerReceiver supplies one.
            if (playlist != null) {
                refreshPlaylistView();
            }

        } else {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565271_track_types, R.array.Audio565271_track_files);

            // An expandable list always gets the refresh action and is loaded through the manager.
            // A plain list is built here synchronously and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Ask the playlist manager to load the saved playlist
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // One day is the same maximum age onRestart uses. While the track info dialog is
                // open or its data is being fetched, a maximum age of 0 is passed instead.
                requestPlaylistLoad(maxAgeMillis);
            } else {

                // Build the playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id string, so both paths describe the playlist
                // under one id.
                builder.id = "Audio565271/playlist_1005635_865048_565271";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio565271_track_files,
                        R.array.Audio565271_track_titles, R.array.Audio565271_track_descriptions,
                        R.array.Audio565271_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences, so a rebuilt list keeps the user's last shuffle
                // and repeat choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }

        }

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded; -1 remains if no default display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the on colour from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the swatch's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was found. The controls then keep their background, but
        // the text colour is still applied.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;

            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are created once per id and reused by showDialog until removeDialog
        // discards them. onPrepareDialog refills them on every show.
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill the rows and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing by the button or by cancelling both clear showingTrackInfo, so
                        // the dialog is not saved as open and reopened after recreation.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            }

            case DIALOG_GATHER_DATA: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task with
                // interruption, drops the item, and removes the dialog, so the next show builds it
                // again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // With no task running, cancelling only closes the dialog and leaves
                        // trackInfoItem as it was.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GATHER_DATA);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be open and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                String text = null;
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    // Unlike the optional rows below, the title row is not hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, divider and text only when non-empty.
                // Otherwise all three are GONE, so no bare heading remains. Album, year, the
                // trackInfoShoutcast status and description follow the same rule.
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

                        // The scroll is posted so that it runs after the new description text has
                        // been laid out. ScrollView.scrollTo clamps to the current content height,
                        // so scrolling at once could stop short.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is 0 for a fresh dialog, or the offset
                                    // restored after recreation.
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

                break;

            }

            /*
            * Start getting the track metadata
            */
            case DIALOG_GATHER_DATA: {
                // The fetch starts here rather than in onCreateDialog, so it runs on every show of
                // the progress dialog, including the reshow after recreation with the restored
                // trackInfoItem.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // Live streams get their metadata from the stream server's status page
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadHtml is not fetched again. Such a page goes
                        // straight to the dialog with StreamInfo.empty(), which fillTrackInfo
                        // turns into the title alone.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            HtmlFetchTask task = new HtmlFetchTask(new Audio565271_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            // Returns at once. The progress dialog stays up until
                            // showTrackInfo removes it.
                            task.execute(item.uri);
                            return;
                        }

                        // Page is known to have no metadata; show what we have
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    // Other tracks are read for their tags: packaged assets through a file
                    // descriptor, and anything else through its URI. The tags listener receives
                    // the result with this activity.
                    trackInfoItem = item;

                    TrackInfoListener listener = new Audio565271_TrackTagsListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset paths are relative to the playlist folder, and a null or empty
                            // folder means the URI is the asset name itself. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            String name = (folder == null || "".equals(folder)) ? uri : folder + '/' + uri;
                            task.execute(getAssets().openFd(name));
                            return;
                        }

                        catch (IOException exception) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // Audio565271_ItemInfoRunnable is posted with the item to the UI
                            // handler.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio565271_ItemInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Anything that is not an asset goes through UrlInfoTask with the item's URI
                    // string.
                    UrlInfoTask task = new UrlInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }

                if (handler != null) {
                    // No item to get information for: close the progress dialog and say so
                    handler.post(new TrackInfoErrorRunnable(this));
                }

                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are saved on every pause. refreshPlaylistView
        // restores the scroll from the same preferences later.
        savePlaybackPosition();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance, which runs after onPause
        // during a configuration change, sets it again.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks the activity as being torn down for a configuration change. The base
        // result is returned unchanged.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is outstanding, and its presence is what onCreate
        // uses to tell that one was.
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read from the view, so the restored dialog reopens at the same
        // place in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable playlist follows the manager's stored
        // status. EXPANDED rebuilds the list with expandPlaylist. SAVED reloads the file if it is
        // at most a day old. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio565271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled with interruption, and the fetch state and the
        // service reference are dropped before the base class is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted permission with a pending request moves on to
        // the storage-permission step. A refusal drops the pending request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Called when one or more permissions requested by requestPermissions() are granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        // An empty result array counts as denied. Android delivers an empty array when the
        // permission interaction is interrupted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {

            case PERMISSION_REQUEST_RINGTONE: {
                if (granted)
                {
                    // pendingItemIndex still holds the row chosen in the context menu; it is
                    // cleared only after this switch.
                    startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (granted)
                {
                    startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (granted) {
                    startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes from the base class go to it. The pending fields below are still reset in that
            // case too.
            default: {
                // Not one of ours, let the parent class handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        /*
         * The request has been answered, whether or not permission was granted.
         * Reset the pending request.
         */
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is forced into the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spin requested before the menu
        // existed starts now that the item can take an action view.
        if (needRefreshAction) {
            // Find the refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // Any case that leaves handled false is passed to the base class's onOptionsItemSelected,
        // and its answer is returned.
        switch (id) {

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // The repeat choices need a playlist. Without one they are left unhandled and go to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so the rebuilt list can scroll back to the
                // same rows when refreshPlaylistView runs after PLAYLIST_EXPANDED.
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // The share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, followed by the current item's URI when that is shareable.
                // Example: text "Song" and a shareable uri u give listening_to("Song") + " " + u.
                // Without a prepared service, the playlist's current item is described instead.
                if (audioService != null && audioService.isPrepared()) {
                    String serviceNowPlaying = audioService.getNowPlayingText();

                    if (serviceNowPlaying != null && serviceNowPlaying.length() > 0 && !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceNowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += ' ';
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing could be described, the app's name is shared through the listening_to
                // string.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the shuffle mode menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Only the radio item that matches the stored shuffle mode is checked; SEQUENTIAL
                // maps to the off item and any other mode to the on item.
                int resid = mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Select the repeat mode menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off item.
                int resid = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        resid = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resid = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        // An id of -1 means the item was not added with a row position, so the base class handles
        // it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, matching the groups onCreateItemContextMenu adds: 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
        switch (item.getGroupId())
        {
            /*
             * Set ringtone, notification sound, and alarm sound
             */

            case 1: {
                // Each sound entry first needs permission to change system settings. With it, the
                // storage-permission step follows. Without it, the user is sent to the system
                // screen, with the row kept as the pending item index.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    return true;
                }

                break;
            }

            case 2: {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                Intent intent = null;

                if (shareMenuEnabled)
                {
                    // Sharing a single row uses the same buildNowPlayingText as the options menu,
                    // with the app name as the fallback text.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }

            /*
             * Track playback and caching (play, pause, stop, download, etc.)
             */

            case 14:
            // Both groups play the row through playTrackAt, which also binds the service if it is
            // not bound.
            case 15: {
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Cancels the row's download. With no playlist, row item or cache service, nothing
            // happens, and the method still returns true after the switch.
            case 13: {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Download only, for cacheable tracks that are not live streams. Without a bound cache
            // service, the request goes to AudioCacheService as a DOWNLOAD intent with autoplay
            // off.
            case 12: {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }

                        else
                        {
                            Intent downloadIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                        }

                        return true;
                    }
                }

                break;
            }

            // Download and then play. A PLAY intent for the audio service, naming the row, the
            // playlist id and the manager prefix, is wrapped in a PendingIntent and handed to the
            // cache service with the download.
            case 11: {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // seqNum is the PendingIntent request code. PendingIntents match on the
                        // intent, ignoring extras, and the request code, so distinct codes keep
                        // each row's play intent and extras separate instead of reusing one.
                        int seqNum = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("com.soltevo.aghany_husa.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", itemId);
                        play.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            play.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX", Audio565271_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            play.putExtra("com.soltevo.aghany_husa.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio565271_PlaylistManager.createLoadIntent(this, "Audio565271_playlist.json");

                        // Lets the audio service load the playlist before playing
                        play.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // With flags 0, getService returns a matching existing PendingIntent or
                        // creates one. A null result is reported as failing to start the audio
                        // service.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, seqNum, play, 0);
                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }

                            else
                            {
                                Intent downloadIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;
            }

            // Pause applies only when the service is on this playlist and the row is its current
            // track. Otherwise nothing happens and the method returns true after the switch.
            case 16: {
                if (audioService != null && playlist != null)
                {
                    boolean playlistSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (playlistSelected)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null)
                {
                    boolean playlistSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (playlistSelected)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            // Resets a row's progress. For the service's current track it seeks to 0, and whenever
            // a cache service is bound it also stores progress 0 for the row's URI. The list is
            // redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean playlistSelected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (playlistSelected)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }

                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Removes the row's cached file, directly or through a DELETE intent to
            // AudioCacheService when the cache service is not bound.
            case 19: {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.removeCachedFile(audioItem.uri);
                        }

                        else
                        {
                            Intent deleteIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            /*
             * Track info
             */

            case 6: {
                // The row becomes trackInfoItem and the progress dialog is shown. Its
                // onPrepareDialog then starts the metadata fetch for this item.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GATHER_DATA);
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type travel in the bind intent.
            Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the AudioServiceReceiver
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, and onStop nulls them after unregistering, so
            // each start registers exactly one of each.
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

        // Create and register the SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create and register the PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set up the player controls
        refreshPlayerControls();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && (!Audio565271_PlaylistManager.isSavingOrExpanding(this))) {
            // The activity saves only if the manager reports that it is neither saving nor
            // expanding.
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind whose connection has not arrived yet is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // Release view references and stop the refresh indicator
        trackTitleView = null;
        // Views dropped here are found again by the next lookup. stopRefreshSpin also clears
        // startProgressWhenActionReady, so a stale request does not restart the spinner.
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors service broadcasts into the controls only while the service is on this activity's
     * playlist. Broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
                    intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name, so the service must send
                    // an AudioService.PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {

                        // While a track prepares, the title is taken from the service, pause is
                        // shown, and the time resets to 0:00 without blinking.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Playing: {
                            refreshPlayerControls();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        }

                        // A pause starts the time blinker, and the Preparing, Playing or Stopped
                        // states stop it again.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                        }

                        // Stopped clears the progress and, unless the title already reads
                        // no_track, blanks it to an empty string rather than no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Refresh the playlist adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                if ("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar's maximum was set from getDuration in
                        // refreshPlayerControls, so the broadcast position moves within that
                        // range.
                        int pos = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    return;
                }

                if ("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Text that arrives while the service is stopped
                    // and a real title is showing blanks the title instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.soltevo.aghany_husa.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Responds to playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded: the manager's playlist replaces the activity's, takes the stored modes, is
            // synced with the service, and is redrawn and saved.
            if ("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed from the old playlist, before it is replaced. It is true when the
                // service has no playlist or holds the one this activity had, and false when there
                // is no service at all.
                boolean playlistIsBeingServiced;

                // Whether the service has no playlist or is playing this activity's playlist
                if (audioService == null) {
                    playlistIsBeingServiced = false;
                }

                else if (audioService.getPlaylist() == null) {
                    playlistIsBeingServiced = true;
                }

                else {
                    playlistIsBeingServiced = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio565271_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The stored preference modes override whatever modes the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is written straight back, so the file carries the current modes.
                    savePlaylistToFile();

                    // A service that had no playlist, or had this activity's previous one,
                    // receives the new list and a start position of 0.
                    if (playlistIsBeingServiced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list with expandPlaylist.
                expandPlaylist();
            }
            else if ("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsBeingServiced;

                // Whether the service has no playlist or is playing this activity's playlist
                if (audioService == null) {
                    playlistIsBeingServiced = false;
                }

                else if (audioService.getPlaylist() == null) {
                    playlistIsBeingServiced = true;
                }

                else {
                    playlistIsBeingServiced = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio565271_PlaylistManager.getLastPlaylist();

                if (expandedPlaylist != null) {
                    // Take the expanded playlist from the playlist manager and update the UI.

                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsBeingServiced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand back.
                stopRefreshSpin();
            }
            else if ("com.soltevo.aghany_husa.Audio565271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");

                // Stop the refresh indicator if expanding failed
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner; load and save errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                    }

                }
            }

        }

    }

    /**
     * Syncs the cache state of each track with the playlist and the player, and refreshes
     * the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute. doInBackground reads the owner's fields from the AsyncTask
         * worker thread.
         */
        Audio565271 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean refresh = false;

            // Work is done only with both a playlist and a bound cache service; otherwise false is
            // returned and nothing is redrawn.
            if (owner.playlist != null && owner.cacheService != null) {

                // cellularOkay gates the file-existence checks and wifiAvailable gates starting
                // queued downloads.
                boolean cellularOkay = NetworkChecker.isAvailable();
                boolean wifiAvailable = NetworkChecker.isDownloadAllowed();

                AudioItem selectedItem;

                if (owner.audioService != null) {
                    // When the service is on another playlist, selected is false, so the status
                    // updates for the selected item below are skipped.
                    boolean selected = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    selectedItem = selected ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {

                        // Cancellation is checked once per row, so a cancel from onStop ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isSelectedItem = item.isSameAs(selectedItem);

                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A downloaded flag is dropped when the file check fails. A
                                // DOWNLOADED state without the flag is promoted when the file
                                // exists, or reset to NONE when it does not. Each change requests
                                // a redraw.
                                if (cacheItem.downloaded) {
                                    // Reset "downloaded" state if file doesn't exist
                                    if (!(cellularOkay && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cellularOkay && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                // Try downloading queued items and stop items that are no longer selected

                                CacheItem.CacheState status = cacheItem.state;

                                // QUEUED rows start downloading only when wifiAvailable is true
                                // and the track is cacheable and not a live stream.
                                if (wifiAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }

                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!selected || !isSelectedItem) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }

                            }

                            // Update the status of the currently selected item
                            if (selected) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing, and PAUSED while paused. Any other state leaves its
                                // cache status as it is.
                                if (isSelectedItem) {
                                    if (owner.audioService.isPlaying()) {

                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }

                                        refresh = true;
                                    }
                                    else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }

                }
                else {
                    /* audioService == null - not playing anything */
                    final int count = owner.playlist.size();
                    // Without a service, only the downloaded flags are reconciled; play states are
                    // left untouched.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Reset "downloaded" state if file doesn't exist
                                    if (!(cellularOkay && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }

                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cellularOkay && owner.cachedFileExists(cacheItem.fileName)) {
                                            owner.cacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        refresh = true;
                                    }

                                }

                            }

                        }
                    }

                }
            }

            else if (owner.playlist != null) {
            }

            // onPostExecute reads this on the UI thread to decide whether to redraw.
            return new Boolean(refresh);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw.
            if (isCancelled()) {
                return;
            }

            boolean refreshAdapter = result.booleanValue();
            if (refreshAdapter && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected void onCancelled() {
        }

    }

    /** Saves the playlist to the filesystem. */
    private void savePlaylistToFile() {
        // The playlist does not travel in the intent. It is placed in
        // Audio565271_PlaylistManager's static slot before the SAVE request starts, and the
        // manager saves what is in that slot.
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565271.PlaylistManager.action.SAVE", null, this, Audio565271_PlaylistManager.class);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565271_playlist.json");

        // Let the playlist manager know which playlist to save.
        Audio565271_PlaylistManager.setLastPlaylist(playlist);

        this.startService(intent);
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // The result comes back through the manager's broadcasts to PlaylistManagerReceiver. The
        // maximum age goes with the request, and the callers pass one day or 0.
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565271.PlaylistManager.action.LOAD", null, this, Audio565271_PlaylistManager.class);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565271_playlist.json");
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /*
     * Hands the given playlist to the audio service, keeping the current track in sync
     * with what the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when there is no service or no new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                // The comparison uses the activity's playlist field. Both callers set that field
                // to newPlaylist before calling, so it is the same list.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    // Only take over a service playlist with the same content
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item is the one the service
                    // is playing. Otherwise the playing item is looked up in the new list with
                    // indexOf, then indexOfUri. Example: the service plays uri u, which sits at
                    // row 4 of the new list, so row 4 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look for the track currently playing in the new list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied whenever the service had a playlist, so
                // savePlaybackPosition stores the service's state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return above was taken, including when the service had no
            // playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name. Otherwise the path the cache
        // service gives for the name must exist on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private boolean isPlayingPlaylist() {
        // True only with a service and a playlist that isSamePlaylist matches against the
        // service's playlist. The controls, receivers and prev/next paths depend on this check.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    private void stopTimeBlink() {
        // The blinker is stopped only once the time view has been looked up, and the view is left
        // visible so a stopped blink never hides the time.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private RepeatMode getRepeatMode() {
        // Preferences win. When they exist, the stored name is returned, or OFF if none was
        // stored, and valueOf throws on a name that is not a RepeatMode constant. The playlist and
        // service fallbacks apply only if no preferences object is returned.
        RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        // Follows the same order as getRepeatMode: the stored name or SEQUENTIAL first, then the
        // playlist, the service, and SEQUENTIAL.
        ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is used. When no row is fully visible the result is
        // NO_POSITION, which is saved as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // Save state
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save the list position and the playlist state
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    // name() is called on playerState, so the playlist must always carry a
                    // non-null state.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously on the calling thread, so the values are on disk
                // before onPause returns.
                editor.commit();
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String successMessage) {
        // Applies the mode to the service, the activity's playlist and the icon, then stores it so
        // getRepeatMode returns it next time. A null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /*
     * Returns the shared preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        // A fixed file name, so every activity that opens the same name shares these modes.
        // getPreferences, by contrast, is private to this activity.
        return this.getSharedPreferences("com.soltevo.aghany_husa.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(ShuffleMode mode, String successMessage) {
        // Turning shuffle on reshuffles the activity's list. The service's list is reshuffled as
        // well unless it already has the same order, so a list the two share is not shuffled
        // twice. With no activity playlist, the service's list is always reshuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current drawable and only changes the tint to onColor. SEQUENTIAL
            // resets the drawable and tints it offColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                case SHUFFLE:
                    color = onColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
            // and differ in tint, with the final setColorFilter deciding the colour.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = onColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startRefreshSpin() {
        // The action view replaces the refresh icon with a spinner layout. When the menu item is
        // not there yet, the request is remembered; when it is, the flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
        }
        startProgressWhenActionReady = (refreshMenuItem == null);
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as the click and context-menu listener.
        // Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565271));

        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row that savePlaybackPosition stored, or to
            // row 0 if nothing was stored.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Auto play here covers a service that connected before the playlist was ready, under the
        // same rules as onServiceConnected. Example: a stopped service with autoPlayPending set
        // plays row 0 and then clears the flag. An explicit index is cleared whether or not it
        // played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean selected = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !selected)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            }
            else if (autoPlayPending) {
                boolean selected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !selected)) {
                    playTrackAt(0);
                }
            }
            else {
                // Returns before clearing anything, since nothing was pending.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist's current index is set even when the service is missing, so the row is
            // still marked as current.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter. If the adapter has no item for the index, nothing
        // happens beyond setting the playlist index.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Send message to service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Automatically show the track title
            trackTitleView = null;
            if (serviceBound) {
                refreshPlayerControls();
            } else {
                // Without a connection, the activity binds with the play intent, and
                // onServiceConnected refreshes the controls when the connection arrives.
                serviceBinding = true;
                this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String trackDetails = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details follow the title in parentheses, comma-separated, in the order artist,
                // album, year. Example: title "Song", no artist, album "A" and year "1999" give
                // "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";

                    if (hasArtist) {
                        titleWithDetails += artist;
                        if (hasAlbum) {
                            titleWithDetails += ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleWithDetails += album;
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    } else if (hasYear) {
                        titleWithDetails += year;
                    }

                    titleWithDetails += ")";
                    title = titleWithDetails;
                }

                // A shareable URI is appended after a space; otherwise the titled text is used
                // alone.
                if (item.hasShareableUri()) {
                    trackDetails = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackDetails = title;
                }
            } else {
                // With no title, the URI alone is used. With neither, listening_to is formatted
                // with an empty string.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    trackDetails = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDetails);
    }

    private void expandPlaylist() {
        // The manager builds the tracks from the four array resources named in the extras. The
        // builder supplies the playlist's id and modes through the static slot, which must be
        // filled before startService.
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565271.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio565271_PlaylistManager.class);

        // Describe the playlist to be built from the track resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio565271/playlist_1005635_865048_565271";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Hand the playlist to the playlist manager
        Audio565271_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565271_track_files);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565271_track_titles);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565271_track_descriptions);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565271_track_types);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565271_playlist.json");
        // Asks the manager to also write the result to the same file name that the LOAD requests
        // read.
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshSpin();
    }

    private void setSoundWithPermission(int requestCode, int index) {
        // The request is recorded first, because the dialog callbacks and
        // onRequestPermissionsResult get it back only through these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // Writing the sound needs the external-storage write permission. If the user refused
        // before, a confirmation dialog explains why before the permission is requested again.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                        (
                                getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            // The request uses pendingRequestCode, so
                                            // onRequestPermissionsResult maps it back to a sound
                                            // type.
                                            case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                // Positive button - Yes / OK button
                                                ActivityCompat.requestPermissions(Audio565271.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;
                                            }

                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                            {
                                                // Stop waiting for permission request response
                                                pendingRequestCode = -1;
                                                pendingItemIndex = -1;
                                                break;
                                            }
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {

                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // Stop waiting for permission request response
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }

                                }
                        );

            }

            else
            {
                // Just ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        // Permission has already been granted, go ahead and set the sound
        else
        {

            // Determine sound type and call method to set it
            switch (requestCode)
            {

                // When the permission is already held, the request code picks the RingtoneManager
                // type. An unknown code sets nothing, and the pending fields are cleared either
                // way.
                case PERMISSION_REQUEST_RINGTONE: {
                    startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_NOTIFICATION: {
                    startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_ALARM: {
                    startSetSoundService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                // Else ignore

            }

            // Reset the pending request
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only a phone type of PHONE_TYPE_NONE
        // returns false.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startSetSoundService(int index, int soundType) {
        // Needs mounted external storage, a playlist and a valid row. Each missing condition shows
        // its own toast instead of starting SetRingtoneService.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {

            if (playlist != null)
            {
                // Get Audio item for selected index
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    // A live stream can't be set as a sound
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types used here
                        // and throws for any other.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // On a device without telephony, ringtones are refused, but notification and
                    // alarm sounds still go ahead.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setSound = new Intent(this, SetRingtoneService.class);
                    setSound.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM", item);
                    setSound.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setSound.putExtra("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setSound);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Storage is not mounted
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void applyThemeColors(int themeColor) {
        // -1 takes the on colour from the toolbar theme's primary text colour, and any other value
        // is used as given. If the theme attribute is missing, onColor keeps its current value.
        if (themeColor == -1) {

            /*
             * Get the toolbar theme attribute resource id
             */
            int attrid = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (attrid != 0) {
                int themeId = ThemeAttributes.resolveStyle(this, attrid);
                onColor = ThemeAttributes.getPrimaryTextColor(themeId);
            }

        }
        else {
            onColor = themeColor;
        }

        // offColor starts equal to onColor and becomes the theme's secondary text colour, with
        // onColor passed in, whenever the theme attribute resolves.
        offColor = onColor;

        /*
         * Get the toolbar theme attribute resource id
         */
        int attrid = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (attrid != 0) {
            int themeId = ThemeAttributes.resolveStyle(this, attrid);
            offColor = ThemeAttributes.getSecondaryTextColor(themeId, onColor);
        }

        // Play, pause, prev, next and the time texts take onColor. Shuffle and repeat take
        // offColor until their update methods recolour them by mode.
        ImageView playPauseButton = findViewById(R.id.play);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseButton = findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(onColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(onColor);
        }

        ImageView controlButton = findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(onColor);
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Same pattern as setSoundWithPermission: the request is recorded, then a confirmation
        // dialog offers the system screen for modifying settings.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // Show a dialog explaining what permission is needed
        // and what the app will do with it
        showConfirmDialog
                (
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Open the system screen where the user can allow modifying system settings
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package URI opens the settings page for this app
                                        // directly. The result returns to onActivityResult under
                                        // REQUEST_WRITE_SETTINGS.
                                        intent.setData(Uri.parse("package:com.soltevo.aghany_husa"));
                                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Stop waiting for permission request response
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Stop waiting for permission request response
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }

                        }
                );
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onDialogButtonClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Create a dialog
        AlertDialog confirmDialog = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onDialogButtonClickListener).setNegativeButton(android.R.string.cancel, onDialogButtonClickListener).setOnCancelListener(onCancelListener).create();
        confirmDialog.show();
    }

    private boolean canWriteSettings() {
        // Below API level M there is no runtime check for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is not there, so the text survives to the next
        // lookup and to saved state.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int soundType) {
        int strId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                strId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                strId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                strId = R.string.alarm_sound;
                break;
            }
            default:
                // Only the three RingtoneManager types used by this activity have names; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(strId);
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up on every call, and nothing is updated when the layout has
        // none.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The controls are enabled only when the service is on this activity's playlist.
            if (audioService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view has not been looked
                    // up, nothing has been shown, or no_track is showing. An error or stream text
                    // that is already showing stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String timeText;
                    // -1 from the service means no position is known, and it is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    progress = audioService.getDuration();

                    timeText = progress != -1 ? TimeFormat.format(progress) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop in progressUpdater, which reposts
                        // itself while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags seek, and only on this
                // playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service, or with the service on another playlist, every control resets
                // to its idle state and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Refresh the playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing on this playlist, and exactly one of play and pause is
        // visible.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);

        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isNewHtml(String url) {
        // False for null and for the URL last found to lack metadata, so only a new URL is
        // fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The first call creates the toast with empty text; later calls reuse it and set the
            // new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
     * Fills the track information fields from the item and its stream status.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String status;

        // A null info or StreamInfo.empty(), as passed by the no-metadata path,
        // yields the item's title alone and no status text.
        if (info != null && info != StreamInfo.empty()) {
            String NEWLINE = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0) {
                // The stream title goes after a blank line below the item's title; an empty stream
                // title leaves the item's title alone.
                trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Status lines: online when status is non-zero and offline otherwise, then the
            // current, peak and maximum listener counts and the bitrate, joined with the platform
            // line separator.
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE + getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE + getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        // Artist, album and year are emptied, which hides their rows in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch state is cleared at once. The dialog work is posted to the handler created
        // with the activity, which runs it on the UI thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // description starts scrolled to the top.
                    removeDialog(DIALOG_GATHER_DATA);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Runs on the UI thread about once a second while the service plays. It stops reposting once
     * playback stops, and does nothing after onStop drops seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    String timeText;

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    // Keep updating the seek bar if audio is playing

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

}
