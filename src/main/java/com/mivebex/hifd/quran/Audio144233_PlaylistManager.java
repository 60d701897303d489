/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus in a volatile field and in
 * shared preferences, so other components can poll progress through the static read helpers. LOAD
 * reads a stored playlist, checks its age and publishes it into the static current playlist.
 * EXPAND builds a larger playlist from that current playlist plus string-array resources and may
 * then save it, while SAVE writes the current playlist. CANCEL is handled on the main thread in
 * onStartCommand, and the worker sees it through the shared volatile fields.
 */
package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144233_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read on the main thread in onDestroy, and also the value
	 * sent in status extras.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced at the start of each load or save, and kept so the main thread can mark it
	 * cancelled while the worker is still using it.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL, and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with any code that calls
	 * getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.LOAD", null, context, Audio144233_PlaylistManager.class);

		intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", filename);

		// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
		// needs a positive limit, so a playlist of any age is accepted.
		intent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	public Audio144233_PlaylistManager()
	{
		super("Audio144233_PlaylistManager");
		// Only this field starts as UNKNOWN; the stored preference changes only once setStatus
		// runs.
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left alone, so a write in progress is not marked cancelled; a
		// store still loading is flagged so its load can notice.
		if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isRunning() || this.store.isPending()))
			store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as an intent arrives, so CANCEL takes
		// effect at once instead of waiting behind queued work.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;

				if (this.store != null)
					this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;

				if (this.expander != null)
					this.expander.cancel();

				// With no start id, stopSelf stops the service whatever else is queued, and
				// onDestroy then runs its own cancellation.
				stopSelf();
			}
		}

		// The CANCEL intent is still handed on and queued, but onHandleIntent has no branch for
		// it, so nothing more happens there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent
	 *            - The service is called with an intent.
	 */

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;

		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME");

				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null filename gives an error broadcast with no FILENAME extra, since
				// broadcastError skips null values.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				else
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// the user may have cancelled the intent while
					// loadPlaylist was running, check whether cancellation is needed
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else
					{
						// A null result with no cancellation sends NOT_LOADED carrying the status
						// loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is published before the broadcast is sent, so a
								// receiver that calls getCurrentPlaylist sees the new one.
								setCurrentPlaylist(loadedPlaylist);

								broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist oldPlaylist;

				setStatus(PlaylistStatus.EXPANDING);

				oldPlaylist = getCurrentPlaylist();

				// Expansion works on whatever an earlier LOAD or EXPAND left in the static current
				// playlist.
				if (oldPlaylist != null)
				{
					final int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
					final String oldId = oldPlaylist.id;
					final Playlist newPlaylist;

					filesResourceId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId = intent.getIntExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String newFilename = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME");
					// Saving is asked for only when the flag is set and the filename is not empty;
					// a null filename still passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(newFilename) && intent.getBooleanExtra("com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Checked before any resources are read, so a cancel that came in first skips
					// the expansion.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}

					else if (oldPlaylist == null)
					{
						newPlaylist = null;
					}

					else // oldPlaylist != null
					{
						final Resources resources;

						resources = getResources();

						if (resources == null)
						{
							newPlaylist = null;
						}

						// resources != null
						else
						{
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

							if (this.expander == null)
							{
								newPlaylist = null;
							}

							// expander != null
							else
							{
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// The expander starts from the old playlist's arrays, then expand
								// is given the four resource arrays and build produces the new
								// playlist.
								this.expander.files = oldPlaylist.files;
								this.expander.titles = oldPlaylist.titles;
								this.expander.descriptions = oldPlaylist.descriptions;
								this.expander.trackTypes = oldPlaylist.trackTypes;

								newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// the user may have cancelled the intent while expanding
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Called with the new playlist before currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// As with loading, the new playlist becomes current before its
							// broadcast goes out.
							setCurrentPlaylist(newPlaylist);

							broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, and the
						// status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, newFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.mivebex.hifd.quran.Audio144233.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVING is recorded before the inputs are checked; a null playlist or filename
				// turns it straight into ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Returns a playlist only when the store loaded without cancel or failure and the age passed
	 * the check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. On
	 * cancel the status stays LOADING, and the caller reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist;
		long currentTimestamp, age;
		PlaylistStatus status;

		playlist = null;

		store = new Playlist.PlaylistStore();

		if (store != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				currentTimestamp = System.currentTimeMillis();

				store.load(this, filename);

				if (store.isCancelled() || store.isFailed())
				{
					// no playlist; a cancel is reported by the caller
					if (store.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				else
				{
					// age of the stored playlist
					age = currentTimestamp - store.timestamp;

					// a positive maximum age rejects playlists that are
					// too old or stamped in the future
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
					{
						playlist = null;
						status = PlaylistStatus.STALE;
					}

					else
					{
						// if not too old load it
						playlist = store.getPlaylist(this);
						status = PlaylistStatus.FRESH;

						// AudioService is told before FRESH is stored and before the caller makes
						// this the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}

			catch (final FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}

		// playlist can be null
		return playlist;
	}

	/**
	 * On success it returns early after SAVED and the saved broadcast. Invalid input and
	 * IOException both reach the end, which records ERROR_SAVING and sends an error carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String newFilename)
	{
		if (playlist != null && newFilename != null && !"".equals(newFilename))
		{
			this.setStatus(PlaylistStatus.SAVING);

			// A store made for this playlist replaces any earlier one, so a later CANCEL or
			// onDestroy acts on this save.
			this.store = new Playlist.PlaylistStore(playlist);

			if (this.store == null)
			{
				return;
			}
			else
			{
				try
				{
					this.store.save(this, newFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(newFilename);
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(newFilename, null);
	}

	private void broadcastPlaylistSaved(String name)
	{
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", name);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// The field serves this instance, while the preference serves other components through
		// readStatus.
		storeStatus("STATUS", newStatus);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivebex.hifd.quran.Audio144233.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String name, PlaylistStatus newStatus)
	{
		final SharedPreferences preferences;
		SharedPreferences.Editor editor;

		// readStatus uses the same preference file name and key, which is how the two sides share
		// the status.
		preferences = getSharedPreferences("com.mivebex.hifd.quran.Audio144233.PlaylistManager", MODE_PRIVATE);

		if (preferences != null)
		{
			editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(name, newStatus.name());
				// commit writes synchronously, so the status can be read back as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivebex.hifd.quran.Audio144233.PlaylistManager", MODE_PRIVATE);

		// A preference file that has never been written gives UNKNOWN instead of a lookup on a
		// missing key.
		if (preferences == null || !preferences.contains("STATUS"))
			return PlaylistStatus.UNKNOWN;

		return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status;

		status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status;

		status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		// This prefix begins every action and broadcast string this class uses, so a caller can
		// match them by prefix.
		return "com.mivebex.hifd.quran.Audio144233.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
