/*
 * Loads a playlist from a file, rebuilds the current playlist from string-array resources, and
 * saves playlists. It handles one intent at a time on the IntentService worker thread. Each action
 * writes a PlaylistStatus into private shared preferences, so the static getStatus family can read
 * progress from other components. Each action also ends with a local broadcast: loaded, not
 * loaded, expanded, saved or error. Load and expand replace the static current playlist when they
 * send their broadcast, and expand and save read it. A cancel intent is caught on the main thread
 * in onStartCommand, which flags the running store or expander so the worker reports a cancelled
 * status.
 */
package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} for loading, expanding and saving playlists.
 */
public class Audio142891_PlaylistManager extends IntentService {
    /**
     * Static and unsynchronized, so it is shared by every instance and by callers of the static
     * accessors. It is replaced by setCurrentPlaylist and by the loaded and expanded broadcast
     * senders, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy set its state from the main thread while the
     * worker uses it. One field serves both loading and saving, since savePlaylist replaces it
     * with a store that wraps the playlist being written.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written to preferences. The broadcast senders read it for
     * the status extra, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a cancel intent arrives and never cleared in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    // static methods

    /**
     * Creates an {@link Intent} for loading a playlist asynchronously.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The zero max age turns off the age check, because loadPlaylist only checks age when the
        // value is positive. Without this extra, onHandleIntent would fall back to the one-day
        // default.
        Intent intent = new Intent(ACTION_LOAD_,
                null, context, Audio142891_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_, 0L);

        return intent;
    }

    /**
     * Returns the load status or {@link PlaylistStatus#UNKNOWN UNKNOWN} if the
     * status cannot be found.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads preferences rather than the instance field, so it works without a running service.
        // A stored name must match an existing enum constant, because valueOf throws
        // IllegalArgumentException for any other name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME_, MODE_PRIVATE);

        if (null!=prefs&&prefs.contains(PREF_STATUS_)) {
            String name = prefs.getString(PREF_STATUS_,
                                          PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Returns the action prefix of the receiver.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns {@code true} if the playlist is expanding and {@code false}
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING==getStatus(context));
    }

    /**
     * Returns {@code true} if the playlist is loading or expanding and
     * {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (PlaylistStatus.LOADING==status||
                PlaylistStatus.EXPANDING==status);
    }

    /**
     * Returns {@code true} if the playlist is saving or expanding and
     * {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (PlaylistStatus.SAVING==status||
                PlaylistStatus.EXPANDING==status);
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // SERVICE LIFECYCLE METHODS

    /**
     * Constructor.
     */
    public Audio142891_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio142891_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers registered through LocalBroadcastManager in this
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can take effect while
     * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
     * super, so it later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the current task if necessary
        if (null!=intent&&
                ACTION_CANCEL_.equals(intent.getAction())) {
            this.cancelled = true;
            if (null!=this.playlistLoader) {
                this.playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (null!=this.playlistExpander) {
                this.playlistExpander.cancel();
            }

            // Stopping the service also runs onDestroy, which cancels any store or expander that
            // is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null!=intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD_.equals(action)) {
                // LOADING is only provisional. loadPlaylist overwrites it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, and it leaves it unchanged when the store is
                // cancelled.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME_);
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_, DEFAULT_MAX_AGE_MILLISECS_);

                if (null==filename||"".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename,null);
                } else {
                    Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);

