/*
 * Shows an audio playlist screen with transport controls, a seek bar and per-track context
 * actions, and controls playback by sending intents to a bound AudioService instead of playing
 * audio itself. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by the Audio144233_PlaylistManager service, whose local broadcasts
 * PlaylistManagerReceiver handles. onStart binds the player and cache services and registers four
 * local receivers, and onStop undoes all of it, so code that touches audioService or cacheService
 * checks it for null first. Shuffle and repeat modes are kept in shared preferences and read from
 * there before the playlist or the service is consulted. CacheSyncTask brings each item's cache
 * state in line with the files on disk and with the player's current track, and the rows are
 * redrawn afterwards.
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
 * A single instance is the click listener for the transport buttons and the row-click and row
 * context-menu listener handed to PlaylistAdapter, so all user input on the screen arrives through
 * its methods.
 */
public class Audio144233
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Theme id passed to DeviceUtils.getAppName when share text falls back to the app name; -1
     * means not yet read, and onCreate fills it from DeviceUtils.getThemeId.
     */
    int sourceId = -1;
    /**
     * Contents of the track info dialog. fillTrackInfo writes them, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation so a dialog that was open
     * reappears with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view only while the dialog shows, onPrepareDialog posts a scroll back to it,
     * and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose the fetch
     * task and shows an error when it is null. It is saved in the bundle, so after recreation
     * onCreate treats the fetch as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it; showTrackInfo clears it once a result arrives.
     */
    ProgressTask infoTask;
    /**
     * Stream uri that isNotKnownBad rejects; a live stream with this uri skips the metadata fetch
     * and shows its dialog at once. It is volatile, so a write from one thread becomes visible to
     * a thread that reads it later.
     */
    volatile String lastBadStreamUrl;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * dialog only while it is set, and it is saved so onCreate can tell that a dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Context menu group ids. onCreateTrackContextMenu puts the row position in each entry's item
     * id and the action in its group id, and onContextItemSelected dispatches on the group.
     */
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_DETAILS = 6;
    /**
     * Dialog ids for showDialog and onCreateDialog. Their values overlap with the permission
     * request codes below, which causes no clash because the two sets reach different callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Permission request codes that also serve as pendingRequestCode values;
     * setSoundWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * sound type.
     */
    private final static int PERMISSION_REQUEST_ALARM = 3;
    private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult picks it out to resume the pending sound request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    private static boolean enabled = true;
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
    private String statusText;
    private View trackInfoView;
    /**
     * The sound request awaiting a permission answer, as a permission code and a playlist
     * position, both -1 when nothing is pending. They survive the explanation dialog and the round
     * trip to the settings screen, and every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Assigned in onCreate with no null check; many methods call recyclerView.getAdapter()
     * directly and so must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Tints for the active controls and for the inactive shuffle and repeat indicators.
     * applyThemeColors overwrites both from the toolbar theme in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Set by playerConnection when the bind completes and reset to null in onDestroy. onStop does
     * not clear it, so callers test this reference rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * bindingPending is raised when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when neither is set, which avoids a second bind while one is in
     * progress, and onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Switches for the context menu entries and the share action. Nothing in this class changes
     * them; onCreateTrackContextMenu and onContextItemSelected both test them, so turning one off
     * hides the entry and also ignores its selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The toolbar refresh item, whose action view is expanded to show progress while the playlist
     * manager works. It is null until onCreateOptionsMenu runs and when the refresh action is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resources describe a playlist that Audio144233_PlaylistManager must load
     * or expand; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once playlist and service are both ready;
     * onServiceConnected or refreshPlaylistView consumes and clears it.
     */
    private boolean autoPlayFirst;
    private LocalBroadcastManager broadcastManager;
    /**
     * Phase of the blink: the visibility the next tick applies.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread's
     * looper; showTrackInfo and the fetch fallbacks post through it.
     */
    private final Handler handler = new Handler();
    // Makes the current time blink while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the time alternates between shown
        // and hidden. stopBlinking sets VISIBLE afterwards so the view is not left hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Remembers a progress request made before the options menu exists; onCreateOptionsMenu
     * replays it through showRefreshItem. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. True for expandable playlists; restored
     * from the bundle after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Polls the service every 1000 ms while it plays, moving the seek bar and the time label. It
     * stops rescheduling once the service or the seek bar is gone or playback is no longer
     * playing, and updateSeekBar starts it again. A position of -1 from the service is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        }
    };
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both playlist and service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it makes screen and service share one playlist object
     * where possible, then handles any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is taken from the binder's serviceReference; audioService is checked for
            // null below before it is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that isSameAs this one, the
            // screen adopts the service's instance so current index and player state are shared.
            // When the service holds nothing, it receives this playlist. A different non-empty
            // playlist in the service is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack wins over autoPlayFirst. Both flags are cleared here, so
                // refreshPlaylistView does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    // As in refreshPlaylistView, playback of another playlist is not interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        // Example: service stopped, the track plays; service paused on another
                        // playlist, the track plays; service playing anything, or paused on this
                        // playlist, nothing changes.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Redraws the shuffle and repeat icons now that getShuffleMode and getRepeatMode can
            // fall back on the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to AudioCacheService. After connecting it points the service at the cache files,
     * loads them and then starts a sync, so the rows show cache states for the loaded entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.load("Audio144233_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and trackInfoLoader are cleared; cacheService keeps its reference.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheControl trackInfoLoader;
    private AudioCacheService cacheService;

    /**
     * Builds the share line for an item. A non-empty title gets its details in parentheses,
     * comma-separated in the order artist, album, year: title A, artist B, no album, year 2000
     * gives A (B, 2000), and title A with only album C gives A (C). A shareable uri is appended
     * after a space. With no title the uri alone is used, and the text is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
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
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows manager progress by expanding the refresh item's action view. Before the menu exists
     * the request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        } else {
            startProgressWhenReady = true;
            return;
        }
    }

    /**
     * Collapses the progress view and drops any stored request, so a later onCreateOptionsMenu
     * does not show progress again.
     */
    void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks Audio144233_PlaylistManager to rebuild the playlist from the track resource arrays. The
     * expander, configured with the current modes, is handed over through the manager's static
     * current playlist before the intent is sent, and SAVE_AFTER_EXPANDING asks for a save
     * afterwards. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast that follows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio144233_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio144233/playlist_7";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio144233_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144233_track_files);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144233_track_titles);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144233_track_descriptions);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144233_track_types);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", "Audio144233_playlist.json");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Preferences file for the shuffle and repeat modes. Its name does not include Audio144233, so
     * any screen opening the same file shares these modes; the list position uses getPreferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivebex.hifd.quran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then this playlist, then the service, then SEQUENTIAL.
     * loadSavedShuffleMode already yields SEQUENTIAL when no mode is stored, so the later sources
     * are reached only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = loadSavedShuffleMode();
        if (shufflemode != null) {
            return shufflemode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Same order as getShuffleMode with OFF as the last fallback; with a preferences object
     * present, an unset key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = loadSavedRepeatMode();
        if (repeatmode != null) {
            return repeatmode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis unchanged.
     * onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 when the track info
     * dialog was showing. A PLAYLIST_NOT_LOADED broadcast makes PlaylistManagerReceiver fall back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.LOAD", null, this, Audio144233_PlaylistManager.class);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", "Audio144233_playlist.json");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info dialog fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // A null result or the DownloadResult.empty() instance, compared by reference, means no
        // metadata: the title is the item title alone and the stream section stays empty.
        // Otherwise a non-empty stream title is added after a blank line, and status, listeners,
        // peak, maximum and bitrate take one line each.
        if (result != null && result != DownloadResult.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + line + line + result.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(line)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(line)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(line)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked for every item, so onPrepareDialog hides those
        // sections after any fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a fetch. The task and pending item are cleared at once, so a state save made
     * before the post runs no longer stores the item. Posting through handler puts the dialog work
     * on the main thread whatever thread calls this: close the progress dialog, fill the fields,
     * reset the scroll and open the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent("Audio", "Show Track Info", isNotKnownBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Brings seek bar, times, title and play/pause buttons in line with the service. The seek bar
     * is looked up on each call because onStop drops it. When this playlist is not the service's,
     * everything resets to no_track and 0:00, blinking stops and the rows are redrawn; otherwise
     * the bar is enabled and, when the service has a track, set to its duration and position.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set or the title reads no_track, so an error shown by
                    // AudioServiceReceiver stays. playTrack and onStop clear titleView to force
                    // this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    String text;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        text = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    // A duration of -1 is shown as 0:00 as well.
                    time = audioService.getDuration();
                    if (time != -1) {
                        text = TimeFormat.format(time);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    // Starts the progress loop; a paused or stopped service gets a static bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. A drag always updates the time
                // label but seeks only while this playlist is the service's; changes made by code,
                // with fromUser false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Returning here means the adapter redraw below happens only on the reset path.
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
            }
            RecyclerView.Adapter adapter;
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap its
     * playlist; then a cache sync starts and the list scrolls to the saved position. Pending
     * auto-play is handled as in onServiceConnected and needs both playlist and service, otherwise
     * it waits for the connection.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144233));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        restoreListPosition();
        // Example: autoPlayFirst set and the service paused on this same playlist, so playTrack is
        // skipped but autoPlayFirst is still cleared and the paused track is not replaced later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The SHUFFLE case only recolors and keeps whatever drawable the button has; the other cases
     * reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shufflemode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, stores it and
     * optionally shows a toast. The service's playlist is shuffled only when it does not share
     * order with the screen's, so a shared instance is not shuffled twice. commit writes
     * synchronously, so the mode is stored before this returns.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored value must be an enum constant name, as setShuffleMode writes it, since valueOf
     * throws IllegalArgumentException for any other string. An unset key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * OFF and any other mode use the plain repeat drawable tinted inactive. ONE_TRACK and
     * ALL_TRACKS both end up tinted activeColor and differ only in drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to this playlist, redraws the icon and stores the name
     * under REPEAT_MODE, which loadSavedRepeatMode reads back. Menu choices pass a null message
     * and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same rules as loadSavedShuffleMode: an unset key yields OFF, and a stored name must match a
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Returns audio_event, the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label used in the storage and live-stream error toasts. Only the ringtone, notification and
     * alarm types are mapped and any other type throws, so callers pass those three
     * RingtoneManager constants only.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Scrolls to the index stored by saveListPosition, or 0 when none is stored. It uses
     * getPreferences, a file private to this activity class, not getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus player state and current track when a playlist
     * exists. NO_POSITION, returned when no row is fully visible or the list is empty, is stored
     * as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the view up once and keeps it; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText changes even when no title view exists, so the text is still saved in the bundle
     * and can be compared against no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and this playlist is the service's; every
     * other case shows play. When both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink timer that pulses the current time while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the timer and forces the time visible; does nothing while currentTimeView has not been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws both indicators from the resolved modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reuses one Toast and replaces its text for each message; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. A color of -1 means derive the
     * active color from the toolbar theme's primary color; with no toolbar theme the previous
     * activeColor stays. The inactive color is the theme's secondary color for activeColor, or
     * activeColor itself without a toolbar theme. onCreate passes -1 and onToolbarSwatchReady
     * passes the swatch's dark color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageview;
        TextView textview;
        if ((imageview = (ImageView) findViewById(R.id.play)) != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if ((imageview = (ImageView) findViewById(R.id.pause)) != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if ((textview = (TextView) findViewById(R.id.track_title)) != null) {
            textview.setTextColor(activeColor);
        }
        if ((textview = (TextView) findViewById(R.id.time_current)) != null) {
            textview.setTextColor(activeColor);
        }
        if ((imageview = (ImageView) findViewById(R.id.prev)) != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if ((imageview = (ImageView) findViewById(R.id.next)) != null) {
            imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if ((imageview = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
            imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if ((imageview = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if ((textview = (TextView) findViewById(R.id.time_total)) != null) {
            textview.setTextColor(activeColor);
        }
    }

    // Checks the storage permission before setting the sound of the given type
    private void setSoundWithPermission(int requestCode, int position) {
        // The request is recorded first, so the asynchronous answer in onRequestPermissionsResult
        // can find the position.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        // Without storage write access: if a rationale is due, an explanation dialog comes first,
        // OK requests the permission and Cancel or back drops the request; otherwise the
        // permission is requested at once. The outcome of a request arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio144233.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                return;
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the code maps to its sound type and the request ends here; an
        // unknown code sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Explains why system settings access is needed; OK opens the system screen for this package
     * and onActivityResult resumes with the recorded code and position, while Cancel or back
     * clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivebex.hifd.quran"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        return;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }

        });
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument, and only
     * BUTTON_POSITIVE proceeds.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE, and a missing TelephonyManager
     * also counts as a phone. The ringtone entry depends on this.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null url and for the url stored in lastBadStreamUrl; while that field is null
     * every non-null url passes.
     */
    private boolean isNotKnownBad(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service builds the path and the file
     * is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * External storage counts as usable only in the mounted state, Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped; most
     * UI updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With a service playlist present: if it equals the old screen playlist only the
            // player state is copied. Otherwise the new playlist is handed over only when it
            // isSameAs the service's; a different playlist in the service returns early and keeps
            // playing.
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current index stays the service playlist's own index when that entry is
                    // the service's current item; otherwise the current item is searched in the
                    // new playlist by item and then by uri. For example, if the playing item moved
                    // from index 2 to 5, index 5 becomes current. An index of -1 leaves the new
                    // playlist's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Each new playlist that reaches this point takes the player's state, so its rows
                // draw the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Hands an item to SetRingtoneService as ringtone, notification or alarm sound. Checks run in
     * order: storage mounted, playlist present, valid position, not a live stream and, for a
     * ringtone, a phone; each failure shows a toast and stops.
     */
    private void setSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type travel as extras;
                    // SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service receives this playlist even if another one was playing, so Play switches
            // playback to this screen.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent;
            if (playlist != null) {
                // id is reused to hold the track index, 0 when there is no playlist.
                id = playlist.getCurrentIndex();
            } else {
                id = 0;
            }
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", id);
            intent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio144233");
            return;
        }
        if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }
        if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;
        }
        if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode) {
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
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio144233_activity_title);
        Intent intent;
        ViewStub stub;
        boolean trackInfoPending;
        Playlist.PlaylistExpander expander;
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID is -1. With it the inflated controls keep the id set
            // in their own layout. onToolbarSwatchReady later finds them under
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control found in the layout routes to onClick; missing ones are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = DeviceUtils.getThemeId(this);
        }
        // Without saved state nothing is pending. With it, a saved pendingItem also counts as
        // pending track info, and the dialog text and the title are restored.
        if (savedInstanceState == null) {
            trackInfoPending = false;
        } else {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The progress and refresh flags come back so onCreateOptionsMenu builds the same
            // menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A request already running will deliver the playlist by broadcast, so no new one is sent.
        if (!Audio144233_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio144233_track_types, R.array.Audio144233_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age 86400000 ms (24 hours) normally; 0 when the track info dialog was
                // showing or a fetch was pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the same arrays the
                // manager reads, with the current modes.
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio144233/playlist_7";
                expander = expander.fromResources(this, R.array.Audio144233_track_files, R.array.Audio144233_track_titles, R.array.Audio144233_track_descriptions, R.array.Audio144233_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio144233_track_types, R.array.Audio144233_track_files);
                // On a fresh start needRefreshAction follows expandability; after recreation the
                // bundle value is kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio144233_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 derives colors from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();

            // Cancelling the progress dialog cancels the running fetch and drops pendingItem, so
            // no result is shown; with no task running, a cancel only closes the dialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            // For live streams, stream metadata is fetched unless the uri equals lastBadStreamUrl. In
            // that case the dialog opens at once with an empty result.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotKnownBad(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackMediaLoadListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                // The same listener receives the result of the asset task and of the stream task.
                TrackInfoListener trackInfoListener = new TrackInfoReadyListener(this, item);
                // Assets are opened as a file descriptor under the playlist folder. A failure to
                // open one shows the title and description alone instead of leaving it spinning.
                if (item.isAsset()) {
                    AssetDescriptorTask assetTask = new AssetDescriptorTask(trackInfoListener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their uri by
                // StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch: an error task is posted and the event is
            // logged.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_DETAILS, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
        }
        AudioCacheService.addDownloadItems(menu, id, item != null && item.isCacheable());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio144233");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            // Share text comes from the service when it has a track, as listening_to with its
            // now-playing text plus the current item's shareable uri; otherwise from this
            // playlist's current item; and when nothing yields text, from the app name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                // A now-playing text equal to no_track is not shared, so only the uri, if any,
                // remains.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text;
            if (text.length() == 0) {
                shareText = getString(R.string.listening_to, DeviceUtils.getAppName(this, sourceId));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_DETAILS) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        boolean playStarted = false;
        switch (groupId) {
            // Without system settings access the settings screen comes first, and onActivityResult
            // resumes the request.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;
            // Shares the selected row, not the playing track; the app name is used only if the
            // built text is empty.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    String text;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, DeviceUtils.getAppName(this, this.sourceId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                // Download the track to the cache and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable items that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Otherwise two equal intents with the same code would resolve to a single
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row index, the playlist id, the manager's
                        // action prefix and, when non-empty, the title, so the track to play is
                        // fully described.
                        Intent playIntent = new Intent("com.mivebex.hifd.quran.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio144233_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivebex.hifd.quran.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist file is attached as a PendingIntent
                        // with its own request code.
                        Intent loadIntent = Audio144233_PlaylistManager.createLoadIntent(this, "Audio144233_playlist.json");
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            playStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download with no playback afterwards, directly through a bound cache
            // service or else by a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the selected row.
            case 14:
            case 15:
                playTrack(itemId);
                playStarted = true;
                break;
            // Pause and stop act only when the row is the current track of this playlist in the
            // service; retries and auto-resume are reset first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    // For the current track this seeks to 0 and resets the row's cached size to 0;
                    // for any other row only the size is reset, which needs a bound cache service.
                    // The rows are redrawn only when one of these ran.
                    boolean cacheUpdateNeeded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        cacheUpdateNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        cacheUpdateNeeded = true;
                    }
                    if (cacheUpdateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or by a DELETE intent when the cache service is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the groups that start playback are logged as Play.
        if (playStarted) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio144233");
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            item = null;
            if (submenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            item = null;
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144233_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio144233");
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio144233_PlaylistManager.readStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // The bind intent carries the START action and the player type; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivebex.hifd.quran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivebex.hifd.quran.broadcast.STATE_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivebex.hifd.quran.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.statusFilter());
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio144233_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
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

    /**
     * Makes id current in this playlist and asks the service to play it. The index is set locally
     * even with no service; playback starts only if the adapter has an item at id. titleView is
     * dropped so the next updateSeekBar takes the new now-playing text. If the service is not
     * bound, a bind with the play intent starts and onServiceConnected then refreshes the seek
     * bar.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(id) : null) == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", id);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
            bindingPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Hands the current playlist to the manager through its static holder, then sends SAVE with
     * the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.SAVE", null, this, Audio144233_PlaylistManager.class);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", "Audio144233_playlist.json");
        Audio144233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Handles playlist manager broadcasts. LOADED and EXPANDED replace this playlist with the
     * manager's, keep the saved modes, sync it to the service and redraw; LOADED also saves it and
     * refreshes the seek bar, EXPANDED also hides the progress. NOT_LOADED falls back to
     * expansion, and an ERROR with ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided against the old playlist before it is replaced. Example: no service
                // gives false; a service with no playlist or with this screen's playlist gives
                // true; a service holding another playlist gives false, so its playback is left
                // alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so the new playlist takes the saved choices
                // instead of its own.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist newPlaylist = Audio144233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The playlist is written back with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist newPlaylist = Audio144233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress ends even when the manager returned no playlist.
                hideRefreshItem();
                return;
            }
            // SAVED needs no action; an ERROR with status ERROR_EXPANDING hides the progress, and
            // other statuses are ignored.
            if (!"com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** A track's cache state changed, or the cache file was loaded: the rows show it. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /** Redraws the rows and starts the cache sync task anew. */
    private void syncCache() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The previous task is cancelled so only the newest sync can redraw; a cancelled AsyncTask
        // gets onCancelled instead of onPostExecute, and its loop stops between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the activity's playlist and services.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // Only reacts to broadcasts while this activity's playlist is the one being played
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivebex.hifd.quran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivebex.hifd.quran.extra.STATE");
                intent.getIntExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and 0:00; Stopped resets bar and
                // time and blanks the title unless it reads no_track; Playing refreshes the whole
                // bar, restarting the progress loop; Paused shows play and blinks. Every state
                // change redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and time only while a seek bar is cached; onStop sets
            // it to null.
            if ("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivebex.hifd.quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows no_track. A stopped player blanks the title instead, unless it
            // already reads no_track.
            if ("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivebex.hifd.quran.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
                return;
            }
            // Of the remaining actions only ERROR changes anything: a non-null error message
            // replaces the title.
            if (!"com.mivebex.hifd.quran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivebex.hifd.quran.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivebex.hifd.quran.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services from a
         * worker thread.
         */
        Audio144233 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage readability and download permission are read once per run.
                boolean storageReady = ConnectivityUtils.canReadCache();
                boolean downloadAllowed = ConnectivityUtils.canDownload();
                if (activity.audioService != null) {
                    // When the service holds another playlist the comparison item is
                    // AudioItem.empty(), so no row counts as the playing item.
                    boolean playListChecked = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = playListChecked ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playListItemsCount = activity.playlist.size();
                    changed = false;
                    // The loop stops early once cancelled; changed then covers only the items
                    // seen.
                    for (int i = 0; i < playListItemsCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;
                            boolean audioItemChecked = playlistItem.isSameAs(audioItem);
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                // Example: an entry flagged downloaded whose file is missing or
                                // unreadable loses its flag; an entry in state DOWNLOADED without
                                // the flag gains it if the file exists, otherwise its state drops
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // A QUEUED entry is queued again when downloads are allowed; a
                                // PLAYING or STREAMING entry that is no longer the service's
                                // current item becomes STOPPED.
                                if (downloadAllowed && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING
                                        || cacheItemState == CacheItem.CacheItemState.STREAMING)
                                        && (!playListChecked || !audioItemChecked)) {
                                    activity.cacheService.setItemState(audioUrl, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused, whether or not it had a cache entry.
                            if (playListChecked && audioItemChecked) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(audioUrl, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above.
                    int playListItemsCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playListItemsCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // An entry that is already consistent is skipped and does
                                        // not count as a change.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
