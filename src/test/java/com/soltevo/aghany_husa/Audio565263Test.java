/*
 * Runs Audio565263 with its real playlist manager and player. With no saved list, the first open
 * expands the feed under a spinner and saves the result. A saved list is loaded instead, without
 * any expand. The tests then play a tapped row, check that an AutoPlayTrack extra is not replayed
 * after a turn, and read track info, including a stream that failed. Each test builds its own
 * harness after preparing the saved file, and close tears everything down with
 * ScreenHarness.closeAll.
 */
package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import podcasthost.FeedServer;

/**
 * Audio565263 as the launcher opens it, with its real manager and player: the jobs of its
 * expandable playlist, and the rules where its code differs from the other screens'.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565263Test {
    /**
     * This is the file the first test expects to exist once the list has been expanded.
     */
    private static final String SAVED = "Audio565263_playlist.json";
    private ScreenHarness<Audio565263> h;

    @After
    public void close() {
        ScreenHarness.closeAll();
    }

    /** A fresh saved copy of the screen's playlist: two bundled tones and a stream nobody serves. */
    private static void savePlaylist() throws Exception {
        ScreenHarness.save(Audio565263.class, "asset asset live", "tone_a.wav", "tone_c.wav",
                "http://127.0.0.1:" + ScreenHarness.freePort() + "/stream");
    }

    /**
     * Reads titles through PlaylistAdapter.getItem, so the check covers what the list shows.
     */
    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) h.screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void withNoSavedListTheFeedIsExpandedUnderTheSpinnerAndRefreshExpandsAgain() throws Exception {
        // The feed runs on FeedServer.DEFAULT_PORT and is stopped in finally, even when an
        // assertion fails.
        HttpServer feed = ScreenHarness.fixedPort(() -> FeedServer.start(new File("stubs/podcasthost/files"), FeedServer.DEFAULT_PORT));
        try {
            h = new ScreenHarness<>(Audio565263.class).manager("LOAD");
            // The spinner stays up between LOAD and EXPAND and is gone once EXPAND has run.
            assertNotNull(h.spinner());
            h.manager("EXPAND");
            assertNull(h.spinner());
            // Seven titles: the five items also seen on Audio565262 plus two episodes from the
            // feed.
            assertEquals(asList("Tone A", "Tone C", "Tone E", "Live radio", "Remote tone", "Episode 1: Low tone",
                    "Episode 2: Middle tone"), titles());
            assertTrue(h.app.getFileStreamPath(SAVED).isFile());

            // Refresh brings the spinner back and expands again. The count stays at 7, so the
            // second expansion replaces the list rather than adding to it.
            h.menu(R.id.refresh);
            assertNotNull(h.spinner());
            h.manager("EXPAND");
            assertNull(h.spinner());
            assertEquals(7, titles().size());
        } finally {
            feed.stop(0);
        }
    }

    @Test
    public void aFreshSavedListIsLoadedInsteadOfExpanded() throws Exception {
        savePlaylist();
        h = new ScreenHarness<>(Audio565263.class).manager("LOAD");
        // The saved items are shown under their generated names, Track 0 to Track 2.
        assertEquals(asList("Track 0", "Track 1", "Track 2"), titles());
        assertNull(h.spinner());
        // Each started intent is checked, with its action as the failure message.
        for (Intent intent : h.started) {
            assertTrue(intent.getAction(), !intent.getAction().endsWith(".EXPAND"));
        }
    }

    /** 63's PLAY and receiver use the com.soltevo names the player reads and sends. */
    @Test
    public void aTappedTrackIsPlayedByItsIndexAndThePlayersStateReachesTheScreen() throws Exception {
        savePlaylist();
        h = new ScreenHarness<>(Audio565263.class).manager("LOAD");
        h.row(1).performClick();
        h.run();
        assertEquals("Track 1", h.service.getCurrentItem().title);
        assertEquals("Track 1", h.text(R.id.track_title));
    }

    /** A track the screen is asked to open with (AutoPlayTrack) is not played again each time it turns. */
    @Test
    public void theAutoPlayTrackIsNotPlayedAgainWhenTheScreenTurns() throws Exception {
        savePlaylist();
        h = new ScreenHarness<>(Audio565263.class).manager("LOAD");
        // The extra is added after the screen has opened. The screen is then stopped, turned and
        // loaded again, and the service must stay stopped, so track 1 is not played again.
        h.screen.getIntent().putExtra("AutoPlayTrack", 1);
        h.menu(R.id.stop).rotate().manager("LOAD");
        assertTrue(h.service.isStopped());
    }

    @Test
    public void trackInfoShowsTagsRemembersADeadStreamAndToastsWithoutAnItem() throws Exception {
        savePlaylist();
        // Both tags go on tone_a, the item in row 0.
        ShadowMediaMetadataRetriever.addMetadata(ScreenHarness.asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(ScreenHarness.asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        h = new ScreenHarness<>(Audio565263.class).manager("LOAD");

        assertEquals("Track 0 | Oscillator | - | 2024 | - | About track 0", h.trackInfo(0));
        // Row 2 is the stream on a port nobody serves, so its lookup fails and shows dashes.
        assertEquals("Track 2 | - | - | - | - | About track 2", h.trackInfo(2));
        // Asked again, the dead stream is not looked up.
        h.screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        // The context item is sent straight to onContextItemSelected. trackInfoTask stays null, so
        // the failed stream is not looked up again, yet after the queued work runs the dialog
        // still shows the item.
        h.screen.onContextItemSelected(item);
        assertNull(h.screen.trackInfoTask);
        h.run();
        assertEquals("Track 2 | - | - | - | - | About track 2", ScreenHarness.rows(ShadowDialog.getLatestDialog()));

        // Dialog 3 is shown with no item chosen, which ends in the unable_to_get_track_info toast.
        h.screen.showDialog(3);
        h.run();
        assertEquals(h.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
