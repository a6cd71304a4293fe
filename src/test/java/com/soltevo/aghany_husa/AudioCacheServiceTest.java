/*
 * setUp writes a 100,000-byte track and an HTML page into a temporary folder served by FeedServer,
 * starts the cache service, takes its AudioCacheApi from the binder and records the cache
 * broadcasts. Tests ask for work through send or that API, then call runUntil, which starts the
 * helper services the cache asks for and idles the main looper until a condition holds or 30
 * seconds pass. Assertions read the recorded broadcasts, files on disk, item states and the
 * download notification. tearDown destroys the service and every helper and registers null for
 * both cache file names, so a later start finds no map for them.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevo.aghany_husa.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import podcasthost.FeedServer;

/**
 * Drives AudioCacheService through the intents and binder calls the screens use. Its helper
 * services are started as the system would start them, and the tracks come from the stand-in
 * host on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the broadcast actions and extras the service sends; the intents sent to it use the
     * package name instead.
     */
    private static final String X = "com.example.aghany_husa.";
    /**
     * setUp makes one byte nonzero, so the array comparison checks content and not only length.
     */
    private static final byte[] TRACK = new byte[100_000];

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Helper services by class name: each is built on its first intent and reused for later ones,
     * so one service sees the whole sequence.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The notification as it stood at the latest PROGRESS broadcast, taken by the recorder at that
     * moment.
     */
    private Notification shownAtLastProgress;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Taken on each PROGRESS, so after a download this holds the last progress shown
            // before the notification went away.
            if (intent.getAction().endsWith("PROGRESS")) {
                shownAtLastProgress = downloadNotification();
            }
        }
    };
    private HttpServer host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi cache;
    private int startId;

    @Before
    public void setUp() throws Exception {
        TRACK[1234] = 56;
        Files.write(folder.newFile("track.mp3").toPath(), TRACK);
        Files.write(folder.newFile("portal.html").toPath(), "<html>Sign in</html>".getBytes());
        // Tests fetch files from the folder by name through this server, on the port url reads
        // back.
        host = FeedServer.start(folder.getRoot(), 0);
        startCache();
        // After the service's own receivers, so that a PROGRESS finds its notification updated.
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        // A filter matches an intent only if it lists every category the intent carries, so
        // DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String what : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + what);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.stop(0);
        // Both file names are cleared because tests register maps under either one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio565262_cache.dat", null);
    }

    @Test
    public void downloadsATrackShowingItsProgress() throws Exception {
        String url = url("track.mp3");
        String path = download(url);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
        // At the last PROGRESS the notification shows all 100,000 bytes against a maximum of
        // 100,000.
        assertEquals(TRACK.length, shownAtLastProgress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TRACK.length, shownAtLastProgress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Once the download ends, the notification is gone.
        assertNull(downloadNotification());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgain() throws Exception {
        String url = url("track.mp3");
        String path = download(url);
        // Asking again still returns true, but the service answers from the cache.
        assertTrue(cache.downloadFile(url));
        ShadowLooper.idleMainLooper();
        // The reply carries the path of the copy already on disk.
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheState.READY, cache.getItem(url).state);
        // No helper service was started for the second request.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void aDownloadCancelledMidwayLeavesNoFile() throws Exception {
        // 64 << 20 bytes, 64 MiB, so the download is still running when the cancel arrives.
        Files.write(folder.newFile("long.mp3").toPath(), new byte[64 << 20]);
        String url = url("long.mp3");
        assertTrue(cache.downloadFile(url));
        runUntil(() -> cache.getItem(url).state == CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        runUntil(() -> cache.getItem(url).state == CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(url)).exists());
        // Neither the finished file nor its ".part" file may remain.
        assertFalse(new File(cache.getPath(url) + ".part").exists());
        assertNull(received("DOWNLOADED"));
        assertNull(downloadNotification());
    }

    @Test
    public void aMissingTrackOrAWebPageFailsTheDownload() throws Exception {
        // Each case pairs a file with text its error message must contain: the status code for a
        // missing file, the content type for the HTML page.
        String[][] cases = {{"missing.mp3", "404"}, {"portal.html", "text/html"}};
        for (String[] failure : cases) {
            String url = url(failure[0]);
            // Cleared per case, so received("ERROR") finds this case's error and not the previous
            // one.
            broadcasts.clear();
            assertTrue(cache.downloadFile(url));
            runUntil(() -> cache.getItem(url).state == CacheState.ERROR);
            Intent error = received("ERROR");
            assertEquals(url, error.getStringExtra(X + "extra.FILE"));
            assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains(failure[1]));
            assertFalse(new File(cache.getPath(url)).exists());
        }
        assertNull(downloadNotification());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String url = url("track.mp3");
        String path = download(url);
        send("DELETE", "FROM_URI", url);
        // DELETE runs through a helper service, hence runUntil rather than one command.
        runUntil(() -> received("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savesTheCacheAndLoadsItBack() throws Exception {
        String url = url("track.mp3");
        // The QUEUED record is what must survive the save and reload.
        cache.setStatus(url, CacheState.QUEUED);
        cache.selectFile("audio_cache.dat");
        // Selecting a file that has not been saved yet ends in an ERROR broadcast, awaited before
        // saving.
        runUntil(() -> received("ERROR") != null);
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runUntil(() -> received("SAVED") != null);

        // The app starts again: the service finds no map and reads the file.
        controller.destroy();
        // The map is forgotten, so selecting the file afterwards has to read it from disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        startCache();
        broadcasts.clear();
        cache.selectFile("audio_cache.dat");
        runUntil(() -> received("LOADED") != null);
        assertEquals(CacheState.QUEUED, cache.getItem(url).state);
    }

    @Test
    public void mergesAScreensCacheFileIntoTheSharedOne() throws Exception {
        String url = url("track.mp3");
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setState(url, CacheState.QUEUED);
        // A screen's cache file is written as the map would write it, in the app's private files.
        try (OutputStream out = app.openFileOutput("Audio565262_cache.dat", Context.MODE_PRIVATE)) {
            screenCache.write(out);
        }
        cache.selectFile("audio_cache.dat");
        cache.loadAndMerge("Audio565262_cache.dat");
        File screenFile = app.getFileStreamPath("Audio565262_cache.dat");
        // The merge counts as finished only once LOADED arrived and the screen's file has been
        // deleted.
        runUntil(() -> received("LOADED") != null && !screenFile.exists());
        assertEquals(CacheState.QUEUED, cache.getItem(url).state);

        cache.loadAndMerge("Audio565262_cache.dat");
        // With the screen's file gone, a second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        String url = url("track.mp3");
        // The download starts under the screen's file; the switch happens before it ends.
        cache.selectFile("Audio565262_cache.dat");
        assertTrue(cache.downloadFile(url));
        cache.selectFile("audio_cache.dat");
        runUntil(() -> received("DOWNLOADED") != null);
        AudioCacheMap screenCache = new AudioCacheMap(null);
        try (InputStream in = app.openFileInput("Audio565262_cache.dat")) {
            screenCache.read(in);
        }
        // The finished download is recorded in the file that was selected when it began.
        assertTrue(screenCache.isCached(url));
        assertTrue(new File(screenCache.getPath(url)).exists());
        assertNull(downloadNotification());
    }

    private void startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The API object is the one the service's binder refers to, not the service controller
        // itself.
        cache = (AudioCacheApi) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** Sends an intent the way the screens do. */
    private void send(String action, String extra, String value) {
        // Each command gets a new start id, as the system would give.
        controller.withIntent(new Intent("com.soltevo.aghany_husa.AudioCache.action." + action)
                .putExtra("com.soltevo.aghany_husa.extra." + extra, value)).startCommand(0, ++startId);
    }

    /** Downloads through the screens' DOWNLOAD intent and returns the cached copy's path. */
    private String download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> received("DOWNLOADED") != null);
        return cache.getPath(url);
    }

    /** Starts the services the cache asks for and delivers the broadcasts until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Thirty seconds of wall time, since the downloads go through a real local server.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every service started since the last pass, building a helper the first time
            // its class is seen and delivering the intent to it.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> helper = helpers.get(name);
                if (helper == null) {
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    helpers.put(name, helper);
                }
                helper.withIntent(next).startCommand(0, ++startId);
            }
            // A short sleep gives work off the main thread time to move on between passes.
            Thread.sleep(2);
            // Delivers what was posted to the main looper, including local broadcasts, before done
            // is checked again.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The first recorded broadcast of this kind, or null; tests clear the list when an earlier one
     * would mislead.
     */
    private Intent received(String what) {
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(X + "AudioCache.broadcast." + what)) {
                return broadcast;
            }
        }
        return null;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no download notification is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + host.getAddress().getPort() + "/" + name;
    }
}
