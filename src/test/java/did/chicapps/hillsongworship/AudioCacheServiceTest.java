/*
 * Each test starts AudioCacheService through Robolectric and drives it with onStartCommand intents
 * or direct calls. It then runs whichever worker service the code queued and waits for the result
 * among the local broadcasts. The receiver registered before every test gathers those broadcasts
 * into received. waitFor idles the main looper between checks, so posted deliveries and AsyncTask
 * callbacks get to run. Maps stay in AudioCacheService's static registry across tests, so a test
 * unregisters a name with registerCache(name, null) to force a read from file.
 */
package did.chicapps.hillsongworship;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What AudioCacheService does, as Android runs it. Robolectric starts no service from an
 * intent, so the tests play Android's part: they run each service that the code started.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  private static final String ACTION = "did.chicapps.hillsongworship.AudioCache.action.";
  private static final String BROADCAST = "did.chicapps.hillsongworship.AudioCache.broadcast.";
  private static final String EXTRA = "did.chicapps.hillsongworship.extra.";
  /**
   * The body that /song.mp3 serves; downloads are compared byte for byte with it, and its length,
   * 10, is the expected progress maximum.
   */
  private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 42};

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled in arrival order; tests clear it between phases so that await finds the later broadcast
   * rather than an earlier one with the same action.
   */
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      received.add(intent);
    }
  };
  // LocalBroadcastManager outlives a test: each test's services leave it in the end, as Android's would
  private final List<AudioCacheService> services = new ArrayList<>();
  private HttpServer server;

  @Before
  public void listen()
  {
    IntentFilter filter = new IntentFilter();
    // These are the service's own events; PROGRESS is a FileDownloader action, heard by a separate
    // receiver in one test.
    for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                                      "ERROR", "DELETED", "SAVED", "LOADED"})
      filter.addAction(BROADCAST + event);
    // Needed because every broadcast adds CATEGORY_DEFAULT, and an intent with a category only
    // matches filters that list that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void stop()
  {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (AudioCacheService service : services)
      service.onDestroy();
    // Frees the port even when the test failed.
    if (server != null)
      server.stop(0);
  }

  // a local HTTP server: /song.mp3 is audio, /page is a web page, anything else is 404
  private String serve() throws IOException
  {
    // Port 0 lets the system pick a free port, which is read back from getAddress below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(AUDIO); }
    });
    // Typed as text/html with a charset parameter; downloadErrors expects this answer to end in
    // ERROR with no file left.
    server.createContext("/page", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, 5);
      // Sends the 5 bytes that the header declares.
      try (OutputStream out = exchange.getResponseBody()) { out.write("<p>x</p>".getBytes(), 0, 5); }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private AudioCacheService start()
  {
    // Start id 1; later onStartCommand calls in the tests use 2 and 3.
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
            new Intent(ACTION + "START")).create().startCommand(0, 1).get();
    services.add(service);
    return service;
  }

  private static Intent download(String uri)
  {
    return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
  }

  // idles the main looper until check finds something
  private static <T> T waitFor(String what, Supplier<T> check) throws InterruptedException
  {
    // At most 1000 rounds with a 10 ms sleep each, roughly ten seconds, before the test fails with
    // the given message.
    for (int i = 0; i < 1000; i++)
    {
      // Local broadcasts and AsyncTask results are posted to the main looper, so nothing arrives
      // until it is idled.
      shadowOf(Looper.getMainLooper()).idle();
      T found = check.get();
      if (found != null)
        return found;
      Thread.sleep(10);
    }
    throw new AssertionError(what);
  }

  private Intent await(String event) throws InterruptedException
  {
    // Returns the first match, so waiting for a second broadcast of the same event needs
    // received.clear() first.
    return waitFor(event + " was not broadcast", () -> received.stream()
            .filter(intent -> intent.getAction().equals(BROADCAST + event)).findFirst().orElse(null));
  }

  // runs the next service of that class that the code started; the others before it are dropped
  private void run(Class<? extends Service> cls) throws InterruptedException
  {
    Intent intent = waitFor(cls.getSimpleName() + " was not started", () -> {
      // getNextStartedService consumes each intent, so started intents of other classes met on the
      // way are lost.
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        if (next.getComponent().getClassName().equals(cls.getName()))
          return next;
      return null;
    });
    // Runs the worker with the exact intent the service started it with.
    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
  }

  // a cached item of the map whose file holds AUDIO
  private static File cachedFile(AudioCacheMap map, String uri) throws IOException
  {
    // A file name must be set before getFilePath can give a path.
    map.setPath(uri, map.newFilename(uri));
    map.setCached(uri, true);
    File file = new File(map.getFilePath(uri));
    // The cache folder may not exist yet.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), AUDIO);
    return file;
  }

  @Test
  public void startCreatesTheNotificationChannel()
  {
    start();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals(app.getString(R.string.audio_manager_notification_channel),
            manager.getNotificationChannel("audio_cache").getName().toString());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void boundApiReadsAndChangesTheCurrentMap() throws Exception
  {
    // This works only in-process, because the binder is a ServiceBinder holding the service
    // itself.
    AudioCacheApi api = ((ServiceBinder<AudioCacheService>) start().onBind(new Intent())).getService();
    api.setItemStatus("u", CacheItem.CacheStatus.DOWNLOADING);
    api.setCacheFlag("u", true);
    api.setItemProgress("u", 40);
    CacheItem item = api.getItem("u");
    assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
    assertEquals(40, item.progress);
    assertTrue(api.hasItem("u") && api.isTracked("u"));
    // The setters give the item no file name, so its path is empty.
    assertEquals("", api.getItemPath("u"));
    assertFalse(api.hasItem("other") || api.isTracked("other"));
    Intent change = await("STATUS_CHANGE");
    assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
    // FILE carries the item's URI.
    assertEquals("u", change.getStringExtra(EXTRA + "FILE"));
  }

  @Test
  public void downloadFetchesIntoTheCacheAndSavesTheMap() throws Exception
  {
    String uri = serve() + "/song.mp3";
    AudioCacheService service = start();
    // Switching sets the name of the current map, so the save queued after the download writes the
    // file "downloads".
    service.switchCache("downloads", false);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    List<Notification> progress = new ArrayList<>();
    IntentFilter filter = new IntentFilter("did.chicapps.hillsongworship.FileDownloader.broadcast.PROGRESS");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver progressReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Takes a snapshot of the download notification at each PROGRESS broadcast.
        progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
      }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);

    service.onStartCommand(download(uri), 0, 2);
    run(FileDownloader.class);
    assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    await("DOWNLOADING");
    // getItemPath gives the file in the cache folder that the download wrote.
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
    assertTrue(service.isTracked(uri));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
    // The maximum of the first progress notification is the Content-Length the server sent,
    // AUDIO.length.
    assertEquals(AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    // The notification is gone once the download has finished.
    assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    run(AudioCacheSaver.class);
    assertEquals("downloads", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(app.getFileStreamPath("downloads").exists());

    // A repeat request for a cached URI returns true without downloading, broadcasts
    // ALREADY_IN_CACHE and shows no notification.
    assertTrue(service.downloadItem(uri));
    assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void downloadErrors() throws Exception
  {
    String base = serve();
    AudioCacheService service = start();
    // The text/html answer of /page is expected to fail the type check.
    service.downloadItem(base + "/page");
    run(FileDownloader.class);
    await("ERROR");
    assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + "/page").status);
    // No file is left at the item's path.
    assertFalse(new File(service.getItemPath(base + "/page")).exists());

    received.clear();
    service.downloadItem(base + "/missing.mp3");
    run(FileDownloader.class);
    // The 404 code shows up in ERROR_MESSAGE through FileDownloader's "HTTP 404 ..." message.
    assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    assertFalse(service.isTracked(base + "/missing.mp3"));

    // With no active network, NetworkChecker reports offline and downloadItem refuses at once,
    // showing no notification.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(service.downloadItem(base + "/song.mp3"));
    assertNull(shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(R.id.audio_download_notification));
  }

  @Test
  public void autoplaySendsItsIntentOnceTheFileIsIn() throws Exception
  {
    String uri = serve() + "/song.mp3";
    AudioCacheService service = start();
    // A global broadcast, so the shadow app records it, not the local receiver.
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    service.onStartCommand(download(uri).putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 2);
    run(FileDownloader.class);
    await("DOWNLOADED");
    // Index 0, because local broadcasts are not recorded among the app's broadcast intents.
    assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void downloadForAnotherMapIsRecordedInIt() throws Exception
  {
    String uri = serve() + "/song.mp3";
    AudioCacheService service = start();
    service.switchCache("requested", false);
    service.downloadItem(uri);
    // The download was asked for under "requested" but finishes after the switch, so the service
    // hands the result to AudioCacheUpdater.
    service.switchCache("switched", false);
    run(FileDownloader.class);
    run(AudioCacheUpdater.class);
    assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    assertTrue(AudioCacheService.getCache("requested").isTracked(uri));
    // The current map, "switched", never got the item.
    assertFalse(service.hasItem(uri));
    // Unregistered so that read parses the file the updater wrote.
    AudioCacheService.registerCache("requested", null);
    assertTrue(AudioCacheLoader.read(app, "requested").isTracked(uri));
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception
  {
    AudioCacheService service = start();
    // Puts a cached item and its file straight into the current map, without a download.
    File file = cachedFile(service.currentCache, "u");
    service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "u"), 0, 2);
    assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isTracked("u"));
    // Delete resets the item to READY and clears its cached flag.
    assertEquals(CacheItem.CacheStatus.READY, service.getItem("u").status);
  }

  @Test
  public void deleteErrors() throws Exception
  {
    AudioCacheService service = start();
    // An item that is not tracked is refused at once.
    assertFalse(service.deleteItem("untracked"));
    File folder = cachedFile(service.currentCache, "u");
    // Replaces the file with a non-empty folder at the same path, so File.delete fails.
    folder.delete();
    new File(folder, "inside").mkdirs();
    // true only means the delete was started; its failure comes later as ERROR.
    assertTrue(service.deleteItem("u"));
    assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
            await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    // A failed delete leaves the item tracked.
    assertTrue(service.isTracked("u"));
  }

  @Test
  public void saveWritesTheCurrentMapOnlyIfChanged() throws Exception
  {
    AudioCacheService service = start();
    Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    service.onStartCommand(save, 0, 2);
    // ONLY_IF_CHANGED with an unchanged map starts no saver.
    assertNull(shadowOf(app).getNextStartedService());
    service.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
    // After a change, the same request queues AudioCacheSaver.
    service.onStartCommand(save, 0, 3);
    run(AudioCacheSaver.class);
    assertEquals("saved", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(app.getFileStreamPath("saved").exists());
  }

  @Test
  public void switchCacheLoadsASavedMapAndMergesWhatItHeld() throws Exception
  {
    AudioCacheService first = start();
    first.setItemStatus("u1", CacheItem.CacheStatus.DOWNLOADED);
    first.setCacheFlag("u1", true);
    first.setItemStatus("u2", CacheItem.CacheStatus.QUEUED);
    first.saveCache("restored");
    run(AudioCacheSaver.class);
    await("SAVED");
    first.onDestroy();
    // Dropped from the registry so the second service must read "restored" from its file.
    AudioCacheService.registerCache("restored", null);

    AudioCacheService second = start();
    second.switchCache("restored", false);
    // Added before the loader has run; after LOADED the current map holds both the loaded items
    // and this one.
    second.setItemStatus("u3", CacheItem.CacheStatus.QUEUED);
    run(AudioCacheLoader.class);
    assertEquals("restored", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    // u1 comes back from the file with its cached flag and DOWNLOADED status.
    assertTrue(second.isTracked("u1"));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getItem("u1").status);
    assertTrue(second.hasItem("u2") && second.hasItem("u3"));

    // LOAD_CACHE for another name switches to that map
    received.clear();
    second.saveCache("other");
    run(AudioCacheSaver.class);
    await("SAVED");
    AudioCacheService.registerCache("other", null);
    // LOAD_CACHE queues AudioCacheLoader for the named file.
    second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"), 0, 2);
    run(AudioCacheLoader.class);
    assertEquals("other", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    // The service adopts the very object the loader registered.
    assertSame(AudioCacheService.getCache("other"), second.currentCache);
  }

  @Test
  public void loadErrors() throws Exception
  {
    AudioCacheService service = start();
    // No file named "none" exists, and the service reports this with its own ERROR broadcast.
    service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none"), 0, 2);
    run(AudioCacheLoader.class);
    await("ERROR");

    // A file whose contents read cannot parse, so the loader fails.
    Files.write(app.getFileStreamPath("bad").toPath(), new byte[] {0, 0, 0, 1, 0, 1, 'x'});
    received.clear();
    service.startLoading("bad");
    run(AudioCacheLoader.class);
    await("ERROR");

    // Run directly, as if merging a file that no longer exists.
    Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "gone")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
    // The missing merge file is recorded as a notfound_ flag in the service's shared preferences.
    waitFor("notfound_gone was not set", () -> app.getSharedPreferences("AudioCacheService", 0)
            .getBoolean("notfound_gone", false) ? true : null);
  }

  @Test
  public void mergeAndDeleteTakesTheCurrentMapIntoTheLoadedOne() throws Exception
  {
    AudioCacheService first = start();
    first.setItemStatus("u1", CacheItem.CacheStatus.QUEUED);
    first.saveCache("merged");
    run(AudioCacheSaver.class);
    await("SAVED");
    first.onDestroy();

    AudioCacheService service = start();
    service.switchCache("current", false);
    service.setItemStatus("u2", CacheItem.CacheStatus.QUEUED);
    // Loads "merged" while "current" is the current map.
    Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "merged")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
    assertEquals("merged", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    // The current map now holds the loaded item as well as its own.
    assertTrue(service.hasItem("u1") && service.hasItem("u2"));
    // The current map keeps its name, while the loaded map is unregistered and its file is deleted
    // some time later.
    assertSame(service.currentCache, AudioCacheService.getCache("current"));
    assertNull(AudioCacheService.getCache("merged"));
    waitFor("merged was not deleted", () -> app.getFileStreamPath("merged").exists() ? null : true);
  }

  @Test
  public void itemsPastTheCapacityPushOutTheEldest() throws Exception
  {
    AudioCacheService service = start();
    AudioCacheMap small = new AudioCacheMap(2, null);
    // Registered first, so the switch takes this capacity-2 object.
    AudioCacheService.registerCache("small", small);
    service.switchCache("small", false);
    // u1 goes in first, so it is the eldest and has a real file.
    File eldest = cachedFile(small, "u1");
    service.setItemStatus("u2", CacheItem.CacheStatus.QUEUED);
    // The third key makes size 3, above capacity 2, so u1 is pushed out and its file deleted,
    // which is reported as DELETED.
    service.setItemStatus("u3", CacheItem.CacheStatus.QUEUED);
    Intent deleted = await("DELETED");
    assertEquals("u1", deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(eldest.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(eldest.exists());
    assertFalse(service.hasItem("u1"));
    assertTrue(service.hasItem("u2") && service.hasItem("u3"));
  }
}
