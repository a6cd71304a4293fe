/*
 * Holds what the cache knows about one track: its lifecycle state, whether a copy is on disk, that
 * copy's file name and a saved playback position.
 */
package com.soltevo.aghany_husa;

/**
 * One track's record in an AudioCacheMap, which keys it by the track's URL. fileName names the
 * cached copy in the cache directory (AudioCacheMap.getPath resolves it), and progress is the
 * stored playback position.
 */
public class CacheItem {

  /**
   * QUEUED waits for a download; DOWNLOADING, DOWNLOADED, CANCELLED and ERROR follow the
   * downloader; READY (already cached, or its copy deleted) and NONE (its copy vanished) are idle;
   * PLAYING, STREAMING, PAUSED and STOPPED mirror the playback of the current track. Broadcasts
   * carry a state as its name().
   */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * Starts at NONE, as does every record that empty() makes.
   */
  public CacheState state = CacheState.NONE;
  public boolean downloaded;
  public String fileName = "";
  public int progress;

  /** A record that no map holds, for a key without one. */
  public static CacheItem empty() {
    // Each call makes a new record, so a caller that changes it touches no record that a map
    // holds.
    return new CacheItem();
  }
}
