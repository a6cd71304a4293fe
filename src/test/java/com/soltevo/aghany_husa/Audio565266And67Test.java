/*
 * Exercises Audio565266 and Audio565267 where their code differs from the other screens. The cases
 * are track info for a tagged asset, an asset that can't be opened, a stream whose server is down
 * and no track at all. Audio565267 also has a download-and-play menu item whose pending intent
 * makes the service play, and an auto-play that waits for a stopped service. Most tests loop over
 * both screens and load each with a generated playlist whose items are named "Track N" and
 * described "About track N". close tears down all screens after each test.
 */
package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import radio.StreamServer;

/**
 * The rules where Audio565266's and Audio565267's code differs from the other screens: their own
 * track-info helpers, 67's download-and-play intent and 67's auto-play check. Each screen is opened
 * from the launcher and bound to a running AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565266And67Test {
    private static final String P = ScreenHarness.P;

    @After
    public void close() {
        ScreenHarness.closeAll();
    }

    @Test
    public void trackInfoGoesThroughEachScreensOwnHelpers() throws Exception {
        // The tags go on tone_a, row 0. Its tag title is not shown, because the first assertion
        // expects the item's own "Track 0".
        String tone = ScreenHarness.asset("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (Class<? extends Activity> type : asList(Audio565266.class, Audio565267.class)) {
            ScreenHarness<? extends Activity> h = new ScreenHarness<>(type)
                    .managerLoads(ScreenHarness.playlist(type, "asset", "tone_a.wav", "missing.wav"));

            // The file's tags under the item's own title (TrackInfoHandler, TrackInfoReceiver).
            assertEquals("Track 0 | Oscillator | - | 2024 | - | About track 0", h.trackInfo(0));
            // An asset that can't be opened shows the item alone (EmptyTrackInfoTask, ResetTrackInfoTask).
            assertEquals("Track 1 | - | - | - | - | About track 1", h.trackInfo(1));

            // A lookup with no track ends in a toast (TrackInfoErrorRunnable).
            h.screen.showDialog(3);
            h.run();
            // Dialog 3, if it was created at all, must not be left showing once the failure toast
            // appears.
            Dialog progress = shadowOf(h.screen).getDialogById(3);
            assertFalse(progress != null && progress.isShowing());
            assertEquals(h.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aStreamWhoseStatusCannotBeFetchedIsNotAskedAgain() throws Exception {
        // One free port is used by both passes. Nothing listens on it at first, so the first
        // lookup fails.
        int port = ScreenHarness.freePort();
        for (Class<? extends Activity> type : asList(Audio565266.class, Audio565267.class)) {
            String station = "http://127.0.0.1:" + port;
            ScreenHarness<? extends Activity> h = new ScreenHarness<>(type)
                    .managerLoads(ScreenHarness.playlist(type, "live", station + "/stream", station + "/other"));

            assertEquals("Track 0 | - | - | - | - | About track 0", h.trackInfo(0));
            // The stream server is then started on that same port.
            HttpServer radio = new StreamServer(new File("stubs/radio/tone.wav"), 32, 64).start(port);
            try {
                // The server is up now, but the stream that failed is not looked up again (AudioItemLoadListener, MetadataLoadListener)...
                assertEquals("Track 0 | - | - | - | - | About track 0", h.trackInfo(0));
                // ...while another stream of it is.
                String status = h.trackInfo(1);
                // Track 1 is a second path on the same server and is looked up now. The 32 passed
                // to StreamServer shows up as the maximum listeners.
                assertTrue(status, status.startsWith("Track 1\n\ntone | - | - | - | " + h.screen.getString(R.string.metadata_status_online)));
                assertTrue(status, status.contains(h.screen.getString(R.string.metadata_max_listeners, 32)));
            } finally {
                radio.stop(0);
            }
        }
    }

    @Test
    public void openingAgainLeavesThePlayingTrackAndTurningDoesNotReplayTheAutoPlayTrack() throws Exception {
        for (Class<? extends Activity> type : asList(Audio565266.class, Audio565267.class)) {
            ScreenHarness.reopenThenTurnWithAutoPlayTrack(type);
        }
    }

    @Test
    public void downloadAndPlayOn67NamesThePlaylistById() throws Exception {
        ScreenHarness<Audio565267> h = new ScreenHarness<>(Audio565267.class);
        // Play To Cache (group 11): handled by the screen, though its context menu doesn't offer it.
        RoboMenuItem playToCache = new RoboMenuItem(4);
        playToCache.setGroupId(11);
        // Selecting the item starts the AudioCache DOWNLOAD service intent, which is read back as
        // the next started service.
        h.screen.onContextItemSelected(playToCache);
        Intent download = shadowOf(h.app).getNextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());

        // The cache service plays the track once it is downloaded: the service holds that playlist.
        ((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).send();
        h.run();
        assertEquals("http://127.0.0.1:8765/remote.wav", h.service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, h.service.getState());
    }

    @Test
    public void autoPlayOn67WaitsForAStoppedService() throws Exception {
        // other belongs to Audio565262 and own to Audio565267, so only own is this screen's list.
        Playlist other = ScreenHarness.playlist(Audio565262.class, "asset", "tone_e.wav");
        Playlist own = ScreenHarness.playlist(Audio565267.class, "asset", "tone_a.wav", "tone_c.wav");

        // A playlist that arrives while another one plays leaves it playing.
        ScreenHarness.managerStatus(Audio565267.class, PlaylistStatus.LOADING);
        ScreenHarness<Audio565267> h = new ScreenHarness<>(Audio565267.class);
        // The service starts playing other through its play action before the manager delivers
        // own.
        h.service.setPlaylist(other);
        h.service.onStartCommand(new Intent(h.service.getPlayAction()), 0, 1);
        h.managerLoads(own);
        // The service still holds the very same playlist object, not one replaced by own.
        assertSame(other, h.service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, h.service.getState());

        // Once the service is stopped, the screen plays its first track.
        ScreenHarness.closeAll();
        // The stop action goes to the service directly, with every screen closed.
        h.service.onStartCommand(new Intent(h.service.getStopAction()), 0, 1);
        // Reopened on the same stopped service, the screen now hands own to the service, and its
        // first item, tone_a.wav, plays.
        new ScreenHarness<>(Audio565267.class, h.service, null).managerLoads(own);
        assertSame(own, h.service.getPlaylist());
        assertEquals("tone_a.wav", h.service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, h.service.getState());
    }
}
