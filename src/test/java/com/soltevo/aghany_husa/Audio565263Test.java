package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import podcasthost.FeedServer;

/**
 * Audio565263 as the launcher opens it, with its real manager and player: the jobs of its
 * expandable playlist, and the rules where its code differs from the other screens'.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565263Test {
    private static final String P = "com.soltevo.aghany_husa.";
    private static final String SAVED = "Audio565263_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Audio565263_PlaylistManager manager = Robolectric.buildService(Audio565263_PlaylistManager.class).create().get();
    private AudioService player;
    private ActivityController<Audio565263> controller;
    private Audio565263 screen;

    @Before
    public void setUp() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : asList("tone_a.wav", "tone_c.wav")) {
            AssetFileDescriptor file = app.getAssets().openFd(asset);
            addMediaInfo(toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), new MediaInfo(1000, 0));
            file.close();
        }
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder<>(player));
    }

    /** The feed host on the port the screen's arrays name; another run may hold it a moment. */
    private static HttpServer startFeed() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return FeedServer.start(new File("stubs/podcasthost/files"), FeedServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** A fresh saved copy of the screen's playlist: two bundled tones and a stream nobody serves. */
    private static void savePlaylist(Application app) throws Exception {
        HttpServer gone = FeedServer.start(new File("stubs/podcasthost/files"), 0);
        String stream = "http://127.0.0.1:" + gone.getAddress().getPort() + "/stream";
        gone.stop(0);
        new Playlist.Persister(new Playlist.PlaylistBuilder("Audio565263/playlist_1005635_865048_565263", "Saved")
                .addTracks(new String[] {"tone_a.wav", "tone_c.wav", stream}, new String[] {"Saved A", "Saved C", "Saved radio"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "live"}).build()).save(app, SAVED);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio565263.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the screen, whose receivers would else hear the next test's player. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Hands the intents the screen started to their services, as the system would, up to the one with action. */
    private void run(String action) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else {
                manager.onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (intent.getAction().endsWith("." + action)) {
                return;
            }
        }
        if (action != null) {
            fail("no " + action + " started");
        }
    }

    private List<String> titles() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private MenuItem refreshItem() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Picks Track info on a row; the dialog goes first, as Robolectric prepares it only when it creates it. */
    private void trackInfo(int index) {
        screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void withNoSavedListTheFeedIsExpandedUnderTheSpinnerAndRefreshExpandsAgain() throws Exception {
        HttpServer feed = startFeed();
        try {
            open();
            run("LOAD");
            assertNotNull(refreshItem().getActionView());
            run("EXPAND");
            assertNull(refreshItem().getActionView());
            assertEquals(asList("Tone A", "Tone C", "Tone E", "Live radio", "Remote tone", "Episode 1: Low tone",
                    "Episode 2: Middle tone"), titles());
            assertTrue(app.getFileStreamPath(SAVED).isFile());

            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertNotNull(refreshItem().getActionView());
            run("EXPAND");
            assertNull(refreshItem().getActionView());
            assertEquals(7, titles().size());
        } finally {
            feed.stop(0);
        }
    }

    @Test
    public void aFreshSavedListIsLoadedInsteadOfExpanded() throws Exception {
        savePlaylist(app);
        open();
        run("LOAD");
        assertEquals(asList("Saved A", "Saved C", "Saved radio"), titles());
        assertNull(refreshItem().getActionView());
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertTrue(intent.getAction(), !intent.getAction().endsWith(".EXPAND"));
        }
    }

    @Test
    public void aTappedTrackIsPlayedByItsIndexAndThePlayersStateReachesTheScreen() throws Exception {
        savePlaylist(app);
        open();
        run(null);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        run("PLAY");
        assertEquals("Saved C", player.getCurrentItem().title);
        assertEquals("Saved C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTagsRemembersADeadStreamAndToastsWithoutAnItem() throws Exception {
        savePlaylist(app);
        AssetFileDescriptor tone = app.getAssets().openFd("tone_a.wav");
        DataSource source = toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        tone.close();
        open();
        run("LOAD");

        trackInfo(0);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved A", dialogText(R.id.title_text));
        assertEquals("Oscillator", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));

        trackInfo(2);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved radio", dialogText(R.id.title_text));
        trackInfo(2);
        assertNull(screen.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved radio", dialogText(R.id.title_text));

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
