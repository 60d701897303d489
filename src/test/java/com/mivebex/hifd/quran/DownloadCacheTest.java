/*
 * Runs the download cache end to end through the audio screens' context menus. A local HttpServer
 * is made the default HTTP proxy, so every track address is answered here. It records each request
 * path and replies with a one-entry M3U or 64 KiB of zero bytes, using status as the code. setUp
 * also clears the broadcast manager singleton, makes AsyncTask work run inline and creates the
 * player, cache and download services. run then plays Android's part, delivering started intents
 * in turn until none are left, and tests read a row's cache state, the cached file and the player.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The download cache through the audio screens' context menus, as the app binds and starts its services. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's threads and read on the test's, so the list is synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Saved before setUp replaces it, so tearDown can put it back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private HttpServer server;
    /**
     * Read by the server thread for each reply; a test sets 404 before anything is fetched.
     */
    private volatile int status = 200;
    private AudioService player;
    private ServiceController<AudioCacheService> cacheController;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // The app's broadcast manager outlives a test, and with it the receivers of its screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static instance null, the next getInstance builds a fresh manager with no
        // receivers.
        broadcasts.set(null, null);
        // The tracks' addresses name this machine's server; the test's own server answers for it
        // (as a proxy), so a server already on that port does not matter.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path is served; with the proxy in place the request URI is the full track address,
        // and getPath keeps only its path part.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // An .m3u request gets a playlist naming remote_tone.wav relative to it, titled Remote
            // tone; anything else gets 64 KiB of zeros.
            byte[] body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:1,Remote tone\nremote_tone.wav\n".getBytes()
                    : new byte[64 * 1024];
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav");
            // The body length is sent with any status, so a 404 reply still carries data.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) {
            }
        });
        server.start();
        // Every URI, whatever its host or port, goes through the test server as an HTTP proxy.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // AsyncTask work then runs on the calling thread, so it has finished when the call that
        // started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source lasts 5000 ms, so playback is still going when a test checks it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        startCacheService();
        // Not bound: run hands it its intents directly.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
        cacheController.destroy();
        // Clearing the static cache entry keeps one test's downloads out of the next.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private void startCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // The player is bound under several actions (the default binding); the cache under its plain intent.
        Intent bind = new Intent(app, AudioCacheService.class);
        // onBind gets the same plain intent the screens bind with, so the registered binder
        // answers that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                cacheController.get().onBind(bind));
    }

    /**
     * Hands the services the intents started so far, as Android would: a CANCEL at once, the rest in
     * turn. Robolectric lists a bind as a start too: the cache service's bind (no action) is no command.
     */
    private void run() throws Exception {
        // Idling first lets posted work, such as a menu click, start its services.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // FileDownloader intents with an action reach onStartCommand while still draining,
            // ahead of any queued job, so a cancel sent after a download is seen before the
            // download runs.
            if (FileDownloader.class.getName().equals(i.getComponent().getClassName()) && i.getAction() != null) {
                downloader.onStartCommand(i, 0, 1);
            } else {
                started.add(i);
            }
        }
        for (Intent i : started) {
            Class<?> type = Class.forName(i.getComponent().getClassName());
            if (type == AudioService.class) {
                player.onStartCommand(i, 0, 1);
            } else if (type == AudioCacheService.class && i.getAction() != null) {
                cacheController.get().onStartCommand(i, 0, 1);
            } else if (type != AudioCacheService.class) {
                // Any other class is run as an IntentService would run it: the existing downloader
                // for FileDownloader, otherwise a new service built with the intent.
                Object service = (type == FileDownloader.class) ? downloader
                        : Robolectric.buildService(type.asSubclass(IntentService.class), i).create().get();
                // getDeclaredMethod sees only the class itself, so each such service must declare
                // onHandleIntent directly; setAccessible allows the call even when the method is
                // not public.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, i);
            }
            // Idling after each command delivers what it posted, such as broadcasts, before the
            // next command runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A pass that started anything leads to another, so the method returns only once a pass
        // finds no new intents.
        if (!started.isEmpty()) {
            run();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        // setup takes the screen through create, start and resume before its starts are delivered.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // A 4000-pixel height lays out every row, so getChildAt reaches any row a test names.
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    private void pick(Activity screen, int row, int title) throws Exception {
        list(screen).getChildAt(row).performLongClick();
        // The long press is expected to leave the menu as the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Entries are matched by text against the string resource, and every match is clicked.
            if (screen.getString(title).equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Only the looper is idled here, not run, so a download stays queued until the test calls
        // run; this lets tests read Queued or cancel first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cacheState(Activity screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.cache_state)).getText().toString();
    }

    private static File cachedFile(String uri) {
        // The path where the cache keeps, or would keep, the file for that address; getCache takes
        // the same file name tearDown clears.
        return new File(AudioCacheService.getCache("audio_cache.dat").getFilePath(uri));
    }

    private static String remote(String screen) {
        // Each screen's remote track address carries its class's simple name; the tests compare it
        // with the player's current item and the cache's keys.
        return "http://localhost:47821/" + screen + "/remote_tone.wav";
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() throws Exception {
        // Each screen's manager hands the player the list that the screen has just rebuilt.
        for (Class<? extends Activity> type : List.of(Audio144199.class, Audio144232.class, Audio144216.class)) {
            // The remote track is row 3 on Audio144216 and row 2 on the other two.
            int row = (type == Audio144216.class) ? 3 : 2;
            playOnAnotherScreen();
            ActivityController<? extends Activity> controller = open(type);
            pick(controller.get(), row, R.string.audio_context_menu_download_and_play);
            run();
            String remote = remote(type.getSimpleName());
            assertTrue(cachedFile(remote).isFile());
            assertEquals(AudioService.PlaybackState.Playing, player.getState());
            assertEquals(remote, player.getCurrentItem().uri);
            TextView title = list(controller.get()).getChildAt(row).findViewById(android.R.id.text1);
            assertEquals(title.getText().toString(), player.getNowPlayingText());
            // A bold title marks the row as the one now playing.
            assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
            // Not streaming: the player reads the downloaded file rather than the address.
            assertFalse(player.isStreaming());
            // The screen is closed so the next pass opens a fresh one, with playOnAnotherScreen
            // loading a different list in between.
            controller.pause().stop().destroy();
        }
    }

    /** The player then holds another screen's playlist: a download's screen has its list loaded for it. */
    private void playOnAnotherScreen() throws Exception {
        ActivityController<Audio144194> other = open(Audio144194.class);
        // Row 1 of Audio144194 plays Noon tone B from tone_b.wav.
        list(other.get()).getChildAt(1).performClick();
        run();
        other.pause().stop().destroy();
    }

    @Test
    public void downloadThenPlayWithItsScreenClosedKeepsThePlayingTrack() throws Exception {
        playOnAnotherScreen();
        String playing = player.getNowPlayingText();
        ActivityController<Audio144233> controller = open(Audio144233.class);
        pick(controller.get(), 2, R.string.audio_context_menu_download_and_play);
        controller.pause().stop().destroy(); // no screen rebuilds the playlist
        run();
        assertTrue(cachedFile(remote("Audio144233")).isFile());
        // The player is still on the track started by playOnAnotherScreen, although the download
        // itself completed.
        assertEquals("tone_b.wav", player.getCurrentItem().uri);
        assertEquals(playing, player.getNowPlayingText());
    }

    @Test
    public void queuedDownloadLandsInTheCache() throws Exception {
        Activity screen = open(Audio144232.class).get();
        pick(screen, 2, R.string.audio_context_menu_download);
        // No run has happened yet, so the job has only been queued.
        assertEquals("Queued", cacheState(screen, 2));
        run();
        assertEquals("Downloaded", cacheState(screen, 2));
        assertTrue(cachedFile(remote("Audio144232")).isFile());
        // A plain download does not start playback.
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        // Download and play on a track already in the cache plays it at once.
        pick(screen, 2, R.string.audio_context_menu_download_and_play);
        run();
        assertEquals(remote("Audio144232"), player.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
    }

    @Test
    public void cancelledDownloadFetchesNothing() throws Exception {
        Activity screen = open(Audio144233.class).get();
        pick(screen, 2, R.string.audio_context_menu_download);
        // Both picks come before run, so the cancel is in place before the download job would
        // fetch.
        pick(screen, 2, R.string.audio_context_menu_cancel_download);
        run();
        assertEquals("Cancelled", cacheState(screen, 2));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        Activity screen = open(Audio144216.class).get();
        pick(screen, 3, R.string.audio_context_menu_download);
        run();
        File file = cachedFile(remote("Audio144216"));
        assertTrue(file.isFile());
        // A local file is deleted with no connection too.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pick(screen, 3, R.string.audio_context_menu_delete_download);
        run();
        assertFalse(file.exists());
        // The cache no longer lists the address either.
        assertFalse(AudioCacheService.getCache("audio_cache.dat").hasFile(remote("Audio144216")));
    }

    @Test
    public void rewindGoesBackToTheStart() throws Exception {
        Activity screen = open(Audio144194.class).get();
        list(screen).getChildAt(1).performClick();
        run();
        // Three seconds of play put the position past 3000 ms, well away from the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.getPosition() >= 3000);
        pick(screen, 1, R.string.audio_context_menu_rewind);
        // No run follows the pick, so the seek happens without any started intent being delivered.
        assertTrue(player.getPosition() < 100);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
    }

    @Test
    public void cacheStateIsShownAgainAfterARestart() throws Exception {
        ActivityController<Audio142891> first = open(Audio142891.class);
        pick(first.get(), 2, R.string.audio_context_menu_download);
        run();
        first.pause().stop().destroy();
        cacheController.destroy(); // the last client went away: the service saves its map
        // Delivers whatever the destroyed screen and service started.
        run();
        AudioCacheService.putCache("audio_cache.dat", null); // a new process
        // A new cache service; the row can show Downloaded only if the saved map is read back.
        startCacheService();

        Activity second = open(Audio142891.class).get();
        // Remote tone is the title from the M3U served here, so the list came from expanding it.
        assertEquals("Remote tone", ((TextView) list(second).getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Downloaded", cacheState(second, 2));
    }

    @Test
    public void refusedDownloadShowsAnError() throws Exception {
        // Every reply from now on carries 404, including the track fetch.
        status = 404;
        Activity screen = open(Audio144233.class).get();
        pick(screen, 2, R.string.audio_context_menu_download_and_play);
        run();
        assertEquals("Error", cacheState(screen, 2));
        assertFalse(cachedFile(remote("Audio144233")).exists());
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }
}
