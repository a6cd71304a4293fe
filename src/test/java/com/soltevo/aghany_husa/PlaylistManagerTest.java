/*
 * Drives each playlist manager by calling onHandleIntent directly with LOAD, EXPAND, SAVE or
 * CANCEL intents, then checks the local broadcasts it answers with and the status it keeps. listen
 * registers a receiver for one screen's broadcast actions that records each one in answers. answer
 * clears that list, runs the job and idles the main looper so the broadcasts arrive before it
 * copies the result. Saved playlists go to the app's files through Playlist.Persister. The expand
 * and cancel tests serve, or hold, the fixed feed port that the screens' track arrays point at.
 */
package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import podcasthost.FeedServer;

/** Each job of the playlist managers, from an intent to the broadcast and status it answers with. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action name here starts with this prefix, e.g. PACKAGE +
     * "Audio565263.PlaylistManager.action.CANCEL".
     */
    private static final String PACKAGE = "com.soltevo.aghany_husa.";
    /**
     * The extra names are the same for every manager; only the action names carry the screen
     * number.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver that listen registers. Each filter names just one screen's actions,
     * so only the current screen's broadcasts land here, even after several listen calls.
     */
    private final List<String> answers = new ArrayList<>();

    /** Collects the manager's broadcasts as "NAME STATUS". */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only if it declares every category the intent carries, so
        // DEFAULT must be listed to hear broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            // Five outcomes per screen; for screen "62" one action is PACKAGE +
            // "Audio565262.PlaylistManager.broadcast.PLAYLIST_LOADED".
            filter.addAction(PACKAGE + "Audio5652" + screen + ".PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the action's last dot, plus the STATUS extra if present. An
                // action ending ".PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private List<String> answer(Runnable job) {
        answers.clear();
        job.run();
        // LocalBroadcastManager delivers through the main looper, so without this idle answers
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(answers);
    }

    /**
     * Builds an EXPAND from one screen's four resource arrays. It names that screen's save file
     * and asks for a save afterwards, which is why a successful expand also answers
     * PLAYLIST_SAVED.
     */
    private static Intent expandIntent(String screen, int files, int titles, int descriptions, int types) {
        return new Intent(PACKAGE + "Audio5652" + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", "Audio5652" + screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Two tracks given as parallel arrays of files, titles, descriptions and types: one bundled
     * asset and one live stream, so building needs no network.
     */
    static Playlist bundledPlaylist() {
        return new Playlist.PlaylistBuilder("list", "Bundled").addTracks(new String[] {"tone_a.wav", "http://h/live"},
                new String[] {"A", "Live"}, new String[] {"", ""}, new String[] {"asset", "live"}).build();
    }

    @Test
    public void loadAnswersFreshStaleNotFoundAndUnreadable() throws Exception {
        // Robolectric creates the service so it has a context, but every job here runs on the test
        // thread.
        Audio565262_PlaylistManager manager = Robolectric.buildService(Audio565262_PlaylistManager.class).create().get();
        listen("62");
        Intent load = new Intent(Audio565262_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", "saved.json");

        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), answer(() -> manager.onHandleIntent(load)));

        new Playlist.Persister(bundledPlaylist()).save(context, "saved.json");
        // Once a readable file exists, the same intent loads it.
        assertEquals(asList("PLAYLIST_LOADED"), answer(() -> manager.onHandleIntent(load)));
        // A successful load leaves the status FRESH, makes the playlist current in the manager and
        // also sets AudioService.loadedPlaylist.
        assertEquals(PlaylistStatus.FRESH, Audio565262_PlaylistManager.getStatus(manager));
        assertEquals("tone_a.wav", Audio565262_PlaylistManager.getCurrentPlaylist().getItemUri(0));
        assertEquals("list", AudioService.loadedPlaylist.id);

        File saved = context.getFileStreamPath("saved.json");
        // Backdating the file by 25 hours makes the same load answer STALE, although its contents
        // still parse.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), answer(() -> manager.onHandleIntent(load)));

        // Overwriting the file with text that is no playlist turns the load into ERROR_LOADING,
        // both as the broadcast's status and as the stored one.
        try (OutputStream out = new FileOutputStream(saved)) {
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), answer(() -> manager.onHandleIntent(load)));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio565262_PlaylistManager.getStatus(manager));
    }

    /** The other managers end a load of an unreadable saved playlist in ERROR_LOADING too, not in a lasting LOADING. */
    @Test
    public void unreadableSavedPlaylistEndsEveryLoadInErrorLoading() throws Exception {
        // One unreadable file serves every manager, since each is given the same FILENAME.
        try (OutputStream out = context.openFileOutput("saved.json", Context.MODE_PRIVATE)) {
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        for (String screen : asList("63", "64", "66", "67", "68", "69", "71", "72", "74")) {
            // The managers are looked up by name so one loop covers them all; setAccessible lets
            // the reflective call reach onHandleIntent whatever its access.
            Class<? extends IntentService> type = Class.forName(PACKAGE + "Audio5652" + screen + "_PlaylistManager").asSubclass(IntentService.class);
            IntentService manager = Robolectric.buildService(type).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            listen(screen);
            Intent load = new Intent(PACKAGE + "Audio5652" + screen + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json");

            assertEquals(screen, asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), answer(() -> {
                try {
                    // invoke wraps anything onHandleIntent throws in an InvocationTargetException,
                    // which is a ReflectiveOperationException, so a failure inside becomes an
                    // AssertionError.
                    handle.invoke(manager, load);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }));
            // Each manager stores its last status as a string under "STATUS" in preferences named
            // after it. Reading ERROR_LOADING there shows the load did not stay LOADING.
            assertEquals(screen, "ERROR_LOADING", context.getSharedPreferences(PACKAGE + "Audio5652" + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    @Test
    public void expandFetchesTheScreensFeedAndSaves() throws Exception {
        HttpServer host = FeedServer.start(new File("stubs/podcasthost/files"), FeedServer.DEFAULT_PORT);
        try {
            Audio565264_PlaylistManager manager = Robolectric.buildService(Audio565264_PlaylistManager.class).create().get();
            listen("64");
            // EXPAND works on the manager's current playlist, so one built from the context is set
            // first.
            Audio565264_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
            Intent expand = expandIntent("64", R.array.Audio565264_track_files, R.array.Audio565264_track_titles,
                    R.array.Audio565264_track_descriptions, R.array.Audio565264_track_types);

            // PLAYLIST_EXPANDED comes first; then, because SAVE_AFTER_EXPANDING is true, the save
            // follows and broadcasts PLAYLIST_SAVED.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answer(() -> manager.onHandleIntent(expand)));
            assertEquals(PlaylistStatus.SAVED, Audio565264_PlaylistManager.readStatus(manager));
            Playlist expanded = Audio565264_PlaylistManager.getCurrentPlaylist();
            // Seven tracks after expansion; the last is an episode taken from the served feed.
            assertEquals(7, expanded.size());
            assertEquals("http://127.0.0.1:8765/episode2.wav", expanded.getItemUri(6));
            assertTrue(context.getFileStreamPath("Audio565264_playlist.json").isFile());
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        Audio565271_PlaylistManager manager = Robolectric.buildService(Audio565271_PlaylistManager.class).create().get();
        listen("71");
        // SAVE writes the last playlist the manager holds, which is set here directly.
        Audio565271_PlaylistManager.setLastPlaylist(bundledPlaylist());
        Intent save = new Intent(PACKAGE + "Audio565271.PlaylistManager.action.SAVE");

        // putExtra changes and returns the same intent, so the second call below only replaces
        // FILENAME.
        assertEquals(asList("PLAYLIST_SAVED"), answer(() -> manager.onHandleIntent(save.putExtra(EXTRA + "FILENAME", "saved.json"))));
        assertEquals(PlaylistStatus.SAVED, Audio565271_PlaylistManager.readStatus(manager));
        Playlist.Persister persister = new Playlist.Persister();
        persister.load(context, "saved.json");
        assertEquals("list", persister.getPlaylist(context).id);

        // With an empty file name the save fails. The manager then answers with an ERROR broadcast
        // of status ERROR_SAVING instead of PLAYLIST_SAVED.
        assertEquals(asList("ERROR ERROR_SAVING"), answer(() -> manager.onHandleIntent(save.putExtra(EXTRA + "FILENAME", ""))));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        // A bare socket on the feed port accepts the request and never replies, so the expansion
        // stays blocked on its feed until it is cancelled.
        try (ServerSocket host = new ServerSocket()) {
            // Reuse lets the port be bound right after an earlier test's server let it go.
            host.setReuseAddress(true);
            host.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), FeedServer.DEFAULT_PORT));
            // If no request comes, accept gives up after ten seconds instead of hanging the run.
            host.setSoTimeout(10000);
            Audio565263_PlaylistManager manager = Robolectric.buildService(Audio565263_PlaylistManager.class).create().get();
            listen("63");
            Audio565263_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
            Intent expand = expandIntent("63", R.array.Audio565263_track_files, R.array.Audio565263_track_titles,
                    R.array.Audio565263_track_descriptions, R.array.Audio565263_track_types);
            // The expansion runs on its own thread, leaving the test thread free to send the
            // cancel.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));

            List<String> cancelled = answer(() -> {
                worker.start();
                try (Socket feedRequest = host.accept()) {
                    // Reading one byte proves the feed request has arrived, so the cancel lands
                    // while the expansion is waiting.
                    feedRequest.getInputStream().read();
                    // CANCEL goes through onStartCommand on this thread while the worker is still
                    // inside onHandleIntent; the join then waits at most ten seconds for the job
                    // to end.
                    manager.onStartCommand(new Intent(PACKAGE + "Audio565263.PlaylistManager.action.CANCEL"), 0, 1);
                    worker.join(10000);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // A cancelled expansion ends with a single ERROR broadcast of status
            // CANCELLED_EXPANDING, and neither EXPANDED nor SAVED.
            assertEquals(asList("ERROR CANCELLED_EXPANDING"), cancelled);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio565263_PlaylistManager.readStatus(manager));
        }
    }
}
