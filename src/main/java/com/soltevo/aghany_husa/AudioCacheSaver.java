/*
 * Saves one in-memory audio cache map to its file in a background service. onStartCommand runs on
 * the main thread and promotes the service to the foreground before the base class queues the
 * intent. onHandleIntent then runs on the worker thread, one request at a time. It looks up the
 * map by file name, writes it, and reports the outcome as a local broadcast whose action ends in
 * the result. The quiet notification built here is also used by AudioCacheUpdater.
 */
package com.soltevo.aghany_husa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in internal
 * storage on its worker thread, then broadcasts SAVED, or ERROR when no map is registered or the
 * write fails, with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  /**
   * The foreground notification id of this service.
   */
  private static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The quiet notification that the saver and the updater show while they run. */
  static Notification notification(Context context) {
    // Only an icon and a category are set, so the notification shows no title or text of its own;
    // it is posted on the "audio_cache" channel.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on every start, before the intent is queued, so the service is already in the
    // foreground when the write begins; the repeated id replaces the notification rather than
    // adding one.
    startForeground(NOTIFICATION_ID, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra("com.example.aghany_husa.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.findCache(filename);
    // The result starts as SAVED and becomes ERROR on either failure path; it is the last segment
    // of the broadcast action, for example ".broadcast.ERROR".
    String result = "SAVED";
    if (map == null) {
      result = "ERROR";
    } else {
      // MODE_PRIVATE replaces any earlier contents of the file, and try-with-resources closes the
      // stream even when the write throws.
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        map.write(out);
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    // The broadcast stays inside the app and carries the file name, so a listener can tell apart
    // saves of different files.
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.example.aghany_husa.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.example.aghany_husa.extra.FILENAME", filename));
  }
}
