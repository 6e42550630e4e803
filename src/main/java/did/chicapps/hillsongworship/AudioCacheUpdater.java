/*
 * Unlike AudioCacheSaver, it edits the map before writing it. It takes the registered map, or else
 * reads or creates one and registers it so later requests reuse it. It then applies three updates
 * and writes the map through AudioCacheSaver.write. Entering and leaving the foreground follow
 * AudioCacheSaver.
 */
package did.chicapps.hillsongworship;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache map that is no longer current: marks the item KEY
 * downloaded and cached at PATH in the map AUDIO_CACHE_FILENAME (registered, or read from its
 * file), saves that map, then broadcasts SAVED, or ERROR when it can't. Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    AudioCacheSaver.enterForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("did.chicapps.hillsongworship.extra.KEY");
    String path = intent.getStringExtra("did.chicapps.hillsongworship.extra.PATH");
    String result = "SAVED";
    try
    {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null)
      {
        // A missing file is not an error here: the item goes into a fresh empty map.
        map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        AudioCacheService.registerCache(filename, map);
      }
      // Only the last path segment is kept, because getFilePath rebuilds the full path from the
      // cache folder: .../audio_cache/x.mp3 is stored as x.mp3.
      map.setPath(key, new File(path).getName());
      map.setCached(key, true);
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      AudioCacheSaver.write(this, filename, map);
    }
    catch (IOException | IllegalArgumentException e)
    {
      // IllegalArgumentException comes from reading a stored status that is not a CacheStatus
      // constant.
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("did.chicapps.hillsongworship.AudioCacheUpdater.broadcast." + result)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    stopForeground(true);
  }
}
