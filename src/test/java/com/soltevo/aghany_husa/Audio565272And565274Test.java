package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radio.StreamServer;

/**
 * Where screens 72 and 74 differ from screen 62: their track-info helpers (the file tags under the
 * item's title, a dialog even when the file fails, a failed stream remembered) and 74's mended
 * manager calls.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565272And565274Test {
    private static final String MANAGER = "com.soltevo.aghany_husa.Audio565274.PlaylistManager";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The playback service the screens bind, as the system hands it over. */
    @Before
    public void setUp() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service.onBind(null));
    }

    /**
     * Opens the screen and lets its manager load a saved playlist of these tracks into it. The
     * screen is stopped when the test ends (LocalBroadcastManager outlives a test).
     */
    private Activity open(Class<? extends Activity> screen, String[] files, String[] types) throws IOException {
        opened.add(Robolectric.buildActivity(screen).setup());
        managerLoads(screen, files, types);
        return opened.get(opened.size() - 1).get();
    }

    @After
    public void stopScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
    }

    private void managerLoads(Class<? extends Activity> screen, String[] files, String[] types) throws IOException {
        String name = screen.getSimpleName();
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
        }
        new Playlist.Persister(new Playlist.PlaylistBuilder(name + "/playlist_1005635_865048_" + name.substring(5), name)
                .addTracks(files, titles, descriptions, types).build()).save(context, name + "_playlist.json");
        if (screen == Audio565272.class) {
            Robolectric.buildService(Audio565272_PlaylistManager.class).create().get()
                    .onHandleIntent(Audio565272_PlaylistManager.createLoadIntent(context, name + "_playlist.json"));
        } else {
            Robolectric.buildService(Audio565274_PlaylistManager.class).create().get()
                    .onHandleIntent(Audio565274_PlaylistManager.createLoadIntent(context, name + "_playlist.json"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Long-presses the row and picks Track info; returns the info dialog's shown texts. */
    private static String trackInfo(Activity screen, int row) throws InterruptedException {
        // Robolectric prepares a managed dialog only when it first creates it.
        screen.removeDialog(2);
        assertTrue(list(screen).getChildAt(row).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(0);
        for (int wait = 0; wait < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() == 0 ? "" : " | ").append(text.getText());
            }
        }
        dialog.dismiss();
        return shown.toString();
    }

    private static DataSource asset(Context context, String name) throws IOException {
        AssetFileDescriptor file = context.getAssets().openFd(name);
        file.close();
        return toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Test
    public void fileTrackInfoShowsTheItemTitleWithTheTagsAndStillShowsWhenTheFileFails() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset(context, "tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(asset(context, "tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addException(asset(context, "tone_c.wav"), new IllegalArgumentException("no tags"));
        for (Class<? extends Activity> type : Arrays.asList(Audio565272.class, Audio565274.class)) {
            Activity screen = open(type, new String[] {"tone_a.wav", "tone_c.wav", "missing.wav"}, new String[] {"asset", "asset", "asset"});

            assertEquals(type.getSimpleName(), "Track 0 | Oscillator | About track 0", trackInfo(screen, 0));
            // Tags that can't be read, and an asset that can't be opened: the item alone.
            assertEquals(type.getSimpleName(), "Track 1 | About track 1", trackInfo(screen, 1));
            assertEquals(type.getSimpleName(), "Track 2 | About track 2", trackInfo(screen, 2));

            // No item to look up: the progress dialog gives way to a toast.
            screen.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void aStreamWhoseStatusCantBeFetchedIsNotLookedUpAgain() throws Exception {
        HttpServer server = new StreamServer(new File("stubs/radio/tone.wav"), 32, 64).start(0);
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        server.stop(0);
        for (Class<? extends Activity> type : Arrays.asList(Audio565272.class, Audio565274.class)) {
            Activity screen = open(type, new String[] {stream}, new String[] {"live"});

            assertEquals(type.getSimpleName(), "Track 0 | About track 0", trackInfo(screen, 0));
            screen.removeDialog(2);
            list(screen).getChildAt(0).performLongClick();
            shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            // No lookup runs: the dialog shows the item at once.
            assertNull(type == Audio565272.class ? ((Audio565272) screen).infoTask : ((Audio565274) screen).metadataTask);
        }
    }

    private void managerStatus(PlaylistStatus status) {
        context.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    private Intent nextManagerIntent() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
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
        // takes what the manager sends.
        managerStatus(PlaylistStatus.LOADING);
        Bundle state = new Bundle();
        state.putBoolean("PlaylistIsExpandable", true);
        state.putBoolean("NeedRefreshAction", true);
        ActivityController<Audio565274> controller = Robolectric.buildActivity(Audio565274.class).setup(state);
        opened.add(controller);
        Activity screen = controller.get();
        assertNull(nextManagerIntent());
        assertNull(list(screen).getAdapter());
        assertNull(MenuItemCompat.getActionView(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh)));
        managerLoads(Audio565274.class, new String[] {"tone_a.wav", "tone_c.wav"}, new String[] {"asset", "asset"});
        assertEquals(2, list(screen).getAdapter().getItemCount());
        nextManagerIntent();

        managerStatus(PlaylistStatus.SAVING);
        controller.pause().stop();
        assertNull(nextManagerIntent());
        managerStatus(PlaylistStatus.FRESH);
        controller.restart().start().resume().pause().stop();
        assertEquals(MANAGER + ".action.SAVE", nextManagerIntent().getAction());
        controller.restart().start().resume();
    }
}
