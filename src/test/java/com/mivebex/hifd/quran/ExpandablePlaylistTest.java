/*
 * Tests the playlist managers, mainly Audio142891's, whose third track file is an M3U address.
 * startServer serves the m3u text each test sets on that address's port and path, counts requests,
 * then binds the audio service for the screens. runManager skips started services up to the next
 * Audio142891_PlaylistManager job, runs its onHandleIntent on the test thread and idles the looper
 * so the screen sees the result. handle feeds one action with a file name and maximum age straight
 * to a manager and returns the status it leaves.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Audio142891's playlist names an M3U file, which its manager fetches from a server here. */
@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile String m3u;
    private volatile int requests;

    @Before
    public void startServer() throws Exception {
        // Index 2 of Audio142891's file array is the address the manager fetches; the server takes
        // its port and path from it.
        URL address = new URL(app.getResources().getStringArray(R.array.Audio142891_track_files)[2]);
        server = HttpServer.create(new InetSocketAddress("localhost", address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            // Counted so the test can see that a reload reads the saved file and only an expand or
            // refresh fetches.
            requests++;
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Screens bind the audio service as they are built, so it is registered first.
        AudioScreensTest.bindAudioService();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds M3U text with the given number of entries, each 3 s long; playlistOf(2) names Remote
     * 1 at track1.wav and Remote 2 at track2.wav.
     */
    private static String playlistOf(int tracks) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= tracks; i++) {
            text.append("#EXTINF:3,Remote ").append(i).append("\ntrack").append(i).append(".wav\n");
        }
        return text.toString();
    }

    /** Runs the manager job that the screen started last, as the manager's worker does. */
    private Intent runManager() {
        Intent job = shadowOf(app).getNextStartedService();
        // Binds and starts of other services are passed over until the manager's job is found.
        while (!job.getComponent().getClassName().equals(Audio142891_PlaylistManager.class.getName())) {
            job = shadowOf(app).getNextStartedService();
        }
        Audio142891_PlaylistManager manager = Robolectric.buildService(Audio142891_PlaylistManager.class, job).create().get();
        // onHandleIntent runs on the test thread, so the job is finished when it returns.
        manager.onHandleIntent(job);
        // Idling lets the screen react to the finished job before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return job;
    }

    private static RecyclerView list(ActivityController<Audio142891> screen) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // An exact 480 by 800 size lays out only the rows that fit, so rows scrolled out of view
        // have no view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String rowTitle(RecyclerView list, int position) {
        // findViewByPosition gives a view only for a laid-out row.
        return ((TextView) ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(position)
                .findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void expandsSavesLoadsAndRefreshes() {
        m3u = playlistOf(30);
        ActivityController<Audio142891> first = Robolectric.buildActivity(Audio142891.class).setup();
        assertTrue(runManager().getAction().endsWith("action.LOAD"));
        // No saved file exists on the first start, so LOAD reports NOT_FOUND and the screen's next
        // job is EXPAND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio142891_PlaylistManager.getStatus(app));
        assertTrue(runManager().getAction().endsWith("action.EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Audio142891_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio142891_playlist.json").isFile());
        RecyclerView list = list(first);
        // Two tracks from resources plus the 30 M3U entries; the expanded entries start at row 2,
        // where the M3U address stands in the file array.
        assertEquals(2 + 30, list.getAdapter().getItemCount());
        assertEquals("Morning tone A", rowTitle(list, 0));
        assertEquals("Remote 1", rowTitle(list, 2));

        // The list position is kept when the screen goes away.
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(20, 0);
        // Laying out again applies the scroll before the screen is torn down.
        list(first);
        first.pause().stop().destroy();
        assertTrue(runManager().getAction().endsWith("action.SAVE")); // on stop

        // The next start loads the saved file.
        ActivityController<Audio142891> second = Robolectric.buildActivity(Audio142891.class).setup();
        assertTrue(runManager().getAction().endsWith("action.LOAD"));
        // The file was just saved, so LOAD finds it and reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio142891_PlaylistManager.getStatus(app));
        list = list(second);
        assertEquals(32, list.getAdapter().getItemCount());
        // Scrolled position 20 comes back: row 20 is M3U entry 19, since the two resource tracks
        // come first.
        assertEquals("Remote 19", rowTitle(list, 20));
        // Row 0 lies outside the 800-pixel height, so the restored scroll holds.
        assertNull(((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(0));
        // The screen follows the load with a SAVE job, taken off the queue here.
        runManager(); // the screen saves the loaded playlist

        // Refresh expands the playlist again from the server.
        assertEquals(1, requests);
        m3u = playlistOf(3);
        assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
        assertTrue(runManager().getAction().endsWith("action.EXPAND"));
        // The new three-entry M3U replaces the thirty: 2 + 3 rows.
        assertEquals(2 + 3, list(second).getAdapter().getItemCount());
        assertEquals(2, requests);
    }

    private PlaylistStatus handle(Audio142891_PlaylistManager manager, String action, long maxAge) {
        // Action names are the manager's prefix followed by action. and the verb.
        Intent job = new Intent(Audio142891_PlaylistManager.getActionPrefix() + "action." + action);
        job.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", "branches.json");
        job.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        manager.onHandleIntent(job);
        return Audio142891_PlaylistManager.getStatus(app);
    }

    @Test
    public void managerLoadBranches() throws Exception {
        Audio142891_PlaylistManager manager = Robolectric.buildService(Audio142891_PlaylistManager.class).create().get();
        // branches.json does not exist yet, so LOAD reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, handle(manager, "LOAD", 60000L));

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Audio144194/playlist_3";
        Audio142891_PlaylistManager.setCurrentPlaylist(builder.fromResources(app, R.array.Audio144194_track_files,
                R.array.Audio144194_track_titles, R.array.Audio144194_track_descriptions,
                R.array.Audio144194_track_types).build());
        assertEquals(PlaylistStatus.SAVED, handle(manager, "SAVE", 0L));
        // Clearing the manager's playlist makes the next LOAD read it back from branches.json.
        Audio142891_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, handle(manager, "LOAD", 60000L));
        // The saved playlist keeps its folder and titles after the round trip through the file.
        Playlist loaded = Audio142891_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio144194/playlist_3", loaded.folder);
        assertEquals("Noon tone B", loaded.getItem(1).title);

        File file = new File(app.getFilesDir(), "branches.json");
        String saved = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The saved timestamp is replaced by 1, which the 60000 ms limit treats as too old, giving
        // STALE; with a limit of 0 the same file is FRESH, so 0 lifts the age check.
        java.nio.file.Files.write(file.toPath(), saved.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        assertEquals(PlaylistStatus.STALE, handle(manager, "LOAD", 60000L));
        assertEquals(PlaylistStatus.FRESH, handle(manager, "LOAD", 0L));

        // A lone brace is not valid JSON, so loading fails with ERROR_LOADING.
        java.nio.file.Files.write(file.toPath(), "{".getBytes("UTF-8"));
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(manager, "LOAD", 0L));
    }

    @Test
    public void cancelBeforeExpandIsReportedOnce() {
        String prefix = Audio144233_PlaylistManager.getActionPrefix();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        // Adding the default category lets the filter also match error broadcasts sent with that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        Audio144233_PlaylistManager.setCurrentPlaylist(builder.fromResources(app, R.array.Audio144233_track_files,
                R.array.Audio144233_track_titles, R.array.Audio144233_track_descriptions,
                R.array.Audio144233_track_types).build());
        Audio144233_PlaylistManager manager = Robolectric.buildService(Audio144233_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, so it takes effect before the EXPAND job below is
        // handled, as if it overtook a queued job.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio144233_PlaylistManager.readStatus(app));
        // Exactly one error broadcast, carrying the status name.
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The current playlist is set through a static method, so it is cleared to keep other
        // tests from starting with it.
        Audio144233_PlaylistManager.setCurrentPlaylist(null);
    }
}
