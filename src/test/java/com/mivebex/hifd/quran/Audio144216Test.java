/*
 * Tests the Audio144216 screen with its services driven by hand. Setup makes AsyncTasks run
 * inline, routes binds to one AudioService, refuses binds to AudioCacheService, builds the
 * activity and feeds it the intents it started. The tests cover the track list and its saved
 * playlist and playback of a tapped row. They also cover the info dialog for an asset track, for a
 * stream whose status a local server returns, and for a stream without one.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio144216Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio144216> controller;
	private Audio144216 activity;

	@Before
	public void openScreen() {
		// Runs AsyncTasks on the calling thread, so a task's result has landed once the looper is
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
		// Binds to AudioCacheService fail, so the screen runs with no cache service behind it.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		controller = Robolectric.buildActivity(Audio144216.class).setup();
		activity = controller.get();
		runStartedServices();
	}

	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	// The host's part: the intents the screen started go to its playlist manager and the audio service
	private void runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// AudioService commands reach the single instance. Anything else is taken as a
				// playlist-manager intent and handled on a fresh Audio144216_PlaylistManager.
				service.onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildIntentService(Audio144216_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
			// Idling after each intent lets its replies land, and any intent it starts joins the
			// queue being drained.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String showTrackInfo(int index) {
		// The item's id is the row index of the track being asked about.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return (message != null) ? message.getText().toString() : "";
	}

	@Test
	public void opensAndListsItsTracks() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		TextView title = list.getChildAt(0).findViewById(android.R.id.text1);
		assertEquals("Evening chime low", title.getText().toString());
		// The playlist file in the files folder shows that the playlist manager ran and saved its
		// list.
		assertTrue(new File(activity.getFilesDir(), "Audio144216_playlist.json").exists());
	}

	@Test
	public void playsATappedTrack() {
		// Every source reports 400 ms, enough for the player to prepare and start the tapped
		// track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(1).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Evening chime high", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void showsAnAssetTracksInfo() {
		// Every file-descriptor source maps to the key "asset", so the tags added under it answer
		// for whichever asset the retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening");
		String info = showTrackInfo(0);
		assertTrue(info, info.startsWith("File: chime_low.wav\nTitle: Chime\nArtist: Reciter\nAlbum: Evening\n"));
	}

	@Test
	public void showsALiveStreamsStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 47822), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,7,32,2,128,Surah Al-Fatiha</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			// Row 2 is the stream; the expected title joins the entry's name with the last field
			// of the page served above.
			assertTrue(showTrackInfo(2).contains("Title: Evening stream - Surah Al-Fatiha\n"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStreamWithoutStatusIsNotAskedAgain() {
		// With no server answering, the first lookup fails and a toast says so. The second lookup
		// still shows the entry's own title.
		showTrackInfo(2);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertTrue(showTrackInfo(2).contains("Title: Evening stream\n"));
	}
}
