package did.chicapps.hillsongworship;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
  /*
  This service manages the audio cache.  Results are reported through local
  broadcast intents.
  The service keeps cache maps by file name; the current map can be switched
  at any time.
  Supported actions:
    START -> no-op, starts the service
    SAVE_CACHE -> save the current cache map
    LOAD_CACHE -> load the cache map for a given file name
    SET_ITEM -> no-op
    DOWNLOAD -> download an item into the cache
    DELETE -> delete a cached item
  */

  static final String AUDIO_CACHE_CHANNEL = "audio_cache";

  // hand a finished download over to AudioCacheUpdater so it is recorded in the given cache map
  final void startDownloadUpdate(final String cacheFilename, final String uriString, final String filePath,
                                  final Intent downloadIntent)
  {
    // Any missing name makes this a silent no-op.
    if (cacheFilename == null || cacheFilename.isEmpty()
     || uriString == null || uriString.isEmpty()
     || filePath == null  || filePath.isEmpty())
      return;
    // Set up the service intent.
    Intent intent = new Intent(
                "did.chicapps.hillsongworship.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

    // The download extras are copied first, so the three putExtra calls below replace any extras
    // with the same name. AUTOPLAY and AUTOPLAY_INTENT come along this way and are read again in
    // AudioCacheUpdaterReceiver.
    if (downloadIntent != null)
    {
      // copy all extras of the download intent
      intent.putExtras(downloadIntent.getExtras());
    }

    intent.putExtra("did.chicapps.hillsongworship.extra.AUDIO_CACHE_FILENAME", cacheFilename);
    intent.putExtra("did.chicapps.hillsongworship.extra.KEY", uriString);
    intent.putExtra("did.chicapps.hillsongworship.extra.PATH", filePath);
    // On Android O and later, a service started this way must call startForeground soon after it
    // starts, or the system stops it.
    ContextCompat.startForegroundService(this, intent);
  }

  // record persistently that the given cache map file was not found
  private static void markNotFound(Context context, String filename)
  {
    // An empty name is ignored. apply() writes in the background, so the flag may not be on disk
    // yet when this returns.
    if (filename == null || filename.length() <= 0)
      return;
    SharedPreferences privateStorage = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE);
    if (privateStorage != null)
    {
      SharedPreferences.Editor editor = privateStorage.edit();
      if (editor != null)
      {
        String flagName = "notfound_" + filename;
        editor.putBoolean(flagName, true);
        editor.apply();
      }
    }
  }

  // cache maps by file name
  private final static int DEFAULT_CAPACITY = 1024;
  static int getDefaultCapacity() { return DEFAULT_CAPACITY; }

  /**
   * This registry is static, so it outlives any single service instance. ConcurrentHashMap rejects
   * null keys and values, which is why registerCache removes the entry when given a null map.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  public static void registerCache(String filename,
                                   AudioCacheMap map)
  {
    if (filename != null && filename.length() > 0)
    {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null)
      {
        if (map != null)
          cacheMaps.put(filename, map);
        else
          cacheMaps.remove(filename);
      }
    }
  }
  public static AudioCacheMap getCache(String filename)
  {
    if (filename != null && filename.length() > 0)
    {
      if (cacheMaps != null)
      {
        return cacheMaps.get(filename);
      }
    }
    return null;
  }

  /**
   * Merges the current map into the map registered under filename, makes that map current, then
   * deletes its data file and marks it not found. Returns false without changing anything if
   * filename is empty, equals currentKey, or has no registered map.
   */
  private boolean mergeCache(String filename)
  {
    if (filename == null || filename.length() <= 0 ||
        filename.equals(currentKey))
      return false;
    // get external cache map by key and validate
    final AudioCacheMap cache = getCache(filename);
    if (cache == null)
      return false;
    // set deleteListener and statusListener for receiving events
    if (cache != null)
    {
      cache.deleteListener = deleteListener;
      cache.statusListener = statusListener;
      // merge map if not the same as current
      if (cache != currentCache && currentCache != null)
        cache.mergeFrom(currentCache);
      // save new cache
      currentCache = cache;
      // Registering under currentKey makes getCache(currentKey) return the merged map. The entry
      // under the merged file name is removed further down.
      registerCache(currentKey, currentCache);
    }
    // trigger async delete and forget (no listener)
    File dataFile = getFileStreamPath(filename);
    final String cacheFilename = dataFile.getAbsolutePath();
    if (dataFile.exists())
    {
      FileDeleteTask task =
              new FileDeleteTask(new FileDeleteTask.DeleteCallback()
      {
        @Override
        public void onDeleted(boolean deleted)
        {

        }
      });
      task.execute(cacheFilename);
    }
    // Writes the flag "notfound_" plus the file name into the private "AudioCacheService"
    // preferences.
    markNotFound(this, filename);
    // force cache to be reloaded
    if (filename != null && filename.length() > 0)
    {
      if (cacheMaps != null)
      {
        // Only the merged file's entry is dropped, so a later load of that name builds a new map
        // from disk. The currentKey entry stays.
        cacheMaps.remove(filename);
      }
    }
    return true;
  }

  private void saveIfChanged()
  {
    if (hasUnsavedChanges())
    {
      startSaver(currentKey, currentCache);
    }
  }

  // invoke AudioCacheSaver (save cache map to disk)
  private void startSaver(String filename, AudioCacheMap cache)
  {
    // Only one save per file name is in flight at a time. Starting a save for another name
    // overwrites savingFilename, and the saver receiver then ignores results for the earlier name.
    if (filename != null && filename.length() > 0 && cache != null &&
        !filename.equals(savingFilename))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The intent carries only the file name, so the map is placed in the static registry under
      // that name first.
      registerCache(filename, cache);
      intent.putExtra("did.chicapps.hillsongworship.extra.FILENAME", filename);
      // mark in progress
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  // broadcasts
  private void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.hillsongworship.extra.FROM_URI", fromUri);
    intent.putExtra("did.chicapps.hillsongworship.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Both times start at 0, so there is nothing unsaved until a status change or load stamps
   * lastChangeTime.
   */
  private boolean hasUnsavedChanges()
  {
    return (lastChangeTime > lastSaveTime);
  }
  // =======================
  //  Private Fields
  // =======================

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private Set<String> pendingDownloads;
  String currentKey = "";

  private long lastChangeTime;
  private long lastSaveTime;
  private int activeDownloads;

  private FileDownloaderReceiver  downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheApi.StatusListener externalListener;
  private String savingFilename;
  private String loadingFilename;
  private String pendingFilename = "";

  private AudioCacheMap.DeleteResultListener deleteListener =
          new AudioCacheMap.DeleteResultListener()
  {
    @Override
    public void onDeleteResult(String uri, String path, boolean success)
    {
      if (success)
        broadcastDeleted(uri, path);
      else
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * The field order matters here: deleteListener is declared above, so it is already set when this
   * map is built. Moving this line above it would hand the map a null listener. statusListener is
   * declared further down, so onCreate attaches it instead.
   */
  AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
  // =======================
  //  Private Methods
  // =======================

  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder =
        new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL)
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

  // remove a completion indicator (pending name)
  private void removePending(String uriString)
  {
    if (pendingDownloads != null)
    {
      pendingDownloads.remove(uriString);
      if (pendingDownloads.isEmpty())
        pendingDownloads = null;
    }
  }

  /**
   * The counter is floored at 0. When the last download ends, changes are saved and the foreground
   * notification is removed.
   */
  private void finishDownload()
  {
    activeDownloads--;
    if (activeDownloads <= 0)
    {
      // no more active downloads
      activeDownloads = 0;
      // save what has changed
      saveIfChanged();
      // dismiss the notification and leave the foreground
      stopForeground(true);
    }
  }

  /**
   * Returns the part after the last '/', or after the last backslash if there is no '/'. For
   * example, "a/b/song.mp3" gives "song.mp3" and null gives "". A name with no separator is
   * returned unchanged.
   */
  private static String baseName(String path)
  {
    if (path == null) return "";
    int index = path.lastIndexOf('/');
    if (index < 0)
      index = path.lastIndexOf('\\');
    if (index >= 0)
      path = path.substring(index + 1);
    return path;
  }

  private void addPending(String uriString)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uriString);
  }

  private void showForegroundNotification(Notification notification)
  {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  // =======================
  //  Broadcasters
  // =======================

  LocalBroadcastManager broadcaster;

  private void broadcastDeleted(String uriString, String filePath) {
    Intent intent = new Intent();
    intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.hillsongworship.extra.FROM_URI", uriString);
    intent.putExtra("did.chicapps.hillsongworship.extra.TO_PATH", filePath);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String uriString, String filePath) {
    Intent intent = new Intent();
    intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.hillsongworship.extra.FROM_URI", uriString);
    intent.putExtra("did.chicapps.hillsongworship.extra.TO_PATH", filePath);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.hillsongworship.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(final String filename, final String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.hillsongworship.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("did.chicapps.hillsongworship.extra.FILE", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Every status change stamps lastChangeTime, which is what hasUnsavedChanges and saveIfChanged
   * rely on.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String source, CacheItem.CacheStatus status) {
      // simple tracking
      lastChangeTime = System.currentTimeMillis();
      // service broadcast of status change
      Intent intent = new Intent();
      intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("did.chicapps.hillsongworship.extra.STATUS", status.name());
      intent.putExtra("did.chicapps.hillsongworship.extra.FILE", source);
      broadcaster.sendBroadcast(intent);
      // run callback listener
      if (externalListener != null)
        externalListener.onStatusChanged(source, status);
    }
  };

  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.hillsongworship.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("did.chicapps.hillsongworship.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  // =======================
  //  Lifecycle Methods
  // =======================

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // initialize
    broadcaster = LocalBroadcastManager.getInstance(this);
    NetworkChecker.context = getApplicationContext();
    notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O onward. On older versions the channel id
    // passed to the builder is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel notificationChannel = new NotificationChannel(
        AUDIO_CACHE_CHANNEL,
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // initialize current cache
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
      currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    currentCache.statusListener = statusListener;
    // registered event receivers ...
    // FileDownloader "internal" local
    if (downloaderReceiver == null)
    {
      // ... create filter ...
      IntentFilter intentFilter = new IntentFilter("did.chicapps.hillsongworship.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("did.chicapps.hillsongworship.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("did.chicapps.hillsongworship.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("did.chicapps.hillsongworship.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("did.chicapps.hillsongworship.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // ... create receiver ...
      downloaderReceiver = new FileDownloaderReceiver();
      // ... register receiver
      if (downloaderReceiver != null)
        broadcaster.registerReceiver(downloaderReceiver, intentFilter);
    }
    // Saver (save cache map to disk)
    if (saverReceiver == null)
    {
      // ... create filter ...
      IntentFilter intentFilter = new IntentFilter(
              "did.chicapps.hillsongworship.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("did.chicapps.hillsongworship.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("did.chicapps.hillsongworship.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // ... create receiver ...
      saverReceiver = new AudioCacheSaverReceiver();
      // ... register receiver
      if (saverReceiver != null)
      {
        broadcaster.registerReceiver(saverReceiver, intentFilter);
        // No save or load can be in flight for a newly created receiver, so the in-progress
        // markers start empty.
        savingFilename = "";
      }
    }
    // Loader (load cache map from disk)
    if (loaderReceiver == null)
    {
      // ... create filter ...
      IntentFilter intentFilter = new IntentFilter(
              "did.chicapps.hillsongworship.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("did.chicapps.hillsongworship.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("did.chicapps.hillsongworship.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("did.chicapps.hillsongworship.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // ... create receiver ...
      loaderReceiver = new AudioCacheLoaderReceiver();
      // ... register receiver
      if (loaderReceiver != null)
      {
        broadcaster.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }
    // Updater (records downloads made for other cache maps)
    if (updaterReceiver == null)
    {
      // ... create filter ...
      IntentFilter intentFilter = new IntentFilter(
              "did.chicapps.hillsongworship.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("did.chicapps.hillsongworship.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("did.chicapps.hillsongworship.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // ... create receiver ...
      updaterReceiver = new AudioCacheUpdaterReceiver();
      // ... register receiver
      if (updaterReceiver != null)
        broadcaster.registerReceiver(updaterReceiver, intentFilter);
    }
  }

  @Override
  public void onDestroy()
  {
    // stop listening
    if (downloaderReceiver != null)
    {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null)
    {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null)
    {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // save any unsaved changes
    saveIfChanged();
    // clear listeners
    if (currentCache != null)
    {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals("did.chicapps.hillsongworship.AudioCache.action.START"))
    {
      // no implementation
    }
    else if (action.equals("did.chicapps.hillsongworship.AudioCache.action.SAVE_CACHE"))
    {
      // assemble some variables
      String filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
      // An empty name falls back to currentKey. If that is empty too, startSaver does nothing.
      if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
        filename = currentKey;
      boolean onlyIfChanged =
              intent.getBooleanExtra("did.chicapps.hillsongworship.extra.ONLY_IF_CHANGED", false);
      // trigger cache save
      if (!onlyIfChanged || hasUnsavedChanges())
       saveCache(filename);
    }
    else if (action.equals("did.chicapps.hillsongworship.AudioCache.action.LOAD_CACHE"))
    {
      // assemble some variables
      String filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
        filename = currentKey;
      // trigger cache load
      startLoading(filename);
    }
    else if (action.equals("did.chicapps.hillsongworship.AudioCache.action.SET_ITEM"))
    {
      // no implementation
    }
    else if (action.equals("did.chicapps.hillsongworship.AudioCache.action.DOWNLOAD"))
    {
      download(
        intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI"),
        intent.getBooleanExtra("did.chicapps.hillsongworship.extra.OVERWRITE", false),
        intent.getBooleanExtra("did.chicapps.hillsongworship.extra.AUTOPLAY", false),
        intent.getParcelableExtra("did.chicapps.hillsongworship.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("did.chicapps.hillsongworship.AudioCache.action.DELETE"))
    {
      deleteItem(
          intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind on later binds instead of onBind.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }

  // =======================
  //  Public Methods
  // =======================

  /**
   * Save the current cache map under the given file name
   * @param filename
   */
  final void saveCache(String filename)
  {
    startSaver(filename, currentCache);
  }

  // Asynchronous processes are started with Intents; their results arrive
  // through the local broadcast receivers below.

  // process FileDownloader results
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // pick up values provided with intent
      final String action = intent.getAction();
      final String cacheFilename = intent.getStringExtra("did.chicapps.hillsongworship.extra.AUDIO_CACHE_FILENAME");
      // This is computed once per event. It is true only when the download was requested for the
      // map that is still current.
      final boolean current = (cacheFilename != null) && (cacheFilename.equals(currentKey));
      boolean wasPending;
      // Items started elsewhere are counted and added to the pending set here, so their later
      // DOWNLOADED, CANCELLED or ERROR event ends the foreground count.
      if ("did.chicapps.hillsongworship.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI");
        // if current cache has this item, then update status
        if (uriString != null && uriString.length() > 0 &&
                (current || currentCache.contains(uriString)))
        {
          final String filepath = intent.getStringExtra("did.chicapps.hillsongworship.extra.TO_PATH");
          // update current cache
          currentCache.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADING);
          if (!isPending(uriString))
            activeDownloads++;
          addPending(uriString);
          // broadcast update for this item
          Intent next = new Intent();
          next.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.DOWNLOADING");
          next.addCategory(Intent.CATEGORY_DEFAULT);
          next.putExtra("did.chicapps.hillsongworship.extra.FROM_URI", uriString);
          next.putExtra("did.chicapps.hillsongworship.extra.TO_PATH", filepath);
          broadcaster.sendBroadcast(next);
        }
      }
      if ("did.chicapps.hillsongworship.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI");
        // if current cache has this item, then update status
        if (uriString != null && uriString.length() > 0)
        {
          if (current || currentCache.contains(uriString))
          {
            final String filepath = intent.getStringExtra("did.chicapps.hillsongworship.extra.TO_PATH");
            currentCache.setCached(uriString, true);
            currentCache.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADED);
            // if the intent has an autoplay intent, trigger it!
            if (intent.getBooleanExtra("did.chicapps.hillsongworship.extra.AUTOPLAY", false))
            {
              // autostart playback in player if we want it
              PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.hillsongworship.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null)
              {
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException ignored)
                {
                  // ignored
                }
              }
            }
            // broadcast update for this item
            wasPending = current || isPending(uriString);
            removePending(uriString);
            broadcastDownloaded(uriString, filepath);
            if (wasPending)
              finishDownload();
          }
          if (!current)
          {
            // the download belongs to another cache map: let AudioCacheUpdater record it there
            final String filepath = intent.getStringExtra("did.chicapps.hillsongworship.extra.TO_PATH");
            // The uri is passed as the KEY extra, and AudioCacheUpdaterReceiver reads it back from
            // KEY as the uri. If cacheFilename is null or empty, startDownloadUpdate returns
            // without doing anything.
            startDownloadUpdate(cacheFilename, uriString, filepath, intent);
          }
        }
      }
      else if ("did.chicapps.hillsongworship.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI");
        // if current cache has this item, then update status
        if (uriString != null && uriString.length() > 0 &&
                (current || currentCache.contains(uriString)))
        {
          // set progress
          long progress = intent.getLongExtra("did.chicapps.hillsongworship.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("did.chicapps.hillsongworship.extra.TOTAL_BYTES", 0);
          String filepath = intent.getStringExtra("did.chicapps.hillsongworship.extra.TO_PATH");
          String filename = "";
          if (filepath != null)
            filename = baseName(filepath);
          Notification notification = getNotificationBuilder()
                  .setContentText(filename)
                  .setProgress((int)total, (int)progress, false)
                  .build();
          // This uses the same id as startForeground, so the progress replaces the one foreground
          // notification instead of adding another.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("did.chicapps.hillsongworship.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI");
        // if current cache has this item, forward the event
        if (uriString != null && uriString.length() > 0 &&
                (current || currentCache.contains(uriString)))
        {
          currentCache.setStatus(uriString, CacheItem.CacheStatus.CANCELLED);
          if (current || isPending(uriString))
          {
            removePending(uriString);
            finishDownload();
          }
        }
      }
      // handle error
      else if ("did.chicapps.hillsongworship.FileDownloader.broadcast.ERROR".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.FROM_URI");
        // if current cache has this item, forward the event
        if (uriString != null && uriString.length() > 0 &&
                (current || currentCache.contains(uriString)))
        {
          currentCache.setStatus(uriString, CacheItem.CacheStatus.ERROR);
          // let message pass through as error...
          final String message = intent.getStringExtra("did.chicapps.hillsongworship.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0)
            broadcastErrorMessage(uriString, message);
          else
            broadcastError();
          if (current || isPending(uriString))
          {
            removePending(uriString);
            finishDownload();
          }
        }
      }
    }
  }

  // process AudioCacheSaver results
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // pick up values provided with intent
      final String action = intent.getAction();
      final String savedMap;
      // Whatever the outcome (SAVED, CANCELLED or ERROR), a matching result clears savingFilename
      // and starts the load held in pendingFilename.
      if ("did.chicapps.hillsongworship.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        savedMap = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
        // only process event for our given filename, else ignore
        if (savedMap != null && savedMap.equals(savingFilename))
        {
          // process event: set lastSave time
          lastSaveTime = System.currentTimeMillis();
          // broadcast the result to our own listeners
          Intent next = new Intent();
          next.setAction("did.chicapps.hillsongworship.AudioCache.broadcast.SAVED");
          next.addCategory(Intent.CATEGORY_DEFAULT);
          next.putExtra("did.chicapps.hillsongworship.extra.FILENAME", savedMap);
          broadcaster.sendBroadcast(next);
          // mark complete
          savingFilename = "";
          // pending runner: start cache loading (if any)
          if (pendingFilename != null && pendingFilename.length() > 0)
          {
            startLoading(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("did.chicapps.hillsongworship.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        savedMap = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
        // only process event for our given filename, else ignore
        if (savedMap != null && savedMap.equals(savingFilename))
        {
          // broadcast the result to our own listeners
          broadcastCancelled(savedMap);
          // mark complete
          savingFilename = "";
          // pending runner: start cache loading (if any)
          if (pendingFilename != null && pendingFilename.length() > 0)
          {
            startLoading(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("did.chicapps.hillsongworship.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        savedMap = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
        // only process event for our given filename, else ignore
        if (savedMap != null && savedMap.equals(savingFilename))
        {
          // broadcast the result to our own listeners
          broadcastError();
          // mark complete
          savingFilename = "";
          // pending runner: start cache loading (if any)
          if (pendingFilename != null && pendingFilename.length() > 0)
          {
            startLoading(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  // invoke AudioCacheLoader (load cache from disk)
  final void startLoading(String filename)
  {
    // A repeated request for the name already loading is ignored until the loader receiver clears
    // loadingFilename.
    if (filename != null && filename.length() > 0 &&
        !filename.equals(loadingFilename))
    {
      // set up the intent
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("did.chicapps.hillsongworship.extra.FILENAME", filename);
      // mark in progress
      loadingFilename = filename;
      startService(intent);
      // cancel related pending work
      if (filename.equals(pendingFilename))
        pendingFilename = "";
    }
  }

  // process AudioCacheLoader results
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // pick up values provided with intent; act on matching requests
      final String action = intent.getAction();
      final String filename;
      if ("did.chicapps.hillsongworship.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
        // only process event for a valid name
        if (filename != null && filename.length() > 0)
        {
          // Merge-and-delete loads skip the loadingFilename and currentKey checks, and they never
          // clear loadingFilename.
          if (intent.getBooleanExtra(
                  "did.chicapps.hillsongworship.extra.MERGE_AND_DELETE", false))
          {
            // merge the loaded map into the current one and delete its file
            if (mergeCache(filename))
            {
              lastChangeTime = System.currentTimeMillis();
              // broadcast the result to our own listeners
              broadcastLoaded(filename);
            }
          }
          // only process event for our given filename, else ignore
          else if (filename.equals(currentKey) || filename.equals(loadingFilename))
          {
            // update current cache and current key
            switchCache(filename,true);
            // remove from pending
            if (filename.equals(pendingFilename))
              pendingFilename = "";
            // broadcast the result to our own listeners
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // mark complete
            loadingFilename = "";
          }
        }
      }
      else if ("did.chicapps.hillsongworship.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
        // only process event for our given filename, else ignore
        if (filename != null && filename.equals(loadingFilename))
        {
          // broadcast the result to our own listeners
          broadcastCancelled(filename);
          // mark complete
          loadingFilename = "";
        }
      }
      else if ("did.chicapps.hillsongworship.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
        // special process for merge-and-delete
        if (intent.getBooleanExtra(
                "did.chicapps.hillsongworship.extra.MERGE_AND_DELETE", false))
        {
          // mark file as not found
          markNotFound(AudioCacheService.this, filename);
        }
        // only process event for our given filename, else ignore
        else if (filename != null && filename.equals(loadingFilename))
        {
          // broadcast the result to our own listeners
          broadcastError();
          // mark complete
          loadingFilename = "";
        }
      }
      else if ("did.chicapps.hillsongworship.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        filename = intent.getStringExtra("did.chicapps.hillsongworship.extra.FILENAME");
        // merge-and-delete errors are ignored
        if (!intent.getBooleanExtra(
                "did.chicapps.hillsongworship.extra.MERGE_AND_DELETE", false))
        {
          // only process event for our given filename, else ignore
          if (filename != null && filename.equals(loadingFilename))
          {
            // broadcast the result to our own listeners
            broadcastError();
            // mark complete
            loadingFilename = "";
          }
        }
      }
    }
  }

  // process AudioCacheUpdater results
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // pick up values provided with intent
      final String action = intent.getAction();
      // DOWNLOADED is always forwarded, but finishDownload is called only for a pending uri,
      // keeping activeDownloads in step.
      if ("did.chicapps.hillsongworship.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.KEY");
        // only process event for a filled-in reference
        if (uriString != null && uriString.length() > 0)
        {
          final String filepath = intent.getStringExtra("did.chicapps.hillsongworship.extra.PATH");
          // autoplay intent
          if (intent.getBooleanExtra("did.chicapps.hillsongworship.extra.AUTOPLAY", false))
          {
            // autostart playback in player if we want it
            PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.hillsongworship.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
            {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored)
              {
                // ignored
              }
            }
          }
          // forward the signal so UI's can catch it
          if (isPending(uriString))
          {
            removePending(uriString);
            broadcastDownloaded(uriString, filepath);
            finishDownload();
          }
          else
          {
            broadcastDownloaded(uriString, filepath);
          }
        }
      }
      else if ("did.chicapps.hillsongworship.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.KEY");
        if (uriString != null && uriString.length() > 0 && isPending(uriString))
        {
          removePending(uriString);
          finishDownload();
        }
      }
      else if ("did.chicapps.hillsongworship.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        final String uriString = intent.getStringExtra("did.chicapps.hillsongworship.extra.KEY");
        if (uriString != null && uriString.length() > 0 && isPending(uriString))
        {
          removePending(uriString);
          finishDownload();
        }
      }
    }
  }

  final void switchCache(String filename, boolean overwrite)
  {
    AudioCacheMap cache = getCache(filename);
    // There is no registered map yet, so an empty map is installed and registered, and the load is
    // started. When LOADED arrives, switchCache runs again and takes the else branch.
    if (cache == null)
    {
      // not in map: create a new cache and load it
      currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
      currentCache.statusListener = statusListener;
      registerCache(filename, currentCache);
      startLoading(filename);
    }
    else
    {
      cache.deleteListener = deleteListener;
      cache.statusListener = statusListener;
      // The outgoing map's entries are merged into the incoming one only when overwrite is set and
      // the two are distinct objects. Without this, switching would lose the current entries.
      if (overwrite && currentCache != null && cache != currentCache)
        // merge current cache into new cache
        cache.mergeFrom(currentCache);
      // assign current cache
      currentCache = cache;
    }
    // assign current filename
    currentKey = filename;
  }
  // =======================
  //  IF Implementation
  // =======================

  public final boolean download(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A uri that is already pending returns true without a second download and without a new
    // foreground call.
    if (isPending(uriString))
    {
      // do not download the same file twice
      return true;
    }
    Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
    // Each call that reaches here raises activeDownloads by one. Only finishDownload lowers it
    // again, also on the early returns below.
    showForegroundNotification(notification);
    // only process valid files
    if (currentCache == null || uriString == null || uriString.length() <= 0 )
    {
      finishDownload();
      return false;
    }
    // early exit: file already cached, user does not want to overwrite, so we have nothing else to do
    if (!overwrite && currentCache.isTracked(uriString))
    {
      String filePath = currentCache.getFilePath(uriString);
      File file = new File(filePath);
      if (file.exists())
      {
        // item has already been downloaded
        currentCache.setStatus(uriString, CacheItem.CacheStatus.READY);
        // broadcast that we already have this
        broadcastAlreadyInCache(uriString, filePath);
        finishDownload();
        // this is not a failure
        return true;
      }
    }
    if (!NetworkChecker.isConnected())
    {
      finishDownload();
      return false;
    }
    // make sure we have a cache directory to download into
    currentCache.setStatus(uriString, CacheItem.CacheStatus.QUEUED);
    File cacheDir = new File(currentCache.getPath());
    cacheDir.mkdirs();
    // pick a new file name for the item
    String filename = currentCache.newFilename(uriString);
    // track the filename so we know where it's going later
    currentCache.setPath(uriString, filename);

    // initiate download...
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("did.chicapps.hillsongworship.extra.FROM_URI", uriString);
    intent.putExtra("did.chicapps.hillsongworship.extra.TO_PATH", currentCache.getFilePath(uriString));
    intent.putExtra("did.chicapps.hillsongworship.extra.ACCEPT_HEADER", "audio/*");
    //  handle autoplay request
    intent.putExtra(
            "did.chicapps.hillsongworship.extra.AUTOPLAY", autoplay);
    //  tell the downloader which cache map the download belongs to
    intent.putExtra("did.chicapps.hillsongworship.extra.AUDIO_CACHE_FILENAME", currentKey);
    intent.putExtra("did.chicapps.hillsongworship.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null)
    {
      intent.putExtra("did.chicapps.hillsongworship.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("did.chicapps.hillsongworship.extra.OVERWRITE", false);
    // Responses typed text/html are marked as unacceptable to the downloader.
    ArrayList<String> badTypes = new ArrayList<>();
    badTypes.add("text/html");
    intent.putStringArrayListExtra("did.chicapps.hillsongworship.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
    // launch the downloader service
    startService(intent);
    // The uri is added only after the downloader starts, which is what lets the early return above
    // detect a repeat request.
    addPending(uriString);
    return true;
  }

  @Override
  public final String getCachePath()
  {
    if (currentCache != null)
      return currentCache.getPath();
    return "";
  }

  @Override
  public final boolean downloadItem(String uri)
  {
    return download(uri, false, false, null);
  }

  @Override
  public final CacheItem getItem(final String key)
  {
    if (currentCache != null)
      return currentCache.getItem(key);
    return CacheItem.empty();
  }

  @Override
  public final boolean hasItem(final String key)
  {
    if (currentCache != null)
      return currentCache.contains(key);
    return false;
  }

  @Override
  public final boolean isTracked(String key)
  {
    if (currentCache != null)
      return currentCache.isTracked(key);
    return false;
  }

  @Override
  public final String getItemPath(final String key)
  {
    if (currentCache != null)
      return currentCache.getFilePath(key);
    return "";
  }

  @Override
  public final String getItemFilename(final String key)
  {
    if (currentCache != null)
      return currentCache.getFilename(key);
    return "";
  }

  @Override
  public final void setItemStatus(final String key, final CacheItem.CacheStatus newStatus)
  {
    if (currentCache != null)
      currentCache.setStatus(key, newStatus);
  }

  @Override
  public final void setItemStatusValue(final String key, int progress, CacheItem.CacheStatus status)
  {
    if (currentCache != null)
      currentCache.updateItem(key, progress, status);
  }

  @Override
  public final void setCacheFlag(final String key, boolean cached)
  {
    if (currentCache != null)
      currentCache.setCached(key, cached);
  }

  @Override
  public final void setItemProgress(String key, int progress)
  {
    if (currentCache != null)
      currentCache.setProgress(key, progress);
  }

  /**
   * Returns false when offline or when the key is untracked. Returns true when there is no file
   * path or the file is already gone.
   */
  @Override
  public final boolean deleteItem(final String key)
  {
    // early exit: various checks for sanity
    if (currentCache == null || key == null ||
                key.length() <= 0 || !NetworkChecker.isConnected() ||
                        !currentCache.isTracked(key))
      return false;
    // early exit: item not cached
    final String path = currentCache.getFilePath(key);
    // A tracked item with no path has nothing on disk to delete.
    if (path == null || path.length() <= 0)
      return true;
    File file = new File(path);
    if (file.exists())
    {
      // launch background task to delete the file
      FileDeleteTask task =
              new FileDeleteTask(new FileDeleteTask.DeleteCallback()
      {
        @Override
        public void onDeleted(boolean deleted)
        {
          if (deleted)
          {
            currentCache.setCached(key, false);
            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
            broadcastDeleted(key, path);
          }
          else
          {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
          }
        }
      });
      task.execute(path);
      return true;
    }
    else
    {
      // the file is already gone
      currentCache.setCached(key, false);
      currentCache.setStatus(key, CacheItem.CacheStatus.READY);
    }
    return true;
  }

  final boolean isPending(String uriString)
  {
    // return true if it's pending
    return (pendingDownloads != null && uriString != null &&
            pendingDownloads.contains(uriString));
  }

}
