/*
 * Keeps the per-track records of one cache file in memory and converts them to and from a
 * versioned binary stream. Setters make a record on first use and then notify statusListener,
 * while read fills records without any notice. Copies inside the shared static directory are
 * stored as bare file names and rebuilt against that directory by getPath, so changing directory
 * changes where those names resolve.
 */
package com.soltevo.aghany_husa;

import com.soltevo.aghany_husa.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of one cache file, keyed by track URL. The cached copies live in one directory,
 * which AudioCacheService sets when it is created. Every change to a record is told to
 * statusListener. The methods are synchronized because the saver and the updater write a map on
 * their own threads while the service changes it.
 */
public class AudioCacheMap {

  public interface DeleteResultListener {
    void onDeleteResult(String key, String path, boolean result);
  }

  /** Stands for "no map"; never changed. */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** Absolute path of the directory that holds the cached copies. */
  static String directory = "";

  /**
   * write puts this first, and read rejects any stream whose first int differs.
   */
  private static final int VERSION = 1;

  DeleteResultListener deleteListener;
  /**
   * Told after each setter change; when it is null, nobody is told.
   */
  StatusListener statusListener;

  /**
   * getItem returns the stored CacheItem itself, so changes made through it reach the map but not
   * statusListener.
   */
  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteResultListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** Copies in every record of other; where both hold a key, other's record wins. */
  synchronized void mergeFrom(AudioCacheMap other) {
    // Both locks are held, this one first and then other's, so other cannot change during the
    // copy.
    synchronized (other) {
      items.putAll(other.items);
    }
  }

  /** True when the map holds a record for the key, downloaded or not. */
  synchronized boolean isDownloaded(String key) {
    return items.containsKey(key);
  }

  /** True when the key's record says its copy was downloaded. */
  synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.downloaded;
  }

  /** The key's record, or an empty one that the map does not hold. */
  synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * A key without a record gives the state of CacheItem.empty().
   */
  synchronized CacheState getState(String key) {
    return getItem(key).state;
  }

  /** The setters make the key's record when the map has none. */
  synchronized void setState(String key, CacheState state) {
    // record comes before changed because changed reads items.get(key) and needs the record to
    // exist.
    record(key).state = state;
    changed(key);
  }

  synchronized void setDownloaded(String key, boolean downloaded) {
    record(key).downloaded = downloaded;
    changed(key);
  }

  synchronized void setProgress(String key, int progress) {
    record(key).progress = progress;
    changed(key);
  }

  /** A path in the cache directory keeps only its file name, which getPath resolves. */
  synchronized void setPath(String key, String path) {
    File file = new File(path);
    // With directory "/d", the path "/d/a.mp3" is stored as "a.mp3". "/e/a.mp3" and a relative
    // "a.mp3" (parent null) are stored unchanged.
    record(key).fileName = directory.equals(file.getParent()) ? file.getName() : path;
    changed(key);
  }

  /**
   * The absolute path of the key's copy, or "" when the key has no record or path. A key without
   * a record that is no URL, such as a record's fileName, is taken as a path in the cache
   * directory.
   */
  synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    String name = item != null ? item.fileName : key;
    if (name == null || name.isEmpty() || item == null && name.contains("://")) {
      return "";
    }
    // Absolute names are returned as stored, which is how setPath's paths outside the directory
    // come back.
    return new File(name).isAbsolute() ? name : new File(directory, name).getAbsolutePath();
  }

  /** A path in the cache directory for the key's copy: the URL's file name after the URL's hash. */
  String newPath(String key) {
    String name = key.replaceAll("[?#].*", "");
    name = name.substring(name.lastIndexOf('/') + 1);
    return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
  }

  String getDirectory() {
    return directory;
  }

  /** Writes every record in the form that read() takes. */
  synchronized void write(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
    // Layout: version, record count, then per record the key, state name, downloaded flag, file
    // name and progress.
    out.writeInt(VERSION);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.state.name());
      out.writeBoolean(item.downloaded);
      out.writeUTF(item.fileName);
      out.writeInt(item.progress);
    }
    // Only flushes; the caller owns the stream and closes it.
    out.flush();
  }

  /** Adds the records that write() wrote, without telling the listener. */
  synchronized void read(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
    if (in.readInt() != VERSION) {
      throw new IOException("Unknown cache file version");
    }
    // A count of zero or less reads no records. Keys already present are overwritten field by
    // field, so read merges into what the map holds.
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = record(in.readUTF());
      // An unknown name throws IllegalArgumentException, and the records read before it stay in
      // the map.
      item.state = CacheState.valueOf(in.readUTF());
      item.downloaded = in.readBoolean();
      item.fileName = in.readUTF();
      item.progress = in.readInt();
    }
  }

  /**
   * Called only from synchronized methods, so the map's lock is always held here.
   */
  private CacheItem record(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private void changed(String key) {
    if (statusListener != null) {
      statusListener.onStatusChanged(key, items.get(key).state);
    }
  }
}
