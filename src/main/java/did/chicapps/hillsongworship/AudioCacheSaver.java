/*
 * The map is looked up by FILENAME when the request is handled, so the file gets the map as it
 * stands then. The service enters the foreground in onStartCommand, on the main thread before the
 * worker runs, and leaves it after broadcasting. write is shared with AudioCacheUpdater, and
 * AudioCacheLoader.read parses the same layout.
 */
package did.chicapps.hillsongworship;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files dir, then
 * broadcasts SAVED, or ERROR when it can't. Started with startForegroundService.
 * The file holds the number of items, then each item's URI, file name, cached flag and status.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    enterForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(filename);
    String result = "SAVED";
    try
    {
      // A name with no registered map goes down the same ERROR path as a failed write.
      if (map == null)
        throw new IOException("no cache map " + filename);
      write(this, filename, map);
    }
    catch (IOException e)
    {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("did.chicapps.hillsongworship.AudioCacheSaver.broadcast." + result)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    // true also removes the notification shown by enterForeground.
    stopForeground(true);
  }

  // a service started with startForegroundService must call startForeground soon after it starts
  static void enterForeground(Service service)
  {
    // AudioCacheUpdater uses the same id, so both services share one notification on the service's
    // channel.
    service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, AudioCacheService.AUDIO_CACHE_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
  }

  static void write(Context context, String filename, AudioCacheMap map) throws IOException
  {
    // Copying first keeps the written count equal to the number of items written, even if the map
    // changes after the copy.
    List<CacheItem> items = new ArrayList<>(map.values());
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE))))
    {
      out.writeInt(items.size());
      for (CacheItem item : items)
      {
        out.writeUTF(item.uri);
        out.writeUTF(item.filename);
        out.writeBoolean(item.cached);
        // The status is stored by name and read back with valueOf, so renaming a constant makes
        // older files fail to load.
        out.writeUTF(item.status.name());
      }
    }
  }
}
