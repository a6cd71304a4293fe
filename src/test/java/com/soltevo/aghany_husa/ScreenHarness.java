/*
 * Opens a playlist screen for a test the way a user reaches it. It gives the player durations for
 * the bundled assets and the two fixed network URLs, binds AudioService to a given instance,
 * clicks the screen's row in the Activity000 launcher and builds the activity from the intent that
 * click started. run ends every action: it idles the main looper, feeds intents for AudioService
 * to onStartCommand and keeps the rest in started, from which manager later hands them to the
 * screen's playlist manager. OPEN holds each harness until closeAll destroys it.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Opens a playlist screen as the app does: tapped in the launcher, with the playback service
 * bound and the tracks' media known to the player (assets keyed "asset@" + offset). The intents
 * the screen starts go to the playback service through run(); the others wait in started.
 */
final class ScreenHarness<T extends Activity> {
    /**
     * The prefix of the managers' preference and broadcast names.
     */
    static final String P = "com.soltevo.aghany_husa.";
    /** The screens opened and not closed yet: their receivers stay in the app-wide LocalBroadcastManager. */
    private static final List<ScreenHarness<?>> OPEN = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    /**
     * Intents the screen started for services other than AudioService, in the order run found
     * them.
     */
    final List<Intent> started = new ArrayList<>();
    final ActivityController<T> controller;
    /**
     * Reassigned by rotate, since recreate makes a new activity instance.
     */
    T screen;

    ScreenHarness(Class<T> type) throws IOException {
        // A harness made this way gets its own new AudioService; the other constructor lets a test
        // reopen a screen on an existing one.
        this(type, Robolectric.buildService(AudioService.class).create().get(), null);
    }

