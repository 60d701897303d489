/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and plays them through a bound
 * AudioService. It downloads tracks through a bound AudioCacheService, and loads, expands and
 * saves the playlist through the Audio142891_PlaylistManager service. onStart binds both services
 * and registers four local broadcast receivers; onStop saves the playlist, unbinds the services
 * and unregisters the receivers, so service results reach the screen only between those calls. The
 * playlist field is shared by the UI, the connection callbacks, the receivers and the background
 * CacheSyncTask, and each new playlist from the manager is pushed to both the service and the
 * adapter.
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

public class Audio142891 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Looked up again in refreshPlaybackUi and set to null in onStop. For that reason
     * progressUpdater, resetProgress and the receivers all check it for null before use.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private static boolean firstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheControl playlistTask;

    /**
     * At most one sync runs at a time, because syncCache cancels the previous task before it
     * starts a new one. onStop cancels the running task and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    /**
     * The starting values are only used until applyThemeColors runs at the end of onCreate.
     * activeColor tints the play controls, the time texts and a shuffle or repeat indicator that
     * is on. accentColor tints an indicator that is off.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. bindPending is set as soon as
     * bindService is called, so onStop also releases a bind that has been requested but not yet
     * connected.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindPending = false;

    /**
     * None of these five flags is reassigned in this class, so every context menu entry and the
     * share action they gate stay enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The activity's own playlist. It is replaced by the service's instance when the two are
     * isSameAs on connect, and by the manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     * CacheSyncTask reads it on a background thread.
     */
    private Playlist playlist;

    /**
     * Flipped by the blinker runnable on each run. It alternates the current-time view between
     * visible and invisible while playback is paused.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();

    /**
     * playlistExpandable chooses between loading the playlist through the manager service and
     * building it directly from resource arrays. It also decides whether onRestart and onStop talk
     * to the manager at all.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.FeatureChecker parentChecker = new AndromoActivity.FeatureChecker();

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A value of -1 means no ringtone request is pending. The pair survives the permission
     * dialogs, the system settings screen and the permission callback, and every outcome resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private AudioCacheService cacheService;
    /**
     * Set to the result of bindService in onStart, so it is true from the moment a bind is
     * requested, before the connection arrives. It is set to false again when the bind fails, on
     * disconnect and in onStop.
     */
    private boolean cacheBound;

    /**
     * Filled by fillTrackInfo, saved in onSaveInstanceState, restored in onCreate and read by
     * onPrepareDialog to fill the track info dialog. trackInfoScrollY keeps the dialog's scroll
     * offset across a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog (id 2) is on screen. Its OK button and its cancel listener
     * set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo",
     * so an interrupted fetch can be seen again after the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * The background fetch for the progress dialog. Cancelling that dialog, or onDestroy, cancels
     * the task and clears this field.
     */
    ProgressTask trackInfoTask;
    /**
     * Compared with a live stream's link by isNotKnownBad. A match skips the network fetch for
     * track info, and the value is persisted under "LastBad7Html".
     */
    volatile String lastBadStreamUrl;
    /**
     * progressRunning records that the refresh spinner was requested before the refresh menu item
     * existed, so onCreateOptionsMenu can expand it later. needRefreshAction keeps the refresh
     * item in the options menu.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;


    private View trackInfoView;

    /**
     * Null whenever the menu has no refresh item. showRefreshAction and hideRefreshAction expand
     * and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. Several
     * methods compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * One Toast is reused, so toggling the modes quickly replaces the shown text instead of
     * queueing a toast for every tap.
     */
    private Toast toast = null;

    int themeId = -1;

    private int displayRotation = -1;
    /**
     * Used when setting up a playlist to automatically start playing on a specific track.
     * Defaults to -1 when not used.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the connection to AudioService. The service's playlist wins when it matches this
     * one, this playlist is handed over when the service holds none, and a different playlist the
     * service is already holding is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceReference. The result may be
            // null, and the checks that follow allow for that.
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;

            // Redraws the controls from the service state first, so the seek bar, times and title
            // are right before the playlists are reconciled.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. If the service holds a non-empty playlist that isSameAs ours, the
            // service's instance is adopted and the adapter retargeted, so screen and player share
            // one current index. If the service's playlist is null or empty, ours is given to it.
            // If the service's playlist is different, nothing changes and the other playlist keeps
            // playing.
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
                    // Handing over the playlist also resets retries and turns auto-resume off, so
                    // the newly bound service starts clean for this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. Because && binds
                // tighter than ||, the track is played when the service is stopped, or when it is
                // paused on some other playlist. For example, with autoPlayTrack 3 and a paused
                // foreign playlist, track 3 starts; with a foreign playlist playing, nothing
                // starts. In every case the request is used once and reset to -1.
                if (autoPlayTrack >= 0) {
                    // As in refreshAdapter, playback of another playlist is not interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // The mode icons are updated last, after any playlist swap above.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. onStart binds again only when serviceBound and
            // bindPending are both false.
            serviceBound = false;
        }
    };

    /**
     * Handles the connection to AudioCacheService. On connect it selects the cache's data file,
     * loads the saved cache state, and then calls syncCache so the rows show that state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.load("Audio142891_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistTask is dropped along with the connection.
            playlistTask = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, which makes the time
     * blink while paused. startBlinking and stopBlinking drive it through BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the current-time text, then posts itself
     * again 1000 ms later. It stops rescheduling as soon as the service is no longer playing, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports no position, so the text shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text as title, optional details in parentheses, then a shareable link, and
     * wraps it in the listening_to string. For example, title "T", artist "A" and year "Y" give "T
     * (A, Y)". Title "T" with only album "B" gives "T (B)". Without a title only the link is used.
     * A null item wraps an empty text.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtistValid = (artist != null) && (artist.length() > 0);
                boolean isAlbumValid = (album != null) && (album.length() > 0);
                boolean isYearValid = (year != null) && (year.length() > 0);

                text = itemTitle;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (isArtistValid || isAlbumValid || isYearValid) {
                    text += " (";
                    if (isArtistValid) {
                        text += artist;
                        if (isAlbumValid) {
                            text += ", " + album;
                        }
                        if (isYearValid) {
                            text += ", " + year;
                        }
                    } else if (isAlbumValid) {
                        text += album;
                        if (isYearValid) {
                            text += ", " + year;
                        }
                    } else if (isYearValid) {
                        text += year;
                    }
                    text += ")";
                }
                // The link is appended only when the item reports it can be shared, with one space
                // in front of it.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // No title, fall back to the link.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE before setting a sound. Request codes 1, 2 and 3 stand for
     * ringtone, notification and alarm, the same numbers as the context menu groups. When
     * permission is already held it sets the sound at once; otherwise the outcome arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void checkRingtonePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // The pending pair is stored first, because both the rationale dialog and the permission
        // callback read it later instead of the parameters.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why we need permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog's OK button requests the permission with
                                        // pendingRequestCode, which still holds this call's
                                        // requestCode unless another request was started in
                                        // between.
                                        ActivityCompat.requestPermissions(Audio142891.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed; request permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Direct path when permission is already held. Any code other than 1, 2 or 3 does
                // nothing.
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete, so the pending pair is reset to -1.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Returns the lowercase type name followed by "_event", that is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio142891.PlaylistManager.action.LOAD",
                null, this, Audio142891_PlaylistManager.class);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME",
                "Audio142891_playlist.json");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Only an expandable playlist is refreshed on restart. EXPANDED status re-expands it at once;
     * SAVED status loads the saved file with a maximum age of 86400000 ms, which is 24 hours. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio142891_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Fills the dialog fields from the item and an optional stream status result. Artist, album
     * and year are always set to empty strings here, so those dialog sections are hidden for any
     * info built by this method.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // A null result, or the object DownloadResult.empty() returns, gives the title alone and
        // no status text.
        if (result != null && result != DownloadResult.empty()) {
            String line = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after two line separators. For
            // example, "Radio" with stream title "Song" gives "Radio", a blank line, then "Song".
            trackInfoTitle = (result.getStreamTitle().length() > 0)
                    ? (item.title + line + line + result.getStreamTitle()) : item.title;
            // The status text has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate.
            shoutcastText = getString(result.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + line
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + line
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + line
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + line
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the fetched result. The task and pending item are cleared first, so
     * onSaveInstanceState no longer saves a finished fetch. The dialog work is posted through the
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Order matters here. The progress dialog (3) is removed, the fields are filled, the
            // scroll offset is reset to the top, and only then is the info dialog (2) shown,
            // because onPrepareDialog reads those fields.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label reads "Valid 7.html" whenever the link differs from lastBadStreamUrl.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNotKnownBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with activeColor. SEQUENTIAL and any other mode reset the shuffle
     * drawable and tint it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * stores the mode name under "PLAYLIST_MODE" and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled on its own only when it does not share its
                // order with the activity's playlist. If it does, the shuffle at the top already
                // reordered it, and shuffling twice is avoided.
                if ((this.playlist == null) || (!audioPlaylist.sharesOrderWith(playlist))) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit() writes synchronously, so getShuffleMode reads the new value straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both in activeColor, so the tint tells whether repeat is
     * on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores the mode
     * name under "REPEAT_MODE" and shows the message if it is non-empty. A null message, as passed
     * from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Below API 23 (M) the check always passes. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False for a null link. Otherwise true unless the link equals lastBadStreamUrl, so while
     * lastBadStreamUrl is null every non-null link passes.
     */
    private boolean isNotKnownBad(String link) {
        return (link != null) && !link.equals(this.lastBadStreamUrl);
    }

    /**
     * Requires a bound cache service, a non-empty file name, and an existing file at the path the
     * cache service builds for that name. An unbound service gives false, so cached items count as
     * invalid until the connection arrives.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onItemClick(int ndx) {
        // Play this item.
        if (ndx < 0) {
            // A negative index, such as -1 from an adapter with no position, is ignored.
            return;
        }
        playTrack(ndx);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio142891");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Audio142891_activity_title);
        return result;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * If the permission is now held, a pending sound request moves on to the storage permission
     * check; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Granted permission!
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    // Runs only when both parts of the pending request survived the trip through
                    // the settings screen.
                    checkRingtonePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Previous and
     * next either go to the service or only move the local cursor. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
     * toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The activity's playlist is handed to the service before the play intent, so
                    // play always starts this playlist even if the service held another one.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio142891");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(
                            new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(
                            new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Skip to previous track.
                if (isCurrentPlaylistPlaying()) {
                    // When the service holds this playlist the skip goes to the player. Otherwise
                    // only the local current index moves and the rows are redrawn, so the
                    // highlighted track changes without starting playback.
                    startService(
                            new Intent(this.audioService.getPrevAction(),
                                    null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Skip to next track.
                if (isCurrentPlaylistPlaying()) {
                    startService(
                            new Intent(this.audioService.getNextAction(),
                                    null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap switches it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(
                                        R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the per-track menu. The item id is always the track index, so onContextItemSelected
     * can find the track; the group id selects the action: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. An invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int ndx) {
        if ((playlist != null) && playlist.isValidIndex(ndx)) {
            AudioItem item = playlist.getItem(ndx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A null item gets a generic
                // header instead of its title.
                menu.add(6, ndx, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, because hasTelephony is false on devices that
            // report PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, ndx, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, ndx,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, ndx, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, ndx, 0,
                        R.string.audio_context_menu_share);
            }
            // The download entries come from AudioCacheService, with a flag that says whether the
            // item can be cached.
            AudioCacheService.addDownloadItems(menu, ndx, (item != null) && item.isCacheable());
        }
    }

    /**
     * Dispatches on the group id, with the item id used as the track index. An item id of -1 and
     * any unknown group go to super. Every handled group returns true, even when its guards let
     * nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled in the else branch below. It stores the item and
            // shows the progress dialog, and onPrepareDialog then starts the fetch.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // Ringtone.
                        if (ringtoneEnabled) {
                            // Sound groups 1 to 3 need two permissions. Without WRITE_SETTINGS the
                            // settings screen comes first and onActivityResult resumes the
                            // request; with it, the storage permission check runs directly.
                            if (canWriteSettings()) {
                                checkRingtonePermission(1, itemId);
                            } else {
                                requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        // Notification sound.
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(2, itemId);
                            } else {
                                requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        // Alarm sound.
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkRingtonePermission(3, itemId);
                            } else {
                                requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        // Share.
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildListeningText(audioItem);
                                    // Falls back to a text with the app name when the built text
                                    // is empty.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                DeviceUtils.getAppName(this, themeId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11: {
                        // Download the track, then play it.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isCacheable()
                                    && !audioItem.type.isLiveStream()) {
                                // Each download-and-play request gets fresh request codes from
                                // IdGenerator. Without an update flag, a PendingIntent that matches an
                                // earlier one would be reused with the earlier extras.
                                int requestCode = IdGenerator.next();
                                // The local playlist shadows the field, so the checks below read
                                // this copy.
                                Playlist playlist = this.playlist;
                                String trackTitle = audioItem.title;

                                // The play intent names the track by index and the playlist by id,
                                // carries the playlist manager's action prefix and the title if it
                                // has one, and includes an immutable PendingIntent that wraps the
                                // manager's load intent for the playlist file.
                                Intent playIntent = new Intent("com.mivebex.hifd.quran.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio142891_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivebex.hifd.quran.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Audio142891_PlaylistManager.createLoadIntent(this,
                                        "Audio142891_playlist.json");
                                playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                // The play intent is wrapped as an immutable service PendingIntent
                                // and handed to the download as its autoplay intent.
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                                if (pendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with the source URI, AUTOPLAY true and the
                                    // PendingIntent starts the service.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio142891");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12:
                        // Queue the track for download.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isCacheable()
                                    && !audioItem.type.isLiveStream()) {
                                // Queues without autoplay. The unbound path sends the same
                                // DOWNLOAD action with AUTOPLAY false and no PendingIntent.
                                if (cacheService == null) {
                                    intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Remove the track from the download queue.
                        if (this.playlist != null && cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio142891");
                        break;
                    case 16:
                        // Pause.
                        if ((this.audioService != null) && (this.playlist != null)
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            // Pause and stop act only when the service holds this playlist and the
                            // chosen track is its current one. Retries are reset and auto-resume
                            // is turned off first.
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        // Stop.
                        if ((this.audioService != null) && (this.playlist != null)
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // Rewind the track and reset its cache progress.
                        if ((this.audioService != null) && (this.playlist != null)) {
                            // Rewind. For the current track of this playlist the player seeks to 0
                            // and the cached size is reset to 0. For any other track only the
                            // cached size is reset, and only when the cache service is bound. The
                            // rows are redrawn when something changed.
                            boolean cacheChanged = false;
                            if (this.playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(itemId), 0);
                                }
                                cacheChanged = true;
                            } else if (this.cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                                cacheChanged = true;
                            }
                            if (cacheChanged) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete the cached file.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.delete(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Track info.
                AudioItem audioItem = this.playlist.getItem(itemId);
                // The item waits in pendingTrackItem for onPrepareDialog, which starts the info
                // fetch for dialog 3.
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores the track info state, and then gets a playlist:
     * by asking the manager to load it, by building it from resources, or by waiting for a load or
     * expansion already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio142891_activity_title);

        // The music controls are inflated from a ViewStub. With NO_ID as the inflated id the root
        // keeps its own id from the layout, which onToolbarSwatchReady later finds by
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Later code, syncCache among it, calls
        // recyclerView.getAdapter() without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeId == -1) {
            themeId = DeviceUtils.getThemeId(this);
        }

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // gettingInfo is true when the info dialog was showing or a fetch was pending when the
            // state was saved.
            gettingInfo = showingTrackInfo || pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags restore the refresh spinner state and the expandable choice, which
            // matters when the manager is busy and the choice is not computed again below.
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The track to play once the service is connected, or -1 for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        /*
         * Unless a playlist is already being loaded or expanded, either load the expandable playlist or build it
         * from the resources.
         */
        if (!Audio142891_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle. An expandable playlist is loaded from the saved file; any other
            // playlist is built here from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio142891_track_types,
                    R.array.Audio142891_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // The saved file is loaded with a 24-hour maximum age (86400000 ms), or with 0
                // when track info was showing or being fetched before the restart.
                long maxAge = (!showingTrackInfo && !gettingInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The built playlist uses the stored shuffle and repeat modes. refreshAdapter
                // shows it; auto-play waits for the service connection, because audioService is
                // still null here.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio142891/playlist_2";
                Playlist.PlaylistExpander filledBuilder = builder.fromResources(this,
                        R.array.Audio142891_track_files, R.array.Audio142891_track_titles,
                        R.array.Audio142891_track_descriptions, R.array.Audio142891_track_types);
                filledBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                this.playlist = filledBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load or expansion is already running, and its broadcast will deliver the playlist.
            // Only a fresh start computes the expandable choice again; a restored instance keeps
            // the saved value. The spinner is shown while expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio142891_track_types,
                        R.array.Audio142891_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Audio142891_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress dialog shown while
     * the info is fetched. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills its sections
                // each time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog idialog = new ProgressDialog(this);
                idialog.setMessage(getString(R.string.getting_track_info));
                idialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog so the next request builds
                // it anew. This happens only while a fetch task exists.
                idialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = idialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon. When sharing is disabled it
        // is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. If the spinner was requested
        // before this menu existed, it is expanded now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshAction();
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
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, so its listener does not touch a destroyed activity, and drops
     * the reference to the service.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are handled return true. The shuffle items leave handled false, so super also
     * sees them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always just shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position, re-expands the playlist through the manager and
            // logs two refresh events. The new playlist arrives with PLAYLIST_EXPANDED.
            case R.id.refresh: {
                /*
                 Save the current list position.
                */
                saveListPosition();

                /*
                 Reexpand the playlist, replacing the current items.
                */
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio142891");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }
            // Each repeat choice is applied only when a playlist exists, without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Builds a share text. If the service has a track it uses the now-playing text, unless
            // that is empty or the no_track string, followed by the current item's shareable link.
            // Otherwise it uses the playlist's current item. If nothing came out, the app name is
            // shared.
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so the playlist adds
                    // nothing.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        status = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, DeviceUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(
                            new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so refreshAdapter can scroll back to it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        /*
         * Save the offset of the currently visible first items.
         */
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Dialog 2 fills each section and hides any that is empty. Dialog 3 starts the right
     * background fetch for pendingTrackItem, and that fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is shown as the track_has_no_title string.
                    String title = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                // Each section has a heading, a divider line and a value, and all three are shown
                // or hidden together. For example, an empty artist hides the artist heading, line
                // and text.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied with post, after the description text
                        // has been laid out, so the scroll can reach offsets beyond the old
                        // content height.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // For a live stream whose link equals lastBadStreamUrl, the network fetch is skipped
                // and the info is shown with an empty result.
                if (item.type.isLiveStream()) {
                    // Live stream info comes from ShoutcastInfoTask on the stream link. If the
                    // link is the known bad one, showTrackInfo runs at once with an empty result
                    // and shows only the title and description.
                    if (isNotKnownBad(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask shTask = new ShoutcastInfoTask(new Audio142891ShoutcastInfoListener(this, item));
                        trackInfoTask = shTask;
                        shTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Files use a TrackInfoListener. Assets are read through an
                    // AssetFileDescriptor; any other link is read by StreamInfoTask.
                    this.pendingTrackItem = item;
                    TrackInfoListener listener = new Audio142891TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorTask descTask = new AssetDescriptorTask(listener);
                        trackInfoTask = descTask;
                        try {
                            String trackLink = item.uri;
                            // A non-empty playlist folder is put in front of the link. For
                            // example, folder "f" and link "a.mp3" open the asset "f/a.mp3".
                            final String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackLink = folder + "/" + trackLink;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackLink);
                            descTask.execute(afd);
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the info still appears with the title
                            // and description alone.
                            ioe.printStackTrace();
                            // On failure the task and pending item are cleared before the fallback
                            // is posted, so nothing is saved as still in progress.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio142891TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item an error task is posted and the event is logged.
                if (handler != null) {
                    handler.post(new Audio142891TrackInfoErrorTask(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Starts at the OFF item, so an OFF mode or any unlisted mode checks OFF.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Codes 1 to 3 come from checkRingtonePermission. A grant sets the pending track as the
     * matching sound; a denial or an empty result does nothing. The pending pair is reset in every
     * case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted!
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted!
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, spinner and playlist state under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is in progress.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while the dialog is showing; otherwise
        // the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds to both services, registers the four local
     * receivers, then refreshes the controls. Each step is guarded, so a second onStart without
     * onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        /*
         Get player type from preferences.
        */
        this.playerType = PodcastPreferences.getPlayerType(this);

        /*
         Bind to a service.
        */
        if (!serviceBound && !bindPending) {
            // bindPending blocks a second bind until onServiceConnected sets serviceBound, or
            // onStop clears both flags.
            bindPending = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivebex.hifd.quran.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A failed bind returns false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivebex.hifd.quran.broadcast.STATE_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Ringtone service results are received here and matched without further action.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivebex.hifd.quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The cache service supplies its own filter for status broadcasts.
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.statusFilter());
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with whatever the service state is at this moment.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services and unregisters the
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is busy, because an expansion started with
        // SAVE_AFTER_EXPANDING already writes the file.
        if (playlistExpandable && !Audio142891_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when only a bind is pending, which releases a connection requested but not
        // yet made.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped and looked up again the next time they
        // are needed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressRunning.
        hideRefreshAction();
    }

    /**
     * A color of -1 means no swatch color, so the control bar keeps its background. The theme
     * colors are always reapplied from primaryDarkColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout, which must contain the music_controls stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. All of it depends on
     * the seek bar existing in the layout.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this playlist. Otherwise everything is
            // reset to zero and no_track, and the rows are redrawn.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    String text = null;
                    // The title is replaced only when nothing real is shown yet, so an error or
                    // status text set by a broadcast stays on screen.
                    if ((this.trackTitleView == null) || (this.statusText == null)
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows "0:00" at progress 0. The duration gets the same
                    // treatment below.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    position = audioService.getDuration();
                    if (position != -1) {
                        text = TimeFormat.format(position);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    // The updater is restarted only while playing. It stops rescheduling itself on
                    // its own.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress,
                                                  boolean fromUser) {
                        // Only touches by the user are handled. The time text moves with the
                        // thumb, but the service seeks only when it holds this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(this.audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                /*
                 * Set progress to 0 when stopped.
                 */
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redrawn so the rows drop any playing or paused markers.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist isSameAs this one, whether it is playing, paused or
     * stopped. A null service or null playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && playlist != null && playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE. A missing TelephonyManager also
     * counts as true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if ((telephony != null) && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    /**
     * Collapses the spinner if the refresh item exists, and always clears progressRunning.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument. A
     * cancel goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Creates the adapter the first time, or points the existing one at the current playlist. It
     * then starts a cache sync, scrolls back to the saved position and handles a pending
     * auto-play.
     */
    void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist, which keeps the
        // listeners and row layout.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio142891);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // syncCache redraws the rows and starts CacheSyncTask, so the cache markers follow the new
        // playlist.
        syncCache();
        restoreListPosition();
        if ((playlist != null) && (this.audioService != null)) {
            // Auto-play waits for both a playlist and a service. Played or not, the request is
            // used once and reset.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play when stopped, or when paused on another
                // playlist, but never interrupt a different playlist that is playing.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Selects a track and asks the service to play it. The index is set even when no service is
     * bound, so the row highlight moves anyway.
     */
    private void playTrack(int ndx) {
        if (playlist != null) {
            playlist.setCurrentIndex(ndx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // known.
        if ((adapter != null ? (AudioItem) adapter.getItem(ndx) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", ndx);
            startService(intent);
            // The title view is cleared so setTrackTitle looks it up again.
            trackTitleView = null;
            // Reached when audioService is still set but the flag was cleared on disconnect. The
            // play intent is then also used to bind again, and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A named preferences file for the modes. It is separate from getPreferences, which holds the
     * list position for this activity only.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivebex.hifd.quran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadRepeatPref falls back to OFF when nothing is stored, the playlist and service
     * fallbacks run only when getPrefs returns null. getShuffleMode follows the same rule.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();
        if (result == null) {
            if (this.playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    result = this.audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();
        if (result == null) {
            if (this.playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    result = this.audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())
            );

        }
        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls to the stored index, or to 0 when none is stored.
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
     * Stores the first fully visible row, using 0 when none is fully visible (-1). The player
     * state and current track are stored with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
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
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. The screen is opened with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettings(int requestCode, int pendingItemId) {
        pendingRequestCode = requestCode;
        this.pendingItemId = pendingItemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivebex.hifd.quran"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio142891.this.pendingRequestCode = -1;
                                Audio142891.this.pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio142891.this.pendingRequestCode = -1;
                        Audio142891.this.pendingItemId = -1;
                    }
                });
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Hands the playlist to the manager through its static setCurrentPlaylist before starting the
     * SAVE action, so it is in place when the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio142891.PlaylistManager.action.SAVE",
                null, this, Audio142891_PlaylistManager.class);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME",
                "Audio142891_playlist.json");
        // Must come before startService, because the save reads the playlist set here.
        Audio142891_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /*
     * Keeps the current track and player state when the service's playlist is replaced by the given one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service ends up holding newPlaylist with retryCount 0, except in one case. If
        // the service holds a playlist that differs in content from this activity's playlist and
        // is not the same as newPlaylist, the method returns and leaves the service alone.
        if (audioService != null && newPlaylist != null) {
            // The callers assign the new playlist to this.playlist before calling, so isEqualTo
            // compares the service's playlist with the new one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is looked up in the new playlist, first as the same
                    // object, then by URI. For example, if item X moved from index 4 to 7, the new
                    // playlist's current index becomes 7.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        // With no current item in the service the position becomes -1, and
                        // isValidIndex then leaves the new playlist's index unchanged.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied in every case where the service has a playlist, so
                // the new playlist reports playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);

            /*
            Clear paused position.
            */
            audioService.retryCount = 0;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. The track
     * must be valid and not a live stream, external storage must be mounted, and a ringtone also
     * needs telephony. Each failed check shows a toast.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // The check runs before anything is sent, because a live stream cannot become
                    // a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only the ringtone type is refused. Notification and
                        // alarm sounds still go through.
                        boolean canSetTones = hasTelephony();
                        if (canSetTones || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons see the text
     * that was meant to be shown.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily and caches it.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then puts it and the current-time text
     * back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing and the service holds
     * this playlist, so a foreign playlist never shows pause here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Uses the stored modes, falling back to the playlist or the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Maps the three RingtoneManager types to display names.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                // Only the three handled types are passed in by this class. Any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resourceId);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it afterwards. A
     * template playlist with path, modes and owner is published first, the spinner is shown, and
     * the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivebex.hifd.quran.Audio142891.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio142891_PlaylistManager.class);
        // The template mirrors the non-expandable build in onCreate, without items.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio142891/playlist_2";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // Published before the intent is sent, so the expansion starts from this template.
        Audio142891_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio142891_track_files);
        expandIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio142891_track_titles);
        expandIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio142891_track_descriptions);
        expandIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio142891_track_types);
        expandIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME",
                "Audio142891_playlist.json");
        expandIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * If the refresh item exists its spinner is expanded now and progressRunning stays false.
     * Otherwise progressRunning is set and onCreateOptionsMenu expands it later.
     */
    void showRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressRunning = start;
    }

    /**
     * Starts the blink used to show a paused state.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and forces the time view visible, so a blink stopped during its invisible
     * phase does not leave the time hidden. Nothing happens while the time view has not been
     * looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The toast is created once, with an empty text, and then reused.
     */
    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * With color -1 the primary color comes from the toolbar theme; if that theme attribute is
     * unresolved (0), activeColor keeps its current value. accentColor is the theme's secondary
     * color derived from activeColor, or activeColor itself when there is no theme.
     */
    private void applyThemeColors(int color) {
        // -1 means the color is taken from the toolbar theme.
        if (color == -1) {
            int resourceId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        accentColor = activeColor;
        int resourceId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resourceId),
                    activeColor);
        }

        // Play, pause, previous, next and the title and time texts get activeColor. The shuffle
        // and repeat indicators get accentColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Runs on an AsyncTask thread and brings the cache service's per-track entries in line with
     * the files on disk and with the player. It returns a Boolean that tells onPostExecute whether
     * to redraw. It reads the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio142891 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // With no playlist or no bound cache service the task changes nothing and returns
            // false.
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;
            /*
             * Bring the cache states of the playlist's items in line with the cached files and the player.
             */
            if (playlist != null && activity.cacheService != null) {
                // A cached file counts as valid only when ConnectivityUtils.canReadCache() is true
                // and the file exists.
                boolean canUseNetwork = ConnectivityUtils.canReadCache();
                boolean canDownload = ConnectivityUtils.canDownload();

                // With a bound player, playback states are reconciled too. Without one, only the
                // downloaded flag is repaired.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem;
                    // The player's item is compared only when the player holds this playlist.
                    // Otherwise the empty item is used, which matches none of these tracks.
                    if (samePlaylist) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // Cancellation is checked on each pass, so a newer sync stops this one between
                    // tracks.
                    for (int ndx = 0; (ndx < count) && !isCancelled(); ndx++) {
                        AudioItem item = activity.playlist.getItem(ndx);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean samePlayerItem = item.isSameAs(playerItem);
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // The downloaded flag is cleared when its file can no longer be
                                // used.
                                if (cacheItem.downloaded) {
                                    boolean validFile = canUseNetwork
                                            && activity.isCachedFileValid(cacheItem.fileName);

                                    if (!validFile) {
                                        /*
                                        Clear the flag if the file can't be used.
                                        */
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file is valid, and is reset to NONE if it is not.
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean validFile = canUseNetwork
                                                && activity.isCachedFileValid(cacheItem.fileName);

                                        if (validFile) {
                                            /*
                                            Flag the item if the file can be used.
                                            */
                                            activity.cacheService.setItemFlag(trackUri, true);
                                        } else {
                                            activity.cacheService.setItemState(trackUri,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items are queued again when downloads are allowed. Items
                                // marked PLAYING or STREAMING that are not the player's current
                                // track are set to STOPPED.
                                if (canDownload && (state == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING) ||
                                        (state == CacheItem.CacheItemState.STREAMING)) {
                                    if (!samePlaylist || !samePlayerItem) {
                                        activity.cacheService.setItemState(trackUri,
                                                CacheItem.CacheItemState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped player leaves its state alone.
                            if (samePlaylist && samePlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(trackUri,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(trackUri,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(trackUri,
                                                CacheItem.CacheItemState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag is repaired. The continue
                    // statements skip entries that need no change, so they are not counted as
                    // changed.
                    int count = activity.playlist.size();
                    for (int ndx = 0; (ndx < count) && !isCancelled(); ndx++) {
                        AudioItem item = activity.playlist.getItem(ndx);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean validFile = canUseNetwork
                                            && activity.isCachedFileValid(cacheItem.fileName);

                                    if (validFile) {
                                        continue;
                                    } else {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean validFile = canUseNetwork
                                                && activity.isCachedFileValid(cacheItem.fileName);
                                        if (validFile) {
                                            activity.cacheService.setItemFlag(trackUri, true);
                                        } else {
                                            activity.cacheService.setItemState(trackUri,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean cacheChanged = (Boolean) obj;
            // Redraws only when an entry changed, the task was not cancelled and the list exists.
            if (!isCancelled() && (cacheChanged) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
        // The rows are redrawn right away, before the background sync runs. The running task is
        // cancelled first, so only the newest sync can finish and redraw.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service gets the new playlist only
                // when it holds none or holds one isSameAs the old playlist, so a foreign playlist
                // keeps playing.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                /*
                * Get the repeat and shuffle modes. If not saved, then get from playlist or the service.
                */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The stored modes are reapplied to the loaded playlist, so the modes the user
                // chose survive a reload.
                Playlist newPlaylist = Audio142891_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /*
                    Sync up the service playlist to match track order, position and paused position.
                    */
                    syncServicePlaylist(playlist);
                    // refreshAdapter shows the new playlist and handles a pending auto-play.
                    // savePlaylist then writes the loaded playlist back.
                    refreshAdapter();

                    updateModeIcons();

                    savePlaylist();

                    // Replaces the service's playlist and resets retries only in the case decided
                    // at the top.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        /*
                         Clear paused position.
                        */
                        audioService.retryCount = 0;
                    }

                    /*
                    (Re)Start UI updater.
                    */
                    refreshPlaybackUi();

                    // The blink is restarted when the service holds this playlist in the Paused
                    // state.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is built anew.
                expandPlaylist();
            } else if ("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same flow as PLAYLIST_LOADED but without saving, and the spinner is hidden
                // afterwards.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                /*
                * Get the repeat and shuffle modes. If not saved, then get from playlist or the service.
                */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio142891_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /*
                    Sync up the service playlist to match track order, position and paused position.
                    */
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        /*
                         Clear paused position.
                        */
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivebex.hifd.quran.Audio142891.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivebex.hifd.quran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
            if (!currentPlaylistPlaying) {
                return;
            }
            if ("com.mivebex.hifd.quran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivebex.hifd.quran.extra.STATE");
                intent.getIntExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is null or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the now-playing title and the pause button and resets
                    // progress to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and buttons and blanks the title, unless it already
                    // shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        /*
                         * Clear the status text unless it already shows no track.
                        */
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls refreshPlaybackUi, which also restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time to the reported position, or to 0 when the extra is
                // missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivebex.hifd.quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and a real title is already shown, which clears it after playback ends.
                String title = intent.getStringExtra("com.mivebex.hifd.quran.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivebex.hifd.quran.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title when one is given.
                String errorString = intent.getStringExtra("com.mivebex.hifd.quran.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }
}
