/*
 * Checks Audio565264 and Audio565268 in a loop over both types. Each is loaded from a saved list
 * of tones, and the loop checks the bar title, playing a tapped row, track info and the failure
 * toast. The second test reopens each screen on the same service and turns it with an
 * AutoPlayTrack extra. close tears down every screen after each test.
 */
package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens Audio565264 and Audio565268 (issue 9), written after Audio565263 and Audio565271:
 * each with its own playlist manager and track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565264And565268Test {

    @After
    public void close() {
        ScreenHarness.closeAll();
    }

    @Test
    public void eachOpensFromTheLauncherAndPlaysATappedTrackThroughItsOwnManagerAndHelpers() throws Exception {
        // The artist tag goes on tone_c, the second saved item, so only row 1's info shows
        // "Oscillator".
        ShadowMediaMetadataRetriever.addMetadata(ScreenHarness.asset("tone_c.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        for (Class<? extends AndromoActivity> type : asList(Audio565264.class, Audio565268.class)) {
            String name = type.getSimpleName();
            ScreenHarness.save(type, "asset", "tone_a.wav", "tone_c.wav");
            ScreenHarness<? extends AndromoActivity> h = new ScreenHarness<>(type);
            if (h.screen instanceof Audio565268) {
                // 68 shows its arrays; its manager loads the saved list when the player hands on the load intent.
                h.started.add(Audio565268_PlaylistManager.createLoadIntent(h.screen, name + "_playlist.json"));
            }
            h.manager(null);
            // substring(5) drops "Audio", so "Audio565264" gives "Playlist 565264".
            assertEquals("Playlist " + name.substring(5), h.screen.getSupportActionBar().getTitle());

            h.row(1).performClick();
            h.run();
            assertEquals(name, "Track 1", h.service.getCurrentItem().title);
            assertEquals(name, "Track 1", h.text(R.id.track_title));

            // Track info of the tapped track: its tags, through the screen's own listener.
            assertEquals(name, "Track 1 | Oscillator | - | - | - | About track 1", h.trackInfo(1));

            // With no track left to look up, the screen's own failure helper says so.
            h.screen.showDialog(3);
            h.run();
            assertEquals(name, "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void openingAgainLeavesThePlayingTrackAndTurningDoesNotReplayTheAutoPlayTrack() throws Exception {
        // 68 first: 64 leaves a save for its manager.
        for (Class<? extends AndromoActivity> type : asList(Audio565268.class, Audio565264.class)) {
            // Three tones are saved, so row 2 is tone_e.
            ScreenHarness.save(type, "asset", "tone_a.wav", "tone_c.wav", "tone_e.wav");
            ScreenHarness<? extends AndromoActivity> h = new ScreenHarness<>(type).manager(null);
            h.row(2).performClick();
            h.run();
            String playing = h.service.getCurrentItem().title;
            ScreenHarness.closeAll();
            // The reopened harness is handed the same service, so the track chosen before the
            // close must still be current.
            h = new ScreenHarness<>(type, h.service, null).manager(null);
            assertEquals(type.getSimpleName(), playing, h.service.getCurrentItem().title);
            // The extra is added after opening. The screen is then stopped, turned and loaded, and
            // the service must stay stopped.
            h.screen.getIntent().putExtra("AutoPlayTrack", 1);
            h.menu(R.id.stop).rotate().manager(null);
            assertTrue(type.getSimpleName(), h.service.isStopped());
        }
    }
}
