/*
 * Loads a saved cache file off the main thread so that AudioCacheService can hold it as a
 * registered AudioCacheMap. The outcome goes out as a local broadcast carrying the original
 * request's extras.
 */
package com.soltevo.aghany_husa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from internal storage into a new AudioCacheMap on its worker thread
 * and registers it with AudioCacheService under that name. It then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra("com.example.aghany_husa.extra.FILENAME");
    String result = "LOADED";
    try (InputStream in = openFileInput(filename)) {
      // The map has no delete listener, and it holds only what the file holds.
      AudioCacheMap map = new AudioCacheMap(null);
      map.read(in);
      // This is reached only when read returns without error, so a partly read map is never
      // registered.
      AudioCacheService.registerCache(filename, map);
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    // The action ends in the result, so a missing file sends "...broadcast.FILE_NOT_FOUND".
    // putExtras copies the request's extras so that receivers can match the reply to the request.
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.example.aghany_husa.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
