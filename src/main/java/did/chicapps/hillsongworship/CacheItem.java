/*
 * A plain mutable holder: only uri is fixed, and AudioCacheMap changes the other fields in place.
 */
package did.chicapps.hillsongworship;

/**
 * One item of a cache map: the URI it is downloaded from, the name of its file in the cache
 * folder ("" before it has one), whether that file is cached, its status and its progress.
 */
public class CacheItem
{
  public enum CacheStatus
  {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  public final String uri;
  public String filename = "";
  public boolean cached;
  public CacheStatus status = CacheStatus.READY;
  public int progress;

  CacheItem(String uri)
  {
    this.uri = uri;
  }

  // the item that stands for "no such item"
  public static CacheItem empty()
  {
    // A new object each call, so writing to its fields reaches no map.
    return new CacheItem("");
  }
}
