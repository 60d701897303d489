/*
 * Tests the download cache against a local HTTP server. setUp starts the server, runs AsyncTasks
 * inline and records the cache's local broadcasts by short name. It also creates and binds an
 * AudioCacheService, whose bound instance the tests call directly, and runStartedServices stands
 * in for Android by delivering each started intent. The cases are a full download and a repeat, a
 * cancel mid-response, a wrong content type, a bare request, the map surviving a restart, a merged
 * legacy file, and a download recorded into a file no longer selected.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The download cache through AudioCacheService as the screens start and bind it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 3 MiB, filled in setUp with a repeating byte pattern so a byte-for-byte comparison catches a
     * truncated or shifted file.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];
    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The package prefix is cut so the expected lists stay short.
            broadcasts.add(intent.getAction().replace("com.mivebex.hifd.quran.", ""));
        }
    };
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    /**
     * Holds the last request's Accept header. It is volatile because the server thread writes it
     * and the test thread reads it.
     */
    private volatile String accept;
    /**
     * Runs on the server thread before the response starts; used to deliver a cancel mid-download.
     */
    private volatile Runnable onRequest;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (onRequest != null)
                onRequest.run();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html.mp3 answer as HTML with the six bytes "<html>". Paths starting
            // with /missing get 404, and all others get AUDIO as audio/mpeg with 200.
            boolean html = path.endsWith(".html.mp3");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, html ? 6 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html ? "<html>".getBytes() : AUDIO);
            } catch (java.io.IOException ignored) {
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Names without a dot get the AudioCache.broadcast. prefix, while the two FileDownloader
        // names carry their own.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter("AudioCache.broadcast.", "DOWNLOADED", "DOWNLOADING", "CANCELLED", "ERROR", "DELETED", "LOADED", "SAVED",
                "ALREADY_IN_CACHE", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"));
        startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // putCache with null drops each file name's map held by the class, so none carries into
        // the next test.
        for (String name : new String[]{"audio_cache.dat", "Audio142891_cache.dat", "other.dat"})
            AudioCacheService.putCache(name, null);
    }

    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter f = new IntentFilter();
        for (String action : actions)
            f.addAction("com.mivebex.hifd.quran." + (action.contains(".") ? action : prefix + action));
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    /** Creates and binds the service as a screen's cacheConnection does. */
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder is a ServiceBinder whose serviceReference leads back to the service. The
        // tests call that service directly, as a bound screen would.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
    }

    /** Runs the services started so far, each on a fresh instance as Android would, in order. */
    private void runStartedServices() throws Exception {
        // Idling first lets intents started from posted work join the queue before the drain.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(i.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Cache commands go to the bound instance the tests inspect, rather than to a new
                // one without its state.
                service.onStartCommand(i, 0, 1);
            } else {
                Object s = Robolectric.buildService(type.asSubclass(android.app.Service.class), i).create().get();
                // Anything else is treated as an IntentService, and its work runs synchronously
                // through onHandleIntent.
                handle(s, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void handle(Object intentService, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is looked up on the concrete class by reflection and
        // opened. A class that only inherits it would not be found.
        Method m = intentService.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(intentService, intent);
    }

    private Intent action(String action, String uri) {
        return new Intent("com.mivebex.hifd.quran.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private File cachedFile(String uri) {
        return new File(service.getFilePath(service.getCacheItem(uri).fileName));
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCache() throws Exception {
        String uri = base + "track.mp3";
        controller.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        // The command only queues the item and starts the downloader; the state moves on once the
        // started services run.
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getCacheItem(uri).state);
        runStartedServices();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals("audio/*", accept);
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(cachedFile(uri).toPath()));
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, it is already in the cache and nothing is fetched.
        assertTrue(service.download(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(2));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void runningDownloadCancelledStopsAndLeavesNoFile() throws Exception {
        String uri = base + "running.mp3";
        service.download(uri, false, false, null);
        // The downloader's intent is taken off the queue so it can be run by hand below.
        Intent download = shadowOf(app).getNextStartedService();
        // Started, the service outlives the screen that bound it until the download ends.
        assertEquals(AudioCacheService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        // One downloader instance takes both the work and, through onStartCommand, the cancel, as
        // a single running IntentService would.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel arrives while the server is answering.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The hook runs inside the server's handler, so the cancel reaches the downloader after
        // the request is sent and before the body arrives.
        onRequest = () -> downloader.onStartCommand(cancel, 0, 2);
        handle(downloader, download);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(cachedFile(uri).exists());
        // Exactly two broadcasts, in either order, so no DOWNLOADED follows a cancel.
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.containsAll(List.of("AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.CANCELLED")));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wrongMimeTypeEndsInErrorWithNoFile() throws Exception {
        String page = base + "page.html.mp3";
        // The server answers text/html for this path.
        service.download(page, false, false, null);
        runStartedServices();

        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(page).state);
        assertFalse(cachedFile(page).exists());
        assertEquals(1, broadcasts.stream().filter("AudioCache.broadcast.ERROR"::equals).count());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRequestWithoutExtrasEndsInError() throws Exception {
        // A bare intent reaches onHandleIntent, and the downloader answers with its ERROR
        // broadcast rather than throwing.
        handle(Robolectric.buildService(FileDownloader.class).create().get(), new Intent(app, FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void cacheMapIsSavedAndSurvivesARestartOfTheService() throws Exception {
        String uri = base + "kept.mp3";
        service.download(uri, false, false, null); // before the screen selects the cache file
        service.selectFile("audio_cache.dat");
        runStartedServices(); // the download, the load (no file yet), the save
        // The download completes before the load and save run, so the saved map already holds the
        // downloaded item.
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED"), broadcasts);
        String fileName = service.getCacheItem(uri).fileName;

        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null); // a new process
        startService();
        service.selectFile("audio_cache.dat");
        // Until the queued load runs, the new instance knows nothing of the address.
        assertFalse(service.hasItem(uri));
        runStartedServices();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(fileName, item.fileName);
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void legacyCacheFileIsMergedDeletedAndNotLoadedAgain() throws Exception {
        // The legacy map holds one downloaded and one failed entry. both.mp3 also gets QUEUED in
        // the live map below, to see which state wins.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        legacy.setFileName(base + "old.mp3", "old.mp3");
        legacy.setItemState(base + "old.mp3", CacheItem.CacheItemState.DOWNLOADED);
        legacy.setItemState(base + "both.mp3", CacheItem.CacheItemState.ERROR);
        legacy.write(app, "Audio142891_cache.dat");
        // audio_cache.dat holds text that is not JSON, so its load fails and gives the ERROR
        // broadcast expected first.
        try (FileOutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }

        service.selectFile("audio_cache.dat");
        service.setItemState(base + "both.mp3", CacheItem.CacheItemState.QUEUED);
        service.load("Audio142891_cache.dat");
        runStartedServices();

        assertEquals(List.of("AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED"), broadcasts);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(base + "old.mp3").state);
        // For an address in both maps, the live QUEUED state wins over the legacy ERROR, while
        // old.mp3 comes in from the legacy file.
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getCacheItem(base + "both.mp3").state);
        assertFalse(app.getFileStreamPath("Audio142891_cache.dat").exists());
        service.load("Audio142891_cache.dat");
        // The legacy file was deleted after merging, so the second load starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "earlier.mp3";
        // other.dat is selected and loaded first, so the download below is recorded against it.
        service.selectFile("other.dat");
        runStartedServices();
        service.download(uri, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        service.selectFile("audio_cache.dat"); // saves other.dat, loads audio_cache.dat
        runStartedServices();
        // Its in-memory map is dropped, so the check below can only see what reached the file.
        AudioCacheService.putCache("other.dat", null);

        handle(Robolectric.buildService(FileDownloader.class).create().get(), download);
        // The finished download's update is written into other.dat, even though audio_cache.dat is
        // selected now.
        runStartedServices(); // AudioCacheUpdater

        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        CacheItem item = AudioCacheMap.read(app, "other.dat", 8).getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
