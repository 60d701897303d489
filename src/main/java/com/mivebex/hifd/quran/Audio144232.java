/*
 * Shows a fixed audio playlist in a RecyclerView with a transport bar (play, pause, previous,
 * next, seek bar, shuffle and repeat toggles), and drives playback through a bound AudioService.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by a playlist manager service that answers with local broadcasts.
 * PlaylistManagerReceiver then swaps the new playlist in, merges it into the audio service and
 * redraws the list. A second bound service keeps downloaded copies of tracks, and CacheSyncTask
 * matches its per-track states against files on disk and the current playback. Both bindings and
 * all four receivers are set up in onStart and released in onStop, so audioService and
 * audioCacheService may be null at any call. A long press on a track offers ringtone, notification
 * and alarm setting behind permission prompts, sharing, a track info dialog, and download control.
 */
package com.mivebex.hifd.quran;

import android.Manifest;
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
import android.text.format.DateUtils;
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

import com.mivebex.hifd.quran.AudioService.PlaybackState;
import com.mivebex.hifd.quran.Playlist.RepeatMode;
import com.mivebex.hifd.quran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio144232 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" feature.
     */
    private static AndromoActivity.FeatureChecker themeChecker = new AndromoActivity.FeatureChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog is up, onCreate restores it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. showTrackInfo fills them, they survive
     * recreation through the saved bundle, and onPrepareDialog hides any row whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved under "GettingTrackInfo", so a
     * recreated activity knows a fetch was under way and onCreate loads the playlist with a zero
     * age limit.
     */
    AudioItem pendingItem;
    /**
     * The fetch task now running for pendingItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    ProgressTask infoTask;
    /**
     * Compared against a track's uri by isNotKnownBad. Being volatile, a write from any thread is
     * seen by those UI-thread checks. It is kept in the saved bundle under "LastBad7Html".
     */
    volatile String lastBadStreamUrl;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved. onCreate replaces it with DeviceUtils.getThemeId, and the share
     * fallback passes it to DeviceUtils.getAppName.
     */
    int themeColor = -1;
    private Playlist playlist;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set true when a non-configuration instance is handed over, and reset in onPause.
     */
    private boolean retaining;
    /**
     * Pending permission state, with -1 meaning none. The request code is the context-menu group
     * (1 ringtone, 2 notification, 3 alarm). pendingRingtoneType holds the track position passed
     * in, which setTrackAs later takes as its track number.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * accentColor paints the transport controls and active indicators, and iconTint paints
     * inactive indicators. Both stay at this default until applyToolbarColors finds a toolbar
     * theme.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    private View trackInfoView;
    /**
     * serviceConnected is true once onServiceConnected has run. serviceBinding is true once a bind
     * has been issued. onStart and playTrack check them so the service is not bound twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context-menu entries exist, and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Comparing it with the
     * no_track string decides whether service updates may overwrite or clear the title. It also
     * survives recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * When true, the playlist comes from the playlist manager service, is saved in onStop, and is
     * reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts track 0, as long as the service
     * is not busy with another playlist.
     */
    private boolean needsPlaylistRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show the spinner once refreshMenuItem is found. needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync task runs. syncCache cancels the previous one before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheControl serviceTask;
    /**
     * Taken from bindService's return value in onStart, then kept in step by the connection
     * callbacks and onStop.
     */
    private boolean cacheBound;
    /**
     * Views looked up lazily by their setters. trackTitleView is nulled in playTrack and onStop; a
     * null title view makes refreshPlaybackUi write the service's now-playing text again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean titleBlinkOn = false;
    /**
     * Each tick shows or hides the current-time view by titleBlinkOn and then flips it, so the
     * elapsed time blinks. It is started when the service reports Paused and stopped by
     * stopTitleBlink.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second. It posts itself again only while isPlaying is true, so the
     * loop ends on its own when playback stops. A position of -1 means none known and shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Created on the thread that builds the activity, the UI thread. Task callbacks post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshList first runs with both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, whose get() may return null. The code
            // below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            // The seek bar, times, title and buttons can only show playback once the service is
            // reachable, so they are refreshed as soon as it connects.
            refreshPlaybackUi();
            // If the service is already paused on this playlist, the blinking that a Paused
            // broadcast would have started is started here instead.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist.
                // Retries are reset and auto-resume is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already plays the same playlist, the activity and the
                    // adapter switch to the service's instance. Index and state changes made by
                    // the service then show in the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Applies the pending auto-play at most once. In the condition, && binds tighter
                // than ||, so playback starts when the service is stopped, or when it is paused on
                // a different playlist. needsPlaylistRefresh is also cleared, so track 0 is not
                // started as well.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, playback of another playlist is not interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            // The indicators are drawn after connecting because getShuffleMode and getRepeatMode
            // may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is pointed at its data file and loaded with this
            // activity's cache file, in that order. syncCache then redraws the rows and reconciles
            // track states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.load("Audio144232_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops serviceTask.
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Builds a share line of the form "title (album, artist, year) uri" and wraps it in the
     * listening_to string. Empty parts and their commas are left out. For example, title "A",
     * empty album, artist "B" and year "2000" gives "A (B, 2000)". A track with no title uses its
     * uri alone. A null item formats an empty string into the resource.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        int titleLength;
        int albumLength;
        int artistLength;
        int yearLength;
        String itemTitle;
        String album;
        String artist;
        String year;
        String nowPlayingText;
        String separator;
        if (audioItem != null) {
            itemTitle = audioItem.title;
            titleLength = itemTitle != null ? itemTitle.length() : 0;
            if (titleLength > 0) {
                album = audioItem.album;
                albumLength = album != null ? album.length() : 0;
                artist = audioItem.artist;
                artistLength = artist != null ? artist.length() : 0;
                year = audioItem.year;
                yearLength = year != null ? year.length() : 0;
                // The parentheses are added only if at least one of album, artist or year is
                // non-empty. With only year "1999" the result is "A (1999)".
                if (albumLength > 0 || artistLength > 0 || yearLength > 0) {
                    itemTitle += " (";
                    if (albumLength > 0) {
                        itemTitle += album;
                        if (artistLength > 0) {
                            itemTitle += ", " + artist;
                        }
                        if (yearLength > 0) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (artistLength > 0) {
                            itemTitle += artist;
                            if (yearLength > 0) {
                                itemTitle += ", " + year;
                            }
                        } else if (yearLength > 0) {
                            itemTitle += year;
                        }
                    }
                    itemTitle += ")";
                }
                // A shareable uri is appended after a space, for example "A (B) http-uri".
                if (audioItem.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
            } else {
                // With no title, the uri stands in. A null uri gives an empty string.
                itemTitle = audioItem.uri;
                nowPlayingText = itemTitle != null ? itemTitle : "";
                itemTitle = "";
                if (nowPlayingText.length() > 0) {
                    itemTitle = audioItem.uri;
                }
            }
        } else {
            itemTitle = "";
        }
        separator = "";
        // The empty separator prefix leaves the formatted listening_to string unchanged.
        return separator + getString(R.string.listening_to, itemTitle);
    }

    /**
     * Completes a ringtone, notification or alarm request once storage write permission is held.
     * If it is missing, the method shows the rationale dialog or asks directly, and the answer
     * arrives in onRequestPermissionsResult under the same request code. The pending fields stay
     * set on those paths and are cleared only once the request completes or is abandoned.
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks for the permission using the stored
                // pendingRequestCode. Cancel, any other button and back-cancel all drop the
                // pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio144232.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                // Returns with the pending values kept, because the dialog callbacks still need
                // them.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // Kept pending until onRequestPermissionsResult, which runs setTrackAs with them and
            // then clears them.
            return;
        } else {
            // ringtone types: 1 ringtone, 2 notification, 4 alarm
            switch (requestCode) {
                // Maps menu group to ringtone type: request 3 (alarm) becomes type 4. Any other
                // request code does nothing and just clears the pending state.
                case 1:
                    setTrackAs(ringtoneType, 1);
                    break;
                case 2:
                    setTrackAs(ringtoneType, 2);
                    break;
                case 3:
                    setTrackAs(ringtoneType, 4);
                    break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist under the given age limit.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.mivebex.hifd.quran.Audio144232.PlaylistManager.action.LOAD",
                null, this, Audio144232_PlaylistManager.class);
        loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME",
                "Audio144232_playlist.json");
        loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives a fetched result for item and shows it in dialog 2. The task fields are cleared
     * first so a late cancel finds nothing to cancel. The dialog work is posted to the UI handler
     * because callers may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the progress dialog, so the next showDialog(3) builds and prepares it
                // afresh.
                removeDialog(3);
                String shoutcastInfo = "";
                // A null or empty result shows the title alone with no stream status block. The
                // comparison is by identity with DownloadResult.empty().
                if (result == null || result == DownloadResult.empty()) {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                } else {
                    final String newLine = System.getProperty("line.separator");
                    String header = result.getStreamTitle();
                    // A non-empty stream title goes under the track title after a blank line, for
                    // example "Live" + two line breaks + "Song".
                    if (header.length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Five lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate, each from its own format
                    // resource.
                    shoutcastInfo =
                            getString(result.online != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + newLine +
                                    getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are emptied, so onPrepareDialog hides those rows for this
                // result.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New info always opens at the top of the scroll view.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // The analytics label depends on whether the item's uri is the remembered bad
                // stream url.
                Analytics.logEvent("Audio",
                        "Show Track Info",
                        isNotKnownBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Colours the shuffle button: accent when shuffling. Otherwise it resets the icon and uses
     * iconTint. SRC_IN recolours the icon's opaque pixels only.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SHUFFLE:
                color = accentColor;
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = iconTint;
                break;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks a track can be used as a ringtone, notification or alarm sound, then hands it to
     * SetRingtoneService. The checks run in order: storage mounted, playlist present, valid index,
     * not a live stream, telephony for type 1. The first failure shows a toast and returns.
     * setType must be 1, 2 or 4, or getTypeLabel throws.
     */
    private void setTrackAs(int trackNumber, int setType) {
        AudioItem audioItem;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(setType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(trackNumber)) {
            audioItem = playlist.getItem(trackNumber);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(setType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone (type 1) needs telephony. Notification and alarm sounds are allowed on
        // devices without it.
        if (!hasPhoneService() && setType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's asset folder and the type go to the service, which does the
        // file work.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_TYPE", setType);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, stores it under
     * "PLAYLIST_MODE", and shows displayText if it is non-empty. getShuffleMode reads that stored
     * value first, so the preference is what later reads see.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String displayText) {
        Playlist previousPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        previousPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (previousPlaylist != null) {
            previousPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The local playlist has already been shuffled above. The service's copy is
                // shuffled again only when it does not share its order with the local one, so a
                // shared order is not shuffled twice.
                if (playlist == null || !previousPlaylist.sharesOrderWith(playlist)) {
                    previousPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after reads the
                // new value.
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Sets the repeat icon: repeat-one for ONE_TRACK, plain repeat otherwise. The final color
     * filter uses the accent for either active mode and iconTint for OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case OFF:
            default:
                iv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = iconTint;
                break;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it under "REPEAT_MODE",
     * and toasts displayText if it is non-empty. The service is updated even when there is no
     * local playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service holds this activity's playlist, so playback of another playlist shows play here.
     * Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null url counts as bad. For example, with lastBadStreamUrl "u1", "u2" is accepted and "u1"
     * is not.
     */
    private boolean isNotKnownBad(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Asks the user to allow system-settings writes, which setting sounds needs from API 23. OK
     * opens the system screen for this package with request code 50. onActivityResult then checks
     * again and, if granted, resumes through handleStoragePermission with the stored pending
     * values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivebex.hifd.quran"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the service, keeping the current track position.
    private void mergePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. If the service holds a playlist
        // that is neither equal to the local one nor the same playlist as the loaded one, it is
        // left alone. Otherwise the loaded playlist takes over the current index, found by the
        // service's index when it still points at the current item, else by looking up that item
        // first by identity and then by uri.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.verifyState();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // For example, service index 3 pointing at a different item than getCurrentItem
                // returns falls back to the lookup. The current item's uri found at 5 in the
                // loaded playlist makes 5 the current index.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = loadedPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1, or one out of range, leaves the loaded playlist's own current
                // index unchanged.
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied so the loaded playlist shows the same state.
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Null or empty text is ignored. Otherwise the shared Toast's text is replaced and shown.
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
     * Resolves the accent and tint and recolours the transport controls, the time texts and the
     * indicators. With color -1, the accent comes from the toolbar theme's primary colour, or
     * keeps its value when no theme attribute resolves. iconTint is the theme's secondary colour
     * against the accent, or the accent itself. onCreate calls it with -1; onToolbarSwatchReady
     * passes a swatch colour.
     */
    private void applyToolbarColors(int color) {
        int styleId;

        if (color == -1) {
            styleId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        iconTint = accentColor;
        styleId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId),
                    accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the track at trackIndex. The local current index moves first, even if the method then
     * returns for lack of an adapter item or a service. The service is given this playlist and a
     * play intent through startService, so playback is a started service and does not depend only
     * on this activity's binding.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
        playIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Clearing the cached title view makes refreshPlaybackUi write the new now-playing text
        // instead of keeping the old title.
        trackTitleView = null;
        // Because the method has already returned when audioService is null, this bind branch runs
        // only when a service reference remains but the connection flag is down.
        // onServiceConnected then refreshes the UI.
        if (!serviceConnected) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label used in the storage and live-stream error toasts. Only types 1, 2 and 4 are valid;
     * anything else throws IllegalArgumentException.
     */
    private String getTypeLabel(int setType) {
        switch (setType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + setType);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and the
     * saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Row taps start that track. A negative position, as a list uses for no position, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio144232");
    }

    /**
     * Builds the long-press menu for the row at menuListId. Every entry carries the position as
     * its item id, and onContextItemSelected reads it back with getItemId. Track info is offered
     * only when the item exists, and ringtone only when telephony is present.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuListId) {
        if (playlist == null || !playlist.isValidIndex(menuListId)) {
            return;
        }

        // menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        AudioItem audioItem = playlist.getItem(menuListId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, menuListId, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, menuListId, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, menuListId, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, menuListId, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, menuListId, 0, R.string.audio_context_menu_share);
        }

        // Download entries come from the cache service. Whether they are offered for download
        // depends on the item being cacheable.
        AudioCacheService.addDownloadItems(menu, menuListId, audioItem != null && audioItem.isCacheable());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The expander stores only the path, modes and owner before being handed over as
     * the manager's loaded playlist; the track arrays travel as resource ids in the intent. The
     * spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivebex.hifd.quran.Audio144232.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio144232_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio144232/playlist_6";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio144232_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio144232_track_files);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144232_track_titles);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144232_track_descriptions);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144232_track_types);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME",
                "Audio144232_playlist.json");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, then syncs cache
     * states and restores the saved scroll row. With a service present, it may then start playback
     * by the same rules as onServiceConnected.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio144232));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        restoreListPosition();
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            boolean playlistMatches;
            // start playlist if autoplay or if playlist was refreshed
            boolean restarting;

            // A pending auto-play track is started only if the service is stopped, or paused on a
            // different playlist. Either way it is consumed. For example, a service playing this
            // playlist leaves playback alone and resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                playlistMatches = playlist.isSameAs(servicePlaylist);

                restarting = audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches);

                if (restarting) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsPlaylistRefresh) {
                servicePlaylist = audioService.getPlaylist();
                playlistMatches = playlist.isSameAs(servicePlaylist);

                restarting = audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches);

                if (restarting) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before the flag reset below.
                return;
            }

            needsPlaylistRefresh = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. Any code opening the same name
     * reads the same values. The list scroll position uses getPreferences instead, which is
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivebex.hifd.quran.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because the read supplies OFF as its default, the playlist,
     * service and OFF fallbacks apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = readSavedShuffleMode();

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffle;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with 0 when none is fully visible, together with the
     * playlist's player state and current track. It runs in onPause and before a refresh, so the
     * list can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service holds the same playlist as this activity, whatever its playback state.
     * Most UI updates and service commands check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * From API 23, writing system settings needs the user's grant. Earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a PHONE_TYPE_NONE device is
     * treated as lacking it.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null ||
                phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is remembered in progressRunning and replayed by
     * onCreateOptionsMenu.
     */
    void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Always clears the deferred request too, so a recreated menu does not show a finished
     * spinner.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, looking the seek bar
     * up again on every call. When the service holds another playlist or none, everything resets
     * to "no track" at 0:00 and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean playlistValid = audioService != null && isPlayingCurrentPlaylist();
        if (playlistValid) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar works in the service's position units. Its maximum is the track
                // duration and the progress is the position, both formatted by TimeFormat.
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when no view is cached, no title was set, or it
                // still says no_track. A title set by other broadcasts is kept.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                setTotalTimeText(timeText);
                // Starts the one-second poll. progressRunnable stops posting itself once playback
                // ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each refresh. fromUser skips the poll's own
            // setProgress calls, and the seek is sent only while the service still holds this
            // playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Rows are redrawn so none keeps showing a play state for this playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE intent is sent,
     * so the manager saves this instance. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivebex.hifd.quran.Audio144232.PlaylistManager.action.SAVE", null, this,
                Audio144232_PlaylistManager.class);
        saveIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME",
                "Audio144232_playlist.json");

        Audio144232_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stopping the blinker could leave the time hidden, so it is made visible again. Nothing
     * happens until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Decided by the shared themeChecker for the "material" feature.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the system write-settings screen. If writes are now allowed and a
     * request is pending, it resumes with the storage check; otherwise the pending request is
     * dropped. All results then reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        // retry the operation now that permission was granted
                        handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the service this playlist and plays its current index, or 0
     * without a playlist. Previous and next go through the service when it holds this playlist;
     * otherwise they only move the local index and redraw the rows. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is set on the service before the intent, so the index refers to
                    // this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio144232");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is busy with another playlist, previous only moves the local
                // selection and does not touch playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // For example, ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
                // Each step also persists the mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
        }
    }

    /**
     * Dispatches long-press entries by group id; the item id is the track position set in
     * onCreateTrackContextMenu. An id of -1, or an unknown group, goes to the base class. Handled
     * groups return true even when a check inside them fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        switch (menuId) {
            // Sound groups 1, 2 and 3 need settings-write permission first (API 23 and up), then
            // storage permission. The group number doubles as the permission request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the chosen track's text as plain text. If the built text is empty, the app
            // name is used. Toasts report a missing playlist or item, and nothing is sent then.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        DeviceUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog. Its onPrepareDialog starts the fetch
            // that ends in showTrackInfo.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it once the download completes. The
            // play PendingIntent carries the index, player type, playlist id, the manager's action
            // prefix, the title if any, and a separate PendingIntent that reloads the saved
            // playlist file.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code. PendingIntents
                        // compare equal regardless of extras, so without an update flag a shared code would
                        // return an earlier intent carrying an earlier TRACK_INDEX.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivebex.hifd.quran.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio144232_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivebex.hifd.quran.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio144232_PlaylistManager
                                .createLoadIntent(this, "Audio144232_playlist.json");
                        // The load intent gets its own request code from a further
                        // IdGenerator.next() call, so it does not collide with the play intent's
                        // code.
                        playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE keeps whoever fires it from changing the intent's extras.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this, id, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        pendingPlayIntent);
                            } else {
                                intent = new Intent(
                                        "com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio144232");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, queued on the bound service or sent as a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio144232");
                break;
            // Pauses only when the service holds this playlist and the selected row is its current
            // track. Retries are reset and auto-resume is turned off first.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean matchingPlaylist = playlist.isSameAs(servicePlaylist)
                            && playlist.isCurrentIndex(position);
                    if (matchingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Same check as pause, then stops the service.
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean matchingPlaylist = playlist.isSameAs(servicePlaylist)
                            && playlist.isCurrentIndex(position);
                    if (matchingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, it seeks to the start and zeroes the cached size. For any
            // other track, only the size is zeroed, which needs the cache service. Rows are
            // redrawn if either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean matchingPlaylist = playlist.isSameAs(servicePlaylist)
                            && playlist.isCurrentIndex(position);
                    boolean needsRefresh = false;
                    if (matchingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or else with a DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in order: transport controls, list, saved state, auto-play extra, then the
     * playlist source. If the manager is already loading or expanding, its broadcast will deliver
     * the playlist. An expandable playlist is loaded from the saved file. Otherwise it is built at
     * once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These locals shadow the fields of the same names. Only the restored showingTrackInfo is
        // copied into its field.
        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio144232_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = DeviceUtils.getThemeId(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys. A saved pendingItem marks
        // a track info fetch that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;
        // While the manager is busy, no second load is started. On a fresh creation, expandability
        // is worked out so the refresh action appears. The spinner is shown only for an expansion.
        if (Audio144232_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio144232_track_types,
                        R.array.Audio144232_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio144232_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio144232_track_types,
                    R.array.Audio144232_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload right away while track info is shown or being fetched
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // A zero age limit is used when track info is shown or being fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio144232/playlist_6";
                expander = expander.fromResources(this,
                        R.array.Audio144232_track_files,
                        R.array.Audio144232_track_titles,
                        R.array.Audio144232_track_descriptions,
                        R.array.Audio144232_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Without expansion, the playlist is ready at once and refreshList shows it.
                // Auto-play waits for the service connection if the service is not bound yet.
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme, until
        // onToolbarSwatchReady passes a swatch colour.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view; its OK and cancel both clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog. Cancelling it cancels the running fetch and removes the
     * dialog, so the next request builds it again. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar, or removed when disabled. The refresh item is
     * kept only when a refresh is possible, and a spinner requested before the menu existed is
     * shown now.
     */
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the service reference. The binding itself was already
     * released in onStop.
     */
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

    /**
     * Menu actions. Share prefers the service's now-playing text and shareable uri, then the
     * playlist's current item, then the app name. Shuffle and repeat entries set retVal false so
     * the base class also sees them. The base handler runs only for items not marked handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                String trackTitle;
                AudioItem audioItem = null;
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            DeviceUtils.getAppName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio144232");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            default:
                retVal = false;
                break;
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list row and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Fills the dialogs just before they show. For 2, each of artist, album, year, stream status
     * and description shows its heading, line and text only when its text is non-empty. The title
     * falls back to track_has_no_title. For 3, it starts the info fetch that suits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be up and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    trackInfoTitle = this.trackInfoTitle;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        trackInfoTitle = getString(R.string.track_has_no_title);
                    }
                    tv.setText(trackInfoTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                trackInfoArtist = this.trackInfoArtist;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                trackInfoAlbum = this.trackInfoAlbum;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                trackInfoYear = this.trackInfoYear;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                trackInfoShoutcast = this.trackInfoShoutcast;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                trackInfoDescription = this.trackInfoDescription;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        // Without a description view, or with an empty description, the method
                        // returns here and the saved scroll offset is not reapplied.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posting waits until the content has been laid out, so scrolling to the saved
                    // offset takes effect.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;

            case 3:
                // With no item, a posted error task reports the failure and the event is logged.
                // No fetch starts.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio144232TrackInfoErrorTask(this));
                    }
                    Analytics.logEvent("Audio",
                            "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                final AudioItem item = pendingItem;

                // A live stream is fetched with ShoutcastInfoTask only when its uri is non-null
                // and differs from lastBadStreamUrl. Otherwise the dialog shows the title alone.
                if (item.type.isLiveStream()) {
                    // For example, a stream equal to lastBadStreamUrl skips the network task and
                    // shows an empty result at once.
                    if (isNotKnownBad(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio144232ShoutcastInfoListener(this, item));
                        infoTask = task;
                        String url = item.uri;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio144232TrackInfoReadyListener(this, item);
                    // Assets sit under playlist.folder when one is set. For example, folder
                    // "a" and uri "b.mp3" open "a/b.mp3".
                    if (item.isAsset()) {
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is stored compressed. The catch below
                        // covers that.
                        AssetDescriptorTask task = new AssetDescriptorTask(listener);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // On failure the pending state is cleared and the info shows the title
                            // and description alone, on the next loop.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio144232TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        // Other non-live tracks are read from their uri by StreamInfoTask. Its
                        // listener calls back with the item when done.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
        }
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes each time the menu
     * opens. Any repeat value not listed falls to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ShuffleMode shuffleMode;
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem itemMode = shuffleMenu.findItem(id);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                shuffle = repeatMenu.findItem(id);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers for request codes 1, 2 and 3 map to types 1, 2 and 4 and use the stored track index,
     * but only when the first permission was granted. The pending state is cleared afterwards for
     * every code, so a denial simply drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Brings an expandable playlist up to date after the activity was stopped. If the manager's
     * status is EXPANDED, the playlist is expanded again. If it is SAVED, it is reloaded with a
     * one-day age limit. Other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus playlistStatus;

            AdHelper.onActivityRestart();
            playlistStatus = Audio144232_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state under the keys onCreate reads. The scroll offset is read from the
     * dialog only while it is shown; otherwise the last known value stays in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View view;

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding, binds the
     * cache service, and registers the four receivers once each. Then it redraws playback at once;
     * without a service this shows the reset state until onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                    "com.mivebex.hifd.quran.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and onStop skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivebex.hifd.quran.broadcast.STATE_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivebex.hifd.quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivebex.hifd.quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.statusFilter());
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, releases both bindings and all receivers, and drops cached views. onStart
     * redoes all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio144232_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was only issued as well, and clears both flags, so onStart will bind
        // again.
        if (serviceConnected || this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A foundation colour other than -1 becomes the controls' background. The primary colour then
     * recolours the controls and indicators.
     */
    @Override
    protected void onToolbarSwatchReady(int foundationColor, int primaryColor) {
        if (foundationColor != -1) {
            toolbarColor = foundationColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * Overrides without calling super, so the base class's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivebex.hifd.quran.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace the local playlist while
     * keeping the current shuffle and repeat modes, merge it into the service and redraw. LOADED
     * also saves it and refreshes playback. NOT_LOADED falls back to expanding. An ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistMatches;
            boolean playlistLoaded =
                    "com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                // Worked out before the local playlist is replaced, so it compares the service
                // with the previous playlist. It is false without a service, and true when the
                // service has no playlist.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistMatches = false;
                } else {
                    playlistMatches = true;
                }

                // preserve repeat/shuffle modes on loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio144232_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was on the previous playlist, it is given the new instance
                    // even if mergePlaylist returned early.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist starts the blink, as the Paused broadcast
                    // would.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }

                return;
            }

            if ("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistMatches = false;
                } else {
                    playlistMatches = true;
                }

                // preserve repeat/shuffle modes on loaded playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio144232_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();

                return;
            }

            if ("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivebex.hifd.quran.Audio144232.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // constant name.
                    playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        // The rows are redrawn at once with current states. Any previous sync is cancelled before
        // a new task runs on AsyncTask's default executor with a reference to this activity.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Mirrors playback broadcasts into the UI, ignoring all of them unless the service holds this
     * playlist. STATE_CHANGED updates the buttons, blink and seek bar for each state and redraws
     * the rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivebex.hifd.quran.broadcast.STATE_CHANGED".equals(action)) {
                PlaybackState state;
                String stateExtra = intent
                        .getStringExtra("com.mivebex.hifd.quran.extra.STATE");
                intent.getIntExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a constant name.
                state = PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping clears a real title but leaves "no track" as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redoes the full refresh, which sets the duration and starts the
                        // one-second poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivebex.hifd.quran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivebex.hifd.quran.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a real title is cleared
                // instead of replaced.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null) {
                    PlaybackState servicePlaybackState = audioService.getState();
                    if (servicePlaybackState == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivebex.hifd.quran.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivebex.hifd.quran.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs off the UI thread, reading the activity's playlist and services through activity. It
     * reconciles each track's cache record with the files on disk and with current playback, and
     * reports whether any record changed. Only a changed, uncancelled result redraws the list in
     * onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio144232 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When canReadCache() is false, each file check below fails, so each downloaded
                // flag is cleared and each DOWNLOADED state becomes NONE.
                boolean wifiOnly = ConnectivityUtils.canReadCache();
                // Queued downloads are sent to the service again only while canDownload() is true.
                boolean active = ConnectivityUtils.canDownload();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With the service on another playlist, the empty item stands for no
                        // current track.
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileName = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        CacheItem cacheItem;
                        boolean fileExists;

                        // clean up cache
                        if (activity.audioCacheService.hasItem(fileName)) {
                            cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A record marked downloaded whose file is gone loses the flag.
                            if (cacheItem.downloaded) {
                                // ensure the file exists
                                fileExists = wifiOnly && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    cacheChanged = true;
                                }
                            } else {
                                // A DOWNLOADED state without the flag is settled by the file:
                                // present sets the flag, absent resets the state to NONE. Either
                                // counts as a change.
                                if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // ensure the file exists
                                    fileExists = wifiOnly && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }

                            CacheItem.CacheItemState state = cacheItem.state;
                            // Queued, cacheable, non-live tracks are enqueued again, so downloads
                            // continue after the activity returns.
                            if (active && state == CacheItem.CacheItemState.QUEUED) {
                                // continue queuing downloads
                                if (audioItem.isCacheable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheItemState.PLAYING ||
                                    state == CacheItem.CacheItemState.STREAMING) {
                                // reset any stuck playback states to stopped
                                if (!playingCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // update currently playing status
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; no playback states
                    // change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileName = audioItem.uri;
                        CacheItem cacheItem;
                        boolean fileExists;

                        // clean up cache
                        if (activity.audioCacheService.hasItem(fileName)) {
                            cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.downloaded) {
                                // ensure the file exists
                                fileExists = wifiOnly && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    cacheChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // ensure the file exists
                                    fileExists = wifiOnly && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The task's result is the boolean returned by doInBackground.
            boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
