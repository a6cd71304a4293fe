/*
 * Marks one key of a cache file as downloaded, on a background service's worker thread. If
 * AudioCacheService has a map registered under the file name, that map is changed and written;
 * otherwise the file's records are read into a new map first. A missing file counts as empty.
 * After the three setters run, the whole map is written back. Any IOException or
 * IllegalArgumentException on the way turns the result into ERROR, and the file is then not
 * rewritten if the failure came first. The outcome broadcast echoes every extra of the request, so
 * its receiver gets back the key, path and autoplay data it sent.
 */
package com.soltevo.aghany_husa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevo.aghany_husa.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED): it marks KEY as downloaded to PATH in the map registered under
 * AUDIO_CACHE_FILENAME, else in that file's records, and writes the file, on its worker thread. It
 * then broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  /**
   * This id differs from AudioCacheSaver's, so the two services post separate notifications.
   */
  private static final int NOTIFICATION_ID = 2;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The service is promoted on each start, before the base class queues the intent for the
    // worker thread.
    startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra("com.example.aghany_husa.extra.AUDIO_CACHE_FILENAME");
    String key = request.getStringExtra("com.example.aghany_husa.extra.KEY");
    // The result stays SAVED unless the try block below throws one of the two caught exception
    // types.
    String result = "SAVED";
    try {
      // The file is read only when no map is registered; a registered map is the one changed and
      // then saved.
      AudioCacheMap map = AudioCacheService.findCache(filename);
      if (map == null) {
        map = new AudioCacheMap(null);
        // FileNotFoundException is caught here, before the outer catch, so a file that does not
        // exist yet starts an empty map; any other read error still ends in ERROR.
        try (InputStream in = openFileInput(filename)) {
          map.read(in);
        } catch (FileNotFoundException e) {
          // The file is written for the first time below.
        }
      }
      // If any of these setters throws IllegalArgumentException, control jumps to the outer catch,
      // and the file below is never opened or rewritten.
      map.setDownloaded(key, true);
      map.setPath(key, request.getStringExtra("com.example.aghany_husa.extra.PATH"));
      map.setState(key, CacheState.DOWNLOADED);
      // MODE_PRIVATE replaces the file's whole contents with the updated map.
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        map.write(out);
      }
    } catch (IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    // putExtras copies all of the request's extras into the result broadcast, including the file
    // name and the key.
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.example.aghany_husa.AudioCacheUpdater.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
