package com.soltevo.aghany_husa;

/**
 * The playlist managers' hooks into the playback service. Only these two are written yet; the
 * playback issue makes this class the service itself and keeps them.
 */
public class AudioService {

    /** The playlist a manager loaded last, for the service to adopt when a PLAY names its id. */
    static volatile Playlist loadedPlaylist;

    /** Called on a manager's worker thread with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called on a manager's worker thread with the playlist as it was before expansion: a loaded
     * copy of it is out of date from now on.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = null;
        }
    }
}
