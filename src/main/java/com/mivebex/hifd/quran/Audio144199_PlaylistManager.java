package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Every
 * status change is also written to shared preferences, so the static helpers can query progress
 * without a service instance.
 */
public class Audio144199_PlaylistManager extends IntentService {

	private static final String PACKAGE_TAG = "com.mivebex.hifd.quran.Audio144199.";
	
	private static final String ACTION_PREFIX = PACKAGE_TAG + "PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	/**
	 * This prefix lacks the "Audio144199." segment that the action prefix has, so senders must use
	 * these constants rather than building keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivebex.hifd.quran.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand cancels it on the main thread while the worker thread runs
	 * the expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	private static final String BROADCAST_TAG = PACKAGE_TAG + "PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_TAG + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_TAG + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_TAG + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_TAG + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_TAG + "ERROR";
		
	private LocalBroadcastManager localBroadcaster;
	
	private static final String PLAYLIST_MANAGER_PREF_STORE = PACKAGE_TAG + "PlaylistManager";
	private static final String PREF_KEY_BUSY_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives service instances; EXPAND and SAVE work on whatever the last load or
	 * expansion left here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * 
	 * Constructor
	 */
	public Audio144199_PlaylistManager() {
		super("Audio144199_PlaylistManager");
	}

	/**
	 * 
	 * Creates an Intent to load a playlist file
	 * 
	 * @param context is the context for the Intent
	 * @param filename is the file name of the file to be loaded
	 * @return the Intent that was created
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio144199_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check. Without this extra, onHandleIntent falls back to
		// one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	// volatile variable to allow cancelling loading or saving
	private volatile Playlist.PlaylistStore loader;
	
	/**
	 * 
	 * Loads a playlist from a file using a PlaylistStore as the loader
	 * 
	 * @param filename is the file to be loaded
	 * @param maxAge is the maximum age of the file in milliseconds, or zero or less for no limit
	 * @return the Playlist that has been loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status to the caller.
				if (!(loader.isCancelled() || loader.isFailed())) {
					// For example, a timestamp 10,000 ms before now gives age 10,000, which is
					// fresh under a one-day limit of 86,400,000. A timestamp in the future gives a
					// negative age and is stale.
					long age = now - loader.timestamp;
					// with a positive max age, the file is stale if its age is negative or above the max age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so this catch must come before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * 
	 * Reads the stored status of the Playlist that is being loaded, expanded or saved
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefStore = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_STORE, MODE_PRIVATE);
		if (prefStore != null && prefStore.contains(PREF_KEY_BUSY_STATUS)) {
			// valueOf throws for a name that is not a constant, so renaming a PlaylistStatus
			// constant breaks reading a previously stored value.
			status = PlaylistStatus.valueOf(prefStore.getString(PREF_KEY_BUSY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * 
	 * Sets the reference to the current playlist
	 * 
	 * @param playlist the current playlist, or null if none
	 */
	static void setCurrentPlaylist(Playlist playlist) {	
		currentPlaylist = playlist;
	}
	
