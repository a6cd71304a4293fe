package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import radio.StreamServer;

/**
 * The rules where Audio565266's and Audio565267's code differs from the other screens: their own
 * track-info helpers, 67's download-and-play intent and 67's auto-play check. Each screen is opened
 * from the launcher and bound to a running AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565266And67Test {
    private static final String P = "com.soltevo.aghany_husa.";
    private static final String REMOTE = "http://127.0.0.1:8765/remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : asList("tone_a.wav", "tone_c.wav", "tone_e.wav")) {
            AssetFileDescriptor file = app.getAssets().openFd(asset);
            addMediaInfo(toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), new MediaInfo(1000, 0));
            file.close();
        }
        addMediaInfo(toDataSource(REMOTE), new MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Closes the screens, whose receivers would otherwise hear later tests' broadcasts. */
    @After
    public void tearDown() {
        while (!screens.isEmpty()) {
            close(screens.get(0));
        }
    }

    private void close(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        screens.remove(screen);
    }

    /** Taps the screen's launcher entry and opens what it starts; with busy, its manager is still loading. */
    private ActivityController<? extends Activity> open(Class<?> screen, boolean busy) {
        String manager = P + screen.getSimpleName() + ".PlaylistManager";
        app.getSharedPreferences(manager, Context.MODE_PRIVATE).edit().putString("STATUS", busy ? "LOADING" : "SAVED").commit();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, asList(Activity000.SCREENS).indexOf(screen), 0);
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(screen.asSubclass(Activity.class),
                shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(activity);
        runStartedServices();
        return activity;
    }

    /** Hands the intents started for the AudioService to it, as Android would; drops the others. */
    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen's manager delivers playlist as loaded. */
    private void deliver(Activity screen, Playlist playlist) {
        if (screen instanceof Audio565266) {
            Audio565266_PlaylistManager.setLastPlaylist(playlist);
        } else {
            Audio565267_PlaylistManager.setCurrentPlaylist(playlist);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + screen.getClass().getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        runStartedServices();
    }

    private static Playlist playlist(String screen, String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistBuilder(screen + "/playlist_1005635_865048_" + screen.substring(5), screen)
                .addTracks(files, titles, titles, types).build();
    }

    private static void select(Activity screen, final int group, final int row) {
        screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return group;
            }

            @Override
            public int getItemId() {
                return row;
            }
        });
    }

    /**
     * Asks for the track info of row and waits for the info dialog; returns its shown texts (title,
     * artist, album, year, status, description; "-" for a hidden row).
     */
    private static String trackInfo(Activity screen, int row) throws InterruptedException {
        // Android prepares dialog 2 on each showing, Robolectric only on its first: start afresh.
        screen.removeDialog(2);
        select(screen, 6, row);
        for (int wait = 0; wait < 200 && !shown(screen, 2); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = shadowOf(screen).getDialogById(2);
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            texts.append(texts.length() == 0 ? "" : " | ").append(text.getVisibility() == View.VISIBLE ? text.getText() : "-");
        }
        return texts.toString();
    }

    private static boolean shown(Activity screen, int dialogId) {
        Dialog dialog = shadowOf(screen).getDialogById(dialogId);
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void trackInfoGoesThroughEachScreensOwnHelpers() throws Exception {
        AssetFileDescriptor file = app.getAssets().openFd("tone_a.wav");
        DataSource tone = toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (Class<?> type : asList(Audio565266.class, Audio565267.class)) {
            Activity screen = open(type, false).get();
            deliver(screen, playlist(type.getSimpleName(), new String[] {"tone_a.wav", "missing.wav"}, new String[] {"asset", "asset"}));

            // The file's tags under the item's own title (TrackInfoHandler, TrackInfoReceiver).
            assertEquals("Track 0 | Oscillator | - | 2024 | - | Track 0", trackInfo(screen, 0));
            // An asset that can't be opened shows the item alone (EmptyTrackInfoTask, ResetTrackInfoTask).
            assertEquals("Track 1 | - | - | - | - | Track 1", trackInfo(screen, 1));

            // A lookup with no track ends in a toast (TrackInfoFailureToast, TrackInfoErrorReporter).
            screen.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shown(screen, 3));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aStreamWhoseStatusCannotBeFetchedIsNotAskedAgain() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        for (Class<?> type : asList(Audio565266.class, Audio565267.class)) {
            Activity screen = open(type, false).get();
            String station = "http://127.0.0.1:" + port;
            deliver(screen, playlist(type.getSimpleName(), new String[] {station + "/stream", station + "/other"}, new String[] {"live", "live"}));

            assertEquals("Track 0 | - | - | - | - | Track 0", trackInfo(screen, 0));
            HttpServer radio = new StreamServer(new File("stubs/radio/tone.wav"), 32, 64).start(port);
            try {
                // The server is up now, but the stream that failed is not looked up again (AudioItemLoadListener, MetadataLoadListener)...
                assertEquals("Track 0 | - | - | - | - | Track 0", trackInfo(screen, 0));
                // ...while another stream of it is.
                String status = trackInfo(screen, 1);
                assertTrue(status, status.startsWith("Track 1\n\ntone | - | - | - | " + screen.getString(R.string.metadata_status_online)));
                assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
            } finally {
                radio.stop(0);
            }
        }
    }

    @Test
    public void downloadAndPlayOn67NamesThePlaylistById() throws Exception {
        Activity screen = open(Audio565267.class, false).get();
        // Play To Cache (group 11): handled by the screen, though its context menu doesn't offer it.
        select(screen, 11, 4);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());

        // The cache service plays the track once it is downloaded: the service holds that playlist.
        ((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).send();
        runStartedServices();
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void autoPlayOn67WaitsForAStoppedService() throws Exception {
        Playlist other = playlist("Audio565262", new String[] {"tone_e.wav"}, new String[] {"asset"});
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        Playlist own = playlist("Audio565267", new String[] {"tone_a.wav", "tone_c.wav"}, new String[] {"asset", "asset"});

        // A playlist that arrives while another one plays leaves it playing.
        ActivityController<? extends Activity> first = open(Audio565267.class, true);
        deliver(first.get(), own);
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Once the service is stopped, the screen plays its first track.
        close(first);
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        deliver(open(Audio565267.class, true).get(), own);
        assertSame(own, service.getPlaylist());
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
