/*
 * The implicit LinkedHashMap constructor keeps insertion order, so putting an existing key again
 * keeps its place. LinkedHashMap calls removeEldestEntry after each insert, and that enforces the
 * capacity. Every setter goes through item, which creates a missing entry, so any setter can add a
 * key and push out the eldest. Only status changes reach statusListener; file name, cached flag
 * and progress change silently.
 */
package did.chicapps.hillsongworship;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache map, keyed by the item's URI, eldest first. It holds at most its
 * capacity: an item added past it pushes out the eldest one, whose file is deleted and reported
 * through deleteListener.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
  public interface DeleteResultListener
  {
    void onDeleteResult(String uri, String path, boolean success);
  }

  // holds nothing: any item put into it is dropped at once
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  private final int capacity;
  DeleteResultListener deleteListener;
  AudioCacheApi.StatusListener statusListener;

  AudioCacheMap(int capacity, DeleteResultListener deleteListener)
  {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
  {
    // Called after the insert, so size already counts the new item: with capacity 2, the third new
    // key makes size 3 and the eldest goes.
    if (size() <= capacity)
      return false;
    final String uri = eldest.getKey();
    // The path is read while the eldest is still in the map; once it is removed, getFilePath would
    // find no item and give an empty path.
    final String path = getFilePath(uri);
    if (new File(path).exists())
    {
      new FileDeleteTask(new FileDeleteTask.DeleteCallback()
      {
        @Override
        public void onDeleted(boolean deleted)
        {
          if (deleteListener != null)
            deleteListener.onDeleteResult(uri, path, deleted);
        }
      }).execute(path);
    }
    // The entry is dropped at once, whatever the later delete result; an item with no file on disk
    // is dropped with no callback at all.
    return true;
  }

  // the folder that downloads go into: the cache folder under java.io.tmpdir, which Android sets
  // to the app's cache dir
  String getPath()
  {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  // a file name in the cache folder that no other download has, with the URI's extension
  String newFilename(String uri)
  {
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
    // A URI ending in song.mp3 gives a random UUID plus ".mp3"; a URI with no extension gives the
    // bare UUID.
    return UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension);
  }

  // the map has an entry for the URI
  boolean contains(String uri)
  {
    return containsKey(uri);
  }

  // the URI's file is cached
  boolean isTracked(String uri)
  {
    CacheItem item = get(uri);
    return item != null && item.cached;
  }

  CacheItem getItem(String uri)
  {
    CacheItem item = get(uri);
    return item != null ? item : CacheItem.empty();
  }

  String getFilename(String uri)
  {
    return getItem(uri).filename;
  }

  String getFilePath(String uri)
  {
    String filename = getFilename(uri);
    return filename.isEmpty() ? "" : new File(getPath(), filename).getPath();
  }

  // the URI's entry, made if it is missing
  private CacheItem item(String uri)
  {
    CacheItem item = get(uri);
    if (item == null)
    {
      item = new CacheItem(uri);
      // This put can push out the eldest item, so merely setting a field on a new key may delete
      // another item's file.
      put(uri, item);
    }
    return item;
  }

  void setStatus(String uri, CacheItem.CacheStatus status)
  {
    CacheItem item = item(uri);
    // A new item starts as READY, so setting READY on a new key creates it without a callback;
    // repeating the current status is also silent.
    if (item.status != status)
    {
      item.status = status;
      if (statusListener != null)
        statusListener.onStatusChanged(uri, status);
    }
  }

  void setCached(String uri, boolean cached)
  {
    item(uri).cached = cached;
  }

  void setProgress(String uri, int progress)
  {
    item(uri).progress = progress;
  }

  void updateItem(String uri, int progress, CacheItem.CacheStatus status)
  {
    setProgress(uri, progress);
    setStatus(uri, status);
  }

  void setPath(String uri, String filename)
  {
    item(uri).filename = filename;
  }

  // puts the other map's items into this one; where both hold a URI, the other's item wins
  void mergeFrom(AudioCacheMap other)
  {
    putAll(other);
  }
}
