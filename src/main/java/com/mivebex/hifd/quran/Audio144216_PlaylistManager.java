/*
 * Loads, expands and saves a Playlist on a background worker thread, and reports each outcome as a
 * local broadcast. Every step records a PlaylistStatus both in a field and in SharedPreferences,
 * so the static query helpers can read the latest status from any context. A loaded or expanded
 * playlist is kept in a static field. Expanding and saving both work on that field, so a load or a
 * setCurrentPlaylist call must come before them. Cancel requests are handled in onStartCommand on
 * the main thread: it sets a flag, marks the running store or expander as cancelled, and stops the
 * service.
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
 * As an IntentService, it handles queued intents one at a time on a single worker thread, so load,
 * expand and save never overlap. onStartCommand and onDestroy still run on the main thread while
 * the worker is busy.
 */
public class Audio144216_PlaylistManager extends IntentService {

    /**
     * Actions share this prefix, which getActionPrefix exposes so callers can build or match them.
     */
    private static final String ACTION_PREFIX =
            "com.mivebex.hifd.quran.Audio144216.PlaylistManager.";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            "com.mivebex.hifd.quran.Audio144216.PlaylistManager.broadcast.";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The last status is stored under PREFS_STATUS in this private preferences file, as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.mivebex.hifd.quran.Audio144216.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Extras use their own prefix, separate from the action and broadcast prefixes, and are shared
     * by the request intents and the result broadcasts.
     */
    protected static final String EXTRA_PREFIX = "com.mivebex.hifd.quran.PlaylistManager.extra.";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * A long extra. When a LOAD intent omits it, the default is 86400000 ms (24 h × 3600 s × 1000
     * ms). A value of 0, as set by createLoadIntent, turns the age check off.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Static, so the playlist outlives this service instance, which is destroyed once its queue is
     * empty. Later EXPAND and SAVE intents read it back from here.
     */
    private static Playlist sCurrentPlaylist = null;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile Playlist.PlaylistStore mLoader;
    /**
     * Mirrors the last value passed to setStatus. The error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Set only in onStartCommand, and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean mCancelled;

    public Audio144216_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super(Audio144216_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request that sets the max age to 0, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio144216_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the stored playlist, or null when it is stale, missing, failed or cancelled, and
     * records the status of each case. If the store ends up cancelled without failing, neither
     * branch runs and the status stays LOADING. The caller's cancel check then reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        mLoader = new Playlist.PlaylistStore();
        if (mLoader == null) {
            return null;
        }

        try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the age.
            long now = System.currentTimeMillis();

            mLoader.load(this, filename);

            if (!(mLoader.isCancelled() || mLoader.isFailed())) {
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds
                // the limit and STALE is returned. A negative age, meaning a timestamp in the
                // future, is treated as stale too.
                long age = now - mLoader.timestamp;

                // a maximum age of 0 or less disables the staleness check
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = mLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent sets
                // sCurrentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else if (mLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service instance. It gives UNKNOWN
     * when nothing was stored. Enum valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename is rejected as ERROR_SAVING before the
     * store is touched. Otherwise the status goes SAVING, then either SAVED with a saved
     * broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy does not mark the store as cancelled.
        setStatus(PlaylistStatus.SAVING);

        mLoader = new Playlist.PlaylistStore(playlist);
        if (mLoader == null) {
            return;
        }

        try {
            mLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory and persisted copies are updated together, so the static helpers see the same
     * value the broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit, which writes synchronously, so the status is on disk before the next step runs
     * on the worker thread.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status through getStatus, not the instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager must exist before onHandleIntent runs, because every broadcast path uses it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is pending or running is marked CANCELLED unless a save is in progress. A
        // pending or running expander is cancelled in every case.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null) {
                if (mLoader.isPending() || mLoader.isRunning()) {
                    mLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }

        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning()) {
                mExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails without touching the store, and the error
                // broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // still wins. By then the status may already be FRESH and AudioService may already
                // have been notified. mExpander can be left over from an earlier EXPAND in the
                // same instance.
                if (mCancelled || (mLoader != null && mLoader.isCancelled())
                        || (mExpander != null && mExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent doneIntent = null;

                    if (playlist != null) {
                        doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success. Failures leave the
                        // previous playlist in place.
                        sCurrentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_FILENAME, filename);
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(doneIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel, for example STALE,
                    // NOT_FOUND or ERROR_LOADING; that status goes out in EXTRA_STATUS.
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(doneIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus four string arrays
                // from resources.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts below report the id of the playlist that expansion
                // started from.
                String oldPlaylistId = playlist.id;

                Playlist expandedPlaylist = null;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saving off. A null filename passes this test, and if
                // saving is requested, savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (
                        !"".equals(saveFilename)
                                ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                : false);

                // A cancel that arrived before this intent was handled stops the work before any
                // resources are read.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();

                    if (res != null) {
                        // Built from the id and name of the current playlist. The remaining
                        // metadata is copied below.
                        mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (mExpander != null) {
                            // The four arrays come from the resource ids in the intent and are
                            // handed to expand together.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            mExpander.description = playlist.description;
                            mExpander.info = playlist.info;
                            mExpander.creator = playlist.creator;
                            mExpander.location = playlist.location;
                            expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel issued while expand ran is reported with the old id, and
                // sCurrentPlaylist is left unchanged.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order here: the status becomes EXPANDED, AudioService is notified, the
                    // static playlist is replaced, then the broadcast goes out. Only after that
                    // does the optional save run, which moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    // sCurrentPlaylist switches to it just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent doneIntent = null;

                    if (expandedPlaylist != null) {
                        doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sCurrentPlaylist = expandedPlaylist;
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mBroadcastManager.sendBroadcast(doneIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    // Reached when no Resources object was available, or when expansion produced
                    // no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is in the static field. If there is none, or no filename
                // was given, savePlaylist records ERROR_SAVING and broadcasts an error.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must be handled here on the main thread. The worker runs queued intents in
            // order, so it would only see this one after the current load or expansion had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;

                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }

                // Stopping triggers onDestroy, which cancels any pending or running expander.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancels, for onHandleIntent, where a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
