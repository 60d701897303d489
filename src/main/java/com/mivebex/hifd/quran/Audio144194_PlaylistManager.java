/*
 * Loads, expands and saves a playlist in answer to queued intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Progress is kept as
 * a PlaylistStatus in a volatile field and also written to SharedPreferences, so the static query
 * methods can read it from any context, even when no service instance is running. A loaded or
 * expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE then read, so those
 * actions need a prior load or a call to setCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it flags the running store and expander as cancelled so the
 * worker can notice this mid-job.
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
 * Each instance handles queued intents one after another. The store and expander fields hold the
 * current job's objects so that main-thread callbacks can cancel them.
 */
public class Audio144194_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. It is set by a successful load or expand,
     * or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and save. It is volatile so that onStartCommand and onDestroy, on the
     * main thread, see the store the worker is using right now.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset here. Once a CANCEL arrives, later LOAD and
     * EXPAND intents handled by this instance also report as cancelled.
     */
    private volatile boolean cancelled;

    public Audio144194_PlaylistManager() {
        super("Audio144194_PlaylistManager");
    }

    /**
     * Puts a max age of 0 into the intent, which turns off the staleness check in loadPlaylist.
     * Without this extra, onHandleIntent uses 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.LOAD", null, context, Audio144194_PlaylistManager.class);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the store is cancelled, fails, is stale, is missing or hits an I/O error.
     * A cancelled store leaves the status to the caller; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
                    // For example, with a max age of 86400000 and a stored timestamp 90000000 ms
                    // earlier, age exceeds the limit and the result is STALE. A timestamp later
                    // than now gives a negative age, which is also treated as stale.
                    long age = now - this.loader.timestamp;
                    // A maximum age of 0 or less disables the staleness check.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    // A cancelled store falls through with the status still LOADING, and
                    // onHandleIntent then sets CANCELLED_LOADING.
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        } else {
            return playlist;
        }
    }

    /**
     * Reads the persisted copy rather than the field, so any part of the app can ask. It returns
     * UNKNOWN if nothing was ever stored. valueOf throws if the stored string is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivebex.hifd.quran.Audio144194.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Action and broadcast names here begin with this prefix. The extra keys use a different
     * prefix, which lacks the Audio144194 part.
     */
    public static String getActionPrefix() {
        return "com.mivebex.hifd.quran.Audio144194.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null file name or an empty file name skips the save. So does an
     * IOException. Each of these ends in ERROR_SAVING and an ERROR broadcast, while success
     * returns early after SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The store wrapping this playlist becomes the loader. onDestroy does not cancel it
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Every status change goes to both the field and the preferences, so instance code and static
     * readers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }


    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivebex.hifd.quran.Audio144194.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field at send time, so callers set the status first.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two checks use the last persisted status, not the live field.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers can assume this
        // field is set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so destroying the service does not cancel a save
        // in progress. The expander check below applies in every status.
        if (this.status != PlaylistStatus.SAVING)
            if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
                this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the status.
        if (intent == null) {
            return;
        }
        String intentAction = intent.getAction();
        if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.LOAD".equals(intentAction)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME");
            // If the extra is absent, the max age defaults to 86400000 ms. A value of 0 or less
            // turns the staleness check off.
            long maxAgeMillis = intent.getLongExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName != null) && (!"".equals(fileName))) {
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load has returned and takes precedence over
                // whatever status loadPlaylist set. Even a playlist that loaded successfully is
                // then reported as CANCELLED_LOADING.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            // A missing or empty file name ends here without any load being tried.
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.EXPAND".equals(intentAction)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current static playlist. With none loaded, the path ends
            // at ERROR_EXPANDING, with an error broadcast that carries no id.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                // All four ids default to 0, which is not a valid resource id. getStringArray
                // would throw for it, so callers must supply every id.
                int filesResId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME");
                // A null file name gets past the empty check, because "".equals(null) is false.
                // savePlaylist then rejects it and sets ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));


                Playlist expandedPlaylist;
                // This catches a cancel that arrived before expansion began. A cancel that arrives
                // during expand is caught by the isCancelled check after it.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copying shuffle, repeat, index and position carries the playback
                            // state over into the expanded playlist.
                            this.expander.shuffleMode = sourcePlaylist.shuffleMode;
                            this.expander.currentIndex = sourcePlaylist.currentIndex;
                            this.expander.repeatMode = sourcePlaylist.repeatMode;
                            this.expander.position = sourcePlaylist.position;

                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivebex.hifd.quran.Audio144194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast is sent, so receivers of PLAYLIST_EXPANDED
                        // read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else {
            if ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.SAVE".equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. If nothing has been loaded, this ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.CANCEL".equals(intentAction);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, even while the worker is inside onHandleIntent.
        // So a CANCEL takes effect at once instead of waiting its turn in the queue.
        if ((intent != null) && ("com.mivebex.hifd.quran.Audio144194.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is passed on to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }
}
