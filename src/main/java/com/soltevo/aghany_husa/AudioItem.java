/*
 * Describes one playable track as an immutable value, parcelled field by field. TrackType.of maps
 * a word from the screens' type arrays to a kind, and falls back on the shape of the uri when the
 * word is unknown. Two items count as the same track when uri, type, title and description match;
 * artist, album and year are ignored. AudioService uses this comparison to decide between resuming
 * a track and preparing it again. The item's type also decides how the service opens the track:
 * from the assets or by URL, and whether it can seek.
 */
package com.soltevo.aghany_husa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file bundled in the assets, a remote file or a live stream. Made by
 * Playlist.PlaylistBuilder and Playlist.Persister; parcelled into saved state and to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in each screen's _track_types array by its lower-case word:
     * "asset" (uri is a path under the assets, opened as folder + "/" + uri), "remote" (an http
     * URL of a file), "live" (the URL of a live stream) and "feed" (the URL of a podcast RSS
     * feed; the builder replaces it by the feed's episodes, so no item has this type).
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, FEED;

        /** The type a word names; an unknown word falls back on the uri: http(s) is remote, else asset. */
        static TrackType of(String word, String uri) {
            for (TrackType type : values()) {
                // The match ignores case and surrounding spaces, so " Live " gives LIVE; a null
                // word becomes "", which matches no constant.
                if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return isWebUri(uri) ? REMOTE : ASSET;
        }

        public boolean isLiveStream() {
            // Only LIVE counts here; AudioService builds a player that cannot seek for it.
            return this == LIVE;
        }
    }

    /**
     * A single shared instance with empty strings, null artist, album and year, and the ASSET
     * type; every call to empty() returns it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, TrackType.ASSET);

    /** An asset path relative to the playlist's folder, or an http(s) URL. */
    public final String uri;
    public final String title;
    public final String description;
    /** Nullable; filled from a feed's episodes. */
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    /**
     * The constructor does no checks, so any field may be null, but type must be non-null because
     * writeToParcel calls type.name().
     */
    AudioItem(String uri, String title, String description, String artist, String album, String year,
            TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The placeholder shown while the service plays another playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded and cached; live streams can't. */
    public boolean isCacheable() {
        // Only REMOTE qualifies; ASSET and LIVE items are never cached.
        return type == TrackType.REMOTE;
    }

    /** Whether the uri is a web address that can be shared. */
    public boolean hasShareableUri() {
        return isWebUri(uri);
    }

    public boolean isSameAs(AudioItem other) {
        // && binds tighter than ||, so a null other gives false unless it is this same object; two
        // items that differ only in artist, album or year still count as the same.
        return other == this || other != null && equal(uri, other.uri) && type == other.type
                && equal(title, other.title) && equal(description, other.description);
    }

    /** Null-safe isSameAs. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not, whichever order they come in.
        return a == b || a != null && a.isSameAs(b);
    }

    static boolean isWebUri(String uri) {
        // Locale.ROOT keeps the lower-casing the same on every device locale; a null uri counts as
        // "", so it is not a web uri.
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        // The parcel holds only strings, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: uri, title, description, artist,
        // album, year, then type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels as its constant name; valueOf in CREATOR turns it back and throws on a
        // name that is not a constant.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so each readString call lines up with
            // the field written at the same position.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
