/*
 * Handles one request at a time on the IntentService worker thread. It checks that the file
 * exists, parses it with read and registers the result with AudioCacheService. It reports the
 * outcome only through the last word of the broadcast action. read is also called directly by
 * AudioCacheUpdater.
 */
package did.chicapps.hillsongworship;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, as AudioCacheSaver writes it, into a new map that it
 * registers with AudioCacheService, then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. Every broadcast carries the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
    String result = "LOADED";
    if (!getFileStreamPath(filename).exists())
      result = "FILE_NOT_FOUND";
    else
    {
      try
      {
        AudioCacheService.registerCache(filename, read(this, filename));
      }
      catch (IOException | IllegalArgumentException e)
      {
        // IllegalArgumentException comes from CacheStatus.valueOf when a stored status name is not
        // a constant, and a file that ends early throws EOFException, which is an IOException.
        result = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("did.chicapps.hillsongworship.AudioCacheLoader.broadcast." + result)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
  }

  static AudioCacheMap read(Context context, String filename) throws IOException
  {
    // The new map has no listeners yet, so replaying the file's items fires no status or delete
    // callbacks.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            context.openFileInput(filename))))
    {
      for (int count = in.readInt(); count > 0; count--)
      {
        // Fields must be read in the order AudioCacheSaver.write writes them: URI, file name,
        // cached flag, status name.
        String uri = in.readUTF();
        map.setPath(uri, in.readUTF());
        map.setCached(uri, in.readBoolean());
        map.setStatus(uri, CacheItem.CacheStatus.valueOf(in.readUTF()));
      }
    }
    return map;
  }
}
