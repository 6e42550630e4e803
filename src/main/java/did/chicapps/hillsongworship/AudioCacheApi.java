package did.chicapps.hillsongworship;

/**
 * What a bound client can do with the audio cache: read and change the items of the current cache
 * map, download and delete them. AudioCacheService implements it and hands itself out through a
 * ServiceBinder.
 */
public interface AudioCacheApi
{
  // told of every status change of an item in the current map
  interface StatusListener
  {
    void onStatusChanged(String source, CacheItem.CacheStatus status);
  }

  String getCachePath();

  boolean downloadItem(String uri);

  CacheItem getItem(String filename);

  boolean hasItem(String filename);

  boolean isTracked(String key);

  String getItemPath(String filename);

  String getItemFilename(String filename);

  void setItemStatus(String filename, CacheItem.CacheStatus newStatus);

  void setItemStatusValue(String filename, int progress, CacheItem.CacheStatus status);

  void setCacheFlag(String filename, boolean cached);

  void setItemProgress(String filename, int progress);

  boolean deleteItem(String key);
}
