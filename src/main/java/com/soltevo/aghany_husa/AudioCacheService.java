/*
 * Keeps a per-file map of audio URLs to local cache entries and runs loads, saves and downloads
 * for it by starting helper services. It also turns their local broadcasts back into its own
 * AudioCache broadcasts. A caller picks the active cache with selectFile; the chosen map becomes
 * cacheMap and currentFile, and the previous map is handed to AudioCacheSaver. Maps are passed
 * between this service and the saver and loader through the static cachesByName registry, keyed by
 * file name, while the intents carry just the name. download marks an entry QUEUED, starts
 * FileDownloader and goes foreground. Four inner receivers take the results, update entry states
 * and keep pendingDownloads and activeDownloads; when the count falls to zero the map is saved if
 * changed and the foreground notification is removed.
 */
package com.soltevo.aghany_husa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.soltevo.aghany_husa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the AudioCacheApi calls by delegating to the current cacheMap. After onDestroy has
 * cleared cacheMap, the query methods return empty defaults and the setters do nothing.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi {

  /**
   * Every broadcast this service sends or receives goes through this in-process manager, so the
   * receivers only see intents sent through LocalBroadcastManager in the same process.
   */
  LocalBroadcastManager localBroadcastManager;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * When set, it is told of each status change after the STATUS_CHANGE broadcast has gone out.
   */
  private StatusListener externalListener;

  private NotificationManager notificationManager;
  /**
   * Built once by getNotificationBuilder and reused, so each progress update changes the same
   * notification instead of creating a new one.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Static, so registrations outlive any one service instance until they are removed.
   * ConcurrentHashMap rejects null keys and values, which is why registerCache checks both before
   * calling put.
   */
  private static Map<String,AudioCacheMap> cachesByName;
  /**
   * Passing a null map removes the entry for that name, and an empty or null name is ignored. The
   * same map object can end up registered under more than one name.
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if(filename == null || filename.length() == 0) {
      return;
    }

    if(cachesByName == null) {
      cachesByName = new ConcurrentHashMap<>();
    }

    if(cachesByName == null) {
      return;
    }

    if(map != null) {
      cachesByName.put(filename, map);
    } else {
      cachesByName.remove(filename);
    }
  }

  /**
   * Returns null for an empty name, when nothing has been registered yet, or when the name has no
   * entry.
   */
  public static AudioCacheMap findCache(String filename) {
    if(filename == null || filename.length() == 0) {
      return null;
    }

    if(cachesByName == null) {
      return null;
    }

    return cachesByName.get(filename);
  }

  /**
   * Turns an AudioCacheMap delete result into a DELETED broadcast or an ERROR broadcast with a
   * localized message. It is reattached to every map that switchCache or the merge-on-load path
   * makes current, because onDestroy detaches it.
   */
  private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {
    @Override
    public void onDeleteResult(String key, String path, boolean result) {
      if(result) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The field initializer runs before onCreate, so onCreate normally finds this map already there
   * and only attaches the status listener.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

  /**
   * currentFile is "" until a file is selected. Several paths treat an empty name as "no file", so
   * saveIfModified does nothing then.
   */
  private String currentFile = "";
  /**
   * savingFile and loadingFile hold the name whose save or load is in flight, or "" or null when
   * there is none. They drop repeated requests for the same name and filter out result broadcasts
   * for other names.
   */
  private String savingFile;
  private String loadingFile;
  private String queuedFile = "";

  /**
   * Each state change on a map carrying this listener stamps lastModified, which makes isModified
   * true until the next completed save, and then broadcasts the change.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheState status) {
      lastModified = System.currentTimeMillis();
      AudioCacheService.this.broadcastStatus(key, status);

      if(externalListener != null) {
        externalListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Saves under currentFile. When no file is selected, startSave returns at once because the name
   * is empty.
   */
  private void saveIfModified() {
    if(isModified()) {
      saveCache(currentFile);
    }
  }

  private static void markNotFound(Context context, String file) {
    if(file == null || file.length()==0) {
      return;
    }

    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putBoolean("notfound_"+file, true);
        editor.apply();
      }
    }
  }

  /**
   * Only one save is tracked at a time. A request for the name already in savingFile is dropped,
   * while a request for a different name replaces savingFile, so the saver receiver then reacts
   * only to results for the newer name.
   */
  private void startSave(String filename, AudioCacheMap map) {
    if(filename == null || filename.length() == 0) {
      return;
    }
    if(map == null) {
      return;
    }

    if(filename.equals(savingFile)) {
      // already saving
      return;
    }

    Intent i = new Intent(this, AudioCacheSaver.class);
    // The map is registered before the saver starts because the intent carries only the file name.
    registerCache(filename, map);
    i.putExtra("com.example.aghany_husa.extra.FILENAME", filename);

    // Set before the service starts so that the SAVED, CANCELLED or ERROR result for this name
    // matches in AudioCacheSaverReceiver.
    savingFile = filename;

    // ContextCompat uses startForegroundService on Android O and later and startService before
    // that.
    ContextCompat.startForegroundService(this, i);
  }

  /**
   * Starts AudioCacheLoader for the name unless that same name is already loading. It does not
   * change currentFile, so the LOADED handler adopts the result only if the name is still
   * currentFile by then.
   */
  final void startLoad(String filename) {
    if(filename == null || filename.length() == 0) {
      return;
    }
    if(filename.equals(loadingFile)) {
      // already loading
      return;
    }

    Intent i = new Intent(this, AudioCacheLoader.class);
    i.putExtra("com.example.aghany_husa.extra.FILENAME", filename);

    // Set before the service starts so that the loader receiver can match CANCELLED,
    // FILE_NOT_FOUND and ERROR results to this load.
    loadingFile = filename;

    startService(i);

    // Don't wait on queue since we've already started something else
    if(filename.equals(queuedFile)) {
      queuedFile = "";
    }
  }

  /**
   * If no map is registered under filename, the current map when merging, else a fresh empty map,
   * becomes current and is registered, and a load is started; its entries arrive later through the
   * LOADED broadcast. Otherwise the registered map is reused with this service's listeners
   * reattached. When merge is set, the current map's entries are merged into it first.
   */
  private void switchCache(String filename, boolean merge) {
    AudioCacheMap map = findCache(filename);
    if(map == null) {
      // When merging with a current map, that same map object is kept and registered under the new
      // name, so entries collected earlier carry over without a copy.
      if(!merge || cacheMap == null) {
        cacheMap = new AudioCacheMap(mapDeleteListener);
      }
      cacheMap.statusListener = statusListener;
      registerCache(filename, cacheMap);
      startLoad(filename);
    } else {
      // Listeners are reattached because a registered map can outlive the instance that owned it,
      // and onDestroy nulls both listeners on its map.
      map.deleteListener = mapDeleteListener;
      map.statusListener = statusListener;
      // The identity check stops a map from being merged into itself when the registry already
      // holds cacheMap.
      if(merge && cacheMap != null && map != cacheMap) {
        map.mergeFrom(cacheMap);
      }
      cacheMap = map;
    }
    currentFile = filename;
  }

  /**
   * URLs whose downloads are in flight. The receivers set it back to null whenever it becomes
   * empty, so null and empty mean the same thing.
   */
  private Set<String> pendingDownloads;
  /**
   * Raised by one in download() and lowered by finished, cancelled or failed results that count as
   * pending. It is clamped at zero, and reaching zero triggers saveIfModified and stopForeground.
   */
  private int activeDownloads;

  private long lastModified;
  private long lastSaved;
  /**
   * Compares millisecond stamps. Example: a change at 1000 followed by a SAVED broadcast at 1500
   * gives false, and another change at 1600 gives true again. lastSaved is stamped when the SAVED
   * broadcast arrives, so any change stamped before that moment counts as saved.
   */
  private boolean isModified() {
    return lastModified > lastSaved;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {

      // Posts on the "audio_cache" channel, which onCreate creates on Android O and later.
      // setOnlyAlertOnce keeps the repeated progress updates silent.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Creates the set on first use. Adding a URL that is already present has no effect.
   */
  private void addPending(String fromUrl) {
    if(pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUrl);
  }

  /**
   * Null-safe: returns false for a null URL or when no downloads are pending.
   */
  final boolean isPending(String fromUrl) {
    return (pendingDownloads != null && fromUrl != null && pendingDownloads
        .contains(fromUrl));
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder that wraps this instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    // The broadcast manager has to be set before the receivers below are registered with it. The
    // two static assignments that follow affect every AudioCacheMap and every NetworkUtil caller
    // in the process.
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager
        .getInstance(this);
    NetworkUtil.context = getApplicationContext();
    AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();

    notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    // Android O and later drop notifications posted on a channel that does not exist, so the
    // channel is created here. It uses low importance, is hidden on the lock screen, and has no
    // badge, lights or vibration.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a missing map, or the shared EMPTY one, with a fresh map so that state changes are
    // not written into the shared instance.
    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
    }
    cacheMap.statusListener = statusListener;

    // Each receiver is registered at most once per instance. The actions in each filter must match
    // the names the helper services broadcast.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.example.aghany_husa.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.example.aghany_husa.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.example.aghany_husa.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.example.aghany_husa.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.aghany_husa.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.example.aghany_husa.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.example.aghany_husa.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.example.aghany_husa.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // The save and load trackers start as "" so that equals checks against incoming names work
        // from the first broadcast.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.example.aghany_husa.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.example.aghany_husa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.example.aghany_husa.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.aghany_husa.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.example.aghany_husa.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.example.aghany_husa.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.example.aghany_husa.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // The receivers are removed before the final save, so the result broadcast of that save
    // reaches no receiver of this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfModified();

    // The map can stay in the static registry after this instance is gone, so its listeners are
    // cleared to stop later changes from calling into a destroyed service.
    if(cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind instead of onBind when clients bind again.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent and its action must be non-null. Actions that are not listed fall through without
    // any work.
    String action = intent.getAction();

    if(action.equals("com.soltevo.aghany_husa.AudioCache.action.START")) {
      // Just starting the service,
      // no work
    } else if(action.equals("com.soltevo.aghany_husa.AudioCache.action.SAVE_CACHE")) {
      // Save the cache for another file
      String filename = intent.getStringExtra("com.soltevo.aghany_husa.extra.FILENAME");
      // An empty or missing name falls back to the selected file. If none is selected either,
      // saveCache gets an empty name and does nothing.
      if((filename == null || filename.length() == 0) &&
         currentFile != null && currentFile.length() > 0)
      {
        filename = currentFile;
      }

      // With ONLY_IF_CHANGED, the save happens only when a change is stamped after the last
      // completed save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.soltevo.aghany_husa.extra.ONLY_IF_CHANGED", false);
      if(onlyIfChanged) {
        if(isModified()) {
          saveCache(filename);
        }
      } else {
        saveCache(filename);
      }
    } else if(action.equals("com.soltevo.aghany_husa.AudioCache.action.LOAD_CACHE")) {
      // Load cache for another file
      String filename = intent.getStringExtra("com.soltevo.aghany_husa.extra.FILENAME");
      if((filename == null || filename.length() == 0) &&
         currentFile != null && currentFile.length() > 0)
      {
        filename = currentFile;
      }

      // Loads without switching the current file, so the result is only taken up if the name
      // equals currentFile when LOADED arrives.
      startLoad(filename);

    } else if(action.equals("com.soltevo.aghany_husa.AudioCache.action.SET_ITEM")) {
      // Nothing to do here

    } else if(action.equals("com.soltevo.aghany_husa.AudioCache.action.DOWNLOAD")) {
      // Delegate to the downloader
      String url = intent.getStringExtra("com.soltevo.aghany_husa.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.soltevo.aghany_husa.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.soltevo.aghany_husa.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.soltevo.aghany_husa.extra.AUTOPLAY_INTENT");
      download(url, overwrite, autoplay, autoplayIntent);
    } else if(action.equals("com.soltevo.aghany_husa.AudioCache.action.DELETE")) {
      // Remove the cached copy of a file
      String key = intent.getStringExtra("com.soltevo.aghany_husa.extra.FROM_URI");
      removeCachedFile(key);
    }

    // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
    // redeliver these commands.
    return START_NOT_STICKY;
  }

  /**
   * Sends the enum constant's name as a string, so status must be non-null and receivers parse it
   * back by name.
   */
  final void broadcastStatus(String key, CacheState status) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.STATUS_CHANGE");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.STATUS", status.name());
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FILE", key);
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  /**
   * A generic error that carries no message and an empty FILE extra. It is used when a failure is
   * not tied to a specific key.
   */
  final void broadcastError() {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.ERROR");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FILE", "");
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  final void broadcastErrorMessage(String key, String message) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.ERROR");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.ERROR_MESSAGE", message);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FILE", key);
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  final void broadcastLoaded(String file) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.LOADED");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  /**
   * The DOWNLOADING, DOWNLOADED and DELETED broadcasts share the FROM_URI and TO_PATH extras,
   * which carry the remote key and the local path.
   */
  final void broadcastDownloading(String remote, String local) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.DOWNLOADING");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FROM_URI", remote);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.TO_PATH", local);
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  final void broadcastDownloaded(String remote, String local) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.DOWNLOADED");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FROM_URI", remote);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.TO_PATH", local);
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  final void broadcastDeleted(String remote, String local) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.DELETED");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FROM_URI", remote);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.TO_PATH", local);
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  /**
   * Uses the same FILENAME extra as LOADED, so receivers can match a cancellation to the load or
   * save it ends.
   */
  final void broadcastCancelled(String file) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.CANCELLED");
    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadCastIntent.putExtra("com.example.aghany_husa.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(broadCastIntent);
  }

  private void saveCache(String filename) {
    // Always saves the current map, whatever name is given, and registers it under that name
    // through startSave.
    startSave(filename, cacheMap);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public final void loadAndMerge(String filename) {
    // filename must be non-null. Unlike startLoad, nothing is recorded in loadingFile, so repeated
    // calls each start a loader.
    if (filename.length() > 0) {
      boolean notFound = false;
      if(filename.length()>0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null) {
          notFound = prefs.getBoolean("notfound_"+filename, false);
        }
      }
      // The flag is set by markNotFound after a merge load found no file, and also after a merge
      // load succeeded and deleted its file.
      if(notFound) {
        // If we've attempted to load this file before and
        // it didn't exist, don't try again
        return;
      }
      // The selected file is not merged into itself. MERGE_AND_DELETE comes back on the loader's
      // broadcasts and sends them to the merge branch of AudioCacheLoaderReceiver.
      if(!filename.equals(currentFile)) {
        Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loader.putExtra("com.example.aghany_husa.extra.FILENAME", filename);
        loader.putExtra("com.example.aghany_husa.extra.MERGE_AND_DELETE", true);
        startService(loader);
      }
    }
  }

  @Override
  public final void selectFile(String filename) {
    // filename must be non-null. Example: with currentFile "" and two entries already set,
    // selecting "a" finds no map under "a", so the same map becomes a's map and a load of "a"
    // starts. Selecting "b" next registers and saves that map under "a", then switches to b's
    // registered map or a fresh one, without merging.
    if (filename.length() > 0) {
      if(cacheMap != null) {
        if(filename.equals(currentFile)) {
          return;
        }
        if(currentFile != null && currentFile.length() > 0) {

          // The outgoing map is registered again before the save in case it was removed from the
          // registry.
          registerCache(currentFile, cacheMap);

          saveCache(currentFile);

          switchCache(filename, false);

          return;
        }

        switchCache(filename, true);

        return;
      }

      // Reached only after onDestroy has set cacheMap to null, so a fresh map becomes current.
      switchCache(filename, false);
    }
  }

  @Override
  public final void setStatus(String key, CacheState status) {
    if(cacheMap != null) {
      cacheMap.setState(key, status);
    }
  }

  @Override
  public final void setProgress(String key, int progress) {
    if(cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  @Override
  public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A URL already in flight returns true without starting a second download or raising
    // activeDownloads.
    if(isPending(fromUrl)) {
      // report success because it will succeed eventually
      return true;
    }

    if (cacheMap == null) {
      return false;
    }
    if (fromUrl == null || fromUrl.length() <= 0) {
      return false;
    }

    // An entry counts as cached only if its recorded file still exists. If the file is gone, the
    // code falls through and downloads it again to a new path.
    if (!overwrite && cacheMap.isCached(fromUrl)) {
      String existingPath = cacheMap.getPath(fromUrl);
      if(new File(existingPath).exists()) {
        cacheMap.setState(fromUrl, CacheState.READY);

        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.example.aghany_husa.extra.FROM_URI", fromUrl);
        broadCastIntent.putExtra("com.example.aghany_husa.extra.TO_PATH", existingPath);
        localBroadcastManager.sendBroadcast(broadCastIntent);

        return true;
      }
    }

    // No network means false, and the entry's state is left unchanged.
    if (!NetworkUtil.isConnected() ) {
      return false;
    }

    // Switching to QUEUED stamps lastModified through the status listener, so the new entry is
    // saved once downloads finish.
    cacheMap.setState(fromUrl, CacheState.QUEUED);

    // Ensure cache directory exists
    File cacheDir = new File(cacheMap.getDirectory());
    cacheDir.mkdirs();

    // Cache the location where we will download to
    String path = cacheMap.newPath(fromUrl);
    cacheMap.setPath(fromUrl, path);

    // Create intent
    Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
    downloader.putExtra("com.example.aghany_husa.extra.FROM_URI", fromUrl);
    downloader.putExtra("com.example.aghany_husa.extra.TO_PATH", cacheMap.getPath(fromUrl));
    downloader.putExtra("com.example.aghany_husa.extra.ACCEPT_HEADER", "audio/*");
    downloader.putExtra("com.example.aghany_husa.extra.AUTOPLAY", autoplay);
    // Downloader broadcasts carry AUDIO_CACHE_FILENAME, which FileDownloaderReceiver compares with
    // currentFile to tell whether a result belongs to the selected cache.
    downloader.putExtra("com.example.aghany_husa.extra.AUDIO_CACHE_FILENAME", currentFile);
    downloader.putExtra("com.example.aghany_husa.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      downloader.putExtra("com.example.aghany_husa.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    downloader.putExtra("com.example.aghany_husa.extra.OVERWRITE", false);

    ArrayList<String> mimetypes = new ArrayList<>();
    mimetypes.add("text/html");
    downloader.putStringArrayListExtra("com.example.aghany_husa.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();

    // Incremented before the downloader starts so that a result broadcast can never lower the
    // count below this download.
    activeDownloads++;

    // The fixed notification id means concurrent downloads share one foreground notification,
    // which progress broadcasts later update.
    startForeground(R.id.audio_download_notification, notification);

    startService(downloader);

    // Marked pending after the start, so a second call for the same URL returns early from then
    // on.
    addPending(fromUrl);

    return true;
  }

  @Override
  public final boolean downloadFile(String fromUrl) {
    // Downloads without overwrite or autoplay, and still skips files that are already cached.
    return download(fromUrl, false, false, null);
  }

  @Override
  public final void cancelDownload(String fromUrl) {
    // Only entries in QUEUED or DOWNLOADING get a cancel request. The counter and pending
    // bookkeeping happen later, when FileDownloader's CANCELLED broadcast arrives.
    if(cacheMap == null || fromUrl == null || fromUrl.length() == 0) {
      return;
    }
    CacheState status = cacheMap.getState(fromUrl);
    if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
      Intent downloader = new Intent("com.example.aghany_husa.FileDownloader.action.CANCEL",
          null, getApplicationContext(), FileDownloader.class);
      downloader.putExtra("com.example.aghany_husa.extra.FROM_URI", fromUrl);
      downloader.putExtra("com.example.aghany_husa.extra.TIMESTAMP", System.currentTimeMillis());
      downloader.putExtra("com.example.aghany_husa.extra.AUDIO_CACHE_FILENAME", currentFile);
      startService(downloader);
    }
  }

  @Override
  public final boolean removeCachedFile(String fromUrl) {
    if (cacheMap == null) {
      return false;
    }
    if (fromUrl == null || fromUrl.length() <= 0) {
      return false;
    }

    // Deletion is refused without a network connection, which returns false.
    if (!NetworkUtil.isConnected()) {
      return false;
    }

    if (!cacheMap.isCached(fromUrl)) {
      return false;
    }

    final String path = cacheMap.getPath(fromUrl);
    // An empty recorded path returns true without any change to the entry.
    if (path != null && path.length() > 0) {
      if(new File(path).exists()) {
        // The file is deleted asynchronously and the method returns true before the outcome is
        // known. The callback reads the cacheMap field when it runs, so it updates whichever map
        // is current by then.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public void onDeleted(boolean success) {
            if(success) {
              cacheMap.setDownloaded(fromUrl, false);
              cacheMap.setState(fromUrl, CacheState.READY);
              broadcastDeleted(fromUrl, path);
            } else {
              broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
            }
          }
        });
        deleteTask.execute(path);

        return true;
      }
      // The file is already gone, so the entry is reset right away without a delete task.
      cacheMap.setDownloaded(fromUrl, false);
      cacheMap.setState(fromUrl, CacheState.READY);
    }

    return true;
  }

  @Override
  public final void setDownloaded(String key, boolean downloaded) {
    if(cacheMap != null) {
      cacheMap.setDownloaded(key, downloaded);
    }
  }

  /**
   * Falls back to CacheItem.empty() rather than null, so callers can read the result without a
   * null check.
   */
  @Override
  public final CacheItem getItem(String key) {
    if(cacheMap != null) {
      return cacheMap.getItem(key);
    }
    return CacheItem.empty();
  }

  @Override
  public final boolean isDownloaded(String key) {
    if(cacheMap != null) {
      return cacheMap.isDownloaded(key);
    }
    return false;
  }

  @Override
  public final boolean isCached(String key) {
    if(cacheMap != null) {
      return cacheMap.isCached(key);
    }
    return false;
  }

  @Override
  public final String getPath(String key) {
    if(cacheMap != null) {
      return cacheMap.getPath(key);
    }
    return "";
  }

  /**
   * Acts only on results whose name equals savingFile, so late results for a save that was
   * superseded are ignored. Each outcome clears savingFile and starts a queued load if one is
   * waiting.
   */
  public class AudioCacheSaverReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.aghany_husa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.aghany_husa.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFile)) {
          // Stamping the receipt time makes isModified false until the next status change.
          lastSaved = System.currentTimeMillis();

          Intent broadCastIntent = new Intent();
          broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.SAVED");
          broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadCastIntent.putExtra("com.example.aghany_husa.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(broadCastIntent);

          savingFile = "";

          // If there is a file queued to load, start it now
          // This method will take care of clearing the queue variable
          if(queuedFile != null && queuedFile.length() > 0) {
            startLoad(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.example.aghany_husa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.aghany_husa.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFile)) {
          broadcastCancelled(fileName);
          savingFile = "";

          // If there is a file queued to load, start it now
          // This method will take care of clearing the queue variable
          if(queuedFile != null && queuedFile.length() > 0) {
            startLoad(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.example.aghany_husa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.aghany_husa.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFile)) {
          broadcastError();
          savingFile = "";

          // If there is a file queued to load, start it now
          // This method will take care of clearing the queue variable
          if(queuedFile != null && queuedFile.length() > 0) {
            startLoad(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles two kinds of load: plain loads started by startLoad and switchCache, and merge loads
   * started by loadAndMerge, which are told apart by the MERGE_AND_DELETE extra.
   */
  public class AudioCacheLoaderReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.aghany_husa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.aghany_husa.extra.FILENAME");
        if(fileName != null && fileName.length() > 0) {
          boolean autoDelete = intent.getBooleanExtra("com.example.aghany_husa.extra.MERGE_AND_DELETE", false);
          if (autoDelete) {
            boolean didMerge = false;
            if (fileName != null && fileName.length() > 0) {
              // A merge load of the selected file is ignored here. If no map is registered under
              // the loaded name, nothing happens and no LOADED broadcast goes out.
              if (!fileName.equals(currentFile)) {
                AudioCacheMap map = findCache(fileName);
                if (map != null) {
                  if (map != null) {
                    map.deleteListener = mapDeleteListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap && cacheMap != null) {
                      // The entries of the current map go into the loaded map, which then replaces
                      // it. If no file is selected, registerCache below ignores the empty name.
                      map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerCache(currentFile, cacheMap);
                  }

                  // Delete the file as soon as it's merged
                  // (don't wait for it to be needed again)
                  File loadedFile = getFileStreamPath(fileName);
                  final String path = loadedFile.getAbsolutePath();
                  if (loadedFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public void onDeleted(boolean success) {
                      }
                    });
                    deleteTask.execute(path);
                  }

                  markNotFound(AudioCacheService.this, fileName);
                  if (fileName != null && fileName.length() > 0) {
                    if (cachesByName != null) {
                      cachesByName.remove(fileName);
                    }
                  }

                  didMerge = true;
                }
              }
            }

            if (didMerge) {
              lastModified = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else {
            // Only a load of the still-selected file is adopted. If the registry now holds a
            // different map, the current entries are merged into it and it becomes current; if it
            // still holds cacheMap, only the listeners are reattached.
            if (fileName.equals(currentFile)) {
              switchCache(fileName, true);

              if (fileName.equals(queuedFile)) {
                queuedFile = "";
              }

              // Stamped so that the loaded map counts as modified and is written back on the next
              // saveIfModified.
              lastModified = System.currentTimeMillis();
              broadcastLoaded(fileName);

              loadingFile = "";
            }
          }
        }
      } else if ("com.example.aghany_husa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.aghany_husa.extra.FILENAME");
        if(fileName != null && fileName.equals(loadingFile)) {
          broadcastCancelled(fileName);
          loadingFile = "";
        }
      } else if ("com.example.aghany_husa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.example.aghany_husa.extra.FILENAME");
        boolean autoDelete = intent.getBooleanExtra("com.example.aghany_husa.extra.MERGE_AND_DELETE", false);
        // A merge load with no file is flagged so that loadAndMerge stops retrying it, and no
        // error is broadcast. A plain load that finds nothing is never flagged.
        if (autoDelete) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else if ("com.example.aghany_husa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.aghany_husa.extra.FILENAME");
        boolean autoDelete = intent.getBooleanExtra("com.example.aghany_husa.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped silently. Errors from plain loads are reported only
        // if they match loadingFile.
        if (!autoDelete) {
          if (fileName != null && fileName.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Inside this receiver isCurrentFile is true when the broadcast's cache name equals the selected
   * file. A broadcast for another cache is still handled when the current map
   * already has the URL as downloaded; otherwise it is skipped.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String audioCacheFileName = intent.getStringExtra("com.example.aghany_husa.extra.AUDIO_CACHE_FILENAME");
      // The receiver uses separate ifs rather than else-if, but an intent has one action, so at
      // most one block runs.
      boolean isCurrentFile=(audioCacheFileName != null && audioCacheFileName.equals(currentFile));

      if ("com.example.aghany_husa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.FROM_URI");
        if(fromUrl == null || fromUrl.length() <= 0) {
          // There is no point going further without this parameter
        } else if(!isCurrentFile && !cacheMap.isDownloaded(fromUrl)) {
          // This file is in a cache we don't have
        } else {
          String toPath = intent.getStringExtra("com.example.aghany_husa.extra.TO_PATH");

          cacheMap.setState(fromUrl, CacheState.DOWNLOADING);
          // A download reported for another cache is also added to pending, so its later result
          // lowers activeDownloads.
          addPending(fromUrl);

          broadcastDownloading(fromUrl, toPath);
        }
      }
      if ("com.example.aghany_husa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.FROM_URI");
        if(fromUrl == null || fromUrl.length() <= 0) {
          // There is no point going further without this parameter
        } else if(!isCurrentFile && !cacheMap.isDownloaded(fromUrl)) {
          // This file is in a cache we don't have
        } else {
          String toPath = intent.getStringExtra("com.example.aghany_husa.extra.TO_PATH");

          cacheMap.setDownloaded(fromUrl, true);
          // Setting the state fires the status listener, stamping lastModified so the new file is
          // saved once the count reaches zero.
          cacheMap.setState(fromUrl, CacheState.DOWNLOADED);

          boolean autoplay = intent.getBooleanExtra("com.example.aghany_husa.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.aghany_husa.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore if cancelled
              }
            }
          }

          // Must be read before the URL is removed from the set below; after removal, isPending
          // would return false for downloads from another cache.
          boolean pending = (isCurrentFile || isPending(fromUrl));

          if(pendingDownloads != null) {
            pendingDownloads.remove(fromUrl);
            if(pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          broadcastDownloaded(fromUrl, toPath);

          // Example: two downloads in flight give activeDownloads 2. The first DOWNLOADED lowers
          // it to 1 and the service stays in the foreground; the second lowers it to 0, saves if
          // modified and removes the notification.
          if(pending) {
            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfModified();

              stopForeground(true);
            }
          }
        }

        // A result for another cache is passed to AudioCacheUpdater with all the original extras
        // plus the cache name, KEY and PATH. The updater's broadcasts then reach
        // AudioCacheUpdaterReceiver. This runs even when the block above skipped the URL.
        if(!isCurrentFile) {
          String toPath = intent.getStringExtra("com.example.aghany_husa.extra.TO_PATH");
          if(audioCacheFileName == null || audioCacheFileName.isEmpty() ||
             fromUrl == null || fromUrl.isEmpty() ||
             toPath == null || toPath.isEmpty())
          {
            // Missing arguments for the updater
          } else {
            Intent updaterIntent = new Intent("com.example.aghany_husa.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

            if(intent != null) {
              updaterIntent.putExtras(intent.getExtras());
            }

            updaterIntent.putExtra("com.example.aghany_husa.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            updaterIntent.putExtra("com.example.aghany_husa.extra.KEY", fromUrl);
            updaterIntent.putExtra("com.example.aghany_husa.extra.PATH", toPath);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      }
      if ("com.example.aghany_husa.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.FROM_URI");
        if(fromUrl == null || fromUrl.length() <= 0) {
          // There is no point going further without this parameter
        } else if(!isCurrentFile && !cacheMap.isDownloaded(fromUrl)) {
          // This file is in a cache we don't have
        } else {
          long progress = intent.getLongExtra("com.example.aghany_husa.extra.PROGRESS_BYTES", 0);
          long total    = intent.getLongExtra("com.example.aghany_husa.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.example.aghany_husa.extra.TO_PATH");
          // Shows only the last path segment. Example: "/data/files/audio/abc.mp3" gives
          // "abc.mp3". A backslash is used only when the path has no '/'.
          String fileName = "";
          if(path != null) fileName = path;
          int lastIndex = fileName.lastIndexOf('/');
          if (lastIndex < 0) {
            lastIndex = fileName.lastIndexOf('\\');
          }
          if (lastIndex >= 0) {
            fileName = fileName.substring(lastIndex + 1);
          }

          Notification notification = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int)total, (int)progress, false)
              .build();

          // Uses the foreground notification's id, so the same notification is updated in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.example.aghany_husa.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.FROM_URI");
        if(fromUrl == null || fromUrl.length() <= 0) {
          // There is no point going further without this parameter
        } else if(!isCurrentFile && !cacheMap.isDownloaded(fromUrl)) {
          // This file is in a cache we don't have
        } else {
          // Unlike DOWNLOADED, the pending check runs before the URL is removed, and it gates both
          // the removal and the decrement.
          cacheMap.setState(fromUrl, CacheState.CANCELLED);

          boolean pending = (isCurrentFile || isPending(fromUrl));

          if(pending) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(fromUrl);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfModified();

              stopForeground(true);
            }
          }
        }
      }
      if ("com.example.aghany_husa.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.FROM_URI");
        if(fromUrl == null || fromUrl.length() <= 0) {
          // There is no point going further without this parameter
        } else if(!isCurrentFile && !cacheMap.isDownloaded(fromUrl)) {
          // This file is in a cache we don't have
        } else {
          cacheMap.setState(fromUrl, CacheState.ERROR);

          String errorMessage = intent.getStringExtra("com.example.aghany_husa.extra.ERROR_MESSAGE");
          // A downloader message is forwarded with the URL as FILE. Without a message, the generic
          // error with an empty FILE is sent instead.
          if(errorMessage != null && errorMessage.length() > 0) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction("com.example.aghany_husa.AudioCache.broadcast.ERROR");
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadCastIntent.putExtra("com.example.aghany_husa.extra.ERROR_MESSAGE", errorMessage);
            broadCastIntent.putExtra("com.example.aghany_husa.extra.FILE", fromUrl);
            localBroadcastManager.sendBroadcast(broadCastIntent);
          } else {
            broadcastError();
          }

          boolean pending = (isCurrentFile || isPending(fromUrl));

          if(pending) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(fromUrl);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if(activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfModified();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles results of AudioCacheUpdater runs, which FileDownloaderReceiver starts for downloads
   * that belong to a cache other than the selected one. A URL that is not pending leaves
   * activeDownloads unchanged.
   */
  public class AudioCacheUpdaterReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.aghany_husa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        //Check for autoplay and send explicit broadcast
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.KEY");
        if(fromUrl == null || fromUrl.length() <= 0) {
          // There is no point going further without this parameter
        } else {
          String toPath = intent.getStringExtra("com.example.aghany_husa.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.example.aghany_husa.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.aghany_husa.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore if cancelled
              }
            }
          }

          // SAVED always broadcasts DOWNLOADED, but lowers the counter and may leave the
          // foreground only when the URL was still pending.
          boolean pending = isPending(fromUrl);

          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUrl);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUrl, toPath);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfModified();

              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUrl, toPath);
          }
        }
      } else if ("com.example.aghany_husa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancellation and errors only release the pending slot and the counter, and no broadcast
        // is sent for them.
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          boolean pending = isPending(fromUrl);

          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUrl);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfModified();

              stopForeground(true);
            }
          }
        }
      } else if ("com.example.aghany_husa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.example.aghany_husa.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          boolean pending = isPending(fromUrl);

          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUrl);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfModified();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

}
