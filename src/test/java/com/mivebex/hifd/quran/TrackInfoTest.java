/*
 * Tests Audio142891's track-info dialog, its share entries and recreation of the screen. Each test
 * writes a saved playlist of two asset tracks and a live stream, starts the screen, and runs the
 * LOAD start through Audio142891_PlaylistManager. Context-menu items are faked with a group id
 * choosing the action (6 for info, 4 for share) and an item id giving the track index. Asset tags
 * come from the shadow metadata retriever. Stream status comes from a local HttpServer whose hits
 * statusRequests counts.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private Audio142891 screen;
	private HttpServer server;
	/**
	 * Lets a test prove that a bad status page is fetched only once.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();

	@Before
	public void startScreen() {
		// The info tasks run at once on the test thread; their results come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The host's part of binding: the screen gets the player service's own binder.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), player.onBind(new Intent()));
		// Binding to AudioCacheService fails, so the screen gets no cache-service binder.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
	}

	/**
	 * Starts the screen on its saved playlist: two asset tracks and a live stream at the given
	 * address. The test runs the playlist manager's LOAD as the system would.
	 */
	private void startScreen(String liveAddress) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.path = "Audio142891/playlist_2";
		expander.ownerClassName = Audio142891.class.getName();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// The arrays are parallel, one entry per track: file name or address, title, an empty
		// third field, and kind.
		Playlist saved = expander.expand(new String[] {"tone_a.wav", "tone_b.wav", liveAddress},
				new String[] {"Morning tone A", "Morning tone B", "Live"}, new String[] {"", "", ""},
				new String[] {"asset", "asset", "stream"}).build();
		new Playlist.PlaylistStore(saved).save(RuntimeEnvironment.getApplication(), "Audio142891_playlist.json");
		screen = Robolectric.buildActivity(Audio142891.class).setup().get();
		// The first service the screen starts is taken as the LOAD request and handled on the test
		// thread.
		Intent load = shadowOf(screen).getNextStartedService();
		Robolectric.buildIntentService(Audio142891_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RoboMenuItem contextItem(int group, int track) {
		// The item id carries the track index, and setGroupId picks the menu action.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		return item;
	}

	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		startScreen("http://localhost:1/");
		// The host's part: the asset's tags, keyed by whatever descriptor the task opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

		screen.onContextItemSelected(contextItem(6, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Morning tone A", dialogText(R.id.title_text));
		assertEquals("Reciter", dialogText(R.id.artist_text));
		assertEquals("Morning", dialogText(R.id.album_text));
		assertEquals("2020", dialogText(R.id.year_text));
	}

	/** A SHOUTcast server on this machine whose 7.html page is the given body; returns its stream address. */
	private String serve(String body) throws Exception {
		// Port 0 takes any free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] page = body.getBytes("UTF-8");
			// The Content-Length equals the byte count, so writing all of it and closing completes
			// the response.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		// The stream address ends in "/;stream.mp3". The status page is fetched from the same host
		// and port at /7.html.
		return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void liveStreamShowsTheServerStatus() throws Exception {
		// The comma fields map as the assertions show: 3 listeners, then the 1 read as online, 7
		// peak, 32 maximum, 2 unique and 128 kbps. The song title is everything after the sixth
		// comma, commas included.
		startScreen(serve("<html><body>3,1,7,32,2,128,Al-Fatiha, verse 1</body></html>"));
		screen.onContextItemSelected(contextItem(6, 2));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Live\n\nAl-Fatiha, verse 1", dialogText(R.id.title_text));
		assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 32\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void badStatusPageIsToldAndNotFetchedAgain() throws Exception {
		String address = serve("<html><body>no status here</body></html>");
		startScreen(address);
		screen.onContextItemSelected(contextItem(6, 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// The screen remembers the failing address. The second request skips the fetch, the
		// counter stays at 1, and the dialog shows only the title.
		assertEquals(address, screen.lastBadStreamUrl);

		screen.onContextItemSelected(contextItem(6, 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, statusRequests.get());
		assertEquals("Live", dialogText(R.id.title_text));
	}

	@Test
	public void shareSendsTheTrackLine() throws Exception {
		startScreen("http://localhost:1/");
		// Group 4 with track 1 shares "Listening to Morning tone B".
		screen.onContextItemSelected(contextItem(4, 1));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Morning tone B", sent.getStringExtra(Intent.EXTRA_TEXT));

		// The options menu shares the app's name while nothing is playing or selected.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to,
				DeviceUtils.getAppName(screen, DeviceUtils.getThemeId(screen))), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void screenRecreatedWhileAssetInfoLoadsStillShowsIt() throws Exception {
		startScreen("http://localhost:1/");
		screen.onContextItemSelected(contextItem(6, 0));
		Bundle saved = new Bundle();
		// The state is saved while the asset-info task's result is still queued on the main
		// looper.
		screen.onSaveInstanceState(saved);
		// The new screen's playlist is still being loaded when Android brings its progress dialog
		// back and prepares it again (Robolectric's showDialog keeps no dialogs to restore).
		Audio142891 again = Robolectric.buildActivity(Audio142891.class).setup(saved).get();
		// Dialog id 3 is the screen's progress dialog. After the idle, the pending info must reach
		// the recreated screen and show the first track's title.
		again.onPrepareDialog(3, new ProgressDialog(again));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Morning tone A", dialogText(R.id.title_text));
	}
}
