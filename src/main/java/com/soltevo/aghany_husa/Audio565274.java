/*
 * Presents one playlist of audio tracks with transport controls and drives playback through a
 * bound AudioService, whose local broadcasts update the seek bar, title, play and pause buttons
 * and list rows. The playlist is either built at once from resource arrays or, when expandable,
 * loaded from or expanded into a JSON file by Audio565274_PlaylistManager, which answers with its
 * own broadcasts and hands playlists over through its static current-playlist holder. onStart
 * binds the service and registers three local receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so service broadcasts only reach this screen between those two calls.
 * Shuffle and repeat modes are kept in a private preferences file that getShuffleMode and
 * getRepeatMode read back on each call. Context-menu actions lead to a track-info lookup shown
 * through dialogs 3 and 2, to ringtone, notification or alarm setting behind permission checks, to
 * sharing, and to cache actions.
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
 * The three listener interfaces let this activity be passed as the listener arguments of the
 * PlaylistAdapter built in refreshPlaylistView, and let the control buttons wired in onCreate
 * report to onClick.
 */
public class Audio565274 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, TrackInfoOwner {

    /**
     * Rotation of the default display read in onCreate; it stays -1 when the window manager
     * returns no display.
     */
    private int displayRotation;
    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved in instance state
     * so a restore can rebuild the dialog, and the dialog's OK button and cancel both set it
     * false. onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view, onPrepareDialog reapplies it after layout, and each newly shown info resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the info dialog. fillTrackInfo and showTrackTags
     * write them, instance state carries them across a restart, and a null or empty value hides
     * the matching heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A stream page address recorded through setLastBadHtml. While a live item's uri equals it,
     * isNewHtml is false and the info lookup shows empty stream info without fetching. volatile
     * makes a write from another thread visible to the UI thread's reads.
     */
    volatile String lastBadHtml;

    /**
     * The list of tracks; its adapter is created once in refreshPlaylistView and then only given
     * new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private MenuItem refreshItem;
    /**
     * The background lookup feeding dialog 3. It is assigned one of three task kinds in
     * onPrepareDialog, cancelled by cancelling the progress dialog or by onDestroy, and cleared
     * when showTrackInfo or showTrackTags receives a result.
     */
    TrackInfoTask metadataTask;
    /**
     * The item whose information is being looked up. It is saved as a parcelable so that after a
     * restore onCreate knows a lookup was under way, and onPrepareDialog for id 3 reads it to
     * choose which lookup to start.
     */
    AudioItem pendingItem;
    private AudioCacheApi cacheApi;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed once, by refreshPlaylistView or by the service connection,
     * whichever first has both a playlist and a service.
     */
    private int autoPlayTrack;
    /**
     * True only on a fresh start that did not come from a notification; it lets track 0 start once
     * when nothing else is playing, and is then cleared.
     */
    private boolean autoPlayOnLoad;
    /**
     * Whether the options menu keeps the refresh item; it is true exactly when the playlist is
     * expandable and is carried in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is inflated.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind call whose
     * connection has not arrived. onStart binds only when both are false, and onStop unbinds when
     * either is true, then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean configChanging;
    private LocalBroadcastManager broadcastManager;
    /**
     * The text last put into the track title view, kept even while the view is missing. It is
     * saved in instance state and compared with the no_track string to decide whether a title
     * should be replaced or blanked.
     */
    private String statusText;
    /**
     * The last toolbar swatch background, also painted onto the music controls bar.
     */
    private int toolbarColor;
    private CacheSyncTask cacheSyncTask;
    /**
     * pendingPermissionRequest holds request code 1, 2 or 3 and pendingTrackIndex the chosen track
     * while a permission or write-settings flow is open. Both are -1 when nothing is waiting; each
     * flow's end resets them.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message changes the text of the
     * same toast instead of creating another one.
     */
    private Toast toast;
    /**
     * String resource id for the app name used in share text when nothing better is found; -1
     * until onCreate asks AppInfo for it.
     */
    int fallbackNameRes;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    // Colors derived from the toolbar theme
    private int activeColor;
    private int inactiveColor;
    /**
     * Each flag is set true in the constructor. The first four decide which entries
     * onCreateItemContextMenu adds and which groups onContextItemSelected acts on;
     * shareActionEnabled decides whether the share item stays in the options menu as an
     * always-shown action.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private static boolean featureEnabled;
    /**
     * One helper shared by every instance, asked by isParentReachable whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper;

    /**
     * Toggled by each run of the time blinker; its value picks whether the elapsed time is shown
     * or hidden on that run.
     */
    private boolean timeBlinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, the main
     * thread. Dialog changes requested by lookup results are posted through it.
     */
    private final Handler handler;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;

