/*
 * Holds an immutable list of tracks plus the mutable position within them: a current index and,
 * for shuffle, a permutation that next and previous walk through. PlaylistBuilder gathers tracks
 * from parallel resource arrays, fetching and parsing an RSS feed for feed entries, and only then
 * constructs the playlist, which copies the tracks. Persister writes everything, play order
 * included, as JSON to a private file and rebuilds it through a builder. Builder and Persister
 * each keep volatile flags, so a build or file run on a worker thread can be cancelled or watched
 * from the main thread.
 */
package com.soltevo.aghany_husa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with its current track and its shuffle and repeat modes. Built from
 * the screen's four resource arrays by a PlaylistBuilder (a feed entry is fetched and replaced by
 * its episodes), saved and loaded by a Persister.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves to another track. */
    public enum AdvanceReason { MANUAL }

    /**
     * Compared by isSamePlaylist; a playlist with a null id matches none, not even itself.
     */
    public final String id;
    public final String title;
    /** The assets sub-folder of asset tracks: empty, the bundled files sit at the assets root. */
    public final String folder = "";
    /** The class name of the screen that built the playlist. */
    public final String ownerClass;
    /** A feed's channel fields. */
    public final String description;
    public final String author;
    public final String link;
    public final String image;
    /**
     * Changing this does not redraw the order: switching to SHUFFLE later walks whatever order was
     * last drawn, which is the identity order if none was drawn.
     */
    public volatile ShuffleMode shuffleMode;
    public volatile RepeatMode repeatMode;
    /** The playback service's state while it plays this playlist; kept up to date by the service. */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order while shuffling: order[k] is the index of the k-th track played. */
    private volatile int[] order;
    /**
     * Is -1 or, through setCurrentIndex, any int at all; only the constructor checks the range.
     */
    private volatile int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        ownerClass = builder.ownerClassName;
        description = builder.description;
        author = builder.author;
        link = builder.link;
        image = builder.image;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // A copy, so tracks the builder adds later never reach this playlist.
        items = Collections.unmodifiableList(new ArrayList<>(builder.items));
        // Starts as the identity order, which hasSameOrder and toJson also use when not shuffling.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // An index outside the tracks, such as 5 for three tracks, becomes -1, meaning nothing is
        // current.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : -1;
        // A random order is drawn only when the builder asked for SHUFFLE.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Whether a screen's playlist holds a feed, which only a manager's expansion can fetch. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks types and reads files at the same index, so files must be at least as long as
        // types.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare their playlist with the service's; nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an index past the end makes getCurrentItem return null and
        // isCurrentIndex return false.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that AudioItem.areSame accepts.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by exact URI string.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Identity: the very same playlist object. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** The same screen's playlist, maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares URIs at each play position, not indexes or track objects, so two copies
        // shuffled differently give false unless their URIs happen to line up.
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Each order array is read once into a local, so a shuffle() running meanwhile cannot swap
        // it mid-loop.
        int[] mine = order;
        int[] theirs = other.order;
        for (int k = 0; k < mine.length; k++) {
            if (!items.get(mine[k]).uri.equals(other.items.get(theirs[k]).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new random play order, followed while the mode is SHUFFLE. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // currentIndex is left alone, so the same track stays current but usually sits at a new
        // place in the order.
        Collections.shuffle(indexes);
        int[] shuffled = new int[indexes.size()];
        for (int k = 0; k < shuffled.length; k++) {
            shuffled[k] = indexes.get(k);
        }
        // A whole new array is published instead of rewriting the old one, so readers always see
        // one complete order.
        order = shuffled;
    }

    /** Moves to the next track of the play order; past the last only when repeating all tracks. */
    public boolean next(AdvanceReason reason) {
        // reason is not used; every advance follows the same rules.
        return move(1);
    }

    /** Moves to the previous track of the play order; before the first only when repeating all tracks. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // With nothing current, stepping forward starts before position 0 and stepping back starts
        // past the end, so next picks the first track and previous picks the last.
        int position = currentIndex == -1 ? (step > 0 ? -1 : size) : playPosition(currentIndex);
        position += step;
        // Past either end, only ALL_TRACKS wraps; OFF and ONE_TRACK return false and leave
        // currentIndex as it was. With 4 tracks, position 4 wraps to (4+4)%4 = 0 and position -1
        // wraps to (-1+4)%4 = 3.
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + size) % size;
        }
        // When shuffling, positions become track indexes through order: with order [2,0,3,1] and
        // track 0 current, position 1 steps to position 2, so track 3 plays.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return true;
    }

    private int playPosition(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A linear search for the position that holds index; an index absent from order falls
            // through and is used as the position itself.
            for (int k = 0; k < order.length; k++) {
                if (order[k] == index) {
                    return k;
                }
            }
        }
        return index;
    }

    /**
     * Builds a playlist from a screen's arrays. A manager builds on its worker thread and may
     * cancel from the main thread; then cancel() also drops a feed download under way.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Matches a run of exactly four digits with word boundaries on both sides: "x 1234 y"
         * gives 1234, while "12345" gives nothing.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String id;
        public String title;
        public String ownerClassName;
        /** How the playlist is expanded; AUTOMATIC is the only mode. */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public String description;
        public String author;
        public String link;
        public String image;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by the worker thread that adds tracks and by cancel on the main thread, hence
         * volatile.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed connection under way, kept so that cancel can disconnect it; null when none is
         * open.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not used, and id and title stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays; only for arrays without a feed (see isExpandable). */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per entry; a feed entry is fetched and gives one track per episode. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the first track, so isRunning is true while a feed is fetched.
            started = true;
            // titles, descriptions and types are read at each files index, so they must be at
            // least as long as files. A cancel or a failed feed ends the loop, and later entries
            // are not added.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(types[i], files[i]);
                if (type == AudioItem.TrackType.FEED) {
                    addFeed(files[i]);
                } else {
                    // Non-feed entries carry no artist, album or year.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
                }
            }
            return this;
        }

        /** The playlist, or null when a feed failed or the build was cancelled. */
        public Playlist build() {
            // finished is set even when null comes back, so isRunning and isPending both turn
            // false.
            finished = true;
            return cancelled || failed ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local, because addFeed may clear the field at the same moment.
            HttpURLConnection download = connection;
            if (download != null) {
                download.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adding tracks, not built yet. */
        public boolean isRunning() {
            return started && !finished;
        }

        /** Made, no track added yet. */
        public boolean isPending() {
            return !started && !finished;
        }

        private void addFeed(String url) {
            try {
                HttpURLConnection download = (HttpURLConnection) new URL(url).openConnection();
                connection = download;
                try {
                    download.setConnectTimeout(TIMEOUT_MILLIS);
                    download.setReadTimeout(TIMEOUT_MILLIS);
                    // Once connected, cancel() can close the connection; before, it can only set the flag.
                    download.connect();
                    // A cancel that arrived while connecting is honoured here, before any feed
                    // data is read.
                    if (cancelled) {
                        return;
                    }
                    try (InputStream in = download.getInputStream()) {
                        readFeed(in);
                    }
                } finally {
                    // Cleared before disconnect, so cancel does not act on a connection that is
                    // being closed anyway.
                    connection = null;
                    download.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // An I/O or parse error counts as a failure only when no cancel was asked for;
                // after a cancel, it is just how the read ended.
                failed = !cancelled;
            } catch (RuntimeException e) {
                // disconnect() from cancel() can break a read under way inside HttpURLConnection.
                if (!cancelled) {
                    throw e;
                }
            }
        }

        /** Reads an RSS feed: its channel fields, and one remote track per episode with an enclosure. */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            Map<String, String> channel = new HashMap<>();
            // Null outside an item element; inside one, text and attributes go to the episode map
            // instead of the channel map.
            Map<String, String> episode = null;
            // The name of the last opened tag, cleared at every closing tag, so text that follows
            // a nested element's end is dropped.
            String open = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                Map<String, String> fields = episode != null ? episode : channel;
                if (event == XmlPullParser.START_TAG) {
                    open = parser.getName();
                    if ("item".equals(open)) {
                        episode = new HashMap<>();
                    } else if ("enclosure".equals(open)) {
                        // The enclosure's url attribute is the episode's audio; a missing
                        // attribute stores null, and the episode is then skipped.
                        fields.put("enclosure", parser.getAttributeValue(null, "url"));
                    } else if ("image".equals(open) && parser.getAttributeValue(null, "href") != null) {
                        fields.put("image", parser.getAttributeValue(null, "href"));
                    }
                } else if (event == XmlPullParser.TEXT && open != null) {
                    // The first non-blank text for each tag name wins, so the channel title is the
                    // first title outside any item, and a repeated tag keeps its first value.
                    if (!fields.containsKey(open) && parser.getText().trim().length() > 0) {
                        fields.put(open, parser.getText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    open = null;
                    if ("item".equals(parser.getName())) {
                        // Episodes without an enclosure URL give no track.
                        if (episode.get("enclosure") != null) {
                            // Uses the episode's author if it has one, otherwise the channel's.
                            String artist = episode.containsKey("author") ? episode.get("author") : channel.get("author");
                            // String.valueOf turns a missing pubDate into "null", which holds no
                            // four digits, so year stays null.
                            Matcher year = YEAR.matcher(String.valueOf(episode.get("pubDate")));
                            items.add(new AudioItem(episode.get("enclosure"), episode.get("title"),
                                    episode.get("description"), artist, channel.get("title"),
                                    year.find() ? year.group(1) : null, AudioItem.TrackType.REMOTE));
                        }
                        episode = null;
                    }
                }
            }
            // Feed values replace what the builder was given; a field the feed lacks keeps its
            // earlier value.
            title = channel.containsKey("title") ? channel.get("title") : title;
            description = channel.containsKey("description") ? channel.get("description") : description;
            author = channel.containsKey("author") ? channel.get("author") : author;
            link = channel.containsKey("link") ? channel.get("link") : link;
            image = channel.containsKey("image") ? channel.get("image") : image;
        }
    }

    /**
     * Saves a playlist to a file of the app's internal storage and loads it back, with the
     * file's modification time as its timestamp. A manager loads or saves on its worker thread
     * and may set state to CANCELLED from the main thread.
     */
    public static class Persister {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written by the worker's runs and by a cancel from the main thread.
         */
        public volatile FileState state = FileState.PENDING;
        /** The saved file's modification time (ms), set by load. */
        public long timestamp;

        /**
         * The playlist to save, or the one that load produced.
         */
        private Playlist playlist;

        /** For loading. */
        public Persister() {
        }

        /** For saving playlist. */
        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a read error IOException,
         * and content that is no saved playlist leaves hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // A Persister cancelled before it started reads nothing and stays CANCELLED.
            if (!start()) {
                return;
            }
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                }
                // Taken after the read, as the time the file was last written.
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = fromJson(new JSONObject(text));
                // The finally below then finds DONE rather than RUNNING and leaves it. On any
                // exception it finds RUNNING and sets FAILED, and an IOException still propagates
                // after that.
                finish(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                // Not a saved playlist: left FAILED below.
            } finally {
                finish(FileState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                finish(FileState.DONE);
            } catch (JSONException e) {
                // Wrapped so that callers deal with IOException alone.
                throw new IOException(e);
            } finally {
                finish(FileState.FAILED);
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // context is not used; after a load that failed, this is still null.
            return playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        /** Moves to RUNNING unless cancelled already. */
        private boolean start() {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        /** Ends a run that is still RUNNING, so a cancel or an earlier end stays. */
        private void finish(FileState end) {
            // A CANCELLED set during the run, or a DONE set just before the finally, stays as it
            // is.
            if (state == FileState.RUNNING) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            // The nested class may read the playlist's private items and order directly.
            for (AudioItem item : playlist.items) {
                // org.json's put with a null value removes the key, so null fields are simply
                // absent and read back as null through optString.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            JSONArray order = new JSONArray();
            // The play order is saved as it is, so a shuffled playlist comes back in the same
            // order.
            for (int index : playlist.order) {
                order.put(index);
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("ownerClass", playlist.ownerClass).put("description", playlist.description)
                    .put("author", playlist.author).put("link", playlist.link).put("image", playlist.image)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
            builder.ownerClassName = json.optString("ownerClass", null);
            builder.description = json.optString("description", null);
            builder.author = json.optString("author", null);
            builder.link = json.optString("link", null);
            builder.image = json.optString("image", null);
            // shuffleMode is left at SEQUENTIAL on the builder, so the constructor keeps the
            // identity order instead of drawing one that the saved order would replace below.
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // The constructor turns an out-of-range saved index into -1.
            builder.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // uri and type are required: getString throws JSONException when one is missing,
                // and valueOf throws IllegalArgumentException for an unknown name, which load
                // treats as not a saved playlist.
                builder.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), item.optString("artist", null),
                        item.optString("album", null), item.optString("year", null),
                        AudioItem.TrackType.valueOf(item.getString("type"))));
            }
            // This builder is never cancelled and fetches no feed, so build returns a playlist.
            Playlist playlist = builder.build();
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray order = json.getJSONArray("order");
            int[] saved = new int[order.length()];
            for (int k = 0; k < saved.length; k++) {
                saved[k] = order.getInt(k);
            }
            // A saved order of another length is rejected, so load ends FAILED.
            if (saved.length != playlist.size()) {
                throw new JSONException("play order and tracks differ in length");
            }
            playlist.order = saved;
            return playlist;
        }
    }
}
