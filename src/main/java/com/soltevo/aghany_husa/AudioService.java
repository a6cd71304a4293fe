/*
 * Runs one MediaPlayer at a time, through a state cycle of Stopped, Preparing, then Playing or
 * Paused, and back to Stopped. Each track gets a fresh Player from prepare(), and the previous
 * player is released first. PlayerListener drops events from any player that is no longer
 * currentPlayer. Playback starts only once audio focus is held, and the focus helper pauses or
 * resumes playback as focus changes. Every state change is mirrored into the playlist and
 * broadcast locally, and the foreground notification follows it. A PLAY for a playlist the service
 * does not hold waits for that playlist's manager to publish it through the static loadedPlaylist.
 */
package com.soltevo.aghany_husa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist's tracks with a MediaPlayer: bundled assets through their file
 * descriptor, remote files and live streams by URL. The screens bind to it, send it their
 * actions through startService and follow it through its local broadcasts; while a track is
 * loaded it runs in the foreground with a notification that can pause, play and stop.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepare() until the player's prepared callback; Paused also covers a
     * prepared track that is waiting for focus.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { NoFocus, Focused }

    private static final String PACKAGE = "com.soltevo.aghany_husa.";
    private static final String ACTION = PACKAGE + "audio.action.";
    /**
     * broadcast() adds CATEGORY_DEFAULT to every one of these, so a receiver's filter must include
     * that category.
     */
    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    /**
     * Holds PlaybackState.name(), for example "Paused".
     */
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    /**
     * An int taken from a PLAY request and echoed in every STATE_CHANGED broadcast.
     */
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    /**
     * A PendingIntent that starts the playlist manager's load.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a manager loaded last, for the service to adopt when a PLAY names its id. */
    static volatile Playlist loadedPlaylist;

    /** Where the next prepared track starts, in ms; used once. */
    public volatile int startPosition;

    /**
     * Change this only through setPlaybackState, which also mirrors it into the playlist and
     * broadcasts it.
     */
    protected volatile PlaybackState playbackState = PlaybackState.Stopped;
    protected volatile FocusState focusState = FocusState.NoFocus;
    /**
     * Created in onCreate; requestFocus and releaseFocus do nothing while it is null.
     */
    protected AudioFocusHelper focusListener;
    /** The player of the loaded track; null while stopped. */
    protected volatile Player currentPlayer;

    private volatile Playlist playlist;
    /**
     * play() compares this item with the playlist's item to choose between preparing the track and
     * resuming it.
     */
    private volatile AudioItem currentItem;
    /**
     * True only from a player's prepared callback until releasePlayer; it guards the duration,
     * position and seek calls.
     */
    private volatile boolean prepared;
    /** Resume by itself when focus comes back: set when a transient focus loss paused playback. */
    private volatile boolean autoResume;
    private volatile String nowPlayingText = "";
    /**
     * The text last given to the notification, reused each time updateNotification rebuilds it.
     */
    private String notificationText = "";
    /**
     * The value from the last PLAY that carried the extra; a PLAY without the extra keeps the old
     * value.
     */
    private int playerType;
    /**
     * The playlist id and track index of a PLAY that is waiting for its playlist to load;
     * loadReceiver reads them.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Adopts the playlist a manager loads for a PLAY that named it, then plays the asked track. */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means only the first of the loaded, not-loaded or error
            // broadcasts is acted on.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            Playlist loaded = loadedPlaylist;
            // The action carries the manager's prefix, hence endsWith. The load succeeds only if
            // the published playlist's id equals the pending id, so a playlist cleared by
            // onPlaylistExpanded, or one from another load, counts as a failure.
            if (intent.getAction().endsWith(".broadcast.PLAYLIST_LOADED") && loaded != null
                    && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
                setPlaylist(loaded);
                play(pendingIndex);
            } else {
                fail(getString(R.string.error_no_playlist));
            }
        }
    };

    /** Called on a manager's worker thread with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called on a manager's worker thread with the playlist as it was before expansion: a loaded
     * copy of it is out of date from now on.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Only a copy of the same playlist is dropped; a copy of a different playlist is kept.
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made here rather than in a field initializer, because the helper's own field calls
        // getSystemService, which needs the service's context.
        focusListener = new AudioFocusHelper();
        // Notification channels exist only from Android O; the channel's id and name are the same
        // string, and LOW importance makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = getString(R.string.audio_manager_notification_channel);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Drops the receiver of a playlist load that may still be pending, so it cannot call play
        // after the player is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        releasePlayer();
        releaseFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that none of the getters return, does nothing.
        String action = intent == null ? null : intent.getAction();
        // Actions are matched through the overridable getters, so a subclass that renames its
        // actions still dispatches correctly.
        if (getPlayAction().equals(action)) {
            onPlayRequested(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * Next and previous are aliases of skip and rewind.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current track when absent); a track already loaded
     * goes on, or resumes when paused. A PLAYLIST_ID the service lacks is loaded first through
     * PLAYLIST_LOAD_INTENT and its manager's broadcasts, under PLAYLIST_MANAGER_PREFIX.
     */
    void onPlayRequested(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // -1 means no index was given; play() then falls back to the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;
        // With no id, or the id of the playlist already held, play right away; an id given while
        // no playlist is held always goes through a load.
        if (id == null || list != null && id.equals(list.id)) {
            play(index);
            return;
        }
        // If the PendingIntent extra is absent, load.send() below throws a RuntimeException, and
        // the request ends in fail().
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        pendingPlaylistId = id;
        pendingIndex = index;
        // The title is shown as the now-playing text while the playlist loads.
        if (intent.hasExtra(EXTRA_TITLE)) {
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        }
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is sent, so a reply broadcast that arrives
        // quickly is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException | RuntimeException e) {
            // Unregistered on failure, so a later reply cannot start playback after fail() has
            // stopped the service.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void play(int index) {
        Playlist list = playlist;
        // With no tracks, nothing changes, not even the state.
        if (list == null || list.size() == 0) {
            return;
        }
        if (!list.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3; if the current index is
            // also invalid, track 0 plays.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        list.setCurrentIndex(index);
        // Stopped, or another track loaded, means prepare the track afresh; the same track paused
        // resumes; the same track playing or preparing carries on, with only the playlist index
        // updated.
        if (playbackState == PlaybackState.Stopped || !AudioItem.areSame(currentItem, list.getItem(index))) {
            prepare(list.getItem(index), list.folder);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    private void prepare(AudioItem item, String folder) {
        // Releasing first also clears prepared, so position and duration read -1 until the new
        // player is ready.
        releasePlayer();
        currentItem = item;
        // Artist "A" and title "T" give "A - T"; a null or empty artist gives just "T".
        setNowPlayingText(item.artist == null || item.artist.isEmpty() ? item.title : item.artist + " - " + item.title);
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // The live flag makes the player refuse SEEK_TO.
        Player player = new Player(item.type.isLiveStream());
        PlayerListener listener = new PlayerListener();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // setAudioAttributes exists only from Lollipop; older versions use the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Set before the data source and prepareAsync, so the listener accepts this player's
        // callbacks as current.
        currentPlayer = player;
        try {
            if (item.isAsset()) {
                // With folder "songs" and uri "a.mp3", the path is "songs/a.mp3"; an empty folder
                // uses the uri alone.
                AssetFileDescriptor file = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    // The offset and length select the asset's bytes inside the package file that
                    // the descriptor points into.
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    file.close();
                }
            } else {
                player.setDataSource(item.uri);
                onUrlChanged(item.uri);
            }
            // Preparation runs asynchronously; playback continues in PlayerListener.onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure releases the player, stops the service and reports the error with the
            // track's title.
            fail(getString(R.string.audio_error_playing, item.title));
        }
    }

    /** Starts the prepared player once focus is held; else it waits paused for the focus to come. */
    private boolean startPlayer() {
        requestFocus();
        if (focusState != FocusState.Focused) {
            // autoResume is set so that a later focus gain starts the prepared track through
            // resume().
            autoResume = true;
            setPlaybackState(PlaybackState.Paused);
            showNotification(R.string.audio_notification_paused);
            return false;
        }
        currentPlayer.start();
        return true;
    }

    private void resume() {
        // Acts only from Paused; if focus is still denied, startPlayer leaves the state Paused and
        // returns false.
        if (playbackState == PlaybackState.Paused && startPlayer()) {
            setPlaybackState(PlaybackState.Playing);
            onPlaybackResumed();
            showNotification(R.string.audio_notification_playing);
        }
    }

    /** The player is prepared and started: the track plays. */
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The listener calls this only after startPlayer has succeeded; an override that skips it
        // leaves the state Preparing and shows no playing notification.
        setPlaybackState(PlaybackState.Playing);
        showNotification(R.string.audio_notification_playing);
    }

    /** Pauses a playing track; byUser false for a transient focus loss, which resumes on regain. */
    protected void pause(boolean byUser) {
        // Preparing, Paused and Stopped are ignored, so a pause during preparation has no effect.
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        currentPlayer.pause();
        // A user pause clears autoResume, so regaining focus does not restart playback; a
        // transient loss sets it.
        autoResume = !byUser;
        if (byUser) {
            // Only a user pause gives focus back; after a transient loss the focus stays
            // requested, so the later gain arrives.
            releaseFocus();
        }
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
        showNotification(R.string.audio_notification_paused);
    }

    protected void pauseIfPlaying() {
        pause(true);
    }

    protected void playIfPaused(Intent intent) {
        resume();
    }

    /** Plays the intent's data URL, outside the playlist. */
    protected void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The type comes from the uri alone: http(s) gives REMOTE, anything else is opened as
            // an asset path with no folder; the playlist's index is left unchanged.
            prepare(new AudioItem(url, url, "", null, null, null, AudioItem.TrackType.of(null, url)), "");
        }
    }

    /** The next track of the playlist's order. */
    protected void skip() {
        Playlist list = playlist;
        // next returns false when there is no next track, and then nothing changes.
        if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
            prepare(list.getCurrentItem(), list.folder);
        }
    }

    /** The previous track of the playlist's order. */
    protected void rewind() {
        Playlist list = playlist;
        if (list != null && list.previous()) {
            prepare(list.getCurrentItem(), list.folder);
        }
    }

    protected void stop() {
        releasePlayer();
        currentItem = null;
        autoResume = false;
        releaseFocus();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        // With the state Stopped, updateNotification only leaves the foreground and removes the
        // notification.
        updateNotification();
        // stopSelf ends the started service; Android keeps a bound service alive until its clients
        // unbind.
        stopSelf();
    }

    /** Stops, then reports the error: after STATE_CHANGED(Stopped), so the message stays shown. */
    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        Player player = currentPlayer;
        // Cleared before release, so the getters and any late callback stop treating the old
        // player as current.
        currentPlayer = null;
        prepared = false;
        if (player != null) {
            player.release();
        }
    }

    /** Sets the state, in the playlist too, and broadcasts it. */
    protected void setPlaybackState(PlaybackState state) {
        // The field is set before the broadcast, so a receiver that queries getState sees the new
        // value.
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void showNotification(int stateResId) {
        // For example, a title and the playing string give "Title (Playing)".
        setNotificationText(getCurrentTitle() + " (" + getString(stateResId) + ")");
        updateNotification();
    }

    protected void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification in the foreground while a track is loaded, and drops it when stopped. */
    protected void updateNotification() {
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        boolean playing = playbackState == PlaybackState.Playing;
        // The first action toggles: while playing it sends PAUSE, otherwise it sends PLAY.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(R.drawable.ic_play_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .addAction(playing ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp,
                        getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        command(playing ? getPauseAction() : getPlayAction()))
                .addAction(0, getString(R.string.menu_stop), command(getStopAction()));
        Playlist list = playlist;
        // A tap opens the playlist's screen with a "fromNotification" flag, but only when the
        // playlist names its screen class.
        if (list != null && list.ownerClass != null) {
            Intent screen = new Intent().setClassName(this, list.ownerClass).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Calling startForeground again with the same id updates the notification in place.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent command(String action) {
        // The intent targets getClass(), so a subclass receives its own actions; the
        // PendingIntents stay distinct despite sharing request code 0, because their actions
        // differ.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected String getCurrentTitle() {
        AudioItem item = currentItem;
        return item == null ? "" : item.title;
    }

    /** The AudioAttributes usage of the player. */
    int getAudioUsage() {
        // Subclasses may override this; the value feeds both the player's attributes and the focus
        // request.
        return AudioAttributes.USAGE_MEDIA;
    }

    /** The AudioAttributes content type of the player. */
    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    protected AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getAudioContentType()).build();
    }

    /**
     * The builder needs Android O; it is called only behind the version checks in requestFocus and
     * releaseFocus.
     */
    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestFocus() {
        // Does nothing while focus is held or before onCreate; a denied request leaves the state
        // NoFocus.
        if (focusState != FocusState.Focused && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.requestFocusWith(buildFocusRequest())
                        : focusListener.requestFocusForStream(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    void releaseFocus() {
        // If abandoning fails, the state stays Focused.
        if (focusState == FocusState.Focused && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.abandonFocusRequest(buildFocusRequest())
                        : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /** A live stream's player reported info; status is MediaPlayer's info code. */
    protected void onStreamInfo(String name, long status) {
    }

    /** The player was given another URL. */
    protected void onUrlChanged(String url) {
    }

    /**
     * The hooks below are empty here; subclasses override them to react to playback events.
     */
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackCompleted() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only swaps the playlist; what plays goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the player holds a prepared track, so duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the loaded track plays from the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // REMOTE and LIVE items count as streaming; only assets do not.
        return item != null && !item.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        Player player = currentPlayer;
        // A prepared remote file gives its length; a live stream or an unprepared player gives -1.
        return prepared && player != null && !player.live ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        Player player = currentPlayer;
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        Player player = currentPlayer;
        // A seek is ignored, and nothing is broadcast, unless a non-live track is prepared.
        if (prepared && player != null && player.supports(PlayerCapabilities.PlayerFeature.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // OFF when no playlist is held; the shuffle getter likewise gives SEQUENTIAL.
        return list == null ? Playlist.RepeatMode.OFF : list.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list == null ? Playlist.ShuffleMode.SEQUENTIAL : list.shuffleMode;
    }

    /** The MediaPlayer of one track; a live stream can't seek. */
    protected static class Player extends MediaPlayer implements PlayerCapabilities {
        final boolean live;

        Player(boolean live) {
            this.live = live;
        }

        @Override
        public boolean supports(PlayerFeature feature) {
            // SEEK_TO is the only feature supported, and only when the stream is not live.
            return feature == PlayerFeature.SEEK_TO && !live;
        }
    }

    /** The events of the current player; a released player's late events are dropped. */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (mediaPlayer != currentPlayer) {
                return;
            }
            prepared = true;
            // The seek happens before start, so a startPosition of 30000 on a remote track begins
            // at 30 s; on a live stream the value is dropped but still reset.
            if (startPosition > 0 && currentPlayer.supports(PlayerCapabilities.PlayerFeature.SEEK_TO)) {
                mediaPlayer.seekTo(startPosition);
            }
            startPosition = 0;
            // Started here: a subclass's onPrepared need not start the player.
            if (startPlayer()) {
                AudioService.this.onPrepared(mediaPlayer);
            }
        }

        /** Repeats the track when repeating one track, else plays the next one or stops at the end. */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer != currentPlayer) {
                return;
            }
            onPlaybackCompleted();
            Playlist list = playlist;
            AudioItem item = currentItem;
            // If the playlist has moved to another track or is gone, playback stops rather than
            // advancing.
            if (list == null || !AudioItem.areSame(list.getCurrentItem(), item)) {
                stop();
            } else if (list.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                // Preparing the same item again restarts it from the beginning.
                prepare(item, list.folder);
            } else if (list.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(list.getCurrentItem(), list.folder);
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning true tells MediaPlayer the error is handled, so it does not call
            // onCompletion afterwards.
            if (mediaPlayer == currentPlayer) {
                fail(getString(R.string.audio_error_playing, getCurrentTitle()));
            }
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            Player player = currentPlayer;
            // Only live streams report info to the hook; returning false leaves the info
            // unhandled.
            if (mediaPlayer == player && player.live) {
                onStreamInfo(getCurrentTitle(), what);
            }
            return false;
        }
    }

    /** Holds and gives up the audio focus, and pauses or resumes playback as it comes and goes. */
    protected class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Initialised when onCreate constructs the helper, once the service's context can supply
         * system services.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocusWith(AudioFocusRequest request) {
            // Only a GRANTED answer counts as holding focus.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocusForStream(int streamType) {
            // This helper is the listener for the pre-O request, so focus changes reach
            // onAudioFocusChange.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // Only a pause caused by a transient loss, or a start blocked by missing focus,
                // resumes here; autoResume is cleared first so the resume happens once.
                if (autoResume) {
                    autoResume = false;
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses as if by the user, which clears autoResume when a track
                // was playing, so no later gain restarts it.
                focusState = FocusState.NoFocus;
                pause(true);
            } else {
                // A transient loss: paused until the focus comes back. Ducking reaches here only
                // where the listener must duck itself (before O, or setWillPauseWhenDucked).
                pause(false);
            }
        }
    }
}
