/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent's action. Each step records a PlaylistStatus both in the status field and
 * in private SharedPreferences, so the static status checks can read progress from any Context
 * without a reference to the service. A loaded or expanded playlist is kept in a static field that
 * later expand and save requests start from, so a load has to finish before those are sent.
 * Outcomes go out as local broadcasts carrying the filename, playlist id or status name, and
 * cancel requests skip the queue in onStartCommand to flag the running store or expander.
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

public class Audio144232_PlaylistManager extends IntentService {
	
	/**
	 * Preference file holding the last status under PREF_STATUS; the running service writes it and
	 * the static getters read it.
	 */
	private static final String PREFS_NAME = "com.mivebex.hifd.quran.Audio144232.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Every action and broadcast string is getActionPrefix() followed by a suffix; calling the
	 * method during static initialisation works because it is static and uses no instance state.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String EXTRA_FILENAME = "com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only for ACTION_LOAD; a value of 0 or less turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Holds a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the enum.
	 */
	static final String EXTRA_STATUS = "com.mivebex.hifd.quran.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work on whatever the last
	 * successful load or expand stored here.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts put this value's name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Generates an Intent to load a Playlist.
	 * @param filename Filename of the file to load. Cannot be null or ""
	 * @return The intent
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// Explicit intent: the component class sends it to this service whatever the action string
		// is.
		Intent ret = new Intent(ACTION_LOAD, null, ctx, Audio144232_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so loads built here accept the file
		// however old it is; the one-day default in onHandleIntent applies only when this extra is
		// absent.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return ret;
	}
	
	public Audio144232_PlaylistManager() {
		super("Audio144232_PlaylistManager");
	}

    /**
     * Loads the playlist stored in the file with the given filename.
     * @param filename The name of the file to load from.
     * @param maxAgeMillisecs If > 0 and the file is older than this number of milliseconds,
     * the status is set to STALE and the playlist is not loaded
     * @return The loaded playlist, or null if it was not loaded
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			PlaylistStatus errStatus = null;
			try {
				final long now = System.currentTimeMillis();
				// load blocks the worker thread; a CANCEL arriving meanwhile sets the store's
				// state, which isCancelled reports below.
				playlistStore.load(this, filename);
				// A cancelled open returns null and leaves the status to the caller; a failed one
				// reports ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return ret;
				}
				// Example: with maxAgeMillisecs 86400000 and a file written 25 hours ago the gap
				// is 90000000, over the limit, so the result is STALE; a timestamp ahead of the
				// clock gives a negative gap and is also STALE.
				long timeSinceLastModification = now - playlistStore.timestamp;
				if (maxAgeMillisecs > 0 && (timeSinceLastModification < 0 || timeSinceLastModification > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
				ret = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
				// and broadcasts it.
				AudioService.onPlaylistLoaded(ret);
			}
			catch (FileNotFoundException e) {
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errStatus != null) {
				setStatus(errStatus);
			}
		}
		return ret;
	}
	
	/**
	 * Reads the stored status, so it shows the last setStatus of any instance even after the
	 * service has stopped, and UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix() {
		return "com.mivebex.hifd.quran.Audio144232.PlaylistManager" + ".";
	}

	static void setLoadedPlaylist(Playlist plist) {
		loadedPlaylist = plist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and a BROADCAST_ERROR.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus called after this returns already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        saveStatusPref(PREF_STATUS, status);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast is sent through it and onHandleIntent runs only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Signal early termination if still running; a running save is not interrupted
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Only the four ACTION_ values are handled; any other action changes nothing.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist plist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over the result: even a fully loaded playlist is dropped,
			// loadedPlaylist is left as it was, and CANCELLED_LOADING is reported.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			Intent broadcast;
			if (plist != null) {
				if (plist != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers can fetch it with
					// getLoadedPlaylist().
					setLoadedPlaylist(plist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Assumes loadedPlaylist has already been set
			final Playlist source = loadedPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			// Ids of four string-array resources; their arrays reach expand in the order files,
			// titles, descriptions, track types.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			else {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the source's id and name, and the assignments below copy
					// its publication date, author, language and header entry count from the
					// loaded playlist.
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] trackNames = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.publicationDate = source.publicationDate;
						expander.author = source.author;
						expander.language = source.language;
						expander.headerEntryCount = source.headerEntryCount;
						playlist = expander.expand(files, trackNames, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, because a CANCEL can arrive while it runs; a cancelled
			// expansion is neither stored nor saved even if it produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				Intent broadcast;
				if (playlist != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces loadedPlaylist, so a later SAVE writes the
					// expanded form.
					setLoadedPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or the
				// save error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds at this moment, which can come from an earlier
			// load or expand, even one run by a previous service instance.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, while queued work waits for
		// the worker, so a cancel can reach a job already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Signal loading/saving/expanding to terminate early, and stopSelf().
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status extra is always present and holds the status set just before the call; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum by name, which getStatus turns back with PlaylistStatus.valueOf.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

}
