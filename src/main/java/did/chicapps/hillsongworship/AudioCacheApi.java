/*
 * Every key is the item's URI, and each call acts on the map that is current at that moment, so a
 * map switch between two calls can send the same key to different maps.
 */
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

  CacheItem getItem(String key);

  boolean hasItem(String key);

  /**
   * In the tests hasItem turns true once any setter has touched a key, while isTracked also needs
   * setCacheFlag(key, true).
   */
  boolean isTracked(String key);

  String getItemPath(String key);

  String getItemFilename(String key);

  void setItemStatus(String key, CacheItem.CacheStatus newStatus);

  void setItemStatusValue(String key, int progress, CacheItem.CacheStatus status);

  void setCacheFlag(String key, boolean cached);

  void setItemProgress(String key, int progress);

  boolean deleteItem(String key);
}