    /** Opens the screen bound to that service, made from the saved state when there is one. */
    ScreenHarness(Class<T> type, AudioService service, Bundle state) throws IOException {
        this.service = service;
        // With this transform, an asset opened by file descriptor becomes the data source "asset@"
        // plus its offset. That is the same key asset() builds, so the media info below matches
        // it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".wav")) {
                // Every bundled .wav is known to the player as lasting 1000 ms.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset(asset)), new MediaInfo(1000, 0));
            }
        }
        // The remote file lasts 2000 ms. The stream gets the largest int as its duration, so it
        // never reaches its end in a test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/remote.wav"), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/stream"), new MediaInfo(Integer.MAX_VALUE, 0));
        // Binding to AudioService yields a binder for this instance, so the screen and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(service));
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // A screen's row in the launcher is its index in Activity000.SCREENS. The screen is then
        // built from exactly the intent that click started.
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(type), 0);
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity());
        // With a Bundle, setup rebuilds the screen from that saved state instead of starting it
        // fresh.
        if (state == null) {
            controller.setup();
        } else {
            controller.setup(state);
        }
        // Registered before run, so closeAll still reaches the screen if run fails.
        OPEN.add(this);
        screen = controller.get();
        // Delivers whatever the screen started while it was being created.
        run();
    }

    /** Closes every screen still open, so that none hears a later test's broadcasts; each test class that opens screens calls it from its @After. */
    static void closeAll() {
        while (!OPEN.isEmpty()) {
            // Each controller is taken from the front of the list and driven through pause, stop
            // and destroy, in lifecycle order.
            OPEN.remove(0).controller.pause().stop().destroy();
        }
    }

    /**
     * Plays the third track, opens the screen again on the same service and checks that the track
     * goes on; then gives the screen an AutoPlayTrack, stops and turns it, and checks that nothing
     * plays again.
     */
    static void reopenThenTurnWithAutoPlayTrack(Class<? extends Activity> type) throws IOException {
        ScreenHarness<? extends Activity> h = new ScreenHarness<>(type);
        // Row 2 is the third track; run delivers its play request to the service before the screen
        // is closed.
        h.row(2).performClick();
        h.run();
        closeAll();
        // The second harness shares the first one's service, so the current item shows whether
        // playback survived the new screen.
        h = new ScreenHarness<>(type, h.service, null);
        assertEquals(type.getSimpleName(), "Tone E", h.service.getCurrentItem().title);
        // The extra goes on the screen's live intent, so the recreate in rotate sees it; the
        // screen is stopped through its menu first.
        h.screen.getIntent().putExtra("AutoPlayTrack", 1);
        h.menu(R.id.stop).rotate();
        assertTrue(type.getSimpleName(), h.service.isStopped());
    }

    /** The key under which the player and the tag reader know a bundled asset. */
    static String asset(String name) throws IOException {
        // Only the start offset is needed, so the descriptor is closed at once.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(name);
        file.close();
        return "asset@" + file.getStartOffset();
    }

    /** A port that nothing listens on. */
    static int freePort() throws IOException {
        // Port 0 makes the system pick a free port, and closing the socket releases it again.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts a server on the fixed port that a screen's arrays name; another test run may hold it a moment. */
    static HttpServer fixedPort(Callable<HttpServer> start) throws Exception {
        // A failed bind is retried every 500 ms. The 61st failure is rethrown, after 60 sleeps of
        // about 30 seconds in all.
        for (int attempt = 0; ; attempt++) {
            try {
                return start.call();
            } catch (BindException busy) {
                if (attempt == 60) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * The screen's playlist of these files: "Track 0" described "About track 0", and so on. types
     * holds each file's type, space between, the last one for all the files after it.
     */
    static Playlist playlist(Class<?> screen, String types, String... files) {
        String name = screen.getSimpleName();
        String[] type = types.split(" ");
        // The three rows hold the titles, descriptions and types, one column per file.
        String[][] tracks = new String[3][files.length];
        for (int i = 0; i < files.length; i++) {
            tracks[0][i] = "Track " + i;
            tracks[1][i] = "About track " + i;
            // A short types string repeats its last entry: "asset remote" with three files gives
            // asset, remote, remote.
            tracks[2][i] = type[Math.min(i, type.length - 1)];
        }
        // The id joins the class's simple name, a fixed middle part and the name from its sixth
        // character on; for a name "Audio565263" that tail is "565263".
        return new Playlist.PlaylistBuilder(name + "/playlist_1005635_865048_" + name.substring(5), name)
                .addTracks(files, tracks[0], tracks[1], tracks[2]).build();
    }

    /** Saves that playlist as the screen's manager keeps it. */
    static void save(Class<?> screen, String types, String... files) throws IOException {
        // The file name is the screen's simple name plus "_playlist.json", the same form
        // expandIntent passes to the managers as FILENAME.
        new Playlist.Persister(playlist(screen, types, files)).save(RuntimeEnvironment.getApplication(),
                screen.getSimpleName() + "_playlist.json");
    }

    /** Sets the status the screen's playlist manager last stored. */
    static void managerStatus(Class<?> screen, PlaylistStatus status) {
        // commit writes synchronously, so the status is in place before a screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(P + screen.getSimpleName() + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    /** The screen's manager hands it the playlist, as after loading it, then run(). */
    ScreenHarness<T> managerLoads(Playlist playlist) throws ReflectiveOperationException {
        // Calls whichever static setCurrentPlaylist or setLastPlaylist the manager declares,
        // passing the playlist.
        for (Method set : Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethods()) {
            if (set.getName().matches("set(Current|Last)Playlist")) {
                set.invoke(null, playlist);
            }
        }
        // This PLAYLIST_LOADED carries no STATUS extra.
        return broadcast(new Intent(P + screen.getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
    }

    /**
     * Hands the started intents in turn to the screen's own playlist manager, as Android would, up
     * to the one whose action ends in "." + action (all of them with null), each followed by run().
     */
    ScreenHarness<T> manager(String action) throws ReflectiveOperationException {
        Class<? extends Service> type = Class.forName(screen.getClass().getName() + "_PlaylistManager").asSubclass(Service.class);
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        // A new manager instance handles each intent, so only state the managers keep statically
        // or in preferences carries over between intents.
        while (!started.isEmpty()) {
            Intent intent = started.remove(0);
            // Every intent in started must name this screen's manager; an intent for any other
            // service fails the test here.
            assertEquals(type.getName(), intent.getComponent().getClassName());
            handle.invoke(Robolectric.buildService(type).create().get(), intent);
            run();
            // A null action turns into ".null" here, which no real action ends with, so every
            // started intent is run.
            if (intent.getAction().endsWith("." + action)) {
                return this;
            }
        }
        // Reached only when started runs out: this passes for null and fails if the named action
        // was never started.
        assertNull("no " + action + " started", action);
        return this;
    }

    /** Hands what the screen started to the playback service, as Android would, and runs the main looper. */
    ScreenHarness<T> run() {
        // The first idle lets the screen's posted work run. Each delivered command is followed by
        // another idle, so whatever the service posts is handled before the next intent.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent as it returns it, so none is delivered twice.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                started.add(intent);
            }
        }
        return this;
    }

    /** Turns the device: the screen is made anew from its saved state, then run(). */
    ScreenHarness<T> rotate() {
        // recreate saves the state, destroys the activity and builds a new one, so screen must be
        // read again.
        screen = controller.recreate().get();
        return run();
    }

    /** Clicks the view with that id, then run(). */
    ScreenHarness<T> click(int id) {
        screen.findViewById(id).performClick();
        return run();
    }

    /** Picks the options menu's item with that id, then run(). */
    ScreenHarness<T> menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        return run();
    }

    /** Long-presses the row at position and picks the context menu's item of that label, then run(). */
    ScreenHarness<T> contextItem(int position, int label) {
        // The long press opens the context menu as an AlertDialog, whose list items are MenuItems
        // matched here by title.
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                return run();
            }
        }
        throw new AssertionError("no " + screen.getString(label) + " for row " + position);
    }

    /** Picks Track info on the row and waits for its lookup; gives the rows of the dialog that shows it. */
    String trackInfo(int position) throws InterruptedException {
        // Robolectric prepares a managed dialog only when it makes it, Android on each showing.
        screen.removeDialog(2);
        contextItem(position, R.string.audio_context_menu_track_info);
        // Polls every 20 ms for up to ten seconds, running the looper each time so that the
        // lookup's result can reach the dialog.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20), run()) {
            Dialog dialog = shadowOf(screen).getDialogById(2);
            if (dialog != null && dialog.isShowing()) {
                return rows(dialog);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no track info for row " + position);
            }
        }
    }

    /** A track-info dialog's title, artist, album, year, status and description, " | " between, "-" for a hidden one. */
    static String rows(Dialog dialog) {
        StringBuilder rows = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView row = (TextView) dialog.findViewById(id);
            // A hidden row gives "-": a visible title "Tone" followed by a hidden artist starts
            // the result as "Tone | -".
            rows.append(rows.length() == 0 ? "" : " | ").append(row.getVisibility() == View.VISIBLE ? row.getText() : "-");
        }
        return rows.toString();
    }

    /** Sends a local broadcast, as the services do, then run(). */
    ScreenHarness<T> broadcast(Intent intent) {
        // The intent carries DEFAULT, so only receivers whose filters declare that category get
        // it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        return run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The refresh item's spinner, null while none turns. */
    View spinner() {
        // Read from the toolbar's menu; the action view stays null unless a spinner was set on the
        // refresh item.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    /** The track list's row at position, laid out. */
    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates its rows only when laid out, so it is measured and laid out in a
        // 480 by 2000 box first; a row outside that box comes back null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