	/**
	 * 
	 * Saves a playlist to an internal file
	 * 
	 * @param p is the playlist to be saved
	 * @param filename is the internal file that will hold the saved playlist
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null or empty filename or a null playlist gives ERROR_SAVING plus an error broadcast,
		// with no file written.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL arriving during the save can reach it.
			loader = new Playlist.PlaylistStore(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);					
				}
			}
		}
	}
	
	/**
	 * 
	 * Sets the status of the Playlist that is currently being loaded, expanded or saved
	 * 
	 * @param status is the status of the Playlist that is being loaded, expanded or saved
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and the stored copy feeds readStatus. Both must change
		// together.
		this.status = status;
		storeStatus(PREF_KEY_BUSY_STATUS, status);
	}
	
	/**
	 * 
	 * Broadcasts a PlaylistSaved notification to locally registered broadcast receivers
	 * 
	 * @param filename is the file name of the playlist that was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * 
	 * Stores a status, e.g. LOADING, EXPANDING, SAVING
	 * 
	 * @param key is the preference key to store the status under
	 * @param status is the status of the Playlist that is being loaded, expanded or saved
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefStore = getSharedPreferences(PLAYLIST_MANAGER_PREF_STORE, MODE_PRIVATE);
		if (prefStore != null) {
			Editor prefStoreEditor = prefStore.edit();
			if (prefStoreEditor != null) {
				prefStoreEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new status
				// once setStatus returns.
				prefStoreEditor.commit();
			}		
		}
	}

	/**
	 * 
	 * Broadcasts an error notification with the current status to any locally registered receivers
	 * 
	 * @param filename is the file name of the playlist
	 * @param playlistId is the playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason for the error, so callers must set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(intent);		
	}

	/**
	 * 
	 * Gets a reference to the current playlist
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * 
	 * Determines if the playlist is expanding
	 * 
	 * @return true if the playlist is expanding, or false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * Determines if this class is busy loading or expanding a playlist
	 * 
	 * @return true if this class is loading or expanding a playlist, or false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * Determines if this class is busy saving or expanding a playlist
	 * 
	 * @return true if this class is saving or expanding a playlist, or false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** (non-Javadoc)
	 * 
	 * Called by the system when the service is first created
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		// create a reference to the local broadcast manager singleton
		super.onCreate();
		// Every broadcast depends on this, and onCreate runs before any intent is handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/** (non-Javadoc)
	 * 
	 * Called by the system to notify a service that it is no longer used and is being removed
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// set the state = cancelled for the current playlist file if it's still
		// being loaded or saved and the status isn't SAVING
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;		

		// cancel the expansion if it's still in progress
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * 
	 * Handles each Intent sent to this service
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day (1000*60*60*24 = 86,400,000 ms) when the extra is absent.
				// Intents from buildLoadIntent always pass 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);				
				}
				else {
					// get the current playlist - can be null			
					Playlist p = loadPlaylist(filename, maxAge);

					// notify results of Playlist load to locally registered receivers
					// unless loading has been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					}
					else if (p == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);						
						localBroadcaster.sendBroadcast(i);				
					}
					else if (p != null){
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, filename);						
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcaster.sendBroadcast(i);				
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// get a reference to the current playlist
				Playlist p = currentPlaylist;

				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
				else {
					String playlistId = p.id;					

					// All four IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					String filename = intent.getStringExtra(EXTRA_FILENAME);			

					boolean saveAfterExpanding = false;
					// A null filename still passes this check. savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename))				
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// get the package resources holding the track arrays
					Resources r = null;
					Playlist expanded = null;
					// Set by onStartCommand, which runs on the main thread while this intent waits
					// in the queue.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);						
						return;
					}
					else if (p != null && (r = getResources()) != null) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						// get resource arrays
						expander = new Playlist.PlaylistExpander(p.id, p.name);
						if (expander != null) {
							files = r.getStringArray(filesResId);
							titles = r.getStringArray(titlesResId);
							descriptions = r.getStringArray(descriptionsResId);
							trackTypes = r.getStringArray(trackTypesResId);
							// Carries the playback state over, so the expanded playlist resumes at
							// the same track and position.
							expander.currentIndex = p.currentIndex;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;
							expander.position = p.position;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					// notify results of Playlist expansion to locally registered receivers
					// unless the expansion has been cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null){
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before the save, which reads the
							// expanded playlist.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcaster.sendBroadcast(i);				
						}

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}	
	}

	/* (non-Javadoc)
	 * 
	 * Called by the system every time a client explicitly starts the service
	 * by calling Context.startService(Intent), providing the arguments it supplied
	 * and a unique integer token representing the start request
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents run only after the
			// current one finishes. A cancel there would arrive too late.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which also cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}		

}
