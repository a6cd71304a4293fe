package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import radio.StreamServer;

/**
 * The rules where the screens Audio565269 and Audio565271 run other code than Audio565262: their
 * track-info helpers and manager hand-off, and 71's playback states.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565269And565271Test {
    private static final List<Class<? extends AndromoActivity>> SCREENS = asList(Audio565269.class, Audio565271.class);
    private final List<ScreenHarness<?>> opened = new ArrayList<>();

    private <T extends AndromoActivity> ScreenHarness<T> open(Class<T> type) throws IOException {
        ScreenHarness<T> h = new ScreenHarness<>(type);
        opened.add(h);
        return h;
    }

    /** Stops the screens, so their receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void close() {
        for (ScreenHarness<?> h : opened) {
            h.controller.pause().stop().destroy();
        }
    }

    /** The screen's manager hands it these tracks, as after loading its saved playlist. */
    private static void managerLoads(ScreenHarness<? extends AndromoActivity> h, String type, String... uris) {
        Playlist loaded = new Playlist.PlaylistBuilder("loaded", "Loaded").addTracks(uris, new String[] {"Track 1", "Track 2"},
                new String[] {"First", "Second"}, new String[] {type, type}).build();
        String screen = h.screen.getClass().getSimpleName();
        if (h.screen instanceof Audio565269) {
            Audio565269_PlaylistManager.setCurrentPlaylist(loaded);
        } else {
            Audio565271_PlaylistManager.setLastPlaylist(loaded);
        }
        h.broadcast(new Intent(ScreenHarness.P + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
    }

    /** Picks the row's track info, waits for the lookup and gives the dialog's rows, "-" for a hidden one. */
    private static String trackInfo(ScreenHarness<? extends AndromoActivity> h, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it makes it, Android on each showing.
        h.screen.removeDialog(2);
        int shown = ShadowDialog.getShownDialogs().size();
        h.contextItem(position, R.string.audio_context_menu_track_info);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            h.run();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            Dialog last = dialogs.get(dialogs.size() - 1);
            if (dialogs.size() > shown && last.findViewById(R.id.title_text) != null) {
                StringBuilder rows = new StringBuilder();
                for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                        R.id.description_text}) {
                    TextView row = (TextView) last.findViewById(id);
                    rows.append(rows.length() == 0 ? "" : " | ").append(row.getVisibility() == View.VISIBLE ? row.getText() : "-");
                }
                ((AlertDialog) last).getButton(Dialog.BUTTON_POSITIVE).performClick();
                return rows.toString();
            }
        }
        throw new AssertionError("no track info");
    }

    @Test
    public void liveStreamInfoShowsTheServersStatusAndRemembersAStreamWhoseStatusFailed() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            ScreenHarness<? extends AndromoActivity> h = open(type);
            HttpServer radio = new StreamServer(new File("stubs/radio/tone.wav"), 32, 64).start(0);
            HttpServer gone = new StreamServer(new File("stubs/radio/tone.wav"), 32, 64).start(0);
            gone.stop(0);
            String stopped = "http://127.0.0.1:" + gone.getAddress().getPort() + "/stream";
            try {
                managerLoads(h, "live", "http://127.0.0.1:" + radio.getAddress().getPort() + "/stream", stopped);
                assertEquals(type.getSimpleName(), "Track 1\n\ntone | - | - | - | Stream is online\nListeners: 0 (0 unique)\n"
                        + "Peak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps | First", trackInfo(h, 0));
            } finally {
                radio.stop(0);
            }
            assertEquals(type.getSimpleName(), "Track 2 | - | - | - | - | Second", trackInfo(h, 1));
            Bundle state = new Bundle();
            h.controller.saveInstanceState(state);
            assertEquals(type.getSimpleName(), stopped, state.getString("LastBad7Html"));
        }
    }

    @Test
    public void fileInfoShowsTheTagsOrForAnAssetThatCantBeOpenedItsTitleAndWithoutATrackFails() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            ScreenHarness<? extends AndromoActivity> h = open(type);
            AssetFileDescriptor tone = h.app.getAssets().openFd("tone_a.wav");
            String asset = "asset@" + tone.getStartOffset();
            tone.close();
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            assertEquals(type.getSimpleName(), "Tone A | Oscillator | - | 2024 | - | A bundled one-second tone at 440 Hz.",
                    trackInfo(h, 0));

            managerLoads(h, "asset", "lost.wav", "gone.wav");
            assertEquals(type.getSimpleName(), "Track 1 | - | - | - | - | First", trackInfo(h, 0));

            // Dialog 3 shown again with no track to look up, as after a restart while it showed.
            ShadowToast.reset();
            h.screen.showDialog(3);
            h.run();
            assertEquals(type.getSimpleName(), "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void playbackStatesReachTheControlsOf71() throws Exception {
        ScreenHarness<Audio565271> h = open(Audio565271.class);
        assertEquals("Tone A", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.pause).getVisibility());

        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, h.service.getState());
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, h.screen.findViewById(R.id.pause).getVisibility());
        // Paused, the time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Blinker.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, h.screen.findViewById(R.id.time_current).getVisibility());

        h.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.service.getState());
        assertEquals("", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:00", h.text(R.id.time_current));
        assertEquals(0, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());
    }
}
