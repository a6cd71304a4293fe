/*
 * Answers the cache's two network questions with fixed values, so no check ever blocks a cached
 * copy or a queued download.
 */
package com.soltevo.aghany_husa;

/**
 * The network rules the cache follows when it checks a playlist's tracks. The app has no setting
 * that limits either, so cached copies always count and queued downloads always start; a download
 * without a network fails and reports through the cache service.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * Whether a cached copy of a track still counts as downloaded.
     */
    public static boolean isAvailable() {
        // Fixed, and no connectivity is consulted.
        return true;
    }

    /**
     * Whether queued downloads may start now.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
