/*
 * Drives AudioService through the Audio144194 screen the way Android would. setUp creates the
 * service, registers its binder for the screen's bind and makes every media source last 5000 ms,
 * failing at 1000 ms while failing is set. open stores the repeat mode in the screen's preferences
 * and builds the screen; tap and click press views. run hands each intent started for AudioService
 * to onStartCommand and then moves the main looper's clock on. Tests compare the service's state,
 * position and current item with the title and times the screen shows.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Playback through AudioService as an audio screen binds and starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    /**
     * Kept so that tearDown destroys the very service the screen was bound to.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Audio144194 activity;
    /** Every track lasts 5 s; an error at 1 s when set. */
    private boolean failing;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: Robolectric's player plays what it is told it holds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // 5000 ms long, with no preparation delay.
            MediaInfo info = new MediaInfo(5000, 0);
            if (failing) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The screen's bindService gets this binder, so the screen and the test both act on one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void open(String repeatMode) {
        // commit writes at once, so the mode is stored before the screen is built on the next
        // line.
        app.getSharedPreferences("com.mivebex.hifd.quran.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", repeatMode).commit();
        activity = Robolectric.buildActivity(Audio144194.class).setup().get();
        run(Duration.ZERO);
    }

    /** Hands the intents the screen started to the service, as Android would, and lets time pass. */
    private void run(Duration time) {
        // Idling first runs posted click work, which may start services, before the started
        // intents are drained.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only AudioService intents are delivered; starts meant for other services are taken
            // off the list and dropped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        // idleFor moves the clock, so Robolectric's player advances its position and scheduled
        // completions and errors fire.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The holder exists only for a row laid out by setup, so the row must be on the list's
        // screen.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        run(Duration.ZERO);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run(Duration.ZERO);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysWithTitleAndTimes() {
        open("OFF");
        tap(1);
        // After 2100 of 5000 ms the times read 0:02 of 0:05, in minutes and seconds.
        run(Duration.ofMillis(2100));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Noon tone B", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseKeepsThePlaceAndPlayResumes() {
        open("OFF");
        tap(0);
        run(Duration.ofMillis(2000));
        click(R.id.pause);
        // Read straight after the pause; two more seconds must leave it unchanged.
        int position = service.getPosition();
        run(Duration.ofMillis(2000));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming carries on from the paused place, within half a second, instead of starting
        // over.
        assertTrue(service.getPosition() - position < 500);
        assertEquals("Noon tone A", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        open("OFF");
        tap(1);
        // The list holds Noon tone A, Noon tone B and Noon remote tone; from row 1 the first next
        // reaches the remote tone.
        click(R.id.next);
        click(R.id.next);
        // Past the last track nothing repeats, so the last one goes on.
        assertEquals("Noon remote tone", service.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Noon tone A", service.getCurrentItem().title);
        // With repeat off, previous on the first track stays on it.
        click(R.id.prev);
        assertEquals("Noon tone A", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, previous from the first track wraps to the last and next from the last
        // wraps back to the first.
        click(R.id.prev);
        assertEquals("Noon remote tone", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Noon tone A", service.getCurrentItem().title);

        // Shuffled, next goes through every track of the play order once and wraps round it.
        click(R.id.indicator_shuffle);
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            click(R.id.next);
            played.add(service.getCurrentItem().title);
        }
        assertEquals(3, played.size());
        // Three steps over three tracks, starting from Noon tone A, end on it again.
        assertEquals("Noon tone A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void trackEndGoesOnAsTheRepeatModeSays() {
        open("ONE_TRACK");
        tap(1);
        // 5100 ms passes the end of the 5000 ms track; ONE_TRACK starts Noon tone B again.
        run(Duration.ofMillis(5100));
        assertEquals("Noon tone B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The replayed track ends within these 5000 ms, and with repeat off playback moves to the
        // next row.
        run(Duration.ofMillis(5000));
        assertEquals("Noon remote tone", service.getCurrentItem().title);
        assertEquals("Noon remote tone", text(R.id.track_title));
        // The remote tone is the last track, so its end stops playback and the time resets to
        // 0:00.
        run(Duration.ofMillis(5000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void failingTrackReportsError() {
        failing = true;
        open("OFF");
        tap(0);
        // The error scheduled at 1000 ms has fired by 1500 ms; the screen's title line then shows
        // the error string with the track's title.
        run(Duration.ofMillis(1500));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(app.getString(R.string.audio_error_playing, "Noon tone A"), text(R.id.track_title));
    }

    @Test
    public void failingRemoteTrackIsTriedOnceMore() {
        failing = true;
        // A one-item playlist with a REMOTE track, started by a play intent sent straight to the
        // service with no screen involved.
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem("Remote", "", "http://localhost/remote.mp3", AudioItem.TrackType.REMOTE));
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        // By 1500 ms the first failure at 1000 ms has been followed by one new attempt, which is
        // playing and streaming.
        run(Duration.ofMillis(1500));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isStreaming());
        // The new attempt fails too; with retryCount at 1 the service gives up and stops.
        run(Duration.ofMillis(1500));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, service.retryCount);
    }

    @Test
    public void playRequestAfterDownloadLoadsThePlaylistFirst() {
        Intent load = new Intent(app, Audio144194_PlaylistManager.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio144194/playlist_3")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // Nothing has loaded a playlist with this id yet; the service answers by sending the load
        // intent, so the next service started is the manager.
        service.onStartCommand(play, 0, 1);
        assertEquals(Audio144194_PlaylistManager.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // What the manager does once it has read the saved playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The path is set to the id named in the play request.
        expander.path = "Audio144194/playlist_3";
        AudioService.onPlaylistLoaded(expander.fromResources(app, R.array.Audio144194_track_files,
                R.array.Audio144194_track_titles, R.array.Audio144194_track_descriptions,
                R.array.Audio144194_track_types).build());
        // Once the playlist arrives and the looper idles, the pending request plays its index 1,
        // Noon tone B.
        run(Duration.ZERO);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Noon tone B", service.getNowPlayingText());
    }
}
