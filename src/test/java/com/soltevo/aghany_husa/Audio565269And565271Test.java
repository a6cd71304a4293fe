/*
 * Runs the same three checks on two screen classes, each through a fresh ScreenHarness, and
 * compares the track-info text the harness reads back and, in one case, the saved instance state.
 * The live-stream check serves a real stream from a local StreamServer and points a second track
 * at a port nothing listens on. The file check feeds tag metadata to Robolectric's retriever
 * shadow for a bundled asset, then swaps in assets that cannot be opened. The @After hook closes
 * every harness, so no screen outlives its test.
 */
package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import radio.StreamServer;

/**
 * The rules where the screens Audio565269 and Audio565271 run other code than Audio565262: their
 * track-info helpers and manager hand-off.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565269And565271Test {
    /**
     * Every test loops over these two classes and passes getSimpleName as the assertion message,
     * so a failure names the screen that broke.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = asList(Audio565269.class, Audio565271.class);

    @After
    public void close() {
        ScreenHarness.closeAll();
    }

    @Test
    public void liveStreamInfoShowsTheServersStatusAndRemembersAStreamWhoseStatusFailed() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            ScreenHarness<? extends AndromoActivity> h = new ScreenHarness<>(type);
            // The 32 and 64 given here come back in the expected text as "Maximum listeners: 32"
            // and "Bitrate: 64 kbps"; the port it bound is read back through getAddress.
            HttpServer radio = new StreamServer(new File("stubs/radio/tone.wav"), 32, 64).start(0);
            // freePort gives a port with no server on it, so the status request for track 1 fails.
            String stopped = "http://127.0.0.1:" + ScreenHarness.freePort() + "/stream";
            try {
                h.managerLoads(ScreenHarness.playlist(type, "live", "http://127.0.0.1:" + radio.getAddress().getPort() + "/stream", stopped));
                // Read inside the try because track 0's text carries the server's live status,
                // which the finally block ends.
                assertEquals(type.getSimpleName(), "Track 0\n\ntone | - | - | - | Stream is online\nListeners: 0 (0 unique)\n"
                        + "Peak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps | About track 0", h.trackInfo(0));
            } finally {
                radio.stop(0);
            }
            // Track 1's failed status leaves only the placeholder dashes and no status lines.
            assertEquals(type.getSimpleName(), "Track 1 | - | - | - | - | About track 1", h.trackInfo(1));
            Bundle state = new Bundle();
            h.controller.saveInstanceState(state);
            // The URL whose status failed must be kept in the saved state, so it survives the
            // screen being recreated.
            assertEquals(type.getSimpleName(), stopped, state.getString("LastBad7Html"));
        }
    }

    @Test
    public void openingAgainLeavesThePlayingTrackAndTurningDoesNotReplayTheAutoPlayTrack() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            ScreenHarness.reopenThenTurnWithAutoPlayTrack(type);
        }
    }

    @Test
    public void fileInfoShowsTheTagsOrForAnAssetThatCantBeOpenedItsTitleAndWithoutATrackFails() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            ScreenHarness<? extends AndromoActivity> h = new ScreenHarness<>(type);
            String asset = ScreenHarness.asset("tone_a.wav");
            // In the expected string the item's own title "Tone A" wins over the tag title "A440",
            // while artist and year come from the tags.
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            assertEquals(type.getSimpleName(), "Tone A | Oscillator | - | 2024 | - | A bundled one-second tone at 440 Hz.",
                    h.trackInfo(0));

            // These assets are not bundled, so the text falls back to the playlist's own "Track n"
            // titles and descriptions.
            h.managerLoads(ScreenHarness.playlist(type, "asset", "lost.wav", "gone.wav"));
            assertEquals(type.getSimpleName(), "Track 0 | - | - | - | - | About track 0", h.trackInfo(0));

            // Dialog 3 shown again with no track to look up, as after a restart while it showed.
            ShadowToast.reset();
            // run lets the queued dialog work happen before the toast is read.
            h.screen.showDialog(3);
            h.run();
            assertEquals(type.getSimpleName(), "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
