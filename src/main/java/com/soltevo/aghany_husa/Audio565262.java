/*
 * Shows a list of audio tracks with a playback control bar and drives a bound AudioService that
 * does the actual playing. The playlist is either built at once from resource arrays or, when
 * those arrays describe an expandable list, requested from Audio565262_PlaylistManager through
 * LOAD, EXPAND and SAVE intents; the manager hands the result back through its static
 * getCurrentPlaylist and a local broadcast. Service state reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second progressUpdater. Shuffle and repeat modes live
 * in shared preferences and are copied into both the activity's and the service's playlist.
 * Long-pressing a row opens a context menu for track info, sharing, downloads and setting a
 * ringtone, notification or alarm sound after a chain of permission requests.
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

/**
 * The activity is its own click listener for the control bar and its own item and context-menu
 * listener for PlaylistAdapter, so a row tap arrives in onItemClick and a long press in
 * onCreateItemContextMenu.
 */
public class Audio565262 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getNameResId.
     */
    int appNameResId = -1;

    /**
     * Every LOAD, SAVE and EXPAND request and the load intent built for download-and-play pass
     * this same file name, so all of them read and write one stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio565262_playlist.json";
    /**
     * Handed to the cache service's loadAndMerge as soon as that service connects.
     */
    private static final String CACHE_FILE = "Audio565262_cache.dat";

    /**
     * Prefix of the shared-preferences file used by getPrefs, giving the name
     * com.soltevo.aghany_husa.AudioActivity.
     */
    private static final String PREFIX = "com.soltevo.aghany_husa.";

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, and it is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the manager must expand. When
     * true, the playlist is loaded through the manager, saved in onStop and checked again in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner start that was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can replay it once the menu is built. It is saved with the instance
     * state.
     */
    private boolean progressStartPending;
    /**
     * Null until the menu is created with needRefreshAction set. The spinner helpers change its
     * action view only while it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshList first finds both playlist and service ready clears it, so
     * track 0 is tried at most once.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Together with pendingTrackIndex, this carries one ringtone-type request across the rationale
     * dialog, the settings screen and the permission callback. -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request codes 1 to 3 are also the codes passed to requestPermissions, and each maps to one
     * RingtoneManager type in the callbacks.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * Code for the system write-settings screen, matched in onActivityResult to continue the
     * permission chain.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created in onCreate, before onStart registers receivers through it. All three receivers
     * register and unregister here, so the broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ids for the managed-dialog calls: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it every time showDialog is called.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The track-info fields below hold the dialog's contents. They are filled before
     * showDialog(TRACK_INFO_DIALOG) and written to the saved state, so an open dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. It is non-null only while a lookup is pending,
     * and its presence in the saved state tells onCreate that a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled.
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup behind the progress dialog. It is cancelled when that dialog is cancelled
     * or the activity is destroyed, and cleared once a result comes back.
     */
    TrackInfoTask pendingTask;

    /**
     * A stream status-page URL that isNewHtml compares against, so the same stream skips the
     * network fetch. Being volatile, each read sees the latest value written from any thread.
     */
    volatile String lastBadHtml;
    /**
     * One toast is reused by showToast, so a new mode message replaces the text already on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * The last text put in the title view, kept even when the view is missing. It is compared with
     * the no-track string to tell an error message apart from the empty state, and it is saved
     * across recreation.
     */
    private String statusText;

    // Controls visible when player is playing.
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * bindRequested marks a bindService call whose connection has not arrived yet. Together with
     * serviceBound it stops onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Taken from the binder in onServiceConnected. It is null before that and after onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. After connecting, it may be replaced by the service's own
     * object when both represent the same audio.
     */
    private Playlist playlist;
    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons chooses which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cancelled and cleared in onStop so it stops walking the playlist once the activity is no
     * longer visible.
     */
    private Audio565262.CacheSyncTask cacheSyncTask;

    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;

    /**
     * Both colors start as white with alpha 0xDF (223 of 255, about 87% opaque). applyThemeColors
     * replaces them: highlightColor tints active controls and normalColor tints the shuffle and
     * repeat indicators when off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the next blink will apply. It flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Each run of this runnable toggles the current-time view between visible and invisible, so
     * the time flashes. blinker.start() is called when playback pauses on this playlist, and
     * stopBlinking stops it and leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the UI thread together with the activity, so runnables posted to it run there.
     * Lookup callbacks use it to change dialogs and fields safely.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Runs the base class's delayed ad step, then fills contentAdLayout. onCreate also loads the
     * same layout once directly.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad content
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static boolean initialFlag = true;

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Asks the shared NavigationHelper whether the parent named "material" can be reached from
     * here.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Empty override, so the base class's user-leave handling is not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio565262_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return getTypeName(); }

    /**
     * The lower-cased type name with "_event" added, which here gives "audio_event".
     */
    private static String getEventName() {
        return getTypeName().toLowerCase() + "_event";
    }

    // Fixed feature switches
    private static boolean isTrackRefreshEnabled() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private int toolbarColor;

    /**
     * Connection to the playback service. On connect it takes over or seeds the service's
     * playlist, redraws the controls and carries out any pending auto-play. onStop releases it.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The service comes from the binder's serviceRef; later steps still check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first, so the seek bar, times and buttons show whatever the
            // service is already doing before any playlist change.
            updateControls();
            isDebugLogging();

            // A service already paused on this playlist gets the blinking time at once, the same
            // as a Paused broadcast would give.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // The blinker runs while paused.
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Prefer the service's playlist when it represents the same audio.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's object means the activity and the service share one
                    // playlist, so index and order changes made by either one are seen by both.
                    // The adapter is pointed at the same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Audio service had nothing. Push our playlist into it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit track from the launching intent wins over the default of track 0.
                // As in refreshList(), it plays only when the service is stopped, or paused on
                // another playlist. Both flags are cleared so a later reconnect does not start
                // playback again. When the playlist is still loading, the request stays pending
                // for refreshList().
                boolean shouldPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                if (autoPlayTrack >= 0) {
                    if (shouldPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (shouldPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preference before looking at any playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only on a
     * fresh start and reset once a playback attempt is decided.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the cache service. Once connected, the service selects its data file and
     * merges CACHE_FILE into it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILE);
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
            isCachingEnabled();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is started while the manager reports that it is saving or expanding.
            // expandPlaylist already asks the manager to save once expansion ends.
            if (!Audio565262_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop listening to service
        if (serviceBound || bindRequested) {
            // A bind still waiting for its connection is released too. bindRequested is reset
            // along with serviceBound, so onStart() binds again after the activity returns.
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister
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
        // The cached view references are dropped, so setTrackTitle and updateControls look them up
        // again after a restart. A progressUpdater that finds seekBar null stops rescheduling
        // itself.
        titleView = null;
        seekBar = null;

        // Clears the spinner and any pending start, so the spinner is not left running when the
        // activity comes back.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Any running track-info lookup is cancelled and the item and service references are
        // dropped with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a changed preference takes effect when
        // the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and connect to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // These are the five actions AudioServiceReceiver tells apart. TRACK_CHANGED is received
        // but changes nothing on screen.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManagerReceiver handles these five manager replies. LOADED and EXPANDED are
            // the two that replace the playlist.
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // UI
        updateControls();
    }

    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Preference key for the scroll position of the track list
    private static final String LIST_INDEX = "listIndex";

    /**
     * Intent extra that names a track index to play when the activity launches.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // This will set the toolbar and drawer.
        setToolbarTitle(R.string.Audio565262_activity_title);

        // Set listeners for playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The control bar is inflated from a stub. If inflation gives nothing, the stub is hidden
        // and the lookups below simply find no buttons.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in the music_controls layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button is looked up only if it is not already cached. All six control ids, including
        // shuffle and repeat, are handled by this activity's onClick.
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

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Recycler View stuff
        trackList = findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not change its own size, so item updates skip
        // a full relayout of the list.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // True when the saved state still holds an item whose lookup was interrupted by
        // recreation. It forces a fresh playlist load below.
        boolean lookupPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            lookupPending = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title early keeps an error or now-playing text on screen until the
            // service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The saved state restores these three flags, so they are not computed again on
            // recreation.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Get intent values
        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            // On recreation the extra is ignored (-1), so a rotation does not restart the track
            // the launch asked for.
            autoPlayTrack = (savedInstanceState == null) ? startupIntent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
        } else {
            autoPlayTrack = -1;
        }
        // Example: a launch from a notification, or any recreation, gives false, so nothing starts
        // playing by default.
        shouldAutoPlay = ((savedInstanceState == null) && !fromNotification);

        // If the manager is already busy, no new LOAD is sent; its result arrives later through
        // PlaylistManagerReceiver.
        if (Audio565262_PlaylistManager.isLoadingOrExpanding(this)) {
            // The flags are only computed again on a fresh start; after recreation they came from
            // the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio565262_track_types, R.array.Audio565262_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio565262_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
            // Until the manager's broadcast arrives, the playlist it already holds is shown.
            playlist = Audio565262_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
        }
        else {
            // With the manager idle, an expandable playlist is loaded through the manager and a
            // fixed one is built right away from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565262_track_types, R.array.Audio565262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean trackInfoPending = (showingTrackInfo || lookupPending);
                // The max age is 0 when a track-info dialog or lookup is being restored, and one
                // day (86,400,000 ms) otherwise. Example: after a rotation with the info dialog
                // open, maxAge is 0.
                long maxAge = (trackInfoPending ? 0 : EXPANDED_PLAYLIST_MILLIS);
                loadPlaylist(maxAge);
            } else {
                // Playlist is fixed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same id, so both ways of building this playlist give it
                // the same name.
                builder.id = "Audio565262/playlist_1005635_865048_565262";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio565262_track_files,
                        R.array.Audio565262_track_titles, R.array.Audio565262_track_descriptions,
                        R.array.Audio565262_track_types);
                // The fixed playlist takes the stored shuffle and repeat modes and this class's
                // name as its owner.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Shows the fixed list and, if the service is already connected, carries out any
                // pending auto-play.
                refreshList();
            }
        }

        // Set volume control to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad content
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the text color from the toolbar theme.
        // onToolbarSwatchReady later passes a real color.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE, passing maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. The reply is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565262.PlaylistManager.action.LOAD", null, this, Audio565262_PlaylistManager.class);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One day, which is 86,400,000 ms.
     */
    private static final long EXPANDED_PLAYLIST_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * The playlist goes to the manager through setCurrentPlaylist, not through the intent. It must
     * be set before startService.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565262.PlaylistManager.action.SAVE", null, this, Audio565262_PlaylistManager.class);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio565262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built with only its id, modes and owner set, then sends
     * the resource array ids to expand from, asking for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The intent targets the application context, so the request does not hold on to this
        // activity.
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565262_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio565262/playlist_1005635_865048_565262";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio565262_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565262_track_files);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565262_track_titles);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565262_track_descriptions);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565262_track_types);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the spinner as the refresh item's action view. If the menu does not exist yet, it sets
     * progressStartPending so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always clears the pending start, so a later menu
     * build does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    // Refresh the now loaded playlist items
    private void refreshList() {
        if (trackList == null){
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565262)
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play a requested track
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean itemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() || audioService.isPaused() && !itemPlaying;
                if (shouldPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            }
            else if (shouldAutoPlay) {
                boolean itemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() || audioService.isPaused() && !itemPlaying;
                if (shouldPlay) {
                    playTrackAt(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Writes to this activity's own getPreferences file, not to the shared getPrefs file, so the
     * scroll index and track belong to this screen alone.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Remember how far scrolled
            // Get the first view that is completely visible
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row (for example an empty list, or one taller row cut at both
            // edges), RecyclerView returns NO_POSITION, and 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                // No completely visible view. Just use index 0.
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys in the getPrefs file for the shuffle and repeat mode names. Every instance of this
     * activity shares them.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Parses the stored name with valueOf, defaulting to OFF when none is stored. A stored name
     * that is not a RepeatMode constant makes valueOf throw. The playlist and then the service are
     * asked only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same rule as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and the playlist
     * or service only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist reports as
     * ours. The receivers and controls use this to ignore a service that is busy with another
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @SuppressWarnings("SameReturnValue")
    private static String getTypeName() {
        return "Audio";
    }

    private boolean hasCellularRadio() {
        // Returns true when the telephony service is missing as well as when a phone type exists;
        // only PHONE_TYPE_NONE gives false. The ringtone menu entry and the ringtone setting
        // depend on it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Handles clicks on a row of the PlaylistAdapter by playing that track.
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Create the context menu when a list row is long-pressed/right-clicked.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            // Show title
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // depend only on their flags, and the ringtone entry also needs a cellular radio.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share line. Title "Song" with album "A", artist "B" and year "1999" gives "Song
     * (A, B, 1999)", and with only a year it gives "Song (1999)". A shareable URI is appended
     * after a space. Without a title only the URI is used, and with neither the string is
     * formatted with "".
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Also get extra fields, and add them in parentheses, for those that have values.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: album missing, artist "B" and year "1999" gives "Song (B, 1999)"; with
                // none of the three, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                itemDescription = title;
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            }
            else {
                // Without a title, the uri alone is described; with neither, itemDescription stays
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // known value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Stops the blinking and leaves the current time visible.
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends the service's
     * play action with that index. If the adapter has no item there or the service is not
     * connected, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) return;
        if (audioService == null) return;

        // Give the service the playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // Auto-resume is turned off because an explicit play starts the chosen track from position
        // 0.
        audioService.setAutoResume(false);

        // Start the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
        this.startService(intent);

        // Clear cached title view
        titleView = null;

        // Bind if not yet connected to the service.
        if (serviceBound) {
            updateControls();
        }
        else {
            bindRequested = true;
            // Binding with the play intent and BIND_AUTO_CREATE brings the connection back, and
            // onServiceConnected then redraws the controls.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Redraws the control bar from the service each time it is called. When this playlist is
     * loaded and prepared it shows duration, position, both times and the buttons; otherwise it
     * resets to 0:00 and the no-track title. While playing, it starts the one-second
     * progressUpdater.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                // The audio service has a track
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {  // Prepared
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is written only over a missing title view, an empty
                    // title or the no-track title, so an error message shown in the title stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String strPosition;
                    // A position of -1 means none is known yet; it is shown as 0:00 with the bar
                    // at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        strPosition = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        strPosition = "0:00";
                    }
                    setCurrentTimeText(strPosition);

                    int duration = audioService.getDuration();
                    // An unknown duration (-1) is shown as 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Not yet prepared
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener. Only a user drag seeks, and only on this
                // playlist; the current-time text follows the thumb whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // No track of ours: the bar is disabled and reset, the blinking stops and the list
                // is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist. Example:
     * playing true while the service is on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it is still saved
     * and restored.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void setCurrentTimeText(String strPosition) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(strPosition);
        }
    }

    private void setTotalTimeText(String strDuration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(strDuration);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays, keeping the seek bar and current time
     * in step. It stops rescheduling once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    // no progress
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Repeat in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                isDebugLogging();
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case GETTING_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds it fresh and onPrepareDialog starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    private View trackInfoView;

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView textView;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                // Each of the five fields below follows one rule: the heading, the divider line
                // and the text are shown when the value is non-empty, and all three are hidden
                // otherwise.
                View line;
                View heading;
                View view;

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        view = trackInfoView.findViewById(R.id.scrollview);
                        if (view != null) {
                            final ScrollView scrollView = (ScrollView) view;
                            // Posting delays the scroll until the view has laid out its new text,
                            // so the saved offset applies to the full content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = trackInfoItem;
                // The item can be gone after recreation, once a cancelled lookup has cleared it.
                // The dialog is removed, with a failure toast, through a post so that it is not torn
                // down while the framework is still preparing it.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // A live stream fetches its status page unless the URL matches lastBadHtml. In
                // that case the dialog opens at once with empty stream info, through
                // showTrackInfo.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    if (isNewHtml(url)) {
                        trackInfoItem = item;

                        // A status page that can't be fetched or read records the URL, so the
                        // next request for the same stream skips the network.
                        HtmlFetchTask.Listener callback = new AudioLoadCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel the fetch.
                        this.pendingTask = task;
                        task.execute(new String[]{url});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    // The asset and URL tasks both report through this one callback. The dialog
                    // changes are posted to the handler so they run on the UI thread, whichever
                    // thread calls back.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = (info != null) ? info.title : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String album = (info != null) ? info.album : null;
                            final String year = (info != null) ? info.year : null;
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // A blank title from the lookup falls back to the
                                        // playlist's title. Example: info.title "" gives
                                        // item.title. Shoutcast text is cleared, because these are
                                        // not live streams.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // An asset track is opened as a file descriptor, under playlist.folder when
                    // that is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folderName = playlist.folder;
                            if ((folderName != null) && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Any other non-live track is looked up from its uri.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Give the service a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Start the service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                	playlist.previous();

                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with each
                // step shown in a toast.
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
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to our playlist, redraws the indicator, and stores the
     * name so other instances pick it up through getRepeatMode. A null or empty message shows no
     * toast, which is how menu choices pass it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save for consistency with other instances of this activity
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist. The service's copy is shuffled
     * only when hasSameOrder reports its order differs from ours; when the two are one object, it
     * was already shuffled just above. The name is then stored as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            	playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                    	servicePlaylist.shuffle();
                    }
                }
                else {
                	servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save for consistency with other instances of this activity
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * highlightColor. OFF and any other value use the plain icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever shuffle icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Only show refresh button if a playlist is refreshable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the spinner if it was requested before the menu existed
            if (progressStartPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on));
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // State is saved before the refresh, so the reloaded list scrolls back to the same
                // row in refreshList.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.share:
                // Get a description to share
                String itemDescription = "";
                // The text comes from the service's now-playing text and shareable uri when it is
                // prepared; otherwise from describeItem on our current item; otherwise it names
                // the app.
                if ((audioService != null) && audioService.isPrepared()) {
                    String artistTitle = audioService.getNowPlayingText();
                    if ((artistTitle != null) && (artistTitle.length() > 0) && !artistTitle.equals(getString(R.string.no_track))) {
                        itemDescription = getString(R.string.listening_to, artistTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }
                        itemDescription += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    itemDescription = describeItem(audioItem);
                }
                if (itemDescription.length() == 0) {
                    itemDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use and then has
     * its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent;
        switch (group) {
            case 1: // Ringtone
                if (ringtoneEnabled){
                    // With settings already writable, only the storage permission is left.
                    // Otherwise the user is first sent to the write-settings screen, and
                    // onActivityResult continues the chain.
                    if (canWriteSettings()){
                        requestStoragePermissionThenSet(REQUEST_SET_RINGTONE_PERMISSION, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_SET_RINGTONE_PERMISSION, index);
                    }
                }
                return true;
            case 2: // Notification Sound
                if (notificationEnabled){
                    if (canWriteSettings()){
                        requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                }
                return true;
            case 3: // Alarm Sound
                if (alarmEnabled){
                    if (canWriteSettings()){
                        requestStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND_PERMISSION, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND_PERMISSION, index);
                    }
                }
                return true;
            case 4: // Share
                // An item is shared as describeItem's text, falling back to the app name. A
                // missing playlist or item shows an error toast instead.
                if (shareEnabled){
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String itemDescription = describeItem(audioItem);
                            if (itemDescription.length() == 0) {
                                itemDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog, so onPrepareDialog can start its
                        // lookup.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case 19: // Delete from cache
                // Uses the cache service directly when it is connected; otherwise it sends a
                // DELETE intent for the service to handle when it starts.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.removeCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 18: // Rewind to the start
                // Only the track the service has loaded from this playlist is seeked back to 0.
                // Any track's saved cache progress is reset to 0 when the cache service is
                // connected, and the list is redrawn.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    boolean itemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (itemPlaying && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 17: // Stop
                // Stop and Pause act only when the row is the service's current track on this
                // playlist; other rows are ignored.
                if ((audioService != null) && (playlist != null)) {
                    boolean itemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (itemPlaying && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 16: // Pause
                if ((audioService != null) && (playlist != null)) {
                    boolean itemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (itemPlaying && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13: // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem mi = playlist.getItem(index);
                    if (mi != null) {
                        cacheService.cancelDownload(mi.uri);
                        return true;
                    }
                }
                return true;
            case 11: // Download and play
                // Builds a PLAY intent with the index, playlist id, manager prefix, an optional
                // title and a pending LOAD intent. It wraps this in a PendingIntent and gives it
                // to the cache download, so playback can start once the file arrives. Live streams
                // and items that cannot be cached are skipped.
                if (playlist != null) {
                    AudioItem mi = playlist.getItem(index);
                    if (mi != null && mi.isCacheable() && (!mi.type.isLiveStream())) {
                        // A new request code for each call keeps PendingIntent.getService from
                        // reusing an earlier one, whose extras would otherwise be sent instead.
                        int id = IdGenerator.nextId();

                        Playlist playlist = this.playlist;
                        String title = mi.title;
                        // Pass enough information to start the player when the download completes.
                        intent = new Intent("com.soltevo.aghany_husa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
                        intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX", Audio565262_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.soltevo.aghany_husa.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio565262_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(mi.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", mi.uri);
                                intent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", true);
                                intent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                return true;
            case 12: // Download
                // A plain download of a cacheable, non-live item goes to the connected cache
                // service, or otherwise as a DOWNLOAD intent with autoplay off.
                if (playlist != null) {
                    AudioItem mi = playlist.getItem(index);
                    if (mi != null && mi.isCacheable() && (!mi.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(mi.uri);
                            return true;
                        }
                        intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", mi.uri);
                        intent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the row's track.
            case 15: // Play
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio565262_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Check again, but only if the list is older than 24 hours.
                loadPlaylist(EXPANDED_PLAYLIST_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Fills the info dialog for a live stream. With real stream info, the title gains the stream
     * title after a blank line, and the metadata lists status, listeners, peak, max and bitrate.
     * With StreamInfo.empty() or null, only the item title and description show.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String metadata = "";
                    // The empty info is recognised by identity with StreamInfo.empty(), not by its
                    // contents.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineFeed = System.getProperty("line.separator");
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ? (item.title + lineFeed + lineFeed + info.getStreamTitle()) : item.title;
                        // A status of 0 reads as offline and any other value as online.
                        metadata += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata += lineFeed + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        metadata += lineFeed + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        metadata += lineFeed + getString(R.string.metadata_max_listeners, info.maxListeners);
                        metadata += lineFeed + getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URL recorded in lastBadHtml. Example: with lastBadHtml "x",
     * isNewHtml("x") is false and isNewHtml("y") is true.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object for the same playlist, the loaded copy
                // takes the index of the service's current item. It first uses the service's own
                // index if that matches, then searches by item, then by uri. Example: service
                // index -1 with a current item found at 5 in the loaded list sets index 5.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on another playlist keeps it; nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes the service's playback state, so the list can show the
                // same state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so a loaded list always reaches a
            // connected service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * highlightColor becomes the toolbar theme's primary text color, or the given color, and
     * normalColor the theme's secondary text color derived from it. Play, pause, prev, next, the
     * title and both times take highlightColor; shuffle and repeat take normalColor. With -1 and
     * no toolbar theme, the earlier highlightColor is kept.
     */
    private void applyThemeColors(int textColor) {
        int toolbarTheme;
        if (textColor == -1) {
            toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.resolveStyle(this, toolbarTheme));
                highlightColor = textColor;
            }
        }
        else {
            highlightColor = textColor;
        }
        normalColor = highlightColor;
        toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            normalColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveStyle(this, toolbarTheme), highlightColor);
        }

        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView track_title = findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(highlightColor);
        }
        final TextView time_current = findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(highlightColor);
        }
        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicator_repeat = findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView time_total = findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(highlightColor);
        }
    }

    //=====================================
    // Ring tones, notification sounds, and alarm sounds
    //=====================================

    // Called from context menu on external storage
    private void startSetRingtone(int index, int type) {
        // Needs mounted external storage, a valid index and a track that is not a live stream; a
        // ringtone also needs a cellular radio. The work goes to SetRingtoneService with the item,
        // folder and RingtoneManager type, and the result comes back as a broadcast. Each failed
        // check shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Cancelling by back or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code and row are stored first, because the dialog and the permission callback
     * read them later. If permission is already granted, the sound is set at once and the pending
     * state cleared. Otherwise a rationale dialog may come first, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestStoragePermissionThenSet(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Provide an additional rationale to the user.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio565262.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User canceled the request
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User canceled the request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // The registered callback will be invoked with the request result.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Already have permission
            switch (pendingPermissionRequest) {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND_PERMISSION:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package, and onActivityResult moves on to
     * the storage step if the grant was made. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageSettings.setData(Uri.parse("package:com.soltevo.aghany_husa"));
                        startActivityForResult(manageSettings, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User canceled the request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User canceled the request
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Request the permission needed to write.
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private String getRingtoneTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // Handle Ringtone service broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //=====================================
    // Audio service
    //=====================================

    // Handle Audio service broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // A player for a different playlist was broadcasting messages.
                return;
            }

            if ("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
                intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        isTrackRefreshEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the current time blinks. Playing, Stopped and Preparing all
                    // stop the blinking through stopBlinking().
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Don't set current track to blank if the audio service put up an error.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the new track's text before playback
                    // actually begins, with the bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // The list is redrawn after every state change, so rows can reflect the new state.
                RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    isDebugLogging();
                }
            }
            else if ("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is replaced by the no-track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Don't set title to blank if the audio service put up an error.
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.soltevo.aghany_husa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks every playlist item in the background, matching cache records with files on disk and
     * with what the service is playing. It returns true if any record changed, so onPostExecute
     * redraws the list. The activity field must be set before execute, and the loop ends early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio565262 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean hasConnection = NetworkChecker.isAvailable();
                boolean onWiFi = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {

                    boolean itemPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for its
                    // item, so no row counts as playing.
                    AudioItem item = (itemPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem mi = activity.playlist.getItem(i);
                        if (mi == null) continue;

                        String id = mi.uri;
                        boolean isPlaying = mi.isSameAs(item);
                        // A record marked downloaded whose file check fails is reset. One in
                        // DOWNLOADED state is confirmed when the file is present and reset to NONE
                        // otherwise.
                        if (activity.cacheService.isDownloaded(id)) {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            if (cacheItem.downloaded) {
                                boolean fileExists = hasConnection && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = hasConnection && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(id, true);
                                }
                                else {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // On a network where downloading is allowed, queued items that can be
                            // cached and are not live start downloading.
                            if (onWiFi && (state == CacheItem.CacheState.QUEUED)) {
                                if (mi.isCacheable() && (!mi.type.isLiveStream())) {
                                    activity.cacheService.downloadFile(mi.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!itemPlaying || !isPlaying) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live player state; any other state leaves its record alone.
                        if (itemPlaying && isPlaying) {
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null) {
                                activity.cacheService.setStatus(id, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem mi = activity.playlist.getItem(i);
                        if (mi == null) continue;

                        String id = mi.uri;
                        if (activity.cacheService.isDownloaded(id)) {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            if (cacheItem.downloaded) {
                                boolean fileExists = hasConnection && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(id, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = hasConnection && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(id, true);
                                }
                                else {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run or one with no changes leaves the list as it is.
            if (isCancelled() || !changed.booleanValue()) {
                return;
            }

            if (activity.trackList != null) {
                RecyclerView.Adapter<?> adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Handle Playlist Manager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember whether the service was on this playlist before loading.
                boolean wasPlaying = ((audioService != null) &&
                                      ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));


                // The modes are read before the playlist is replaced and then copied onto the
                // loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio565262_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Retain the current repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the display to show the loaded tracks
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist with the updated track properties and order.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isTrackRefreshEnabled();
                    updateControls();
                    isDebugLogging();
                    // After a reload, the blinking is restarted if the service is paused on this
                    // playlist, matching onServiceConnected.
                    boolean playingThis = (audioService != null) && isPlayingThisPlaylist();
                    if (playingThis && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // The blinker runs while paused.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether the service was on this playlist before loading.
                boolean wasPlaying = ((audioService != null) &&
                                      ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio565262_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Retain the current repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the display to show the loaded tracks
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }

                stopRefreshSpinner();
            }
            else if ("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.soltevo.aghany_husa.Audio565262.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Handle Cache service broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
}