    static {
        featureEnabled = true;
        navigationHelper = new AndromoActivity.NavigationHelper();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565274_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name by lower-casing "Audio" and adding a suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The -1 values are the "none" sentinels checked by onCreate, the permission flows and the
     * auto-play logic, so they must be set before onCreate runs.
     */
    public Audio565274() {
        autoPlayTrack = -1;
        displayRotation = -1;
        ringtoneReceiver = null;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        fallbackNameRes = -1;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the three receivers and
        // before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565274_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the root id from their own layout. onToolbarSwatchReady
            // finds them through R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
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
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name resource is looked up only once per instance.
        if (fallbackNameRes == -1) {
            fallbackNameRes = AppInfo.getNameResId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcel here means a track-info lookup was running when the state was
            // saved; that makes the playlist load below ignore the file's age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed into the title view at once, so the last title
            // shows before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play is taken from the intent only on a fresh start; a recreated activity gets
            // -1, so a rotation does not start a track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification does not auto-play, because playback is already under way
        // for that case.
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;
        // There are three start paths. The manager may already be loading or expanding, in which
        // case its broadcast brings the playlist. An expandable playlist is loaded from its JSON file by the manager service.
        // Otherwise the playlist is built at once from the resource arrays.
        if (Audio565274_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a restore the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio565274_track_types, R.array.Audio565274_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio565274_PlaylistManager.isExpanding(this)) {
                // The spinner is started now when the manager is expanding; if the menu is not
                // inflated yet, startRefreshAnimation records the request instead.
                startRefreshAnimation();
            }
            // Until the manager's broadcast arrives, the playlist it already holds is shown.
            playlist = Audio565274_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565274_track_types, R.array.Audio565274_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed as the playlist file's maximum age. When a track-info dialog is
                // being restored, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // The builder uses the same id as expandPlaylist, so a resource-built playlist and
                // an expanded one carry one identity for isSamePlaylist checks against the
                // service's playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio565274/playlist_1005635_865048_565274";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio565274_track_files, R.array.Audio565274_track_titles, R.array.Audio565274_track_descriptions, R.array.Audio565274_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the user's last modes
                // apply to a freshly built list.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshPlaylistView runs right away, but auto-play there waits until the service
                // connection sets audioService.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a real tint.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while the lookup runs;
        // other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its rows and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel stops onSaveInstanceState from
                        // saving the dialog as shown.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup with
                        // interruption, forgets the pending item, and removes the dialog so a
                        // later showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each showDialog call comes here, so the dialog text is refreshed from the trackInfo
        // fields every time it appears, including after a restore.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = null;
                // A null or empty title falls back to the track_has_no_title string, so the title
                // row is never blank.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            // The next five blocks follow one rule: a non-empty field shows its heading, divider
            // and text; an empty or null field hides all three.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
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
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling before layout would clamp the offset to the old content
                        // height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
        } else if (id == 3) {
            // For id 3 the lookup chosen depends on the item: a live stream fetches its page
            // unless the address failed before, an asset reads tags from its file descriptor, and
            // anything else reads tags from the uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        HtmlFetchTask.Listener streamInfoListener = new StreamLoadListener(this, item);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(streamInfoListener);
                        metadataTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose page is the one recorded as bad goes straight to the
                    // info dialog with empty stream info, without a network fetch.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener metadataListener = new TrackInfoLoadListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    metadataTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the file name: folder
                        // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                        // gives just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                UrlInfoTask urlInfoTask = new UrlInfoTask(metadataListener);
                metadataTask = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // There is no item to look up, for example after a restore with nothing pending. The
            // progress dialog is removed on a later loop pass rather than inside its own prepare
            // call, and a toast tells of the failure.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action on, the share item is forced into the toolbar with the share icon;
        // with it off the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action is wanted, so startRefreshAnimation and
        // stopRefreshAnimation act on a null item otherwise and only record the request.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is started now that the item is
            // available.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                // The submenu item matching the saved shuffle mode is checked: SEQUENTIAL checks
                // "off", any other mode checks "on".
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                // Repeat defaults to the "off" item, and only ONE_TRACK and ALL_TRACKS select
                // another one.
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            default:
                handled = false;
                break;
            case R.id.goto_current_track:
                // The go-to-current-track item only shows a toast saying there is no current
                // track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service: its now-playing text, unless it equals the
                // no_track string, becomes the listening_to message, and a shareable uri of the
                // current item is appended after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            // handled false passes the item on to the superclass, whose result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items are handled here only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is delivered as a service intent carrying the service's own stop action
                    // and class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back to it when the new playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // Returning from the write-settings screen without the permission drops the pending
            // request; with it, the parked request resumes through requestSetRingtone with the
            // stored code and track.
            if (!canWriteSettings()) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            } else if (pendingPermissionRequest != -1) {
                if (pendingTrackIndex != -1) {
                    requestSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * backgroundColor is the toolbar swatch colour, or -1 when there is none. textColor is passed
     * on as the control tint, where -1 also means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The music controls layout is found by the stub's id, matching the inflated-id
            // setting in onCreate, and gets the swatch colour so the bar matches the toolbar.
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // applyThemeColors runs even without a background colour, so a text colour alone still
        // retints the controls.
        applyThemeColors(textColor);
    }

    private boolean canWriteSettings() {
        // Before API level 23 writing system settings needs no runtime grant, so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        boolean sameOrder = false;
        // The activity playlist is shuffled first so the service's list can be compared against
        // the new order.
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When hasSameOrder reports the service's playlist already in the activity
                    // playlist's order, it is not shuffled again; otherwise it gets its own
                    // shuffle.
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode's enum name is stored under PLAYLIST_MODE, which getShuffleMode reads
                // back with valueOf; commit writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the indicator button shows a toast.
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            // The repeat mode goes to the service and to the activity playlist, so both agree
            // whichever one advances the track next.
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
                // The enum name is stored under REPEAT_MODE and read back by getRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                // SHUFFLE only retints, keeping whatever drawable is set; the other modes also
                // reset the drawable to the plain shuffle icon.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode that uses the repeat-one drawable; every other branch
                // restores the plain repeat icon.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are redrawn from the saved modes, which is how a newly loaded or connected
     * playlist gets matching icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void applyThemeColors(int tintColor) {
        // With -1 the active colour comes from the primary text colour of the toolbar theme; if
        // the theme attribute is missing, the previous activeColor stays.
        if (tintColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.resolveStyle(this, toolbarTheme));
            }
        } else {
            activeColor = tintColor;
        }
        // The inactive colour starts equal to the active one and is replaced by the theme's
        // secondary text colour, with activeColor passed as its fallback.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.resolveStyle(this, toolbarTheme), activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here; updateShuffleIcon and updateRepeatIcon later
        // switch them to the active tint when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; NO_POSITION, given when no row is fully visible,
        // is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        // These values go to this activity's own preferences, not the audio preferences file;
        // refreshPlaylistView reads listIndex back to restore the scroll.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                // Player state and current track are written only when a playlist exists;
                // listIndex is written regardless.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void promptWriteSettings(final int requestCode, final int position) {
        // The request is parked before the dialog opens because its answer arrives later, in
        // onActivityResult under request code 50.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the system write-settings screen for this package,
                // and every other path clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package so the system opens the write-settings
                        // page for this app.
                        intent.setData(Uri.parse("package:com.soltevo.aghany_husa"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Backing out of the dialog clears the parked request just as the negative button
                // does.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * requestCode is 1 (ringtone), 2 (notification) or 3 (alarm), and position is the track index.
     * Both are parked in the pending fields because the permission and rationale callbacks come
     * back later.
     */
    private void requestSetRingtone(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        // Without WRITE_EXTERNAL_STORAGE, a rationale dialog is shown first when the platform asks
        // for one; otherwise the permission is requested at once, and the result comes back to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code is used as the permission request code,
                                // so onRequestPermissionsResult maps it back to the ringtone,
                                // notification or alarm type.
                                ActivityCompat.requestPermissions(Audio565274.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the only
            // ones getRingtoneTypeLabel accepts.
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setRingtoneFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // When the permission is already held the action runs at once, so nothing is left
            // pending.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The checks run in order. External storage must be mounted, a playlist must exist, and the
     * index must be valid. Live streams are then refused, and TYPE_RINGTONE is refused on devices
     * without telephony. Only then is SetRingtoneService started with the item, its folder
     * and the type.
     */
    private void setRingtoneFromPlaylist(int position, int type) {
        // Checks go from outer to inner, and each failure shows its own long toast instead of
        // starting the service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An index the playlist rejects leaves audioItem null and gives the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // The label in this message comes from getRingtoneTypeLabel, which accepts
                        // only the three ringtone types.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && RingtoneManager.TYPE_RINGTONE == type) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // the folder lets it locate an asset stored under a subfolder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is only recorded; onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneDevice() {
        boolean hasPhone = true;
        // Devices without telephony report PHONE_TYPE_NONE; this check hides the ringtone entry
        // and refuses TYPE_RINGTONE there.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * The type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
        }
        return label;
    }

    private void setTotalTimeText(String text) {
        // The time views are found lazily and cached; onStop does not clear these two caches,
        // unlike titleView and seekBar.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    /**
     * Used on a Stopped broadcast; it zeros the bar and the elapsed time but leaves the total time
     * as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so saved state and no_track
        // comparisons still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The adapter row at index is assumed to be the same track as the playlist item at index. The
     * service receives the whole playlist plus the index, with retries reset and auto-resume off,
     * so this counts as a fresh user start.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index moves before anything else, so the list highlight
            // follows even when the service is missing.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // The service gets the activity's playlist and a start position of 0 before the play
            // intent, so the intent's track index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes setTrackTitleText find the view again before the next
            // write.
            titleView = null;
            // When no binding is live, a new bind is made with the same play intent; its
            // connection then refreshes the controls, so updatePlaybackUi is called here only when
            // already bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass feedback unchecked.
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

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping requires the elapsed-time view to be known, so the view is left visible after
        // the blinker stops.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play sends the play action for the playlist's current index, or 0 without a playlist,
        // with player type 0; the service is handed this playlist first with start position 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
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
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the activity's playlist cursor moves and the list is redrawn to show the new
            // current row.
            if (isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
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
            // The indicator toggles between the two shuffle modes and passes a toast message
            // naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with
            // its own toast.
            switch (getRepeatMode()) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            // Entries are added only for an index the playlist accepts; each entry uses its group
            // id for the action and its item id for the track index, which onContextItemSelected
            // decodes.
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Group 6 is track info and is offered only when the item exists; the header
                    // falls back to a generic title otherwise.
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone device, so tablets without telephony never
                // offer it.
                if (ringtoneMenuEnabled && isPhoneDevice()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action; onCreateItemContextMenu
        // encodes both. Any case that breaks out of the switch still reaches return true, so the
        // event counts as handled even when the action was disabled or the track was unusable.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                switch (group) {
                    case 1:
                        // Groups 1 to 3 go straight to requestSetRingtone when settings may be
                        // written, and otherwise first ask for the write-settings permission with
                        // the same code and index.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(1, index);
                            } else {
                                promptWriteSettings(1, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(2, index);
                            } else {
                                promptWriteSettings(2, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtone(3, index);
                            } else {
                                promptWriteSettings(3, index);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    // Sharing a row uses buildNowPlayingText for that item,
                                    // independent of what the service plays.
                                    String message = buildNowPlayingText(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                            return true;
                        }
                        break;
                    case 16:
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // Groups 16 to 18 act on the service only when the row is the current
                            // track of the playlist the service holds.
                            boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                            // Group 18 resets the saved progress of the row's uri to 0; for the
                            // current track it also seeks the service to the start. The list is
                            // redrawn so progress marks update.
                            boolean progressReset = false;
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                }
                                progressReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Group 11 downloads a cacheable, non-live item and passes a
                            // PendingIntent that plays it afterwards; the intent carries the track
                            // index, playlist id, manager prefix and title so the service can find
                            // the track again.
                            if (audioItem != null && audioItem.isCacheable()) {
                                if (audioItem.type.isLiveStream()) {
                                    break;
                                }
                                int requestCode = IdGenerator.nextId();
                                String title = audioItem.title;
                                Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.soltevo.aghany_husa.extra.TRACK_INDEX", index);
                                intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_MANAGER_PREFIX", Audio565274_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.soltevo.aghany_husa.extra.TITLE", title);
                                }
                                // A second PendingIntent carries a playlist load request for the
                                // same JSON file, which the play intent takes along as an extra.
                                Intent loadIntent = Audio565274_PlaylistManager.createLoadIntent(this, "Audio565274_playlist.json");
                                intent.putExtra("com.soltevo.aghany_husa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the same request goes through a DOWNLOAD
                                    // intent to AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Group 19 removes the cached file, directly when the cache
                                // service is bound and through a DELETE intent otherwise.
                                if (audioCacheService != null) {
                                    audioCacheService.removeCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Group 12 downloads without auto-play and skips live streams, which
                            // cannot be cached.
                            if (audioItem != null && audioItem.isCacheable()) {
                                if (audioItem.type.isLiveStream()) {
                                    break;
                                }
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soltevo.aghany_husa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Group 13 cancels a download but needs the bound cache service;
                                // without it the event still counts as handled.
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both start the row's track.
                        playTrack(index);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Track info sets the pending item and shows the progress dialog;
                    // onPrepareDialog for id 3 reads the item and starts the lookup.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static holder before the SAVE intent
        // starts, because the manager saves that held playlist and this call order is what puts
        // the current one in place.
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565274.PlaylistManager.action.SAVE", null, this, Audio565274_PlaylistManager.class);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565274_playlist.json");
        Audio565274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so a later
        // refreshPlaylistView restores the list where the user left it.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs only when the activity is rebuilt for a configuration change, so the
        // flag marks that case; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a lookup runs, so a restore without the key leaves
        // pendingItem null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the field keeps its last value and the key is left out.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start, so a preference changed elsewhere applies when
        // the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.soltevo.aghany_husa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // a start never registers one twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.aghany_husa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.aghany_husa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are refreshed now; while audioService is still null this shows the idle
        // state until the connection arrives.
        updatePlaybackUi();
    }

    private boolean isNewHtml(String url) {
        // A null address, or the address recorded as bad, counts as not new, so no page fetch is
        // started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileExisting(String fileName) {
        // A cached file counts only when the cache service is bound, the name is non-empty and the
        // file exists at the path the service builds for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it cannot report to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would overlap with this save.
        if (playlistExpandable && !Audio565274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind whose connection has not arrived yet is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped; updatePlaybackUi and playTrack find them
        // again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist is refreshed according to the manager's status:
        // EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio565274_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The request codes are the context-menu groups 1, 2 and 3, mapped to the ringtone,
     * notification and alarm types. pendingTrackIndex carries the track position chosen before the
     * system dialog appeared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        // The parked request is cleared whatever the result, including request codes handled by
        // the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its three listeners; later calls only
        // swap the playlist, which keeps the list's state.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565274);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex, written by savePlaybackPosition, scrolls back to the saved row; 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a service, so without the service the flags stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The test reads as stopped, or paused on another playlist. A service paused on
                // this playlist is left alone, so the user's paused track is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track and without auto-play on load, the method ends here
                // and autoPlayOnLoad stays false.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. A stored name matching no constant makes valueOf
            // throw. The playlist and service fallbacks apply only when no preferences object is
            // returned.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // A missing key gives OFF; the playlist and service are consulted only when no
            // preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getAudioPrefs() {
        // This named file holds the shuffle and repeat modes, separate from the activity
        // preferences used for the list position.
        return getSharedPreferences("com.soltevo.aghany_husa.AudioActivity", Context.MODE_PRIVATE);
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.soltevo.aghany_husa.Audio565274.PlaylistManager.action.LOAD", null, this, Audio565274_PlaylistManager.class);
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565274_playlist.json");
        // A max age of one day lets the manager reject an older file, and 0 is passed when a
        // track-info dialog is being restored; a rejected file is answered with
        // PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        intent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // With a title, known details follow in parentheses: album, artist and year "LP",
            // "Band", "1999" give "Song (LP, Band, 1999)"; artist and year alone give "Song (Band,
            // 1999)"; year alone gives "Song (1999)"; no details leave "Song".
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space. Without a title the uri alone is
                // used, and if it is empty too the track text stays "".
                if (audioItem.hasShareableUri()) {
                    trackTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    trackTitle = audioItem.uri;
            }
        }
        // Every result is wrapped in the listening_to string, so the text is formatted even for a
        // null item.
        return getString(R.string.listening_to, trackTitle);
    }

    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist = false;
        // True only when the service's playlist is the same playlist as the activity's; with no
        // service or no playlist it is false, which makes AudioServiceReceiver ignore all
        // broadcasts.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return samePlaylist;
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // The pause button shows only while the service is playing this playlist; in every other
        // case play is shown, and one of the two is always hidden.
        showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on each call because onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Live controls appear only when the service plays this playlist; a service busy with
        // another playlist leaves this screen in the idle state below.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            String text;
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown or it still reads
                // no_track, so a newer broadcast title is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                // -1 from the service means no position, shown as 0:00; the same holds for the
                // duration below.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormat.format(progress);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    text = TimeFormat.format(duration);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    // The first progress tick is scheduled one second ahead only while playing;
                    // progressUpdater then reschedules itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changes made by code moving the bar are ignored, and a drag seeks the service
                    // only while it plays this playlist.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            // Pause is shown when the service is playing, and since this branch already knows the
            // playlist matches, the choice rests only on isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // The idle state disables seeking, zeros both times, shows no_track, stops the blink and
        // redraws the rows so none looks current.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String text;
            // The tick stops without rescheduling when the service or seek bar is gone, which ends
            // the chain after onStop clears seekBar.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                text = TimeFormat.format(progress);
                setCurrentTimeText(text);
            } else {
                progress = 0;
                seekBar.setProgress(progress);
                text = "0:00";
                setCurrentTimeText(text);
            }
            // Rescheduling only while playing lets the chain end by itself once playback pauses or
            // stops.
            if (audioService != null && audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible. stopTimeBlink stops it
     * and leaves the view visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Stream info is compared by reference with StreamInfo.empty(); only real info adds the
        // stream title and the listener statistics.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is placed after a blank line: item "Radio" and stream title
            // "News" give "Radio", two line separators, then "News".
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // The statistics text has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked here; showTrackTags refills them from file tags after
        // calling this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    public void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup state is cleared at once, while the dialog changes are posted to the handler
        // so they run on its thread after the current call returns.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stand together.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Each new result starts scrolled to the top, and showingTrackInfo makes
                    // onPrepareDialog fill the rows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The file tags of an asset or URL item: the title and description come from the item, and a
     * null metadata leaves artist, album and year blank.
     */
    public void showTrackTags(final AudioItem item, final TrackInfo metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, null);
                    // With null metadata the blanks left by fillTrackInfo stay, so those rows are
                    // hidden.
                    if (metadata != null) {
                        trackInfoAlbum = metadata.album;
                        trackInfoArtist = metadata.artist;
                        trackInfoYear = metadata.year;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    public void setLastBadHtml(String url) {
        // The recorded address makes isNewHtml false for it, so later info requests for that
        // stream skip the page fetch.
        lastBadHtml = url;
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // When the service holds a different playlist, it is left untouched and the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index to keep is the service playlist's current index when that row is
                    // the item the service plays; otherwise the item is searched in the new
                    // playlist, first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The found index is applied only when valid, so a track missing from the new
                    // list leaves the new playlist's index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist so the list shows
                // the right playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soltevo.aghany_husa.Audio565274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565274_PlaylistManager.class);
        // The manager receives a playlist with only id, modes and owner; the EXPAND request names
        // the resource arrays it fills it from and the JSON file it saves to afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio565274/playlist_1005635_865048_565274";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is published before the service starts, since the manager works on the held
        // playlist.
        Audio565274_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565274_track_files);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565274_track_titles);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565274_track_descriptions);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565274_track_types);
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.FILENAME", "Audio565274_playlist.json");
        expandIntent.putExtra("com.soltevo.aghany_husa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.soltevo.aghany_husa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soltevo.aghany_husa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attachment is decided before the playlist field is replaced: the service takes
                // the new list only if it has none or holds the same playlist as the old one.
                boolean attach = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565274_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist's modes are overridden by the saved preferences, so the
                    // user's latest choice wins over the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist starts the time blink so the paused state
                    // is visible after loading.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded, for example one older than the max age, is
                // rebuilt through expansion.
                expandPlaylist();
                return;
            }
            if ("com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the loaded case but skips the save, because expandPlaylist
                // asked the manager to save after expanding.
                boolean attach = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio565274_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                stopRefreshAnimation();
                return;
            }
            if (!"com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.aghany_husa.Audio565274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.soltevo.aghany_husa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                    // spinner, and a name matching no constant makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, which also covers
            // a missing service.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.soltevo.aghany_husa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.soltevo.aghany_husa.extra.STATE");
                intent.getIntExtra("com.soltevo.aghany_husa.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, so the buttons react before playback
                        // begins, and the elapsed time returns to 0:00.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped service blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes all controls, which also schedules the progress tick.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows play and starts the blinking elapsed time.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.soltevo.aghany_husa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and moves both the bar and the elapsed
                    // time.
                    int currentPosition = intent.getIntExtra("com.soltevo.aghany_husa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                return;
            }
            if ("com.soltevo.aghany_husa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.soltevo.aghany_husa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // and the title already shows something else is blanked, matching the Stopped
                // handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            if (!"com.soltevo.aghany_husa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.aghany_husa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.soltevo.aghany_husa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Audio565274 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // refresh records whether any cache record changed; onPostExecute redraws the list
            // only then.
            boolean refresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkAllowed = NetworkChecker.isAvailable();
                boolean autoDownload = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a playlist the service does not hold, a placeholder item is compared
                    // instead of the playing one.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Every loop checks isCancelled on each pass, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items with a cache record are reconciled. A record marked
                            // downloaded loses that mark when the network check fails or the file
                            // is missing; a DOWNLOADED state without the mark gains it, or falls
                            // back to NONE.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(networkAllowed && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items start downloading if
                                // cacheable and not live; a PLAYING or STREAMING record for a
                                // track the service is not on becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The playing track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other service state leaves
                            // the record unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file reconciliation runs; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (networkAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean) arg;
            // The list is redrawn only when the task finished uncancelled and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() can give null. Every later use below checks audioService for
            // that reason.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBound is set before updatePlaybackUi so later playTrack calls take the bound
            // path rather than binding again.
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives the activity's; when the service
                // already holds this playlist, the activity and adapter adopt the service's
                // instance so both share one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio565274.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (Audio565274.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio565274.this.playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // As in refreshPlaylistView, auto-play starts only when the service is stopped, or
                // paused on a different playlist. Clearing both flags ensures only one of the two
                // paths starts a track.
                boolean canPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
            // Mode icons are redrawn on every connection, even without a playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference, and the null
            // checks elsewhere use that field.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected first and the per-screen file is merged into it
            // afterwards.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio565274_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheApi is forgotten along with the binding.
            cacheBound = false;
            cacheApi = null;
        }
    };
}
