package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screens Audio565264 and Audio565268 (issue 9), written after Audio565263 and Audio565271:
 * each with its own playlist manager and track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565264And565268Test {
    private final List<ScreenHarness<? extends AndromoActivity>> opened = new ArrayList<>();

    /** Stops the screens, so their receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void close() {
        for (ScreenHarness<? extends AndromoActivity> h : opened) {
            h.controller.pause().stop().destroy();
        }
    }

    /** Hands the intents the screen started to its own playlist manager, as Android would. */
    private static void runManager(ScreenHarness<? extends AndromoActivity> h) {
        while (!h.started.isEmpty()) {
            Intent intent = h.started.remove(0);
            assertEquals(h.screen.getClass().getName() + "_PlaylistManager", intent.getComponent().getClassName());
            if (h.screen instanceof Audio565264) {
                Robolectric.buildService(Audio565264_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else {
                Robolectric.buildService(Audio565268_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            h.run();
        }
    }

    @Test
    public void eachOpensFromTheLauncherAndPlaysATappedTrackThroughItsOwnManagerAndHelpers() throws Exception {
        AssetFileDescriptor tone = RuntimeEnvironment.getApplication().getAssets().openFd("tone_c.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + tone.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        tone.close();
        for (Class<? extends AndromoActivity> type : asList(Audio565264.class, Audio565268.class)) {
            String name = type.getSimpleName();
            new Playlist.Persister(new Playlist.PlaylistBuilder(name + "/playlist_1005635_865048_" + name.substring(5), "Saved")
                    .addTracks(new String[] {"tone_a.wav", "tone_c.wav"}, new String[] {"Saved A", "Saved C"},
                            new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build())
                    .save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
            ScreenHarness<? extends AndromoActivity> h = new ScreenHarness<>(type);
            opened.add(h);
            if (h.screen instanceof Audio565268) {
                // 68 shows its arrays; its manager loads the saved list when the player hands on the load intent.
                h.started.add(Audio565268_PlaylistManager.createLoadIntent(h.screen, name + "_playlist.json"));
            }
            runManager(h);
            assertEquals("Playlist " + name.substring(5), h.screen.getSupportActionBar().getTitle());

            h.row(1).performClick();
            h.run();
            assertEquals(name, "Saved C", h.service.getCurrentItem().title);
            assertEquals(name, "Saved C", h.text(R.id.track_title));

            // Track info of the tapped track: its tags, through the screen's own listener.
            h.screen.removeDialog(2);
            h.contextItem(1, R.string.audio_context_menu_track_info);
            TrackInfoTask task = h.screen instanceof Audio565264 ? ((Audio565264) h.screen).trackInfoTask
                    : ((Audio565268) h.screen).trackInfoTask;
            if (task != null) {
                task.get(10, TimeUnit.SECONDS);
            }
            h.run();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(name, "Saved C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(name, "Oscillator", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

            // With no track left to look up, the screen's own failure helper says so.
            h.screen.showDialog(3);
            h.run();
            assertEquals(name, "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
