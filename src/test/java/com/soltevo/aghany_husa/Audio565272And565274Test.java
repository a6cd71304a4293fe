/*
 * Each test opens a screen through ScreenHarness with a playlist its manager is made to broadcast,
 * then reads track info or watches the intents started for that manager. A local HttpServer that
 * answers everything with 404 counts the requests, showing that a refused status is fetched again
 * rather than remembered. The last test walks screen 74 through restored state, a loading manager,
 * a saving one and an idle one, and checks which lifecycle steps send the manager a SAVE intent.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where screens 72 and 74 follow other rules than screen 62 (Audio565262Test): file tags under
 * the item's own title, 72's dialog when the tags or the asset fail, a status page the stream's
 * server refuses asked for again, and 74's calls to its busy manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565272And565274Test {
    /**
     * Package prefix used to build the expected manager action names.
     */
    private static final String P = ScreenHarness.P;

    @After
    public void close() {
        ScreenHarness.closeAll();
    }

    /** Opens the screen, whose manager then broadcasts a loaded playlist of these tracks. */
    private static <T extends Activity> ScreenHarness<T> open(Class<T> type, String types, String... files) throws Exception {
        // The harness is returned after managerLoads, so callers read track info from a screen
        // that already holds the playlist.
        return new ScreenHarness<>(type).managerLoads(ScreenHarness.playlist(type, types, files));
    }

    @Test
    public void fileTagsShowUnderTheItemsTitleAnd72ShowsTheItemWhenTheTagsOrTheAssetFail() throws Exception {
        // Both tags go on tone_a; the expected text keeps the item title "Track 0" and shows only
        // the artist.
        ShadowMediaMetadataRetriever.addMetadata(ScreenHarness.asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(ScreenHarness.asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        // The retriever throws for tone_c, which is the "tags fail" case.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ScreenHarness.asset("tone_c.wav")),
                new IllegalArgumentException("no tags"));
        // missing.wav is not bundled, which is the "asset fails" case.
        String[] files = {"tone_a.wav", "tone_c.wav", "missing.wav"};
        // Screen 74 is checked only on the tagged track; 72 is then checked on all three.
        assertEquals("Track 0 | Oscillator | - | - | - | About track 0", open(Audio565274.class, "asset", files).trackInfo(0));

        ScreenHarness<Audio565272> h = open(Audio565272.class, "asset", files);
        assertEquals("Track 0 | Oscillator | - | - | - | About track 0", h.trackInfo(0));
        // A track whose tags throw shows the same dashes as an asset that cannot be opened.
        assertEquals("Track 1 | - | - | - | - | About track 1", h.trackInfo(1));
        assertEquals("Track 2 | - | - | - | - | About track 2", h.trackInfo(2));
    }

    @Test
    public void aStatusPageTheServerRefusesIsAskedForAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A response length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            for (Class<? extends Activity> type : Arrays.asList(Audio565272.class, Audio565274.class)) {
                // Reset per screen, so the count of 2 below belongs to that screen alone.
                asked.set(0);
                ScreenHarness<? extends Activity> h = open(type, "live", stream);
                assertEquals("Track 0 | - | - | - | - | About track 0", h.trackInfo(0));
                // Asking twice must reach the server twice: the refusal is not cached.
                assertEquals("Track 0 | - | - | - | - | About track 0", h.trackInfo(0));
                assertEquals(type.getSimpleName(), 2, asked.get());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void openingAgainLeavesThePlayingTrackAndTurningDoesNotReplayTheAutoPlayTrack() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio565272.class, Audio565274.class)) {
            ScreenHarness.reopenThenTurnWithAutoPlayTrack(type);
        }
    }

    /** The next intent started for 74's manager, as Android would hand it on, or null. */
    private static Intent nextManagerIntent(ScreenHarness<Audio565274> h) {
        h.run();
        while (!h.started.isEmpty()) {
            Intent intent = h.started.remove(0);
            if (intent.getComponent().getClassName().equals(Audio565274_PlaylistManager.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void audio565274WaitsForItsBusyManagerAndSavesOnlyWhenItIsIdle() throws Exception {
        // A state restored while the manager loads an expandable playlist (74's own tracks hold no
        // feed): the screen asks for nothing, shows no refresh spinner (that is for an expand) and
        // takes what the manager sends. The manager holds no playlist yet.
        Audio565274_PlaylistManager.setCurrentPlaylist(null);
        // The manager reports LOADING while the screen starts from this state.
        ScreenHarness.managerStatus(Audio565274.class, PlaylistStatus.LOADING);
        Bundle state = new Bundle();
        // Restored flags say the playlist expands and a refresh is pending.
        state.putBoolean("PlaylistIsExpandable", true);
        state.putBoolean("NeedRefreshAction", true);
        ScreenHarness<Audio565274> h = new ScreenHarness<>(Audio565274.class,
                Robolectric.buildService(AudioService.class).create().get(), state);
        RecyclerView list = (RecyclerView) h.screen.findViewById(R.id.recycler);
        // While the manager loads, the screen sends it nothing and sets no adapter.
        assertNull(nextManagerIntent(h));
        assertNull(list.getAdapter());
        assertNull(h.spinner());
        // Built from the same resource arrays the screen uses; the adapter then shows its 5
        // tracks.
        h.managerLoads(new Playlist.PlaylistBuilder(h.screen).fromResources(h.screen, R.array.Audio565274_track_files,
                R.array.Audio565274_track_titles, R.array.Audio565274_track_descriptions, R.array.Audio565274_track_types).build());
        assertEquals(5, list.getAdapter().getItemCount());
        // Drains whatever the load triggered, so the checks below see only what stopping sends.
        nextManagerIntent(h);

        ScreenHarness.managerStatus(Audio565274.class, PlaylistStatus.SAVING);
        h.controller.pause().stop();
        // With the manager SAVING, stopping the screen sends no intent.
        assertNull(nextManagerIntent(h));
        ScreenHarness.managerStatus(Audio565274.class, PlaylistStatus.FRESH);
        h.controller.restart().start().resume().pause().stop();
        // Once the manager is FRESH, stopping sends the SAVE action.
        assertEquals(P + "Audio565274.PlaylistManager.action.SAVE", nextManagerIntent(h).getAction());
        // Leaves the screen resumed again before closeAll tears it down.
        h.controller.restart().start().resume();
    }
}
