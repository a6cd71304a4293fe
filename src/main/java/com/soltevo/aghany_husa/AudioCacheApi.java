/*
 * Declares what a client bound to AudioCacheService calls, keyed by track URL. It picks and merges
 * cache files, reads and changes per-track records (state, progress, downloaded flag, path), and
 * starts, cancels or removes downloads. The names isCached and isDownloaded mean the reverse of
 * what they suggest.
 */
package com.soltevo.aghany_husa;

import android.app.PendingIntent;

import com.soltevo.aghany_husa.CacheItem.CacheState;

/**
 * What a bound client calls on AudioCacheService. Keys are track URLs.
 */
public interface AudioCacheApi {

  /** Makes the cache file with this name (in internal storage) the current one. */
  void selectFile(String filename);

  /** Merges another cache file into the current one, then deletes it; once per name. */
  void loadAndMerge(String filename);

  /**
   * Records the key's CacheState.
   */
  void setStatus(String key, CacheState status);

  /** Sets the stored playback position. */
  void setProgress(String key, int progress);

  /**
   * Sets the downloaded flag, which isCached reads back.
   */
  void setDownloaded(String key, boolean downloaded);

  /** True when the key's copy was downloaded. */
  boolean isCached(String key);

  /** True when the current cache holds a record for the key, downloaded or not. */
  boolean isDownloaded(String key);

  /** The key's record, or an empty one; never null. */
  CacheItem getItem(String key);

  /** The absolute path of the key's copy, or of a record's fileName; "" when there is none. */
  String getPath(String key);

  /** Downloads the URL into the cache; with autoplay, autoplayIntent is sent once it is there. */
  boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadFile(String url);

  void cancelDownload(String url);

  /** Deletes the URL's cached copy; the outcome comes as a DELETED or ERROR broadcast. */
  boolean removeCachedFile(String url);
}