                    // Cancellation is checked before the result. If the flag is set after a
                    // successful load, AudioService has already been told of the playlist, but the
                    // current playlist is not replaced and an error broadcast goes out instead.
                    if (this.cancelled||(null!=this.playlistLoader&&this.playlistLoader.isCancelled())||
                        (null!=this.playlistExpander&&this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename,null);
                    } else if (null!=playlist) {
                        if (null!=playlist) {
                            sendLoadedBroadcast(filename, playlist);
                        }
                    } else {
                        // A null result without cancellation means the file was missing, stale or
                        // failed, and the status extra in the broadcast says which.
                        sendNotLoadedBroadcast(filename);
                    }
                }
            } else if (ACTION_EXPAND_.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null!=currentPlaylist) {
                    playlistId =currentPlaylist.id;
                    // Missing resource-id extras fall back to 0. That is never a valid resource
                    // id, so getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME_);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save =
                            !"".equals(filename)&&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,currentPlaylist.id);
                        // Returning here skips the expander checks below, so only one cancelled
                        // broadcast is sent.
                        return;
                    } else if (null!=currentPlaylist) {
                        Resources res = getResources();

                        if (null!=res) {
                            this.playlistExpander =
                                    new Playlist.PlaylistExpander(currentPlaylist.id,
                                                               currentPlaylist.name);
                            if (null!=this.playlistExpander) {
                                String[] baseUrls =
                                        res.getStringArray(filesResId);
                                String[] baseTitles =
                                        res.getStringArray(titlesResId);
                                String[] baseDescrs =
                                        res.getStringArray(descriptionsResId);
                                String[] baseTypes =
                                        res.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist before expand so
                                // the built playlist keeps it.
                                this.playlistExpander.author = currentPlaylist.author;
                                this.playlistExpander.title = currentPlaylist.title;
                                this.playlistExpander.version = currentPlaylist.version;
                                this.playlistExpander.info = currentPlaylist.info;

                                // expand returns a builder, and build produces the new playlist
                                // that the status checks below act on.
                                Playlist.PlaylistExpander builder =
                                        this.playlistExpander.expand(baseUrls,
                                                                    baseTitles,
                                                                    baseDescrs,
                                                                    baseTypes);

                                playlist = builder.build();
                            }
                        }
                    }

                    // A cancelled expander outranks any playlist it may have produced, so a
                    // playlist built before the cancel is dropped.
                    if (null!=this.playlistExpander&&
                            this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (null!=playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist. The broadcast on the next step
                        // then replaces the static current playlist with it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (null!=playlist) {
                            sendExpandedBroadcast(playlist);
                        }

                        // Saving runs only after the expanded broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE_.equals(action)) {
                // savePlaylist sets SAVING again only when the playlist and filename are usable.
                // Otherwise it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME_);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * A running store is left alone while the status is SAVING, because during a save the
     * playlistLoader field holds the store that is writing the file.
     */
    @Override
    public void onDestroy() {
        // Cancel all tasks
        if (this.status!=PlaylistStatus.SAVING&&
                null!=this.playlistLoader&&
                (this.playlistLoader.isPending()||
                        this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (null!=this.playlistExpander&&
                (this.playlistExpander.isPending()||
                        this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // PRIVATE INSTANCE METHODS

    /**
     * Sets the current {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus status) {
        // Updates both the field and preferences, so broadcasts and cross-component queries agree
        // on the status.
        this.status = status;

        saveStatus(PREF_STATUS_, status);
    }

    /**
     * Saves the given status under the given key in a shared preference.
     */
    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME_, MODE_PRIVATE);

        if (null!=prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null!=editor) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Loads the playlist with the given filename and checks its age if
     * {@code maxAgeMillis} is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Worked example of the age check: with a maximum of 86,400,000 and a store timestamp
        // 90,000,000 ms before now, the age exceeds the maximum and the method returns null with
        // STALE. A timestamp later than now gives a negative age, which is also treated as stale.
        Playlist playlist = null;
        // The store is published in the field before load starts, so a cancel arriving on the main
        // thread can reach it mid-load.
        Playlist.PlaylistStore loader = this.playlistLoader = new Playlist.PlaylistStore();

        if (null!=loader) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this,filename);

                if (loader.isCancelled()||
                    loader.isFailed()) {
                    // A cancel is reported by the caller, which checks the loader.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long age =
                        now-loader.timestamp;

                if (maxAgeMillis>0&&(age<0||age>maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent checks for cancellation or
                // sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given playlist to the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (null!=playlist&&
                null!=filename&&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading store in the shared field, so onDestroy now sees the saving
            // store.
            this.playlistLoader = new Playlist.PlaylistStore(playlist);

            if (null==this.playlistLoader) {
                return;
            }

            try {
                this.playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    // BROADCAST INTENT METHODS

    /**
     * Sends an intent to broadcast receivers when a playlist has been loaded.
     */
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_LOADED_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sending this broadcast also makes the loaded playlist the static current one, before any
        // receiver runs.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME_,filename);
        intent.putExtra(EXTRA_PLAYLIST_ID_,playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an intent to broadcast receivers when a playlist has been expanded.
     */
    private void sendExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_EXPANDED_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the static current one, so a later save or expand works
        // on it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID_,playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an intent to broadcast receivers when a playlist could not be
     * loaded.
     */
    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_NOT_LOADED_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist set, which tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS_,status.name());
        intent.putExtra(EXTRA_FILENAME_, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an intent to broadcast receivers when an error occurs.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, which is the only thing that tells receivers which
        // action failed and how.
        intent.putExtra(EXTRA_STATUS_,status.name());
        // Null values are left out entirely, so receivers see a missing extra rather than a null
        // one.
        if (null!=filename) {
            intent.putExtra(EXTRA_FILENAME_,filename);
        }
        if (null!=playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID_,playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an intent to broadcast receivers when a playlist has been saved.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_,filename);

        broadcastManager.sendBroadcast(intent);
    }

    // CONSTANTS

    private static final String ACTION_PREFIX =
            "com.mivebex.hifd.quran.Audio142891.PlaylistManager.";

    /**
     * Name of the preferences file where setStatus writes and getStatus reads, under the
     * PREF_STATUS_ key.
     */
    protected static final String PREFS_NAME_ = "com.mivebex.hifd.quran.Audio142891.PlaylistManager";

    // Common
    protected static final String EXTRA_STATUS_ = "com.mivebex.hifd.quran.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME_ = "com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS_ = "com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String PREF_STATUS_ = "STATUS";
    /**
     * Built on the prefix, as the other actions are, so getActionPrefix can match every action and
     * broadcast of this service.
     */
    protected static final String ACTION_CANCEL_ = ACTION_PREFIX+"action.CANCEL";

    // Load
    protected static final String ACTION_LOAD_ = ACTION_PREFIX+"action.LOAD";

    // Expansion
    protected static final String ACTION_EXPAND_ = ACTION_PREFIX+"action.EXPAND";
    protected static final String EXTRA_FILES_RES_ID_ = "com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID_ = "com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID_ = "com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID_ = "com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING_ = "com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Save
    protected static final String ACTION_SAVE_ = ACTION_PREFIX+"action.SAVE";

    // Broadcast
    public static final String ACTION_PLAYLIST_LOADED_ = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    /**
     * Sent with loaded, expanded and error broadcasts so receivers can tell which playlist they
     * refer to.
     */
    protected static final String EXTRA_PLAYLIST_ID_ = "com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_PLAYLIST_EXPANDED_ = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_ = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_ = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_ERROR_ = ACTION_PREFIX+"broadcast.ERROR";

    // Other
    public static final long DEFAULT_MAX_AGE_MILLISECS_ = (86400*1000); // 1 day
}
