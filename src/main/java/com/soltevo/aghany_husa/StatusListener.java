/*
 * Callback an AudioCacheMap calls with a record's key and its new state.
 */
package com.soltevo.aghany_husa;

/**
 * Told of every change to a record of an AudioCacheMap, with the record's state.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheState status);
}
