/*
 * Runs one audio playlist screen: a track list, a seek bar, transport, shuffle and repeat
 * controls, and per-track context actions. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop undoes all of it, so playback state reaches
 * the screen only while the activity is started. The playlist comes from
 * Audio144194_PlaylistManager, which is driven by LOAD, EXPAND and SAVE intents and answers with
 * broadcasts, or is built from resource arrays. Most controls act on the service only while
 * isPlaylistActive finds the service holding this playlist, and otherwise change just the local
 * playlist.
 */
package com.mivebex.hifd.quran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and, through PlaylistAdapter's two
 * listener interfaces, receives row taps and builds each row's context menu.
 */
public class Audio144194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.FeatureChecker parentChecker = new AndromoActivity.FeatureChecker();

    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1; it becomes the
     * background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when no title view is found. Several handlers
     * compare it with the no_track string to decide whether a real title may be replaced, and it
     * is saved under "StatusText" so a restart restores the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after onStop has unbound; nearly every caller checks it for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds bindService's return value from onStart and becomes true again on connect; onStop
     * unbinds only when it is set, then clears it.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Created in onCreate before onStart runs; every receiver registers against it in onStart and
     * is unregistered from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one task is kept: syncCache cancels the previous one before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, onPrepareDialog posts a scroll to it, and showTrackInfo resets it to 0
     * so a newly shown track starts at the top.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what the track info dialog shows. setTrackInfoFields fills them,
     * onSaveInstanceState and onCreate carry them over a restart, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line block of stream server figures built by setTrackInfoFields, or empty when no
     * download result was given.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched for dialog 3. The context menu sets it, onPrepareDialog
     * starts the fetch from it, and showTrackInfo, the progress dialog's cancel and onDestroy
     * clear it; it is saved as "GettingTrackInfo" so a restart can resume the fetch.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    ProgressTask detailsTask;

    /**
     * Compared by isNotKnownBad; volatile so a write made on another thread is seen by the UI
     * thread. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the resource arrays describe an expandable playlist. Then the playlist travels
     * through the manager service: onStop saves it, onRestart reloads or re-expands it, and the
     * value is kept across restarts under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * When true and no autoPlayTrack is waiting, track 0 starts as soon as both the playlist and
     * the service are present; it is cleared once that point is reached.
     */
    private boolean pendingRefresh;

    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu, kept only when needRefreshAction is true; the refresh
     * animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu then starts it. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. While true,
     * onSaveInstanceState records the dialog's scroll position and onCreate asks for the playlist
     * with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. onServiceConnected replaces it with the service's own
     * instance when the two are isSameAs, so the list and the service then share current index and
     * state.
     */
    private Playlist playlist;

    private AudioCacheControl cacheObserver;

    /**
     * The view fields are found lazily on first use. onStop clears seekBar and trackTitleView so
     * they are looked up again after a restart, and playTrack clears trackTitleView too.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 until onCreate asks DeviceUtils; the share actions use it to get the app name for the
     * default share text.
     */
    int themeId = -1;

    /**
     * Request code of a sound action that is waiting on a permission: 1 ringtone, 2 notification,
     * 3 alarm, -1 none. It survives the rationale dialog, the system settings screen and the
     * permission request, and is reset after each attempt ends.
     */
    private int pendingPermissionCode = -1;

    /**
     * Playlist row the waiting sound action applies to, or -1; paired with pendingPermissionCode
     * and reset with it.
     */
    private int pendingPermissionTrack = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created on the first showToast and reused after, so a new message replaces the text of the
     * shown one instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * applyThemeColors overwrites both colours. The play, pause, prev and next icons and the time
     * labels take accentColor, and the shuffle and repeat icons take accentColor when their mode
     * is on and secondaryColor when it is off.
     */
    private int accentColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * onServiceConnected sets it; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind twice while a
     * bind is still pending, and onStop unbinds even if the connection never arrived.
     */
    private boolean bindingRequested = false;

    /**
     * These four flags gate both the entries onCreateTrackContextMenu adds and the handling of
     * those entries in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When true the share item is pinned to the action bar with its icon; when false it is removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Blink phase of the current-time label; flipped on each blink tick.
     */
    private boolean timeHidden = false;

    /**
     * Created with the activity on the main thread, so Runnables posted to it from background
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is used once, by
     * whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; what get() returns may be null, which
            // the checks below allow for.
            Audio144194.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio144194.this.serviceBound = true;
            // Runs before the playlist checks below so the seek bar, times and title reflect the
            // service straight away.
            Audio144194.this.refreshPlaybackUi();
            if (Audio144194.this.audioService != null && Audio144194.this.isPlaylistActive() && Audio144194.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio144194.this.startBlinking();
            }
            // Both must be present to reconcile. If the service holds a non-empty playlist that is
            // isSameAs this one, its instance is adopted and given to the adapter; if it holds a
            // different non-empty one, neither side is touched; if it holds none or an empty one,
            // this playlist is handed over.
            if (Audio144194.this.playlist != null && Audio144194.this.audioService != null) {
                Playlist servicePlaylist = Audio144194.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio144194.this.playlist.isSameAs(servicePlaylist)) {
                        Audio144194.this.playlist = servicePlaylist;
                        // retryCount is reset and auto resume switched off on this hand-over, as
                        // in the other places that give the service a playlist.
                        Audio144194.this.audioService.retryCount = 0;
                        Audio144194.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio144194.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio144194.this.audioService.setPlaylist(Audio144194.this.playlist);
                    Audio144194.this.audioService.retryCount = 0;
                    Audio144194.this.audioService.setAutoResume(false);
                }
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays; if the service is playing any playlist nothing starts. Either way the
                // request is consumed.
                if (Audio144194.this.autoPlayTrack >= 0) {
                    // As in refreshPlaylistView, playback of another playlist is not interrupted.
                    if (Audio144194.this.audioService.isStopped() || Audio144194.this.audioService.isPaused() && !Audio144194.this.playlist.isSameAs(Audio144194.this.audioService.getPlaylist())) {
                        Audio144194.this.playTrack(Audio144194.this.autoPlayTrack);
                    }
                    Audio144194.this.autoPlayTrack = -1;
                    Audio144194.this.pendingRefresh = false;
                } else if (Audio144194.this.pendingRefresh) {
                    Audio144194.this.playTrack(0);
                    Audio144194.this.pendingRefresh = false;
                }
            }
            // Runs last because the mode getters fall back to the playlist and the service just
            // settled above.
            Audio144194.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio144194.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder type as the audio service.
            Audio144194.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio144194.this.cacheServiceBound = true;
            // selectFile comes before load, and both file names are fixed strings; syncCache then
            // updates the rows once the cache is loaded.
            Audio144194.this.audioCacheService.selectFile("audio_cache.dat");
            Audio144194.this.audioCacheService.load("Audio144194_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio144194.this.cacheServiceBound = false;
            // Dropping the observer along with the flag leaves nothing pointing at the lost
            // service.
            Audio144194.this.cacheObserver = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so early ticks may find no view
            // and do nothing; otherwise each tick shows the label if it was hidden, hides it if it
            // was shown, and flips timeHidden.
            if (Audio144194.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio144194.this.timeHidden) {
                    view = Audio144194.this.currentTimeView;
                    // INVISIBLE keeps the label's space, so the row does not shift while it blinks.
                    visibility = View.VISIBLE;
                } else {
                    view = Audio144194.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio144194.this.timeHidden = !Audio144194.this.timeHidden;
            }
        }
    });

    /**
     * Shows the service's position once a second. It posts itself again only while the service
     * reports playing, so pausing or stopping ends the loop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio144194.this.audioService != null) {
                if (Audio144194.this.seekBar != null) {
                    int position = Audio144194.this.audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        Audio144194.this.seekBar.setProgress(position);
                        Audio144194.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio144194.this.seekBar.setProgress(position);
                        Audio144194.this.setCurrentTimeText("0:00");
                    }
                    if (Audio144194.this.audioService.isPlaying()) {
                        Audio144194.this.seekBar.postDelayed(Audio144194.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** A track's cache state changed, or the cache file was loaded: the rows show it. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status broadcast (the filter comes from AudioCacheService.statusFilter)
            // redraws the rows and starts a fresh sync.
            syncCache();
        }
    }

    /** Redraws the rows and starts the cache sync task anew. */
    private void syncCache() {
        // The first redraw shows the cache service's states at once; the task may then correct
        // states in the background and redraw again when it finishes.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (this.cacheSyncTask != null) {
            // cancel(true) lets the old task stop at its next isCancelled check and keeps its
            // onPostExecute from redrawing.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the playlist and both services through
        // this field.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so another screen's
            // playback does not change this one.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivebex.hifd.quran.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must name a PlaybackState constant; valueOf throws on any other text.
                String state = intent.getStringExtra("com.mivebex.hifd.quran.extra.STATE");
                intent.getIntExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: its title is shown, the pause button replaces play,
                    // blinking stops and the position returns to 0.
                    case Preparing:
                        if (Audio144194.this.audioService != null) {
                            Audio144194.this.setTrackTitle(Audio144194.this.audioService.getNowPlayingText());
                        }
                        Audio144194.this.updatePlayPauseButtons(true);
                        Audio144194.this.stopBlinking();
                        if (Audio144194.this.seekBar != null) {
                            Audio144194.this.seekBar.setProgress(0);
                        }
                        Audio144194.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio144194.this.resetSeekBar();
                        Audio144194.this.updatePlayPauseButtons(false);
                        Audio144194.this.stopBlinking();
                        // The title is blanked unless it already shows the no_track text, which is
                        // left as it is.
                        if (Audio144194.this.statusText != null && !Audio144194.this.statusText.equals(Audio144194.this.getString(R.string.no_track))) {
                            Audio144194.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek bar's maximum to the new duration and
                        // restarts the once-a-second position updater.
                        Audio144194.this.refreshPlaybackUi();
                        Audio144194.this.updatePlayPauseButtons(true);
                        Audio144194.this.stopBlinking();
                        break;
                    case Paused:
                        Audio144194.this.updatePlayPauseButtons(false);
                        // The current time blinks for as long as playback is paused; every other
                        // state stops it.
                        Audio144194.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws the rows so each row's playing or paused look follows the new state.
                RecyclerView.Adapter adapter = Audio144194.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio144194.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivebex.hifd.quran.extra.SEEK_POSITION", 0);
                    Audio144194.this.seekBar.setProgress(position);
                    Audio144194.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or absent text becomes the no_track string. Non-empty text is blanked when
                // the service is stopped and the title is not already no_track. Example: stopped,
                // title "Track A", new text "Track B" gives an empty title.
                String title = intent.getStringExtra("com.mivebex.hifd.quran.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = Audio144194.this.getString(R.string.no_track);
                } else if (!(Audio144194.this.audioService == null || Audio144194.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio144194.this.statusText == null || Audio144194.this.statusText.equals(Audio144194.this.getString(R.string.no_track)))) {
                    title = "";
                }
                Audio144194.this.setTrackTitle(title);
            } else if ("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                if ("com.mivebex.hifd.quran.broadcast.ERROR".equals(action)) {
                    // A message in the extra replaces the title; an error with no message leaves
                    // the title as it was.
                    String errorString = intent.getStringExtra("com.mivebex.hifd.quran.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        Audio144194.this.setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true and is cleared when the service is unbound or holds a different
            // playlist.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service is bound and holds either no playlist or the
                // same one. A different playlist in the service is never replaced from here.
                if (Audio144194.this.audioService == null || Audio144194.this.audioService.getPlaylist() != null && !Audio144194.this.audioService.getPlaylist().isSameAs(Audio144194.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before this.playlist is replaced, because when preferences
                // are unavailable the getters fall back to the current playlist, which carries the
                // old modes onto the loaded one.
                Playlist.RepeatMode repeatMode = Audio144194.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio144194.this.getShuffleMode();
                // The manager hands the loaded playlist over through a static slot rather than in
                // the broadcast.
                Playlist currentPlaylist = Audio144194_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio144194.this.playlist = currentPlaylist;
                    Audio144194.this.playlist.repeatMode = repeatMode;
                    Audio144194.this.playlist.shuffleMode = shuffleMode;
                    // updatePlaybackPlaylist keeps the service's current track selected in the new
                    // instance; the second hand-over below runs only when updateService allows it.
                    Audio144194.this.updatePlaybackPlaylist(Audio144194.this.playlist);
                    Audio144194.this.refreshPlaylistView();
                    Audio144194.this.updateModeIcons();
                    // A loaded playlist is written back through the manager straight away; after
                    // expansion the manager is asked to save by the SAVE_AFTER_EXPANDING extra
                    // instead.
                    Audio144194.this.savePlaylist();
                    if (updateService) {
                        Audio144194.this.audioService.setPlaylist(Audio144194.this.playlist);
                        Audio144194.this.audioService.retryCount = 0;
                    }
                    Audio144194.this.refreshPlaybackUi();
                    if (Audio144194.this.audioService != null && Audio144194.this.isPlaylistActive() && Audio144194.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio144194.this.startBlinking();
                    }
                }
            } else if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is built again from the resource
                // arrays.
                Audio144194.this.expandPlaylist();
            } else if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio144194.this.audioService == null || Audio144194.this.audioService.getPlaylist() != null && !Audio144194.this.audioService.getPlaylist().isSameAs(Audio144194.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio144194.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio144194.this.getShuffleMode();
                Playlist currentPlaylist = Audio144194_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio144194.this.playlist = currentPlaylist;
                    Audio144194.this.playlist.repeatMode = repeatMode;
                    Audio144194.this.playlist.shuffleMode = shuffleMode;
                    Audio144194.this.updatePlaybackPlaylist(Audio144194.this.playlist);
                    Audio144194.this.refreshPlaylistView();
                    Audio144194.this.updateModeIcons();
                    if (updateService) {
                        Audio144194.this.audioService.setPlaylist(Audio144194.this.playlist);
                        Audio144194.this.audioService.retryCount = 0;
                    }
                }
                // Stops the animation even when the manager had no playlist to give.
                Audio144194.this.stopRefreshAnimation();
            } else if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only ERROR_EXPANDING has an effect, stopping the refresh animation;
                        // other statuses are ignored. The status must name a PlaylistStatus
                        // constant or valueOf throws.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio144194.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivebex.hifd.quran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns a Boolean telling whether any cache state changed, and
     * onPostExecute redraws on true.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio144194 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled task does not redraw, so only the newest task from syncCache updates the
            // rows.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist's items in line with the files and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the background thread; the loops below read
            // activity.playlist again on each step.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // canRead decides whether existing files are trusted; canDownload decides whether
                // queued items are sent to download.
                boolean canRead = ConnectivityUtils.canReadCache();
                boolean canDownload = ConnectivityUtils.canDownload();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and the playback states below are not
                    // written.
                    boolean active = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Per item with a cache entry: downloaded flag set but file not
                            // readable clears the flag; state DOWNLOADED with the flag clear sets
                            // the flag if the file exists, else resets the state to NONE. Example:
                            // a downloaded item whose file was deleted ends with the flag false.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(canRead && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (canRead && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // A QUEUED item is sent to download when downloads are allowed,
                                // but only if cacheable and not a live stream; a PLAYING or
                                // STREAMING item that is not the service's current item is set to
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; these writes count as changes each run, so a playing or
                            // paused track redraws the rows after every sync.
                            if (active && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemState(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states stay as
                    // stored.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (canRead && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The file is still readable, so nothing changes for this
                                        // item.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }
    }

    /**
     * Builds share text. With a title, any artist, album and year are added in brackets in that
     * order, joined by ", ". Example: title "T", album "B", year "Y" gives "T (B, Y)". A shareable
     * uri is appended after a space. Without a title the uri alone is used. The result is always
     * passed through the listening_to string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // With an empty title there is no leading space before the uri.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the code and row first so they survive the dialogs. If storage write permission is
     * not yet granted, either a rationale dialog asks first or the system request starts at once,
     * and the answer comes back to onRequestPermissionsResult. With the permission held, the sound
     * is set now.
     */
    private void setAudioWithPermission(int requestCode, int position) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio144194.this.pendingPermissionCode = -1;
                                Audio144194.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Same value as requestCode, read from the field because this runs
                                // later from the dialog.
                                ActivityCompat.requestPermissions(Audio144194.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio144194.this.pendingPermissionCode);
                                return;
                            default:
                                Audio144194.this.pendingPermissionCode = -1;
                                Audio144194.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio144194.this.pendingPermissionCode = -1;
                        Audio144194.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing
        // but reset the pending fields.
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds, sent to the playlist manager along with the saved file
     * name.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.LOAD", null, this, Audio144194_PlaylistManager.class);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", "Audio144194_playlist.json");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for the dialog. A download result other than
     * DownloadResult.empty() adds the stream title two line breaks below the item title and a
     * five-line block: online status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are always blanked, which hides those sections.
     */
    private void setTrackInfoFields(AudioItem audioItem, DownloadResult downloadResult) {
        String shoutcastInfo;
        // The check is by reference, so only the very DownloadResult.empty() value counts as no
        // result.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String line = System.getProperty("line.separator");
            this.trackInfoTitle = downloadResult.getStreamTitle().length() > 0 ? audioItem.title + line + line + downloadResult.getStreamTitle() : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(line)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))).append(line)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))).append(line)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch fields at once so a later save does not restart the fetch, then posts the
     * rest to the main thread: the progress dialog is removed, the fields filled, the scroll reset
     * and the info dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.detailsTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio144194.this.removeDialog(3);
                    Audio144194.this.setTrackInfoFields(audioItem, downloadResult);
                    Audio144194.this.trackInfoScrollY = 0;
                    Audio144194.this.showingTrackInfo = true;
                    Audio144194.this.showDialog(2);
                    // The analytics label depends on whether the uri matches lastBadStreamUrl.
                    Analytics.logEvent("Audio", "Show Track Info", Audio144194.this.isNotKnownBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 no runtime grant is needed, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; dismissing
     * with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * First step for a sound action when settings cannot be written: on OK the system screen opens
     * with request code 50, and onActivityResult resumes the action if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio144194.this.pendingPermissionCode = -1;
                        Audio144194.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open for this app.
                        intent.setData(Uri.parse("package:com.mivebex.hifd.quran"));
                        Audio144194.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio144194.this.pendingPermissionCode = -1;
                        Audio144194.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio144194.this.pendingPermissionCode = -1;
                Audio144194.this.pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the track that is playing current.
    private void updatePlaybackPlaylist(Playlist playlist) {
        // Needs both a service and a playlist, otherwise nothing happens. With no service playlist
        // the new one is simply handed over.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // If the service already holds an equal playlist the index is left alone. If it
                // holds one that is not isSameAs the new one, the method returns and the other
                // playlist keeps playing.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Keeps the service's index when its item there is the service's current item;
                    // otherwise the current item is searched in the new playlist, first as an item
                    // and then by uri. Example: current item "b.mp3" now at row 4 gives index 4. A
                    // miss gives -1 and the index is left unchanged.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = playlist.indexOf(currentItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The player state is copied so saveListPosition stores what the service is doing.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores it under
     * "REPEAT_MODE" with commit, which writes synchronously. The options menu passes null, so no
     * toast appears from there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain
     * icon; OFF ends tinted with secondaryColor and the other two with accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only switches the tint to accentColor; SEQUENTIAL and
     * any other value reset the icon and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while playing and this playlist is
        // the service's, play otherwise.
        boolean showPause = isPlaying && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the path
     * the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNotKnownBad(String url) {
        // Null URIs count as bad; otherwise only the URI held in lastBadStreamUrl does.
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * A colour of -1 means take the primary colour of the toolbar theme; if no toolbar theme is
     * set, accentColor keeps its previous value. secondaryColor is then derived from accentColor
     * through the same theme, or equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        // The play, pause, prev and next icons, the title and both time labels use the accent
        // colour; shuffle and repeat start in the secondary colour until updateModeIcons recolours
        // them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, item at a valid row, not a live
     * stream, and for the ringtone type a telephony device. Each failure shows its own long toast.
     * On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The current index is set even when nothing plays. Playback starts only if the adapter has an
     * item at position and the service is known.
     */
    private void playTrack(int position) {
        // The index changes even when playback does not start, so the list still marks the chosen
        // row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            // The service is started with a play intent carrying the row; a started service keeps
            // running when the activity later unbinds.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            this.trackTitleView = null;
            // While unbound, the bind's onServiceConnected refreshes the controls; when bound they
            // are refreshed here.
            if (!this.serviceBound) {
                this.bindingRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores a freshly built playlist carrying this screen's path, modes and owner in the
     * manager's static slot, then asks the manager to expand the track resource arrays into it and
     * save the result. The refresh animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING
     * error, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144194_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio144194/playlist_3";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio144194_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144194_track_files);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144194_track_titles);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144194_track_descriptions);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144194_track_types);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", "Audio144194_playlist.json");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio144194));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        syncCache();
        // The row saved by saveListPosition is scrolled to again after the adapter changes.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Same autoplay rule as onServiceConnected: play when the service is stopped, or
            // paused on a different playlist. Example: service paused on this very playlist means
            // the pause is kept and nothing starts.
            if (this.autoPlayTrack >= 0) {
                boolean active = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !active) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing is waiting, and pendingRefresh is left as it
                // is.
                if (!this.pendingRefresh) {
                    return;
                }
                boolean active = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !active) {
                    playTrack(0);
                }
            }
            this.pendingRefresh = false;
        }
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to OFF when the key is absent, so this returns null only without
            // preferences; a stored name that is not a RepeatMode makes valueOf throw.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named file, apart from the per-activity file used
        // for the list position.
        return getSharedPreferences("com.mivebex.hifd.quran.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup so it is saved with the instance state even
        // while no view exists.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        // getPreferences(Context.MODE_PRIVATE) is the private file of this activity class. listIndex defaults to the
        // top row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void saveListPosition() {
        SharedPreferences.Editor editor;
        if (this.layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, along with the playlist's
            // player state and current index; commit writes synchronously.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null && (editor = preferences.edit()) != null) {
                editor.putInt("listIndex", index);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The time label is reset even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Reads both modes through the getters, so stored preferences, when readable, decide the
     * icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the mode on this playlist and, for SHUFFLE, reorders it. The service's playlist also
     * gets the mode, but is shuffled separately only when sharesOrderWith reports it does not
     * share order with this one. The mode is saved under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesOrderWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144194_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is answered by the shared checker for the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. Without the grant
        // the pending action is dropped; with it the action resumes through
        // setAudioWithPermission, which may still ask for storage permission.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingPermissionCode = -1;
                this.pendingPermissionTrack = -1;
            } else if (!(this.pendingPermissionCode == -1 || this.pendingPermissionTrack == -1)) {
                setAudioWithPermission(this.pendingPermissionCode, this.pendingPermissionTrack);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands this playlist to the service and plays its current index, or row 0 without a
            // playlist; nothing happens while unbound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio144194");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With this playlist in the service, previous and next go to the service;
                // otherwise only the local index moves and the rows redraw to show it.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Every entry added by onCreateTrackContextMenu uses the row position as its item id, so
     * itemId is a playlist index and the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 shows the progress dialog; its onPrepareDialog starts the info fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingTrackItem = selected;
                    showDialog(3);
                }
            }
        } else if (groupId == 1) {
            // Groups 1 to 3 first need the write-settings grant and then storage permission; the
            // code passed on (1, 2, 3) later selects ringtone, notification or alarm.
            if (this.ringtoneAllowed) {
                if (canWriteSettings()) {
                    setAudioWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
        } else if (groupId == 2) {
            if (this.notificationAllowed) {
                if (canWriteSettings()) {
                    setAudioWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
        } else if (groupId == 3) {
            if (this.alarmAllowed) {
                if (canWriteSettings()) {
                    setAudioWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
        } else if (groupId == 4) {
            if (this.shareAllowed) {
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String description = buildTrackDescription(audioItem);
                        // If the description comes back empty, the app name is shared in the
                        // listening_to string instead.
                        String shareText = description.length() == 0 ? getString(R.string.listening_to, DeviceUtils.getAppName(this, this.themeId)) : description;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (groupId == 19) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    // Uses the bound cache service when there is one, otherwise sends the same
                    // request to it as a DELETE intent; group 12 follows the same pattern for
                    // downloads.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.delete(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
        } else if (groupId == 15 || groupId == 14) {
            // Groups 14 and 15 both just play the row.
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio144194");
        } else if (groupId == 16) {
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service holds.
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (groupId == 17) {
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (groupId == 12) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if (groupId == 11) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Group 11 downloads a track and plays it once done. The play PendingIntent
                    // carries the row, playlist id, manager prefix, title and a second
                    // PendingIntent that reloads the saved playlist. Each PendingIntent gets its
                    // own IdGenerator request code, so the system does not treat them as the same
                    // PendingIntent.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent playIntent = new Intent("com.mivebex.hifd.quran.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_MANAGER_PREFIX", Audio144194_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio144194_PlaylistManager.createLoadIntent(this, "Audio144194_playlist.json");
                    playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (pendingIntent != null) {
                        if (this.audioCacheService != null) {
                            // With autoplay true the cache service is handed the play intent; the
                            // fallback intent carries the same values.
                            this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio144194");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == 13) {
            // Cancelling needs the bound service; there is no intent fallback here.
            if (this.playlist != null && this.audioCacheService != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if (groupId == 18) {
            // For the current track of the service's playlist it seeks to 0 and sets the cached
            // size to 0; for any other row only the size is reset, and only with the cache service
            // bound. Rows redraw only if something changed.
            if (this.audioService != null && this.playlist != null) {
                boolean changed = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Every group handled above reports the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio144194_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id.
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; if it yields none, the stub area is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used in many places without a null check, so the layout must provide
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = DeviceUtils.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog and title state after a restart; a pending fetch counts as
        // restoring track info as well.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // While the manager is loading or expanding, the result will arrive by broadcast, so no
        // new request is started here.
        if (!Audio144194_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144194_track_types, R.array.Audio144194_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 is 24 hours in milliseconds; 0 is passed when the info dialog is
                // showing or being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built directly from the four resource arrays, with
                // the saved modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio144194/playlist_3";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio144194_track_files, R.array.Audio144194_track_titles, R.array.Audio144194_track_descriptions, R.array.Audio144194_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // With a saved bundle the restored flags are kept; on a fresh start they are computed
            // from the resources.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144194_track_types, R.array.Audio144194_track_files);
            }
            if (Audio144194_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colours come from the toolbar theme here; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info
        // is fetched. They are built once here and filled in onPrepareDialog on each showing.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio144194.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio144194.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch, clears its fields and removes the dialog so
                        // the next showing builds a fresh one.
                        if (Audio144194.this.detailsTask != null) {
                            Audio144194.this.detailsTask.cancel(true);
                            Audio144194.this.detailsTask = null;
                            Audio144194.this.pendingTrackItem = null;
                            Audio144194.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; an animation requested before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.detailsTask != null) {
            this.detailsTask.cancel(true);
            this.detailsTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can restore it after
                // expansion.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio144194");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item falls through to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text: with a track in the service, its now-playing text in the
                // listening_to string plus any shareable uri; otherwise the description of the
                // playlist's current item; the app name when both give nothing.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, DeviceUtils.getAppName(this, this.themeId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items report unhandled, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track every time the activity leaves the
        // foreground.
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 (artist, album, year, stream figures, description) shows its
        // heading, line and text only when its string is non-empty, and hides all three otherwise.
        // An empty title shows the track_has_no_title text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the dialog's layout has sized the
                        // scroll view.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restores the scroll position saved with the instance state.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio144194.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that matches the item: ShoutcastInfoTask for live streams,
            // AssetDescriptorTask for assets, StreamInfoTask for other uris, each with a listener
            // built from this activity and the item.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A live stream whose URI equals lastBadStreamUrl skips the fetch and shows the dialog
                // with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNotKnownBad(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio144194ShoutcastInfoListener(this, item));
                        this.detailsTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener callback = new Audio144194TrackInfoReadyListener(this, item);
                // An asset path is the playlist folder plus "/" plus the uri, or the uri alone.
                // Example: folder "sura", uri "1.mp3" opens "sura/1.mp3".
                if (item.isAsset()) {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                    this.detailsTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.detailsTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio144194TrackInfoFallbackTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask uriTask = new StreamInfoTask(callback);
                this.detailsTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, an error task is posted and the failure logged.
            if (this.handler != null) {
                this.handler.post(new Audio144194TrackInfoErrorTask(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from the storage permission request; on a grant the sound is set for
        // the pending row, on a denial nothing happens. The pending fields are reset either way.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: a status of EXPANDED re-runs the expansion, SAVED reloads
        // the file with a 24-hour max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio144194_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that a configuration change is retaining state; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch item is saved only when one is pending, so its absence on restore means none.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!this.serviceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            Intent intent = new Intent("com.mivebex.hifd.quran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind is not unbound later.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so each start registers each one once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivebex.hifd.quran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivebex.hifd.quran.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivebex.hifd.quran.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, AudioCacheService.statusFilter());
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Shows the current service state at once; if the service is not yet known, the controls
        // show the no_track state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio144194_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindingRequested is included so a bind still waiting for its connection is also undone.
        if (this.serviceBound || this.bindingRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped views are found again on the next use; audioService itself stays set until
        // onDestroy.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
        // -1 means no toolbar colour. The controls keep their background, but the accent still
        // comes from primaryDarkColor.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static slot, which the SAVE request reads.
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.SAVE", null, this, Audio144194_PlaylistManager.class);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", "Audio144194_playlist.json");
        Audio144194_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio144194");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid row. Each entry uses the row as its id and a group id
        // that onContextItemSelected dispatches on; the ringtone entry also needs telephony, and
        // AudioCacheService adds the download entries, told whether the item is cacheable.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            AudioCacheService.addDownloadItems(menu, position, item != null && item.isCacheable());
        }
    }

    void startRefreshAnimation() {
        boolean pending;
        // With the menu item present the action view expands at once and no start is left pending.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // No menu item yet: start once the options menu is created.
            pending = true;
        }
        this.progressRunning = pending;
    }

    void stopRefreshAnimation() {
        // Also clears any pending start.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    private void refreshPlaybackUi() {
        // Found again on every call, so a view recreated after onStop is picked up.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // While this playlist is active: enable seeking, set the maximum and both times from
            // the service, and restart the position updater if playing. Example: position -1 shows
            // 0:00 with progress 0.
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set from the service only when there is none yet or it shows
                    // no_track, so an error message or a blank title is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active; the label
                        // follows the drag in either case.
                        if (fromUser && Audio144194.this.audioService != null) {
                            if (Audio144194.this.isPlaylistActive()) {
                                Audio144194.this.audioService.seekTo(progress);
                            }
                            Audio144194.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Inactive or unbound: the seek bar is disabled and reset, the title shows no_track,
            // blinking stops and the rows redraw.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isPlaylistActive() {
        // The meaning of "active" used throughout: a service is known and its playlist isSameAs
        // this one.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Does nothing until the time label has been found; otherwise stops the blinker and makes
        // sure the label ends visible.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
