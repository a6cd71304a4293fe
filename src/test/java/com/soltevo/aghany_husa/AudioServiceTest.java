/*
 * setUp registers fake media with ShadowMediaPlayer (three 1000 ms assets, a 2000 ms remote file
 * and a live stream), records each local broadcast as "NAME value", builds the Audio565262
 * playlist from resources and binds the service. The tests then deliver intents straight to
 * onStartCommand and idle the main looper, so each call returns the broadcasts it caused, and
 * advance the clock with idleFor to move playback on. From the expected titles, indices 0 to 4 are
 * Tone A, Tone C, Tone E, Live radio and Remote tone. Checks cover states, positions, notification
 * text and actions, order and repeat modes, completion, audio focus, errors, loading through a
 * playlist manager and the soundboard actions.
 */
package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playback service's jobs, driven as the screens drive it: bound, then sent their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.soltevo.aghany_husa.";
    /**
     * Both URLs are only registered with ShadowMediaPlayer; no server is needed behind them.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.wav";
    private static final String LIVE = "http://127.0.0.1:8000/stream";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The main looper's shadow, used to run posted work and to advance time.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final List<String> broadcasts = new ArrayList<>();
    private Playlist playlist;
    private AudioService service;

    /** Registers the media of the screen's tracks (asset descriptors keyed by their offset), binds the service. */
    @Before
    public void setUp() throws IOException {
        // Asset descriptors opened here and by the service then map to the same key, so the
        // service finds the MediaInfo registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : asList("tone_a.wav", "tone_c.wav", "tone_e.wav")) {
            AssetFileDescriptor file = context.getAssets().openFd(asset);
            // MediaInfo takes the duration and the preparation delay: 1000 ms long and prepared at
            // once.
            addMediaInfo(toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), new MediaInfo(1000, 0));
            file.close();
        }
        addMediaInfo(toDataSource(REMOTE), new MediaInfo(2000, 0));
        // A duration of Integer.MAX_VALUE keeps the stream from completing within any test; the
        // service reports it as -1.
        addMediaInfo(toDataSource(LIVE), new MediaInfo(Integer.MAX_VALUE, 0));
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only if it lists every category the intent carries, so
        // DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The part of the action after its last '.', e.g. "STATE_CHANGED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // The extra read depends on the kind; with no such extra, as for TRACK_CHANGED,
                // only the name is recorded.
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(P + (name.equals("STATE_CHANGED") ? "extra.STATE"
                        : name.equals("POSITION_CHANGED") ? "extra.SEEK_POSITION"
                        : name.equals("ERROR") ? "extra.ERROR_MESSAGE" : "extra.NOW_PLAYING_TEXT"));
                broadcasts.add(value == null ? name : name + " " + value);
            }
        }, filter);
        // The same resources the screen uses, so titles and order match what the screen shows.
        playlist = new Playlist.PlaylistBuilder("Audio565262", "Playlist").fromResources(context, R.array.Audio565262_track_files,
                R.array.Audio565262_track_titles, R.array.Audio565262_track_descriptions, R.array.Audio565262_track_types).build();
        service = bind(AudioService.class);
        service.setPlaylist(playlist);
    }

    private <T extends AudioService> T bind(Class<T> type) {
        // The START intent is both the service's starting intent and the one it is bound with.
        Intent start = new Intent(P + "audio.action.START", null, context, type).putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(type, start).create().get();
        // The service is taken from the binder's reference, as a bound screen would take it.
        return type.cast(((ServiceBinder<?>) created.onBind(start)).serviceRef.get());
    }

    /** Sends an intent as startService would and returns the broadcasts it gives. */
    private List<String> send(Intent intent) {
        broadcasts.clear();
        // Called directly with start id 1; the looper is idled afterwards so broadcasts posted
        // during the command are recorded.
        service.onStartCommand(intent, 0, 1);
        looper.idle();
        return new ArrayList<>(broadcasts);
    }

    private List<String> send(String action) {
        return send(new Intent(action, null, context, service.getClass()));
    }

    private List<String> play(int index) {
        // The play action carries the index, the way the screen's play button sends it.
        return send(new Intent(service.getPlayAction(), null, context, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private static List<String> started(String title) {
        // The order a track start must give: text, Preparing, the track change, then Playing once
        // prepared.
        return asList("NOW_PLAYING_TEXT_CHANGED " + title, "STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing");
    }

    /**
     * Moves the clock on, letting playback reach positions or completion, and returns what that
     * caused.
     */
    private List<String> after(Duration time) {
        broadcasts.clear();
        looper.idleFor(time);
        return new ArrayList<>(broadcasts);
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void playsAnAssetARemoteFileAndALiveStream() {
        assertEquals(started("Tone A"), play(0));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // The 1000 ms registered for the asset.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals("Tone A (playing)", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Audio", notification().getChannelId());

        assertEquals(started("Remote tone"), play(4));
        assertEquals(toDataSource(REMOTE), shadowOf(service.currentPlayer).getDataSource());
        assertEquals(2000, service.getDuration());
        // A remote file counts as streaming; the bundled asset above did not.
        assertTrue(service.isStreaming());

        assertEquals(started("Live radio"), play(3));
        assertEquals(toDataSource(LIVE), shadowOf(service.currentPlayer).getDataSource());
        // The live stream reports no duration and no seeking.
        assertEquals(-1, service.getDuration());
        assertFalse(service.currentPlayer.supports(PlayerCapabilities.PlayerFeature.SEEK_TO));
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(1);
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(asList("STATE_CHANGED Paused"), send(service.getPauseAction()));
        assertEquals("Tone C (paused)", notification().extras.getString(Notification.EXTRA_TEXT));
        looper.idleFor(Duration.ofMillis(500));
        // 500 ms passed while paused and the position stayed at 300.
        assertEquals(300, service.getCurrentPosition());
        // The play button sends the current index: the paused track goes on.
        assertEquals(asList("STATE_CHANGED Playing"), play(playlist.getCurrentIndex()));
        looper.idleFor(Duration.ofMillis(100));
        // Resumed from 300, after 100 ms the position is 400.
        assertEquals(400, service.getCurrentPosition());
    }

    @Test
    public void seeksButNotInALiveStream() {
        // With nothing loaded the position is -1.
        assertEquals(-1, service.getCurrentPosition());
        play(0);
        broadcasts.clear();
        service.seekTo(500);
        looper.idle();
        assertEquals(asList("POSITION_CHANGED 500"), broadcasts);
        assertEquals(500, service.getCurrentPosition());

        play(3);
        broadcasts.clear();
        service.seekTo(500);
        looper.idle();
        // Seeking in the live stream broadcasts nothing.
        assertEquals(asList(), broadcasts);
    }

    @Test
    public void stopDropsTheTrackAndTheNotification() {
        play(0);
        assertEquals(asList("STATE_CHANGED Stopped"), send(service.getStopAction()));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stop also clears the current item, so duration and position both read -1.
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowTheOrderAndRepeatAll() {
        play(0);
        assertEquals(started("Tone C"), send(service.getNextAction()));
        assertEquals(started("Tone A"), send(service.getPreviousAction()));
        // At the first track with repeat off, previous does nothing and the index stays 0.
        assertEquals(asList(), send(service.getPreviousAction()));
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With all tracks repeating, previous from index 0 wraps to the last track and next wraps
        // back.
        assertEquals(started("Remote tone"), send(service.getPreviousAction()));
        assertEquals(started("Tone A"), send(service.getNextAction()));
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        play(0);
        // Index -1 makes the next step land on the first track of the shuffled order.
        playlist.setCurrentIndex(-1);
        send(service.getNextAction());
        List<Integer> order = new ArrayList<>(asList(playlist.getCurrentIndex()));
        for (int k = 1; k < playlist.size(); k++) {
            send(service.getNextAction());
            order.add(playlist.getCurrentIndex());
            assertEquals(playlist.getItem(order.get(k)), service.getCurrentItem());
        }
        // Stepping through visits each track once.
        assertEquals(playlist.size(), new HashSet<>(order).size());
        // Past the end of the shuffled order, next does nothing.
        assertEquals(asList(), send(service.getNextAction()));
        for (int k = playlist.size() - 2; k >= 0; k--) {
            // Previous walks back through the same shuffled order.
            send(service.getPreviousAction());
            assertEquals(order.get(k), Integer.valueOf(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void aCompletedTrackIsRepeatedOrFollowedOrPlaybackStops() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        // With one track repeating, Tone C's 1000 ms end restarts it at the same index.
        assertEquals(started("Tone C"), after(Duration.ofMillis(1000)));
        assertEquals(1, playlist.getCurrentIndex());
        // Repeating one track moves on when asked.
        assertEquals(started("Tone E"), send(service.getNextAction()));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, Tone E (index 2) ends and the next track, Live radio, starts.
        assertEquals(started("Live radio"), after(Duration.ofMillis(1000)));
        play(4);
        // Remote tone, the last track, ends after its 2000 ms and playback stops instead of
        // wrapping.
        assertEquals(asList("STATE_CHANGED Stopped"), after(Duration.ofMillis(2000)));
    }

    @Test
    public void theNotificationPausesPlaysAndStops() {
        play(0);
        assertEquals(asList("STATE_CHANGED Paused"), send(notificationAction("Pause")));
        assertEquals(asList("STATE_CHANGED Playing"), send(notificationAction("Play")));
        assertEquals(asList("STATE_CHANGED Stopped"), send(notificationAction("Stop")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private Intent notificationAction(String title) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                // The notification's actions are found by title, and the intent inside each
                // PendingIntent is sent as the system would send it.
                return shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no " + title + " action");
    }

    @Test
    public void downloadAndPlayLoadsTheNamedPlaylistFirst() throws IOException {
        // The playlist is saved under the name the load intent asks for, then dropped from the
        // service.
        new Playlist.Persister(playlist).save(context, "Audio565262_playlist.json");
        service.setPlaylist(null);
        // Without a playlist the service only shows the title and starts the manager through the
        // PendingIntent.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Tone E"), send(downloadAndPlay(2)));
        // Once the manager loads the playlist, the asked-for track starts at index 2.
        assertEquals(started("Tone E"), managerLoads(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        assertEquals("Audio565262", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        context.deleteFile("Audio565262_playlist.json");
        service.setPlaylist(null);
        send(downloadAndPlay(2));
        // With the file deleted the manager loads nothing, and the service stops with "No
        // playlist".
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR No playlist"),
                managerLoads(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
    }

    private Intent downloadAndPlay(int index) {
        // The manager's load intent, wrapped below in a PendingIntent the service can start.
        Intent load = Audio565262_PlaylistManager.createLoadIntent(context, "Audio565262_playlist.json");
        return new Intent(P + "audio.action.PLAY", null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(P + "extra.PLAYLIST_ID", "Audio565262")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio565262_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", playlist.getItem(index).title)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
    }

    private List<String> managerLoads(Intent load) {
        broadcasts.clear();
        // The manager's work runs directly on the test thread, then the looper delivers what it
        // broadcast.
        Robolectric.buildService(Audio565262_PlaylistManager.class).create().get().onHandleIntent(load);
        looper.idle();
        return new ArrayList<>(broadcasts);
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        play(0);
        // The listener the service gave with its last focus request, called here as the system
        // would call it.
        AudioManager.OnAudioFocusChangeListener system = audioManager().getLastAudioFocusRequest().listener;
        // A short loss pauses and the regained focus resumes.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // For good: it stays paused.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // Focus granted late: the prepared track waits, paused.
        send(service.getStopAction());
        audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        play(1);
        // While focus is delayed, the prepared track waits paused until the gain arrives.
        assertTrue(service.isPaused());
        audioManager().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    private org.robolectric.shadows.ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playerErrorsStopAndReachTheErrorBroadcast() {
        // Setting the data source for the remote file throws, so playback fails straight after
        // TRACK_CHANGED.
        ShadowMediaPlayer.addException(toDataSource(REMOTE), new IOException("unreachable"));
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Remote tone", "STATE_CHANGED Preparing", "TRACK_CHANGED",
                "STATE_CHANGED Stopped", "ERROR Unable to play Remote tone"), play(4));

        play(0);
        broadcasts.clear();
        // An error reported by a playing player also stops and broadcasts the track's title.
        shadowOf(service.currentPlayer).invokeErrorListener(1, -1004);
        looper.idle();
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Tone A"), broadcasts);
    }

    @Test
    public void soundboardActionsDriveThePlayer() {
        // The soundboard service replaces the one bound in setUp for this test.
        service = bind(SoundboardService.class);
        service.setPlaylist(playlist);
        String action = P + "soundboard.action.";
        assertEquals(started("Tone A"), play(0));
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(300, service.getCurrentPosition());
        // Played again, it starts over.
        assertEquals(asList(), play(0));
        // Playing the current track again restarts it at 0 and broadcasts nothing.
        assertEquals(0, service.getCurrentPosition());

        assertEquals(asList("STATE_CHANGED Paused"), send(action + "PAUSE"));
        assertEquals(asList("STATE_CHANGED Playing"), send(action + "PLAY_IF_PAUSED"));
        assertEquals(asList("STATE_CHANGED Paused"), send(action + "PAUSE_IF_PLAYING"));
        // When already paused, PAUSE_IF_PLAYING does nothing.
        assertEquals(asList(), send(action + "PAUSE_IF_PLAYING"));
        send(action + "PLAY");
        assertTrue(service.isPlaying());
        assertEquals(started("Tone C"), send(action + "SKIP"));
        assertEquals(started("Tone A"), send(action + "REWIND"));
        // The URL action plays the intent's data, and the now-playing text is the URL itself.
        assertEquals(started(REMOTE), send(new Intent(action + "URL", Uri.parse(REMOTE), context, SoundboardService.class)));
        assertEquals(asList("STATE_CHANGED Stopped"), send(action + "STOP"));

        play(1);
        // The system's becoming-noisy broadcast, as when headphones are unplugged, pauses
        // playback.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        looper.idle();
        assertTrue(service.isPaused());
    }
}
