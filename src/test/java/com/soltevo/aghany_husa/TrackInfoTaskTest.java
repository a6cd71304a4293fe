package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import podcasthost.FeedServer;
import radio.StreamServer;

/** The track-info lookups as a screen starts them: a live stream's status and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final File TONE = new File("stubs/radio/tone.wav");

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /** What a screen's listener is told. */
    private static final class Result implements HtmlFetchTask.Listener, TrackInfoListener {
        StreamInfo info;
        String errorUrl;
        int errorCode;
        boolean tagsDelivered;
        TrackInfo tags;

        @Override
        public void onLoaded(StreamInfo info) {
            this.info = info;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            tagsDelivered = true;
            tags = info;
        }
    }

    /** Waits for the background work, then runs the main looper, which delivers the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static String streamUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static AssetFileDescriptor openTone() throws Exception {
        return new AssetFileDescriptor(ParcelFileDescriptor.open(TONE, ParcelFileDescriptor.MODE_READ_ONLY), 0, TONE.length());
    }

    private static DataSource source(AssetFileDescriptor file) {
        return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Test
    public void liveStreamGivesTheServersStatus() throws Exception {
        HttpServer server = new StreamServer(TONE, 32, 64).start(0);
        try (InputStream listener = new URL(streamUrl(server)).openStream()) {
            assertTrue(listener.read(new byte[64]) > 0);
            Result result = new Result();
            finish(new HtmlFetchTask(result).execute(streamUrl(server)));

            assertEquals(0, result.errorCode);
            assertEquals(1, result.info.status);
            assertEquals(1, result.info.currentListeners);
            assertEquals(1, result.info.uniqueListeners);
            assertEquals(1, result.info.peakListeners);
            assertEquals(32, result.info.maxListeners);
            assertEquals(64, result.info.bitrate);
            assertEquals("tone", result.info.getStreamTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamWithTheServerDownGivesNothingAndTheUrlToRemember() throws Exception {
        HttpServer server = new StreamServer(TONE, 32, 64).start(0);
        String stream = streamUrl(server);
        server.stop(0);
        Result result = new Result();
        finish(new HtmlFetchTask(result).execute(stream));

        assertSame(StreamInfo.empty(), result.info);
        assertEquals(stream, result.errorUrl);
        assertEquals(-1, result.errorCode);
    }

    @Test
    public void statusPageWithoutAStatusIsReported() throws Exception {
        File folder = temporaryFolder.newFolder();
        HttpServer server = FeedServer.start(folder, 0);
        try {
            String stream = streamUrl(server);
            Result missing = new Result();
            finish(new HtmlFetchTask(missing).execute(stream));
            assertSame(StreamInfo.empty(), missing.info);
            assertEquals(-2, missing.errorCode);

            Files.write(new File(folder, "7.html").toPath(), "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            Result malformed = new Result();
            finish(new HtmlFetchTask(malformed).execute(stream));
            assertSame(StreamInfo.empty(), malformed.info);
            assertEquals(stream, malformed.errorUrl);
            assertEquals(-3, malformed.errorCode);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageParsing() {
        StreamInfo info = HtmlFetchTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,7,50,2,128,Band, The &amp; Co - Song</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The & Co - Song", info.getStreamTitle());

        StreamInfo untitled = HtmlFetchTask.parse(" 0, 0, 0, 32, 0, 64 ");
        assertEquals(0, untitled.status);
        assertEquals("", untitled.getStreamTitle());

        assertNull(HtmlFetchTask.parse(""));
        assertNull(HtmlFetchTask.parse("<html><body>1,1,2,32,1</body></html>"));
        assertNull(HtmlFetchTask.parse("1,1,two,32,1,128,Title"));
    }

    @Test
    public void assetGivesItsTags() throws Exception {
        AssetFileDescriptor file = openTone();
        ShadowMediaMetadataRetriever.addMetadata(source(file), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(source(file), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata(source(file), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Result result = new Result();
        finish(new AssetInfoTask(result).execute(file));

        assertEquals("Tone", result.tags.title);
        assertEquals("Oscillator", result.tags.artist);
        assertEquals("Test Signals", result.tags.album);
        assertEquals("2024", result.tags.year);
    }

    @Test
    public void assetThatCannotBeOpenedGivesNoTags() throws Exception {
        AssetFileDescriptor file = openTone();
        ShadowMediaMetadataRetriever.addException(source(file), new IllegalArgumentException("not audio"));
        Result result = new Result();
        finish(new AssetInfoTask(result).execute(file));

        assertTrue(result.tagsDelivered);
        assertNull(result.tags);
    }

    @Test
    public void remoteFileGivesItsTags() throws Exception {
        HttpServer server = FeedServer.start(TONE.getParentFile(), 0);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            Result result = new Result();
            finish(new UrlInfoTask(result).execute(url));

            assertEquals("Oscillator", result.tags.artist);
            assertEquals("2024", result.tags.year);
            assertNull(result.tags.album);
        } finally {
            server.stop(0);
        }
    }
}
