/*
 * Runs AudioCacheService under Robolectric against a loopback HTTP server, then plays the worker
 * services it starts by hand: next takes each started intent off the queue, create builds that
 * service, and the test calls onHandleIntent on its own thread. Broadcasts are queued on the main
 * looper, so idle must run before results are checked. One receiver records every service
 * broadcast in received and, for each download PROGRESS, the progress notification shown at that
 * moment. Tests then check cache maps, saved files and those recorded broadcasts.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives AudioCacheService as Android does, playing the host's part for the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.";
    static final String ACTION = PACKAGE + "AudioCache.action.";
    static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
    static final String EXTRA = PACKAGE + "extra.";
    /**
     * 100000 zero bytes, served for every known path; larger than the downloader's 64 KiB buffer,
     * so a fetch takes more than one read.
     */
    static final byte[] SOUND = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<Notification> progressNotifications = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/dog.mp3", "audio/mpeg");
        // A text/html type with a charset, for the unacceptable-type case.
        serve("/page", "text/html; charset=utf-8");
        server.start();
        // Only created here; each start below delivers one onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Registered after the service's receivers, so a PROGRESS reaches this one once the
        // service has updated its notification.
        IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification is read at each PROGRESS, so the last entry shows the final
                    // progress.
                    progressNotifications.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    /**
     * Stops the server at once, with no delay for open exchanges.
     */
    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The declared length becomes the Content-Length, so TOTAL_BYTES is 100000; paths with
            // no context get the server's 404.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Flags 0 and start id 1 on every call.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Intent download(String key) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key);
    }

    /** The next intent that the service started for the given class, the ones before it passed over. */
    static Intent next(Class<? extends Service> type) {
        // Started intents of other classes are consumed and lost, so call order matters when one
        // action starts more than one service.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    static <T extends Service> T create(Class<T> type, Intent intent) {
        // The service is created with the intent but not started; callers run onHandleIntent
        // themselves, on the test thread.
        return Robolectric.buildService(type, intent).create().get();
    }

    private void runDownloader() {
        Intent intent = next(FileDownloader.class);
        create(FileDownloader.class, intent).onHandleIntent(intent);
        // Delivers the downloader's queued broadcasts to the service and to the recorder.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for work finishing off the main thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; it returns without failing and leaves
        // the next assertion to report a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private Intent lastReceived(String name) {
        Intent found = null;
        // Walks all of received so the latest matching broadcast wins; null when there is none.
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    private File newFile(String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name + server.getAddress().getPort());
        // The parent folders are made first, since the audio folder may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);
        return file;
    }

    private void putCached(AudioCacheMap map, String key, String path) {
        map.setPath(key, path);
        // Sets the path and cached flag only; the state stays READY.
        map.setCached(key, true);
    }

    @Test
    public void downloadFetchesTheSoundIntoTheCacheAndStartsAutoplay() throws Exception {
        String key = url("/dog.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start(download(key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // QUEUED is set at start, before the downloader has run.
        assertEquals(CacheItem.State.QUEUED, service.getItem(key).state);

        runDownloader();

        // The file at the item's path holds exactly the served bytes.
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(key).state);
        assertEquals(key, lastReceived("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The AUTOPLAY_INTENT PendingIntent is sent once the download is done.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification progress = progressNotifications.get(progressNotifications.size() - 1);
        // The last PROGRESS shows all 100000 bytes of 100000.
        assertEquals(SOUND.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SOUND.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void downloadOfACachedKeyIsAlreadyInCacheWithoutAFetch() throws Exception {
        String key = url("/cached.mp3");
        // The key is never served; only the cached entry can satisfy it.
        putCached(service.currentMap, key, newFile("cached").getPath());
        start(download(key));
        idle();
        assertEquals(key, lastReceived("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // No FileDownloader was started.
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing is downloading, so the service stays out of the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void httpErrorsAndUnacceptableTypesEndInError() throws Exception {
        // /missing.mp3 has no context and gets 404; /page is text/html, which the service is
        // expected to refuse.
        for (String path : new String[] {"/missing.mp3", "/page"}) {
            String key = url(path);
            // Cleared each round so lastReceived sees only this path's broadcasts.
            received.clear();
            start(download(key));
            runDownloader();
            assertEquals(CacheItem.State.ERROR, service.getItem(key).state);
            assertTrue(lastReceived("ERROR") != null);
            // Either way no file is left at the item's path.
            assertFalse(new File(service.getFilePath(key)).exists());
        }
    }

    @Test
    public void offlineDownloadsAndDeletesAreRefused() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so ConnectivityChecker reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String key = url("/dog.mp3");
        putCached(service.currentMap, key, newFile("offline").getPath());
        // Both calls return false at once and start no service.
        assertFalse(service.download(key, true, false, null));
        assertFalse(service.deleteCache(key));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String key = url("/delete.mp3");
        File file = newFile("delete");
        putCached(service.currentMap, key, file.getPath());
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key));
        // The deletion completes off the main thread, so the looper is idled until DELETED
        // arrives.
        idleUntil(() -> lastReceived("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // TO_PATH on DELETED carries the deleted file's path.
        assertEquals(file.getPath(), lastReceived("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A folder that holds a file can't be deleted as a file.
        File folder = new File(newFile("folder") + ".d");
        new File(folder, "inside").mkdirs();
        putCached(service.currentMap, key, folder.getPath());
        // deleteCache returns true because the request was accepted; the failure comes later as
        // ERROR.
        assertTrue(service.deleteCache(key));
        idleUntil(() -> lastReceived("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), lastReceived("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item cached.
        assertTrue(service.isCached(key));
    }

    @Test
    public void saveCacheWritesTheMapThatLoadsBackEqual() throws Exception {
        String key = url("/saved.mp3");
        putCached(service.currentMap, key, "/sounds/saved.mp3");
        service.setState(key, CacheItem.State.DOWNLOADED);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        Intent saverIntent = next(AudioCacheSaver.class);
        create(AudioCacheSaver.class, saverIntent).onHandleIntent(saverIntent);
        idle();
        assertEquals("saved.cache", lastReceived("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A separate map with capacity 10 reads the file back to check each saved field.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(app, "saved.cache");
        CacheItem item = loaded.getItem(key);
        assertEquals("/sounds/saved.mp3", item.filePath);
        // fileName was derived from the path by setPath before saving.
        assertEquals("saved.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);

        // Nothing changed since that save: nothing is written.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheLoadsTheSavedItems() throws Exception {
        String key = url("/loaded.mp3");
        AudioCacheMap saved = new AudioCacheMap(10, null);
        putCached(saved, key, "/sounds/loaded.mp3");
        saved.save(app, "loaded.cache");

        // The switch starts AudioCacheLoader, which is run by hand like the other workers.
        service.switchCache("loaded.cache", true);
        Intent loaderIntent = next(AudioCacheLoader.class);
        create(AudioCacheLoader.class, loaderIntent).onHandleIntent(loaderIntent);
        idle();

        assertEquals("loaded.cache", lastReceived("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The items are read through the service once the LOADED broadcast has been handled.
        assertTrue(service.isCached(key));
        assertEquals("/sounds/loaded.mp3", service.getFilePath(key));
    }

    @Test
    public void loadingAMissingFileGivesError() {
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        Intent loaderIntent = next(AudioCacheLoader.class);
        create(AudioCacheLoader.class, loaderIntent).onHandleIntent(loaderIntent);
        idle();
        // The loader reports FILE_NOT_FOUND; the test expects the service to turn it into its own
        // ERROR and never LOADED.
        assertTrue(lastReceived("ERROR") != null);
        assertTrue(lastReceived("LOADED") == null);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String key = url("/dog.mp3");
        AudioCacheService.registerCacheMap("first.cache", new AudioCacheMap(10, null));
        service.switchCache("first.cache", false);
        start(download(key));
        // The switch happens while the download is still queued, so the finished download belongs
        // to first.cache, not the current map.
        service.switchCache("second.cache", false);

        runDownloader();
        // The downloaded result goes to AudioCacheUpdater, which writes first.cache.
        Intent updaterIntent = next(AudioCacheUpdater.class);
        create(AudioCacheUpdater.class, updaterIntent).onHandleIntent(updaterIntent);
        idle();

        AudioCacheMap first = new AudioCacheMap(10, null);
        // Read from the saved file rather than the registered map, to check what was written.
        first.load(app, "first.cache");
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.State.DOWNLOADED, first.getItem(key).state);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(first.getFilePath(key)).toPath()));
        assertEquals(key, lastReceived("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The current map, for second.cache, never sees the key.
        assertFalse(service.hasItem(key));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceLooksUpAndChangesItems() {
        // onBind returns a ServiceBinder wrapping the service itself.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String key = "https://example.org/bound.mp3";
        bound.setState(key, CacheItem.State.QUEUED);
        // Only the two state changes broadcast STATUS_CHANGE; setProgress, setCached and setPath
        // send nothing, hence two entries in received.
        bound.setProgressState(key, 40, CacheItem.State.DOWNLOADING);
        bound.setProgress(key, 50);
        bound.setCached(key, true);
        // setPath goes to the service's current map, which the bound service reads as well.
        service.currentMap.setPath(key, bound.getCacheDirectory() + "/bound.mp3");
        idle();

        assertTrue(bound.hasItem(key));
        assertTrue(bound.isCached(key));
        assertEquals(50, bound.getItem(key).progress);
        assertEquals("bound.mp3", bound.getFileName(key));
        assertEquals(new File(bound.getCacheDirectory(), "bound.mp3").getPath(), bound.getFilePath(key));
        assertEquals(2, received.size());
        assertEquals("DOWNLOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, received.get(1).getStringExtra(EXTRA + "FILE"));
        assertFalse(bound.hasItem("https://example.org/other.mp3"));
        // An unknown key gives the neutral item with an empty key, and the key is not added.
        assertEquals("", bound.getItem("https://example.org/other.mp3").key);
    }

    @Test
    public void pastItsCapacityTheMapDeletesTheOldestFile() throws Exception {
        AudioCacheMap small = new AudioCacheMap(1, null);
        AudioCacheService.registerCacheMap("small.cache", small);
        service.switchCache("small.cache", false);
        File oldest = newFile("oldest");
        putCached(small, "oldest", oldest.getPath());
        // Creating a second item in a map of capacity 1 evicts the first and deletes its file.
        small.setState("newest", CacheItem.State.QUEUED);
        idle();
        assertFalse(oldest.exists());
        assertFalse(small.hasItem("oldest"));
        // The test expects the service's delete listener to report the eviction as DELETED once it
        // uses this map.
        assertEquals("oldest", lastReceived("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void transferKeepsTheReceivingMapsOwnItems() {
        AudioCacheMap target = new AudioCacheMap(10, null);
        AudioCacheMap source = new AudioCacheMap(10, null);
        target.setState("shared", CacheItem.State.DOWNLOADED);
        source.setState("shared", CacheItem.State.ERROR);
        source.setState("only", CacheItem.State.QUEUED);
        // The shared key keeps target's DOWNLOADED; only the missing key comes over.
        target.transferFrom(source);
        assertEquals(CacheItem.State.DOWNLOADED, target.getItem("shared").state);
        assertEquals(CacheItem.State.QUEUED, target.getItem("only").state);
    }
}
