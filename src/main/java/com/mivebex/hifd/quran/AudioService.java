/*
 * Plays a playlist's tracks through one MediaPlayer, which is released and created again for every
 * track. State goes from Stopped to Preparing, then between Playing and Paused, and onPrepared,
 * onCompletion and onError move it along. A PLAY for a playlist the service does not hold waits in
 * the pending fields until a playlist manager's worker thread hands the playlist over. The hooks
 * post it to the main thread, where onPlaylistReady starts the track. While Playing,
 * positionUpdater broadcasts the position once a second.
 */
package com.mivebex.hifd.quran;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that an audio screen hands it. The screens bind to it for the
 * getters and send it the play, pause, stop, previous and next actions; it answers with local
 * broadcasts (category DEFAULT) of its state, position, now-playing text and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    public static final String ACTION_START = "com.mivebex.hifd.quran.audio.action.START";
    public static final String ACTION_PLAY = "com.mivebex.hifd.quran.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivebex.hifd.quran.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivebex.hifd.quran.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivebex.hifd.quran.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivebex.hifd.quran.audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = "com.mivebex.hifd.quran.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivebex.hifd.quran.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivebex.hifd.quran.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivebex.hifd.quran.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.mivebex.hifd.quran.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivebex.hifd.quran.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivebex.hifd.quran.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivebex.hifd.quran.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivebex.hifd.quran.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.mivebex.hifd.quran.extra.TITLE";
    public static final String EXTRA_STATE = "com.mivebex.hifd.quran.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivebex.hifd.quran.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivebex.hifd.quran.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivebex.hifd.quran.extra.ERROR_MESSAGE";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /**
     * Errors of the current track that were answered by preparing it again. The screens set it to
     * 0 whenever they hand over a playlist or act on the player.
     */
    public int retryCount;

    /**
     * Set by a passing loss of audio focus or by setAutoResume, and cleared when a later gain
     * resumes a paused track.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * setState copies this value into playlist.playerState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Kept from the last intent that carried the extra and sent with every state broadcast.
     */
    private int playerType;

    /** A PLAY request that waits for its playlist to be loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * Only pendingPlaylistId tells whether a request is waiting; this index means something only
     * while it is non-null.
     */
    private int pendingTrackIndex = -1;
    /** The now-playing text from before the waiting request showed its title. */
    private String textBeforePending;

    /**
     * Hears the waiting request's playlist manager. A playlist that was not on file is rebuilt by
     * its screen, and onPlaylistExpanded then starts the track.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing plays until the list is rebuilt, and nothing at all after an error.
            setNowPlayingText(textBeforePending);
            // PLAYLIST_NOT_LOADED keeps the request waiting so that a later expansion can start
            // it. ERROR ends it.
            if (intent.getAction().endsWith(".ERROR")) {
                endPending();
            }
        }
    };

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable posts itself again only while Playing, so any other state ends the loop
            // at its next run.
            if (state == PlaybackState.Playing) {
                sendPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker thread once a playlist has been read.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist has been expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Posting to the main looper puts onPlaylistReady on the same thread as onStartCommand, so the
     * pending fields are touched from one thread only. A delivery when no service is running is
     * dropped.
     */
    private static void deliverPlaylist(final Playlist delivered) {
        final AudioService service = instance;
        if (service != null && delivered != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(delivered);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runnables are posted to the main thread whatever thread posts them.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Every intent may update playerType. One without the extra keeps the old value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // The request waits only when it names a playlist, carries a load intent, and the
                // service holds no playlist or one with a different id. Otherwise it plays from
                // the playlist already held.
                if (playlistId != null && loadIntent != null
                        && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Sent after a download, when no screen may hold the playlist: its manager
                    // loads or rebuilds it, and onPlaylistLoaded or onPlaylistExpanded starts the track.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    textBeforePending = nowPlayingText;
                    // The receiver is registered only while a request waits.
                    String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(prefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Unregistering first means a newer waiting request replaces the older filter
                    // instead of adding a second registration.
                    broadcastManager.unregisterReceiver(managerReceiver);
                    broadcastManager.registerReceiver(managerReceiver, filter);
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        setNowPlayingText(title);
                    }
                    sendPendingLoad(loadIntent);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // -1 means there is no next track, and whatever is playing goes on.
                int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1;
                if (index != -1) {
                    startTrack(index);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                int index = (playlist != null) ? playlist.previous() : -1;
                if (index != -1) {
                    startTrack(index);
                }
            }
        }
        // START_NOT_STICKY means a killed service is not restarted just to get a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        broadcastManager.unregisterReceiver(managerReceiver);
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    private void onPlaylistReady(Playlist ready) {
        // A delivery of another playlist, or one whose size no longer covers the index, is
        // ignored, and the request keeps waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(ready.id)
                && ready.isValidIndex(pendingTrackIndex)) {
            endPending();
            setPlaylist(ready);
            startTrack(pendingTrackIndex);
        }
    }

    private void sendPendingLoad(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            setNowPlayingText(textBeforePending);
            endPending();
            sendError(getString(R.string.audio_error_loading_playlist));
        }
    }

    private void endPending() {
        pendingPlaylistId = null;
        broadcastManager.unregisterReceiver(managerReceiver);
    }

    /**
     * Resumes the paused track when index names it; otherwise starts the track at index, or at the
     * playlist's current track when index is not valid.
     */
    private void play(int index) {
        // With no playlist, or an empty one, PLAY does nothing and sends no broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // With index -1 and a current index of 3, track 3 plays. When the current index is not
            // valid either, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming is only for a paused player on the same item. In every other case the track is
        // prepared again from the start.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released before the new one is created, so only one player ever holds
        // a source.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The title and TRACK_CHANGED go out before preparation, so screens update while the track
        // is still loading.
        setNowPlayingText((currentItem.title != null) ? currentItem.title : "");
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                // Asset tracks are relative to the playlist folder.
                String path = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd);
                afd.close();
            } else {
                // A downloaded copy is preferred over the network, and streaming stays false for
                // it.
                String cachedPath = getCachedPath(currentItem.uri);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(currentItem.uri);
                    streaming = true;
                }
            }
            // Preparing is broadcast before prepareAsync. onPrepared then calls resume, which
            // moves the state to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so an unsupported source or a missing asset ends in
            // fail() and an ERROR broadcast.
            fail();
        }
    }

    /**
     * The downloaded copy of a remote track, when the shared download cache has one on disk.
     */
    private String getCachedPath(String uri) {
        // Always looks in the cache registered as "audio_cache.dat", whichever cache file a screen
        // has selected.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.hasFile(uri)) {
            File file = new File(cache.getFilePath(uri));
            if (file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    private void resume() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // post, not postDelayed, so the first position goes out at once.
        handler.post(positionUpdater);
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            sendPosition();
        }
    }

    /**
     * Stopping also releases audio focus and ends the whole service.
     */
    private void stop() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** A track that cannot be played stops the player and is reported with ERROR. */
    private void fail() {
        // The title is read before stop, and the message is built from it afterwards.
        String title = (currentItem != null && currentItem.title != null) ? currentItem.title : "";
        stop();
        sendError(getString(R.string.audio_error_playing, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.next goes on as the repeat mode says, and gives -1 after the last track.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index != -1) {
            startTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A remote source gets one more try, as a dropped connection may come back.
        if (retryCount < 1 && !currentItem.isAsset() && playlist != null) {
            retryCount++;
            startTrack(playlist.getCurrentIndex());
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlaybackState.Paused) {
                autoResume = false;
                resume();
            }
        } else if (state == PlaybackState.Playing) {
            // A passing loss (a call, a notification) resumes on regain; a lasting one does not.
            pause();
            // AUDIOFOCUS_LOSS sets autoResume to false. Transient losses, including the one that
            // allows ducking, set it to true, and all of them pause.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state so holders of the playlist can read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** The track being played, paused or last played; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while a track is prepared, that is playing or paused. */
    public boolean hasTrack() {
        // False while Preparing, so getDuration and getPosition return -1 until onPrepared has
        // run.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Without a prepared track the seek is dropped and no position is broadcast.
     */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            sendPosition();
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from a remote address rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is not stored anywhere.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track paused by a passing loss of audio focus starts again when focus returns. */
    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    /**
     * These getters return the action constants, so screens can build intents for the service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
