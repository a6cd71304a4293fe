package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where screens 72 and 74 follow other rules than screen 62 (Audio565262Test): file tags under
 * the item's own title, 72's dialog when the tags or the asset fail, a status page the stream's
 * server refuses asked for again, and 74's calls to its busy manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565272And565274Test {
    private static final String P = ScreenHarness.P;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Stops the screens, whose receivers would otherwise outlive the test in LocalBroadcastManager. */
    @After
    public void stopScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** Opens the screen, whose manager then broadcasts a loaded playlist of these tracks. */
    private <T extends Activity> ScreenHarness<T> open(Class<T> type, String[] files, String[] types) throws Exception {
        ScreenHarness<T> h = new ScreenHarness<>(type);
        screens.add(h.controller);
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
        }
        Playlist playlist = new Playlist.PlaylistBuilder(type.getSimpleName(), "Test").addTracks(files, titles, descriptions, types).build();
        if (type == Audio565272.class) {
            Audio565272_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio565274_PlaylistManager.setCurrentPlaylist(playlist);
        }
        return h.broadcast(new Intent(P + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
    }

    private static TrackInfoTask task(Activity screen) {
        return screen instanceof Audio565272 ? ((Audio565272) screen).infoTask : ((Audio565274) screen).metadataTask;
    }

    /** Picks Track info for the row, waits for its lookup and gives the dialog's shown texts. */
    private static String trackInfo(ScreenHarness<?> h, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it makes it, Android on each showing.
        h.screen.removeDialog(2);
        h.contextItem(position, R.string.audio_context_menu_track_info);
        if (task(h.screen) != null) {
            task(h.screen).get(10, TimeUnit.SECONDS);
        }
        h.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() == 0 ? "" : " | ").append(text.getText());
            }
        }
        return shown.toString();
    }

    private static String asset(String name) throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(name);
        file.close();
        return "asset@" + file.getStartOffset();
    }

    @Test
    public void fileTagsShowUnderTheItemsTitleAnd72ShowsTheItemWhenTheTagsOrTheAssetFail() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset("tone_c.wav")), new IllegalArgumentException("no tags"));
        String[] files = {"tone_a.wav", "tone_c.wav", "missing.wav"};
        String[] types = {"asset", "asset", "asset"};
        assertEquals("Track 0 | Oscillator | About track 0", trackInfo(open(Audio565274.class, files, types), 0));

        ScreenHarness<Audio565272> h = open(Audio565272.class, files, types);
        assertEquals("Track 0 | Oscillator | About track 0", trackInfo(h, 0));
        assertEquals("Track 1 | About track 1", trackInfo(h, 1));
        assertEquals("Track 2 | About track 2", trackInfo(h, 2));
    }

    @Test
    public void aStatusPageTheServerRefusesIsAskedForAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            for (Class<? extends Activity> type : Arrays.asList(Audio565272.class, Audio565274.class)) {
                asked.set(0);
                ScreenHarness<? extends Activity> h = open(type, new String[] {stream}, new String[] {"live"});
                assertEquals("Track 0 | About track 0", trackInfo(h, 0));
                assertEquals("Track 0 | About track 0", trackInfo(h, 0));
                assertEquals(type.getSimpleName(), 2, asked.get());
            }
        } finally {
            server.stop(0);
        }
    }

    private static void managerStatus(PlaylistStatus status) {
        RuntimeEnvironment.getApplication().getSharedPreferences(P + "Audio565274.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    private static Intent nextManagerIntent() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Audio565274_PlaylistManager.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void audio565274WaitsForItsBusyManagerAndSavesOnlyWhenItIsIdle() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                new ServiceBinder<>(Robolectric.buildService(AudioService.class).create().get()));
        // A state restored while the manager loads an expandable playlist (74's own tracks hold no
        // feed): the screen asks for nothing, shows no refresh spinner (that is for an expand) and
        // takes what the manager sends.
        managerStatus(PlaylistStatus.LOADING);
        Bundle state = new Bundle();
        state.putBoolean("PlaylistIsExpandable", true);
        state.putBoolean("NeedRefreshAction", true);
        ActivityController<Audio565274> controller = Robolectric.buildActivity(Audio565274.class).setup(state);
        screens.add(controller);
        Audio565274 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertNull(nextManagerIntent());
        assertNull(list.getAdapter());
        assertNull(MenuItemCompat.getActionView(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh)));
        Audio565274_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(screen).fromResources(screen, R.array.Audio565274_track_files,
                R.array.Audio565274_track_titles, R.array.Audio565274_track_descriptions, R.array.Audio565274_track_types).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(P + "Audio565274.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getItemCount());
        nextManagerIntent();

        managerStatus(PlaylistStatus.SAVING);
        controller.pause().stop();
        assertNull(nextManagerIntent());
        managerStatus(PlaylistStatus.FRESH);
        controller.restart().start().resume().pause().stop();
        assertEquals(P + "Audio565274.PlaylistManager.action.SAVE", nextManagerIntent().getAction());
        controller.restart().start().resume();
    }
}
