/*
 * Tests Playlist, its builder and Persister, and AudioItem directly, with no manager involved.
 * threeTones builds a fixed three-track playlist in a chosen shuffle and repeat mode, shared by
 * the round-trip and navigation tests. The builder test serves feeds from a FeedServer on a free
 * port, to expand a feed track and to see a missing feed fail. The last test writes an AudioItem
 * to a Parcel and reads it back.
 */
package com.soltevo.aghany_husa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import podcasthost.FeedServer;

/** The rules the managers' jobs rest on: saving, track types and feeds, play order, parcelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts at index 1 of three tracks, one each of the asset, remote and live types. The owner
     * class name is set so the round trip can check it.
     */
    private static Playlist threeTones(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("tones", "Tones");
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = "Owner";
        builder.currentIndex = 1;
        return builder.addTracks(new String[] {"tone_a.wav", "http://h/remote.wav", "http://h/stream"},
                new String[] {"A", "Remote", "Live"}, new String[] {"a", "r", "l"},
                new String[] {"asset", "remote", "live"}).build();
    }

    @Test
    public void persisterRoundTripKeepsTracksOrderAndFileTime() throws Exception {
        Playlist saved = threeTones(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        new Playlist.Persister(saved).save(context, "tones.json");
        // The file time is set after saving to a fixed millisecond value, which load must then
        // report as timestamp.
        assertTrue(context.getFileStreamPath("tones.json").setLastModified(1700000000000L));

        Playlist.Persister persister = new Playlist.Persister();
        persister.load(context, "tones.json");
        assertEquals(1700000000000L, persister.timestamp);
        Playlist loaded = persister.getPlaylist(context);
        // Six fields are compared as two lists, so a failure shows them all at once.
        assertEquals(asList("tones", "Tones", "Owner", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, 1),
                asList(loaded.id, loaded.title, loaded.ownerClass, loaded.shuffleMode, loaded.repeatMode, loaded.getCurrentIndex()));
        assertTrue(loaded.hasSameOrder(saved));
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(AudioItem.areSame(saved.getItem(i), loaded.getItem(i)));
        }

        Playlist.Persister cancelled = new Playlist.Persister();
        // A persister marked CANCELLED before load gives no playlist, even though the file is
        // readable.
        cancelled.state = Playlist.Persister.FileState.CANCELLED;
        cancelled.load(context, "tones.json");
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void builderReadsEachTrackTypeAndFailsOnAFeedItCannotFetch() throws Exception {
        HttpServer host = FeedServer.start(new File("stubs/podcasthost/files"), 0);
        String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/";
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("p", null).addTracks(
                    new String[] {"tone_a.wav", url + "remote.wav", "http://127.0.0.1:8000/stream", url + "podcast.xml"},
                    new String[] {"A", "Remote", "Live", "Feed"}, new String[] {"", "", "", ""},
                    new String[] {"asset", "remote", "live", "feed"}).build();
            // Four entries give five items, because the feed entry becomes two episodes.
            assertEquals(5, playlist.size());
            assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).hasShareableUri());
            assertTrue(playlist.getItem(1).isCacheable() && playlist.getItem(1).hasShareableUri());
            // The live entry is a stream, so unlike the remote file it is not cacheable.
            assertTrue(playlist.getItem(2).type.isLiveStream() && !playlist.getItem(2).isCacheable());
            AudioItem first = playlist.getItem(3);
            AudioItem second = playlist.getItem(4);
            assertEquals(asList("Episode 1: Low tone", "Aghany Husa", "Tone Podcast", "2025", "http://127.0.0.1:8765/episode1.wav"),
                    asList(first.title, first.artist, first.album, first.year, first.uri));
            // The second episode carries its own artist instead of the feed's author.
            assertEquals("Guest Host", second.artist);
            assertTrue(second.isCacheable());
            // A feed also fills the playlist's title, author and link; the title passed in was
            // null.
            assertEquals(asList("Tone Podcast", "Aghany Husa", "http://127.0.0.1:8765/"),
                    asList(playlist.title, playlist.author, playlist.link));

            // A feed that cannot be fetched makes build return null, not a shorter playlist.
            assertNull(new Playlist.PlaylistBuilder("p", null).addTracks(new String[] {url + "missing.xml"},
                    new String[] {""}, new String[] {""}, new String[] {"feed"}).build());
        } finally {
            host.stop(0);
        }
        // isExpandable reads a screen's type and file arrays: screen 63's can be expanded, screen
        // 62's cannot.
        assertTrue(Playlist.isExpandable(context, R.array.Audio565263_track_types, R.array.Audio565263_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio565262_track_types, R.array.Audio565262_track_files));
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndRepeatMode() {
        Playlist sequential = threeTones(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // From index 1 the first next reaches the last track. With repeat OFF the second returns
        // false and the index stays at 2.
        assertTrue(sequential.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(sequential.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, sequential.getCurrentIndex());
        sequential.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next from the last track wraps to 0, and previous from 0 wraps back to
        // 2.
        assertTrue(sequential.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, sequential.getCurrentIndex());
        assertTrue(sequential.previous());
        assertEquals(2, sequential.getCurrentIndex());

        Playlist shuffled = threeTones(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        List<Integer> played = new ArrayList<>();
        // Four steps over three tracks: the first three must all differ and the fourth must repeat
        // the first, so a wrap keeps the same shuffled order.
        for (int i = 0; i < 4; i++) {
            shuffled.next(Playlist.AdvanceReason.MANUAL);
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(3, new HashSet<>(played.subList(0, 3)).size());
        assertEquals(played.get(0), played.get(3));
        // previous walks back along the shuffled order, to the third track played, not to the next
        // lower index.
        shuffled.previous();
        assertEquals(played.get(2), (Integer) shuffled.getCurrentIndex());
        // A playlist built with no tracks does not have the same order as a three-track one.
        assertFalse(shuffled.hasSameOrder(new Playlist.PlaylistBuilder(null, null).build()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/e.wav", "Episode", "About", "Host", "Show", "2025", AudioItem.TrackType.REMOTE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Writing left the position at the parcel's end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioItem restored = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(restored.isSameAs(item));
        assertEquals(asList("Host", "Show", "2025"), asList(restored.artist, restored.album, restored.year));
        // areSame tells a restored item apart from the empty one.
        assertFalse(AudioItem.areSame(restored, AudioItem.empty()));
    }
}
