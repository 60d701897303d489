/*
 * Shows one audio playlist as a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, and hands playback to a bound AudioService and downloads to a bound
 * AudioCacheService. onCreate builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand it. onStart binds both services and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them. When a service connects or a playlist
 * arrives, the activity's playlist and the service's playlist are reconciled, the adapter is
 * redrawn, and PlaylistCacheTask checks each track's cache state in the background. Per-track
 * context menu actions start downloads, show track info through two managed dialogs, share text,
 * or set a ringtone after a settings-then-storage permission chain that is tracked in
 * pendingRequestCode and pendingRingtoneType.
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
 * Acts as the click listener for the music control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back with a playlist position.
 */
public class Audio144199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Used to look up the app name for share text
	int appId = -1;
	
	// Code for intent that requests permissions to save the file
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position chosen in the context menu, not a
	 * RingtoneManager type; the type is picked later from pendingRequestCode (1 ringtone, 2
	 * notification, 3 alarm). Both fields are -1 when no request is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Null until playerConnection connects and again after onDestroy; nearly every use checks it
	 * for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlaylistCacheTask cacheTask;
	/**
	 * The playlist shown in the list; onServiceConnected may swap it for the service's own
	 * instance when isSameAs matches, so that both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * When true, the first track is started as soon as both the playlist and the service are
	 * available; this is checked in onServiceConnected and refreshPlaylistView.
	 */
	private boolean pendingRefresh;
	private AudioCacheControl pendingLoader;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and code compares it with
	 * the no_track string to decide whether a stopped service should blank the title.
	 */
	private String statusText;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable delegates
	 * to it.
	 */
	private static AndromoActivity.FeatureChecker parentChecker = new AndromoActivity.FeatureChecker();
	
	/**
	 * True when the track resources need expanding by the playlist manager; this selects the load,
	 * expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean configRetained;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched for dialog 3. It is saved as a parcelable so that a
	 * recreated activity shows dialog 3 again and the fetch restarts in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	ProgressTask trackInfoTask;
	/**
	 * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied when
	 * dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stream URL compared by isDifferentFromLastBad; volatile, so a read sees the latest write
	 * made on any thread.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True while the track info dialog is open; both dismiss paths of dialog 2 reset it.
	 */
	boolean showingTrackInfo;
	
	
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Decides whether the refresh menu item is kept or removed in onCreateOptionsMenu.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the options menu is created, and null whenever the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is also saved across recreation.
	 */
	private boolean spinnerRunning;
	private int toolbarColor;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Set between bindService and the connection callback so onStart does not bind twice; onStop
	 * unbinds when either this or serviceBound is set.
	 */
	private boolean bindingInProgress = false;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
		
	/**
	 * Flags that gate both adding the context menu entries and acting on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once, either in onServiceConnected or in refreshPlaylistView, whichever finds both
	 * the playlist and the service first.
	 */
	private int autoPlayTrack = -1;
	
	private static boolean isFirstLaunch = true;
	
	/**
	 * Reconciles the activity's playlist with the service's each time the player service binds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder exposes the service through serviceReference; the code below checks the
			// result for null before using it.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Controls were drawn in their idle state before the service existed, so they are
			// refreshed now that position and duration can be read.
			updateControls();

			// A paused track on this playlist makes the elapsed time blink again after rebinding.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			
			// When the service has no tracks it takes ours; when it already holds the same
			// playlist its instance is adopted, so index and state changes made by the service
			// show in the list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service doesn't own a playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					// Resetting retryCount and disabling auto-resume happens on every hand-over,
					// so a fresh playlist does not inherit the old retry or resume behaviour.
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Service already owns the playlist we loaded, so prefer the service's playlist
					playlist = servicePlaylist;
					// The adapter is repointed as well, otherwise it would keep drawing the
					// replaced playlist object.
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				if (autoPlayTrack >= 0) {
					// Activity was launched to start playing this track in the playlist
					// As in refreshPlaylistView, playback of another playlist is not interrupted.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						// Because && binds tighter than ||, this plays when the service is
						// stopped, or when it is paused on a different playlist; a paused or
						// playing service on this same playlist is left alone.
						playTrack(autoPlayTrack);
					}
					// Cleared whether or not playback started, so the launch request runs once.
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh) {
					// Start playing the first track
					playTrack(0);
					pendingRefresh = false;
				}

			}
			// getShuffleMode and getRepeatMode may now fall back to service or playlist values, so
			// both indicators are redrawn.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Loads the cache index and starts a cache check once the cache service binds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			// selectFile runs before load, so the load reads this activity's cache data into the
			// selected file.
			cacheService.selectFile("audio_cache.dat");
			cacheService.load("Audio144199_cache.dat");
			// Starts PlaylistCacheTask now that cacheService is set, which it needs.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	
	/**
	 * Raw AsyncTask whose activity field must be set before execute. Off the main thread it
	 * reconciles each track's cache record with the files on disk and with the service's playback
	 * state, and returns a Boolean telling onPostExecute whether rows changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio144199 activity;

		/**
		 * Returns false right away when there is no playlist or cache service, so nothing is
		 * redrawn.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean alsoRefreshUI = false;
			if (activity.playlist == null || activity.cacheService == null) {
				return alsoRefreshUI;
			}
			
			String str;
			// When cache reading is not allowed, cacheOK below stays false for every track, so
			// downloaded tracks are marked as not downloaded and DOWNLOADED states fall back to
			// NONE.
			boolean cacheValidationAllowed = ConnectivityUtils.canReadCache();
			boolean networkOK = ConnectivityUtils.canDownload();
			if (activity.audioService != null) {
				// Playback state is mirrored into cache states only when the service holds this
				// same playlist.
				boolean servicePlaylistOK = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// AudioItem.empty() stands in when the service plays something else, so isCurrent
				// tests the empty item instead of a real one.
				AudioItem current = servicePlaylistOK ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int numTracks = activity.playlist.size();
				alsoRefreshUI = false;
				// Stops at the next track once syncCache or onStop cancels the task.
				for (int i = 0; i < numTracks && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						str = item.uri;
						
						boolean isCurrent = item.isSameAs(current);
						if (activity.cacheService.hasItem(str)) {
							CacheItem ci = activity.cacheService.getCacheItem(str);
							// A record flagged as downloaded whose file is gone or unnamed has its
							// flag cleared.
							if (ci.downloaded) {
								boolean cacheOK = false;
								if (cacheValidationAllowed && activity.cacheService != null) {
									if (ci.fileName != null && ci.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(ci.fileName));
										cacheOK = file.exists();
									}
								}
								if (! cacheOK) {
									activity.cacheService.setItemFlag(str, false);
									alsoRefreshUI = true;
								}
							}
							else {
								// A record in state DOWNLOADED without the flag gets the flag when
								// its file exists, or drops back to NONE when it does not.
								if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean cacheOK = false;
									if (cacheValidationAllowed && activity.cacheService != null) {
										if (ci.fileName != null && ci.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(ci.fileName));
											cacheOK = file.exists();
										}
									}
									if (cacheOK) {
										activity.cacheService.setItemFlag(str, true);
									}
									else {
										activity.cacheService.setItemState(str, CacheItem.CacheItemState.NONE);
									}
									alsoRefreshUI = true;
								}
							}
							
							CacheItem.CacheItemState ciState = ci.state;
							// Queued downloads are enqueued again once the network is usable; live
							// streams never are.
							if (networkOK && ciState == CacheItem.CacheItemState.QUEUED) {
								// Item was waiting to download and the network is available
								if (item.isCacheable()) {
									if (! item.type.isLiveStream()) {
										// Item is not live - try downloading it again
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
							}
							else if (ciState == CacheItem.CacheItemState.PLAYING || ciState == CacheItem.CacheItemState.STREAMING) {
								// A record left as PLAYING or STREAMING is marked STOPPED unless
								// it is the service's current track on this playlist.
								if (! servicePlaylistOK || ! isCurrent) {
									activity.cacheService.setItemState(str, CacheItem.CacheItemState.STOPPED);
									alsoRefreshUI = true;
								}
							}
						}
						// Runs whether or not the track has a cache record, so the current track
						// always carries the live playing, streaming or paused state.
						if (servicePlaylistOK && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(str, CacheItem.CacheItemState.STREAMING);
								}
								else {
									activity.cacheService.setItemState(str, CacheItem.CacheItemState.PLAYING);
								}
								alsoRefreshUI = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(str, CacheItem.CacheItemState.PAUSED);
								alsoRefreshUI = true;
							}
						}
					}	
				}
			}
			else {
				// Without a service, only file checks run; queued downloads and playback states
				// are left unchanged.
				int numTracks = activity.playlist.size();
				alsoRefreshUI = false;
				for (int i = 0; i < numTracks && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						str = item.uri;
						if (activity.cacheService.hasItem(str)) {
							CacheItem ci = activity.cacheService.getCacheItem(str);
							if (ci.downloaded) {
								boolean cacheOK = false;
								if (cacheValidationAllowed && activity.cacheService != null) {
									if (ci.fileName != null && ci.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(ci.fileName));
										cacheOK = file.exists();
									}
								}
								// A flagged download whose file still exists needs no change.
								if (cacheOK) {
									continue;
								}
								activity.cacheService.setItemFlag(str, false);
								alsoRefreshUI = true;
							}
							else {
								if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean cacheOK = false;
									if (cacheValidationAllowed && activity.cacheService != null) {
										if (ci.fileName != null && ci.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(ci.fileName));
											cacheOK = file.exists();
										}
									}
									if (cacheOK) {
										activity.cacheService.setItemFlag(str, true);
									}
									else {
										activity.cacheService.setItemState(str, CacheItem.CacheItemState.NONE);
									}
									alsoRefreshUI = true;
								}
							}
						}
					}	
				}
			}
			
			return alsoRefreshUI;
		}

		/**
		 * Runs on the main thread. It redraws only when the task was not cancelled and some record
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object alsoRefreshUI) {
			if (! isCancelled() && (Boolean)alsoRefreshUI) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	// Receive broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
  		/**
  		 * Every broadcast is ignored unless the service holds this activity's playlist, so
  		 * playback of another playlist never changes these controls.
  		 */
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			String action = intent.getAction();
  			
  			if (! isCurrentPlaylistPlaying()) {
  				return;
  			}
  			
        	if ("com.mivebex.hifd.quran.broadcast.STATE_CHANGED".equals(action)) {
  				String stateString = intent.getStringExtra("com.mivebex.hifd.quran.extra.STATE");
  				intent.getIntExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
  				// The STATE extra must name a PlaybackState constant; valueOf throws for a missing
  				// or unknown name.
  				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
  				switch (state) {
	  				// Preparing resets the bar and elapsed time and shows the pause button before
	  				// audio starts.
	  				case Preparing:
	  					if (audioService != null) {
  							setTrackTitle(audioService.getNowPlayingText());
	  					}
	  					updatePlayPauseButtons(true);
	  					stopBlinking();
	  					if (seekBar != null) {
	  						seekBar.setProgress(0);
	  					}
	  					setCurrentTime("0:00");
	  					break;
	  				// updateControls reads the new duration and position and starts the progress
	  				// updater.
	  				case Playing:
	  					// Make sure routine UI elements are ready
						updateControls();
  						updatePlayPauseButtons(true);
	  					stopBlinking();
	  					break;
	  				// Paused shows the play button and starts the elapsed time blinking.
	  				case Paused:
  						updatePlayPauseButtons(false);
	  					if (blinkTimer != null) {
	  						blinkTimer.start();
	  					}
	  					break;
	  				case Stopped:
	  					// onStop clears seekBar, so it is looked up again here.
	  					if (seekBar == null) {
	  						seekBar = (SeekBar)findViewById(R.id.seekbar);
	  					}
	  					if (seekBar != null) {
	  						seekBar.setProgress(0);
	  					}
	  					setCurrentTime("0:00");
  						updatePlayPauseButtons(false);
	  					stopBlinking();
  						// The title is blanked on stop unless it already shows the no-track text.
  						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
  	  						setTrackTitle("");
  						}
	  					break;
	  				default:
	  					break;
  				}
  				
  				// Every state change redraws the rows, so row indicators follow the player.
  				RecyclerView.Adapter adapter = trackList.getAdapter();
  				if (adapter != null) {
  					adapter.notifyDataSetChanged();
  				}
  				
	        	return;
        	}
        	
        	// Moves the seek bar and elapsed time to the position the service reports, in the
        	// units the seek bar max was set from.
        	if ("com.mivebex.hifd.quran.broadcast.POSITION_CHANGED".equals(action)) {
  				// We haven't met up with the service yet
  				if (seekBar == null) {
  					// A null seekBar means updateControls has not run since onStart, so there is
  					// nothing to move.
  					return;
  				}
  				
  				int seekPos = intent.getIntExtra("com.mivebex.hifd.quran.extra.SEEK_POSITION", 0);
  				seekBar.setProgress(seekPos);
  				setCurrentTime(TimeFormat.format(seekPos));
        	}
        	else if ("com.mivebex.hifd.quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
  				// An empty or missing text shows no_track. A non-empty text is replaced by "" when
  				// the service is stopped and the title does not already show no_track.
  				String msg = intent.getStringExtra("com.mivebex.hifd.quran.extra.NOW_PLAYING_TEXT");
  				if (msg == null || msg.length() == 0) {
  					msg = getString(R.string.no_track);
  				}
  				else {
	  				// Clear the text if the service is stopped
	  				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
	  					msg = "";
	  				}
  				}
  				setTrackTitle(msg);
        	}
        	else if ("com.mivebex.hifd.quran.broadcast.TRACK_CHANGED".equals(action)) {
        		// Do nothing
        	}
        	else if ("com.mivebex.hifd.quran.broadcast.ERROR".equals(action)) {
  				// An error message replaces the track title; a null message leaves the title
  				// alone.
  				String msg = intent.getStringExtra("com.mivebex.hifd.quran.extra.ERROR_MESSAGE");
  				if (msg != null) {
  					setTrackTitle(msg);
  				}
        	}
        }
	}
	
	// Receive broadcasts from the audio cache service: a track's cache state changed, or the cache file was loaded
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
  		/**
  		 * Any cache status broadcast triggers a full resync rather than a single-row update.
  		 */
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			syncCache();
        }
	}

	// Redraws the rows and starts the cache task anew
	private void syncCache() {
		// Redraws now with current records, then restarts the background check. This needs
		// trackList, which onCreate sets.
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Cancelling the previous task keeps one check running at a time, and a fresh task is
		// built because an AsyncTask instance can execute only once.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
    
	// Receive broadcasts from the playlist loader service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
  		/**
  		 * Installs playlists that the playlist manager service loads or expands, and drives the
  		 * refresh spinner.
  		 */
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			String action = intent.getAction();
    		if ("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	  			// Computed before the playlist field is replaced, so it compares the service with
	  			// the old playlist. It is true when the service has no playlist or is on the one
	  			// being replaced.
	  			boolean ensureServicePlaylistOK = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
	  			
	  			// Pick up last toggle settings as we don't get them from the manager
	  			Playlist.RepeatMode repeatMode = getRepeatMode();
	  			Playlist.ShuffleMode shuffleMode = getShuffleMode();
	  			
	  			// The manager passes its result through a static current playlist rather than the
	  			// intent.
	  			Playlist loaded = Audio144199_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The playlist is synced with the service before the view is refreshed, so the
					// list opens on the service's current track. Only the loaded path saves here;
					// expandPlaylist asks the manager to save after expanding.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
						
					// Only a service that was idle or on the old playlist is moved to the new one;
					// playback of another playlist is left running.
					if (ensureServicePlaylistOK) {
						// Audio service is playing the old playlist, so set it to the new one
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
		  			updateControls();
	  				if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
	  					if (blinkTimer != null) {
		  					blinkTimer.start();
	  					}
	  				}
				}
  			}
  			else if ("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
  				// Expand from local resources
  				expandPlaylist();
  			}
  			else if ("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	  			// Same check as in the loaded branch, also taken before the field is replaced.
	  			boolean ensureServicePlaylistOK = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
	  			
	  			// Pick up last toggle settings as we don't get them from the manager
	  			Playlist.RepeatMode repeatMode = getRepeatMode();
	  			Playlist.ShuffleMode shuffleMode = getShuffleMode();
	  			
	  			Playlist expanded = Audio144199_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
						
					if (ensureServicePlaylistOK) {
						// Audio service is playing the old playlist, so set it to the new one
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when the manager returns no playlist.
				hideRefreshAction();
  			}
  			else if ("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
  				
  			}
  			else if ("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.ERROR".equals(action)) {
  				String statusString = intent.getStringExtra("com.mivebex.hifd.quran.PlaylistManager.extra.STATUS");
  				if (statusString != null) {
  					// valueOf throws for a status name that is not a PlaylistStatus; only
  					// ERROR_EXPANDING stops the spinner.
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
    
    // Carry the service's current track over to the new playlist and hand it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
    	// Copies the service's current-track position into a newly arrived playlist and then gives
    	// that playlist to the service.
    	if (audioService == null || newPlaylist == null) {
    		return;
    	}
    	Playlist servicePlaylist = audioService.getPlaylist();
    	if (servicePlaylist != null) {
    		Playlist.verifyState();
    		// Callers assign newPlaylist to the playlist field first, so this compares the service
    		// with the new playlist. Equal playlists keep their index, and a service playlist that
    		// is not even isSameAs returns without a hand-over.
    		if (! servicePlaylist.isEqualTo(playlist)) {
    			if (! servicePlaylist.isSameAs(newPlaylist)) {
    				return;
    			}
    			// Example: the service is on index 3 but its current item is now at index 5 of
    			// newPlaylist. The mismatch triggers a search by item, then by uri, which finds 5
    			// and sets it as current.
    			int index = servicePlaylist.getCurrentIndex();
    			if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    				AudioItem current = audioService.getCurrentItem();
    				if (current != null) {
    					index = newPlaylist.indexOf(current);
    					if (index == -1) {
    						index = newPlaylist.indexOfUri(current.uri);
    					}
    				}
    				else {
    					index = -1;
    				}
    			}
    			// An index that is not found (-1) or is out of range leaves newPlaylist's own
    			// current index unchanged.
    			if (newPlaylist.isValidIndex(index)) {
    				newPlaylist.setCurrentIndex(index);
    			}
    		}
    		// The player state travels with the playlist, and saveListIndex later stores it.
    		newPlaylist.playerState = audioService.getState();
    	}
    	// Reached also when the service had no playlist, which hands the new playlist straight
    	// over.
    	audioService.setPlaylist(newPlaylist);
    	audioService.retryCount = 0;
    }
    
    /**
     * Each tick flips the elapsed-time view between visible and invisible to mark a paused track;
     * stopBlinking ends it and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
		
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
			
		}
	});

	/**
	 * The next visibility to show; it starts false, so the first tick hides the view.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Built while the activity is constructed, so it posts to the main thread's looper; track info
	 * results and dialogs are routed through it.
	 */
	private final Handler handler = new Handler();
	// Updates the seek bar and current time while playing
	private Runnable progressUpdater = new Runnable() {

		// Reschedules itself every 1000 ms through seekBar.postDelayed while the service reports
		// playing. The chain ends once playback stops or the service or seek bar is gone.
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			
			if (seekBar == null) {
				return;
			}
			
			// Current time and seek bar
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
				
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	private int lastRotation = -1;
	
	
	/**
	 * Called before each showing of a managed dialog. Dialog 2 is filled from the saved track info
	 * fields, and dialog 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Returns without filling when the fields are not meant for display or the view has not
		// been inflated.
		if (id == 2) {
			if (! showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			TextView v;
			int len;
			View heading;
			View underline;
			
			v = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (v != null) {
				// A missing or empty title shows a placeholder; every other section is hidden with
				// its heading and underline when its text is null or empty.
				String title = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				v.setText(title);				
			}
			
			heading = trackInfoView.findViewById(R.id.artist_heading);
			underline = trackInfoView.findViewById(R.id.artist_line);
			v = (TextView)trackInfoView.findViewById(R.id.artist_text);
			len = ((trackInfoArtist != null) ? trackInfoArtist.length() : 0);
			if (len > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (underline != null) {
					underline.setVisibility(View.VISIBLE);
				}
				if (v != null) {
					v.setText(trackInfoArtist);
					v.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (underline != null) {
					underline.setVisibility(View.GONE);
				}
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			underline = trackInfoView.findViewById(R.id.album_line);
			v = (TextView)trackInfoView.findViewById(R.id.album_text);
			len = ((trackInfoAlbum != null) ? trackInfoAlbum.length() : 0);
			if (len > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (underline != null) {
					underline.setVisibility(View.VISIBLE);
				}
				if (v != null) {
					v.setText(trackInfoAlbum);
					v.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (underline != null) {
					underline.setVisibility(View.GONE);
				}
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			underline = trackInfoView.findViewById(R.id.year_line);
			v = (TextView)trackInfoView.findViewById(R.id.year_text);
			len = ((trackInfoYear != null) ? trackInfoYear.length() : 0);
			if (len > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (underline != null) {
					underline.setVisibility(View.VISIBLE);
				}
				if (v != null) {
					v.setText(trackInfoYear);
					v.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (underline != null) {
					underline.setVisibility(View.GONE);
				}
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			underline = trackInfoView.findViewById(R.id.shoutcast_line);
			v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			// Live stream status info
			len = ((trackInfoShoutcast != null) ? trackInfoShoutcast.length() : 0);
			// trackInfoShoutcast holds the online, listener and bitrate lines that showTrackInfo
			// builds, and is empty for tracks that are not live streams.
			if (len > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (underline != null) {
					underline.setVisibility(View.VISIBLE);
				}
				if (v != null) {
					v.setText(trackInfoShoutcast);
					v.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (underline != null) {
					underline.setVisibility(View.GONE);
				}
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.description_heading);
			underline = trackInfoView.findViewById(R.id.description_line);
			v = (TextView)trackInfoView.findViewById(R.id.description_text);
			len = ((trackInfoDescription != null) ? trackInfoDescription.length() : 0);
			if (len > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (underline != null) {
					underline.setVisibility(View.VISIBLE);
				}
				if (v != null) {
					v.setText(trackInfoDescription);
					v.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after layout, when the text has a height;
					// scrolling at once would have no effect.
					if (scrollView != null) {
		        		scrollView.post(new Runnable() {
		        			@Override
		        			public final void run() {
		        				scrollView.scrollTo(0, trackInfoScrollY);
		        		   }
		        		});
					}
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (underline != null) {
					underline.setVisibility(View.GONE);
				}
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 is a progress spinner whose fetch is chosen by item type; the listener's
			// result later reaches showTrackInfo.
			final AudioItem activeItem = pendingItem;
			if (activeItem != null) {
				// Live streams query station info unless this URL is the one stored as
				// lastBadStreamUrl, which skips straight to showing the title alone.
				if (activeItem.type.isLiveStream()) {
					// Get Shoutcast radio station info asynchronously
					if (isDifferentFromLastBad(activeItem.uri)) {
						pendingItem = activeItem;
				    	ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio144199ShoutcastInfoListener(this, activeItem));
				    	trackInfoTask = task;
				    	task.execute(new String[] {activeItem.uri});
				    	return;
					}
					// DownloadResult.empty() makes showTrackInfo show only the title, with an
					// empty station section.
					showTrackInfo(activeItem, DownloadResult.empty());
					return;
				}
				
				// Get track metadata asynchronously
				pendingItem = activeItem;
				// Non-live items read track metadata, from the app's assets or from the URI.
				TrackInfoListener listener = new Audio144199TrackInfoReadyListener(this, activeItem);
		    	
				if (activeItem.isAsset()) {
					AssetDescriptorTask task = new AssetDescriptorTask(listener);
					trackInfoTask = task;

			    	// Open the audio asset, relative to the playlist folder if there is one
			    	try {
				    	String filename = activeItem.uri;
				    	String folder = (playlist != null) ? playlist.folder : null;
				    	// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
				    	// empty folder opens "a.mp3".
				    	String path = (folder != null && ! "".equals(folder) ? folder + "/" + filename : filename);
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
			    	} catch (IOException e) {
			    		// When the asset cannot be opened, the task references are cleared and a
			    		// fallback task is posted to show what the item itself holds.
			    		e.printStackTrace();
			    		
			    		trackInfoTask = null;
			    		pendingItem = null;
			    		if (handler != null) {
							// The info is shown from a posted runnable, after onPrepareDialog has
							// returned.
							handler.post(new Audio144199TrackInfoFallbackTask(this, activeItem));
			    		}
			    		return;
			    	}
				}
				// Items that are neither live streams nor assets read metadata through their URI.
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {activeItem.uri});
				return;
			}
			
			// No item to show info for
			if (handler != null) {
				// With no pending item, such as after an interrupted restore, an error task is
				// posted instead of a fetch.
				handler.post(new Audio144199TrackInfoErrorTask(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
		
	}
	
	/**
	 * A null URL counts as not different; while lastBadStreamUrl is null, every non-null URL
	 * counts as different.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null ? ! url.equals(lastBadStreamUrl) : false);
	}

	/**
	 * Managed dialogs are created once per id and reused; the content comes from onPrepareDialog
	 * on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		
		switch(id) {
		case 2:	// Track info dialog
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Clearing the flag keeps a recreated activity from reopening the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:	// Adding a progress dialog
			// Indeterminate, because the fetch reports no progress.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
			// a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Receives the result of a track info fetch and shows dialog 2. The result is posted to the
	 * handler, so the dialog calls run on the main thread after onPrepareDialog has returned.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		// Cleared at once, so a cancel or onSaveInstanceState afterwards does not restart or
		// cancel a finished fetch.
		trackInfoTask = null;
		pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
        	    @Override
				public final void run() {
            	    removeDialog(3);
            	    // Compared by identity with the shared empty result; a null or empty result
            	    // means no station data.
            	    if (info == null || info == DownloadResult.empty()) {
  	    				trackInfoTitle = item.title;
  	    				trackInfoShoutcast = ""; // Not an internet radio station
            	    }
            	    else {
            	    	String line = System.getProperty("line.separator");
  	    				// Example: title "Station" and stream title "Song" give "Station", a blank
  	    				// line, then "Song"; an empty stream title leaves just "Station".
  	    				trackInfoTitle = (info.getStreamTitle().length() > 0 ? item.title + line + line + info.getStreamTitle() : item.title);
  	    				trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
  	    					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
  	    					getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
  	    					getString(R.string.metadata_max_listeners, info.maxListeners) + line +
  	    					getString(R.string.metadata_bitrate, info.bitrate);
            	    }
  	    			// Artist, album and year are always blanked here, so dialog 2 hides those
  	    			// sections; only the description comes from the item.
  	    			trackInfoArtist = "";
  	    			trackInfoAlbum = "";
  	    			trackInfoYear = "";
  	    			trackInfoDescription = item.description;
  	    			trackInfoScrollY = 0;
    	            showingTrackInfo = true;
    	            // Opening dialog 2 calls onPrepareDialog, which copies these fields into the
    	            // views.
    	            showDialog(2);
					
	 	 			Analytics.logEvent("Audio", "Show Track Info", (isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
        	});
        }
	}
	
	/**
	 * Request code 50 is the return from the system screen that grants writing system settings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ok;
		
		switch (requestCode) {
			case 50:
				// Settings page to allow editing System Settings
				ok = canWriteSettings();
				if (ok) {
					// Once settings can be written, the saved action continues with the storage
					// permission step; when they cannot, the pending action is dropped.
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				// We can't handle it
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The group id picks the action and the item id is the playlist position, matching the entries
	 * added in onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Entries with id -1 come from elsewhere and go to the superclass.
		if (id == -1) {
			// Not our menu
			return super.onContextItemSelected(item);
		}
		
		Intent shareIntent = null;
		
		// Groups 1 to 3 set a sound and 4 shares text. Group 6 shows info, groups 11 to 13 and 19
		// manage the cache, and 14 to 18 control playback.
		switch (item.getGroupId()) {
		
		case 1:
			// Ringtone
			if (ringtoneMenuEnabled) {
				// System settings must be writable before the storage permission is checked
		        boolean granted = canWriteSettings();
		        // Writing system settings is checked first; storage permission is asked for only
		        // once that holds, and requestWriteSettingsThenSet resumes the chain through
		        // onActivityResult.
		        if (granted) {
		        	requestStoragePermissionThenSet(1, id);
		        }
		        else {
		        	requestWriteSettingsThenSet(1, id);
		        }
			}
			break;
		case 2:
			// Notification sound
			if (notificationMenuEnabled) {
				// System settings must be writable before the storage permission is checked
		        boolean granted = canWriteSettings();
		        if (granted) {
		        	requestStoragePermissionThenSet(2, id);
		        }
		        else {
		        	requestWriteSettingsThenSet(2, id);
		        }
			}
			break;
		case 3:
			// Alarm sound
			if (alarmMenuEnabled) {
				// System settings must be writable before the storage permission is checked
		        boolean granted = canWriteSettings();
		        if (granted) {
		        	requestStoragePermissionThenSet(3, id);
		        }
		        else {
		        	requestWriteSettingsThenSet(3, id);
		        }
			}
			break;
		case 4:
			// Share Text
			if (shareMenuEnabled) {
				if (playlist != null) {
					// Shares this track's text rather than the playing track's; a position with no
					// item shows an error toast.
					AudioItem sourceItem = playlist.getItem(id);
					if (sourceItem != null) {
						String nowPlaying = buildNowPlayingText(sourceItem);
						if (nowPlaying.length() == 0) {
							String serviceName = DeviceUtils.getAppName(this, appId);
							nowPlaying = getString(R.string.listening_to, serviceName);
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			// Track Info
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(id);
				if (infoItem != null) {
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it to choose the fetch.
					pendingItem = infoItem;
					showDialog(3);
				}
			}
			break;
		// Queues the track for caching and gives the cache service a PendingIntent that plays it
		// through AudioService when the download ends. Live streams and items that are not
		// cacheable are skipped.
		case 11:
			// Download and Cache now, and play after caching is done
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(id);
				if (downloadItem != null && downloadItem.isCacheable()) {
					if (! downloadItem.type.isLiveStream()) {
						// A fresh id from IdGenerator serves as the request code, so each autoplay
						// PendingIntent stays distinct instead of replacing an earlier one with an
						// equal intent.
						int notificationId = IdGenerator.next();
						
						// Build an Intent that plays the track in the playlist when it has downloaded to the cache
						Playlist playlist = this.playlist;
						String trackTitle = downloadItem.title;
						// The play intent carries the track index, playlist id and manager prefix,
						// so AudioService can find the right track.
						Intent playIntent = new Intent("com.mivebex.hifd.quran.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_MANAGER_PREFIX", Audio144199_PlaylistManager.getActionPrefix());
						if (trackTitle != null && ! trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivebex.hifd.quran.extra.TITLE", trackTitle);
						}
						// Included so the service can have the playlist loaded from
						// "Audio144199_playlist.json" before playing.
						Intent loadIntent = Audio144199_PlaylistManager.buildLoadIntent(this, "Audio144199_playlist.json");
						playIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts AudioCacheService.
							if (cacheService != null) {
								cacheService.download(downloadItem.uri, false, true, autoplayIntent);		
							}
							else {
								Intent downloadIntent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
					    	}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio144199");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();							
						}
					}
				}
			}
			break;
		case 12:
			// Download to cache
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(id);
				if (downloadItem != null && downloadItem.isCacheable()) {
					if (! downloadItem.type.isLiveStream()) {
						// Only enqueues the track; unlike group 11, nothing plays when it
						// finishes.
						if (cacheService != null) {
							cacheService.enqueueDownload(downloadItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.mivebex.hifd.quran.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				// Cancelling needs a bound cache service; without one this entry does nothing.
				AudioItem downloadItem = playlist.getItem(id);
				if (downloadItem != null) {
					cacheService.cancelDownload(downloadItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Play item
			playTrack(id);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio144199");
			break;
		case 16:
			// Pause item
			boolean servicePlaylistOK = (audioService != null && playlist != null);
			if (servicePlaylistOK) {
				// Pause acts only when the service holds this playlist and the chosen position is
				// its current track; otherwise nothing happens.
				servicePlaylistOK = (playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(id) : false);
			}
			if (servicePlaylistOK) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			// Stop item
			servicePlaylistOK = (audioService != null && playlist != null);
			if (servicePlaylistOK) {
				servicePlaylistOK = (playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(id) : false);
			}
			if (servicePlaylistOK) {
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			// Reset playback position
			if (audioService != null && playlist != null) {
				// Example: on the playing track the service seeks to 0 and the cached size is
				// reset; on any other track only the cache entry's size is set to 0. The rows are
				// redrawn either way.
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						String uri = playlist.getUri(id);
						cacheService.setItemSize(uri, 0);
					}
					
					changed = true;
				}
				else if (cacheService != null) {
					// The cache entry is reset only when the cache service is bound; otherwise
					// changed stays false and no redraw happens.
					String uri = playlist.getUri(id);
					cacheService.setItemSize(uri, 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete cache item
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(id);
				if (downloadItem != null) {
					if (cacheService != null) {
						cacheService.delete(downloadItem.uri);
					}
					else {
						Intent intent = new Intent("com.mivebex.hifd.quran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", downloadItem.uri);
						startService(intent);
					}
				}
			}
			break;
			// Unknown groups are passed to the superclass, and every handled group returns true
			// below.
			default:
					return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Inflates the controls and wires their buttons, sets up the list, and restores saved state.
	 * It then builds the playlist locally or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio144199_activity_title);
		
		// Set up the music controls view
		ViewStub placeHolder = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated from a ViewStub; when inflation yields nothing the stub is
		// hidden.
		if (placeHolder != null) {
			placeHolder.setLayoutResource(R.layout.music_controls);
			placeHolder.setInflatedId(View.NO_ID);
			View inflated = placeHolder.inflate();
			if (inflated == null) {
				placeHolder.setVisibility(View.GONE);
			}
		}
    	// The buttons may be looked up again later, so the null check keeps a reference that
    	// already exists.
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
	    	playButton.setOnClickListener(this);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
    	}
    	ImageButton button = (ImageButton)findViewById(R.id.prev);
    	if (button != null) {
	    	button.setOnClickListener(this);
    	}
    	button = (ImageButton)findViewById(R.id.next);
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
    	button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (button != null) {
    		button.setOnClickListener(this);
    	}
    	button = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (button != null) {
    		button.setOnClickListener(this);
    	}

    	// Changes by the Adapter will not change the size of the RecyclerView
    	trackList = (RecyclerView) findViewById(R.id.recycler);
    	// Rows are redrawn with notifyDataSetChanged, and the fixed size tells RecyclerView that
    	// adapter changes do not resize the list itself.
    	trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

    	// appId is filled from the theme id on the first onCreate, then used to look up the app
    	// name for share text.
    	if (appId == -1) {
    		appId = DeviceUtils.getThemeId(this);
    	}
    	// True when the info dialog was showing or a fetch was pending; it forces a fresh playlist
    	// load below.
    	boolean autoFinish;
    	if (savedInstanceState != null) {
			autoFinish = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = autoFinish;

			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			
			// A saved pending item makes the managed dialog restart its fetch when it is shown
			// again.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// Dialog will restart the task
				autoFinish = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			spinnerRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	else {
    		autoFinish = false;
    	}
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 when the launching intent has no "AutoPlayTrack" extra.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is made; the result
        // arrives through PlaylistManagerReceiver.
        if (! Audio144199_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio144199_track_types, R.array.Audio144199_track_files);
	        
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day; it drops to 0
				// when a track info dialog is being restored.
				long maxAge = (! showingTrackInfo && ! autoFinish ? 86400000L : 0L);
				loadPlaylist(maxAge);			
			}
			else {
				// A playlist that needs no expansion is built directly from the resource arrays,
				// and the list is filled without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio144199/playlist_4";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio144199_track_files, R.array.Audio144199_track_titles, R.array.Audio144199_track_descriptions, R.array.Audio144199_track_types);
				withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				Playlist playlist = withTracks.build();
				this.playlist = playlist;
				refreshPlaylistView();
			}
        }
        else {
        	// During a busy manager this is recomputed only on a fresh launch; after recreation
        	// the saved values are kept.
        	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio144199_track_types, R.array.Audio144199_track_files);
				needRefreshAction = playlistExpandable;
        	}
        	if (Audio144199_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();
    	    }
        }
        
		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Enable ads in content area
		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, parentLayout);
		
		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read only when a default display exists.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Tints the controls from primaryColor and the shuffle and repeat indicators from accentColor.
	 */
	private void applyThemeColors(int defaultPrimaryColor) {
		// -1 means derive the primary color from the toolbar theme; when that theme attribute
		// resolves to 0, primaryColor keeps its previous value.
		if (defaultPrimaryColor == -1) {
			int theme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				defaultPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = defaultPrimaryColor;
			}
		}
		else {
			primaryColor = defaultPrimaryColor;
		}
		// The accent starts equal to the primary color and becomes the theme's secondary color
		// only when the toolbar theme resolves.
		accentColor = primaryColor;
		int theme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Use color scheme for Toolbar
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Builds the long-press menu for one track, with group ids matching the cases in
	 * onContextItemSelected and each entry's id set to the track position.
	 */
	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		// Invalid positions or a missing playlist produce an empty menu.
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);

        if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
        else {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
		// The ringtone entry is offered only on devices with a phone radio, which is what
		// hasCellularService checks.
		if (ringtoneMenuEnabled && hasCellularService()) {
	        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
        
        if (notificationMenuEnabled) {
	        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmMenuEnabled) {
	        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareMenuEnabled) {
        	menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

		// The cache service adds its own download entries, told whether this track can be cached;
		// a null item counts as not cacheable.
		AudioCacheService.addDownloadItems(menu, position, item != null && item.isCacheable());
	}
	
	/**
	 * Builds the share text for one track from its title, any of album, artist and year, and a
	 * shareable URI, wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
   		String subtitle = "";
		if (item != null) {
			String title = item.title;
			int titleLength = (title != null ? title.length() : 0);
			if (titleLength > 0) {
				subtitle = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Surah", album "A", no artist and year "2001" give "Surah (A,
				// 2001)". Only the details that are present appear, in album, artist, year order,
				// separated by ", ".
				if (hasAlbum || hasArtist || hasYear) {
					subtitle += " (";
					if (hasAlbum) {
						subtitle += album;
						if (hasArtist) {
							subtitle += ", " + artist;
							if (hasYear) {
								subtitle += ", " + year;
							}
						}
						else if (hasYear) {
							subtitle += ", " + year;
						}
					}
					else if (hasArtist) {
						subtitle += artist;
						if (hasYear) {
							subtitle += ", " + year;
						}
					}
					else if (hasYear) {
						subtitle += year;
					}
					subtitle += ")";
				}
				// The URI follows the title after one space when the item reports it as shareable.
				if (item.hasShareableUri()) {
					if (subtitle.length() > 0) {
						subtitle += " ";
					}
					subtitle += item.uri;
				}
			}
			else {
				// Without a title the URI alone is used; a null item gives an empty subtitle,
				// which is still wrapped in listening_to.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					subtitle = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, subtitle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When sharing is enabled the share item is always shown in the toolbar with a share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		       		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		       		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
        }
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before this menu existed.
			if (spinnerRunning) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, parentLayout);
		
	}
    
	/**
	 * Cancels the info fetch so its result does not arrive after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
    	// Dropping the reference makes later callbacks skip work that needs the service.
    	audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Unhandled ids go to the superclass at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		// The shuffle cases leave handled false, so the superclass also receives these items.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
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
								
		case R.id.refresh:
			// Saving the list index first lets restoreListIndex return to the same rows once the
			// expanded playlist arrives.
			saveListIndex();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio144199");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
			
		case R.id.share:
			String nowPlaying = "";
			// Share text prefers the service's now-playing text and current URI. Failing that it
			// uses the playlist's current track, and finally "listening to" plus the app name.
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, text);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Used when the service has no track but the playlist has a current index.
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = (nowPlaying.length() == 0 ? getString(R.string.listening_to, DeviceUtils.getAppName(this, appId)) : nowPlaying);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
			
		// Sends the stop action to the service; it is marked handled even when no service is
		// bound.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		default:
			// Do nothing
		}
		return (handled ? handled : super.onOptionsItemSelected(item));
	}
	
	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item;
    	
    	item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu sub = item.getSubMenu();
    		if (sub != null) {
    			// SEQUENTIAL ticks "off" and any other shuffle mode ticks "on".
    			int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			MenuItem temp = sub.findItem(id);
    			if (temp != null) {
    				temp.setChecked(true);
    			}
    		}
    	}
    	
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu sub = item.getSubMenu();
    		if (sub != null) {
    			// OFF and any mode without its own case tick the "off" entry.
    			int id = R.id.repeat_mode_off;
    			Playlist.RepeatMode repeatMode = getRepeatMode();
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
    			MenuItem temp = sub.findItem(id);
    			if (temp != null) {
    				temp.setChecked(true);
    			}
    		}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Saves the list position on every pause, so it can be restored after a reload.
	 */
	@Override
	public void onPause() {
 		super.onPause();
		
		// Save index of list item
		saveListIndex();
	
    	configRetained = false;
	}
	
	/**
	 * On returning from the background an expandable playlist is reread according to the manager's
	 * stored status. EXPANDED expands again, SAVED reloads when older than one day, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			// Reload ads
			AdHelper.onActivityRestart();
		
			PlaylistStatus status = Audio144199_PlaylistManager.readStatus(this); 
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
	
	/**
	 * Saves the track info fields, the spinner flags and the status text so onCreate can restore
	 * them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved only while a fetch is pending; its presence after recreation makes onCreate force
		// a fresh load.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open and its scroll view
		// exists.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", spinnerRunning);
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services and registers the four receivers. Each receiver is guarded by a null
	 * check, and onStop nulls them, so none is registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if it is not running;
		// bindingInProgress blocks a second bind until the connection callback arrives.
		if (! serviceBound && ! bindingInProgress) {
			// If service is not running, then binding will effectively start the service
			bindingInProgress = true;

			String action = "com.mivebex.hifd.quran.audio.action.START";
	    	Intent startIntent = new Intent(action, null, this, AudioService.class);
	    	startIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
	    	
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound) {
			// bindService returns whether binding was requested, and that value is stored so
			// onStop unbinds only a connection that was requested.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for broadcasts from the audio service
		if (audioServiceReceiver == null) {
		    // The filter lists the five actions that AudioServiceReceiver handles.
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

		// Listen for broadcasts from the SetRingtone service
		if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivebex.hifd.quran.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
		    	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
		}

		// Listen for broadcasts from the audio cache service
		if (cacheReceiver == null) {
			// The cache service supplies its own status filter.
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.statusFilter());
		}

		// Listen for broadcasts from the playlist manager service
		if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivebex.hifd.quran.Audio144199.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
		    	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		    }
		}
		
		updateControls();
	}
	
	/**
	 * Saves the playlist, cancels the cache check, unbinds both services, unregisters every
	 * receiver and drops view references, so onStart can redo all of it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Push playlist changes down to local storage
		if (playlistExpandable && ! Audio144199_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, so a second save does not overlap
			// that work.
			savePlaylist();
		}

		// No need to calculate out of date caches after this point
		if (cacheTask != null) {
			// Nulled so syncCache does not later cancel a task that has already stopped.
			cacheTask.cancel(true);
			cacheTask = null;
		}
    	
		// Unbinds even while the bind is still in progress, and clears both flags so onStart binds
		// again.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
	    	bindingInProgress = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

    	// Remove UI component references
    	trackTitleView = null;
    	// The views are looked up again after a restart, so no stale references are kept.
    	seekBar = null;
	
		// Collapses the spinner, since the manager's result will not reach a stopped activity.
		hideRefreshAction();
	}
	
	@Override
	public void onClick(View v) {
		Intent startIntent;
		
		if (v == null) {
			return;
		}
		
		switch(v.getId()) {
		// Play hands this playlist to the service and starts its current index, or index 0 when
		// there is no playlist.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivebex.hifd.quran.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio144199");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			break;
		case R.id.prev:
			boolean handled = false;
			// While the service holds this playlist, previous goes to the service; otherwise only
			// the playlist cursor moves and the list is redrawn.
			if (isCurrentPlaylistPlaying()) {
				startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(startIntent);
				handled = true;
			}
			else {
				// This should allow changing tracks while paused or otherwise not playing
				if (playlist != null) {
					playlist.previous();
					// Update cursor in list
			   		RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		    		handled = true;
				}
			}
			if (! handled) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			handled = false;
			if (isCurrentPlaylistPlaying()) {
				startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startIntent);
				handled = true;
			}
			else {
				// This should allow changing tracks while paused or otherwise not playing
				if (playlist != null) {
					// MANUAL tells the playlist the move came from the user.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Update cursor in list
			   		RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		    		handled = true;
				}
			}
			if (! handled) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
		// mode.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
		// step.
		case R.id.indicator_repeat:
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			break;
		default:
			break;
		}
	}
	
	// User clicked on line in playlist
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row without a valid adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio144199");
	}
	
	/**
	 * Builds "audio_event"; the result is not stored anywhere.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Moves the playlist cursor to the position and, when the adapter has an item there and a
	 * service is bound, starts the service playing that index.
	 */
	private void playTrack(int position) {
		
		// Preset the current playlist position
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = null;
    	// The item is read from the adapter, so a position the adapter does not cover plays
    	// nothing but still moves the cursor.
    	PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
    	if (adapter != null) {
    		item = (AudioItem)adapter.getItem(position);
    	}

		if (item != null && audioService != null) {
		
			// Point the audio service to the current playlist
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			
			// Launch playback from the selected item
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivebex.hifd.quran.extra.TRACK_INDEX", position);
			startService(playIntent);
			
			// Nulling the title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// The play intent is bound as well when the service is not yet bound, and
			// onServiceConnected refreshes the controls.
			if (! serviceBound) {
	    		bindingInProgress = true;
	    		
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it
	 * afterwards, and shows the refresh spinner meanwhile.
	 */
	private void expandPlaylist() {
		String cacheFilename = "Audio144199_playlist.json";
		Intent loadIntent = new Intent("com.mivebex.hifd.quran.Audio144199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144199_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio144199/playlist_4";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager starts from this empty playlist, which carries the path, current modes and
		// owner class that the expansion builds on.
		Audio144199_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// The four resource array ids name the files, titles, descriptions and track types to
		// expand.
		loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144199_track_files);
		loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144199_track_titles);
		loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144199_track_descriptions);
		loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144199_track_types);

		loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", cacheFilename);
    	// The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
    	// call savePlaylist.
    	loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();
	}
	
	/**
	 * Asks the manager to read the saved playlist file. A copy older than the given number of
	 * milliseconds is not used, which leads to PLAYLIST_NOT_LOADED and then expansion.
	 */
	private void loadPlaylist(long maxTimeSinceLastUpdate) {
		String cacheFilename = "Audio144199_playlist.json";
		Intent loadIntent = new Intent("com.mivebex.hifd.quran.Audio144199.PlaylistManager.action.LOAD", null, this, Audio144199_PlaylistManager.class);
		loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", cacheFilename);
		loadIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSinceLastUpdate);
        startService(loadIntent);
	}
	
	private void savePlaylist() {
		String cacheFilename = "Audio144199_playlist.json";
		Intent saveIntent = new Intent("com.mivebex.hifd.quran.Audio144199.PlaylistManager.action.SAVE", null, this, Audio144199_PlaylistManager.class);
		saveIntent.putExtra("com.mivebex.hifd.quran.PlaylistManager.extra.FILENAME", cacheFilename);
		// The manager saves its static current playlist, so it is set to this activity's playlist
		// before the request.
		Audio144199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}
	
	/**
	 * Checks storage, the playlist, the item, live-stream status and the phone radio in that
	 * order, each failure showing its own toast, before asking SetRingtoneService to set the
	 * sound.
	 */
	private void setRingtoneFromItem(int id, int ringtoneType) {
        // Make sure an external storage device is available if needed
        if (! isExternalStorageMounted()) {
			// No external storage found
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
        }
        
        // Get selected item
		AudioItem item = null;
		if (playlist != null) {
    		// An invalid position leaves item null and shows the error toast below.
    		if (playlist.isValidIndex(id)) {
    			item = playlist.getItem(id);
    		}
    		if (item == null) {
        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		return;
    		}
			// Don't set internet radio broadcasts to be phone ringtones
			else if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			else {
			    // Only the phone ringtone needs a phone radio; notification and alarm sounds can
			    // still be set without one.
			    if (! hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				    // No cellular service found
				    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				    return;
			    }
		        
		        // The item, the playlist folder and the type are passed, and SetRingtoneService
		        // reports back through SetRingtoneReceiver.
		        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		        ringtoneIntent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_ITEM", item);
		        ringtoneIntent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        ringtoneIntent.putExtra("com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		        
		        startService(ringtoneIntent);
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

	}
	
    // Receive broadcasts from the SetRingtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
  		@Override
  		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivebex.hifd.quran.SetRingtoneService.ERROR".equals(action);
			}
        }
	}
	
	/**
	 * The request code picks the sound type (1 ringtone, 2 notification, 3 alarm) and doubles as
	 * the permission request code, so onRequestPermissionsResult can tell the types apart.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, int id) {

		// Stored first, because the rationale dialog and the permission result run later and read
		// these fields.
		pendingRequestCode = requestCode;
		pendingRingtoneType = id;
		
        // Check for runtime permissions for Api level 23 or higher
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // Explain to the user why we need to write to external storage
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
				    	switch (which) {
				    		case DialogInterface.BUTTON_POSITIVE:
				    			// Uses the field rather than the parameter, so the code stored at
				    			// request time is passed.
				    			ActivityCompat.requestPermissions(Audio144199.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
				    			break;
				    		case DialogInterface.BUTTON_NEGATIVE:
				    		default:
				    			// User denied request
				    			pendingRequestCode = -1;
				    			pendingRingtoneType = -1;
				    			break;
				    	}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				// The rationale is shown first; choosing OK leads to the system permission prompt,
				// and choosing cancel or dismissing drops the pending action.
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
	        }
	        else {
	            // No explanation needed
	            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);          
	        }
        }
        else {
            // Permission has already been granted
        	switch (requestCode) {
	        	// The permission is already held, so the sound is set at once and the pending
	        	// fields are cleared.
	        	case 1:
	        		setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
	        		break;
	        	case 2:
	        		setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
	        		break;
	        	case 3:
	        		setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
	        		break;
	        	default:
	        		break;
        	}
    		pendingRequestCode = -1;
    		pendingRingtoneType = -1;
        }		
	}
	
	/**
	 * Shows an explanation and, on OK, opens the system screen for this app's write-settings
	 * access; onActivityResult resumes with code 50.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, int id) {

		pendingRequestCode = requestCode;
		pendingRingtoneType = id;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
		    	switch (which) {
		    		case DialogInterface.BUTTON_POSITIVE:
		            	// Let the user go to System Settings to permit writing System Settings
		    			// Otherwise we can't save Ringtones, Notification or Alarm sounds
		    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    			// The package URI opens the permission screen for this app instead of the
		    			// app list.
		    			intent.setData(Uri.parse("package:com.mivebex.hifd.quran"));
                        startActivityForResult(intent, 50);
		    			break;
		    		case DialogInterface.BUTTON_NEGATIVE:
		    		default:
		    			// User denied request
		    			pendingRequestCode = -1;
		    			pendingRingtoneType = -1;
		    			break;
		    	}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button value.
	 */
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(explanation)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
		.show();
	}
	
	/**
	 * Continues the sound setting after the system prompt, using pendingRingtoneType as the
	 * playlist position.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // An empty result array means the prompt was cancelled, so nothing is set.
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted, try saving again
		        	setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted, try saving again
		        	setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted, try saving again
		        	setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
		}
  		// Cleared for every request code, so a later result cannot reuse an old position.
  		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
		
	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			// Any other type throws, so callers pass only the three RingtoneManager types used
			// here.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}
	
	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped; false without a service or playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
	}
	
	/**
	 * Before API 23 there is no such runtime check, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        	result = Settings.System.canWrite(this);
        }
        return result;
	}
	
	/**
	 * Reports true when no TelephonyManager is available, and otherwise true for any phone type
	 * except NONE.
	 */
	private boolean hasCellularService() {
		boolean result = true;
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item's action view as a spinner when the menu exists; otherwise
	 * spinnerRunning remembers the request for onCreateOptionsMenu.
	 */
	void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			spinnerRunning = false;
		}
		else {
			spinnerRunning = true;
		}
	}
	
	/**
	 * Collapses the spinner when the item exists and always clears the pending request.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		spinnerRunning = false;
	}
	
	/**
	 * Scrolls to the row saved by saveListIndex, or to row 0 when none is saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		int index = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
    		layoutManager.scrollToPosition(index);
		}
	}
	
	/**
	 * Stores the first fully visible row, the playlist's player state and its current track in
	 * this activity's private preferences.
	 */
	private void saveListIndex() {
		if (layoutManager == null) {
			return;
		}
		
		// -1 means no row is fully visible, which is then saved as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", index);
		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are stored before the activity is paused or
		// stopped.
		editor.commit();
	}
	
	/**
	 * statusText is updated even when the view is missing, so it is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	/**
	 * SHUFFLE tints the button with the primary color and SEQUENTIAL with the accent color; an
	 * unknown mode resets the icon and uses the accent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * The icon shows one-track repeat only for ONE_TRACK; ONE_TRACK and ALL_TRACKS are tinted
	 * primary and OFF accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		int color;
		switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Applies a repeat mode to the service and the playlist, redraws the indicator, stores the
	 * mode under "REPEAT_MODE" and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	updateRepeatIndicator(mode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			// The stored name is what getSavedRepeatMode reads first, so it overrides the
    			// playlist and service on the next lookup.
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	if (msg != null && msg.length() > 0) {
    		showToast(msg);
    	}
	}
	
	/**
	 * Sets the mode on both playlists, shuffling this one at once when SHUFFLE is chosen. It also
	 * updates the indicator and stores the mode under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
	   	}
    	Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled on its own only when sharesOrderWith reports
				// that it does not share the order of this one.
				boolean svcAndAppMatch = (playlist != null ? svcPlaylist.sharesOrderWith(playlist) : false);
				if (! svcAndAppMatch) {
					svcPlaylist.shuffle();
				}
			}
		}
    	updateShuffleIndicator(mode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	if (msg != null && msg.length() > 0) {
    		showToast(msg);
    	}
	}
    
	/**
	 * The stored preference wins. getSavedRepeatMode returns OFF when the key is absent, so the
	 * playlist and service fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				mode = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
			}
		}
		return mode;
	}
	
	/**
	 * Same order as getRepeatMode: the stored mode, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				mode = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
			}
		}
		return mode;
	}
	
	/**
	 * One preferences file holds both toggle modes, so they apply the same way each time this
	 * activity opens.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivebex.hifd.quran.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws when the stored string is not a RepeatMode name.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}
	
	/**
	 * Redraws the seek bar, times, title and play/pause buttons from the service, and installs the
	 * seek listener. It is called on start, on connect and on playlist or state changes.
	 */
	private void updateControls() {
		// Looked up on every call because onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		// Without a service, or with the service on another playlist, the controls are reset to
		// idle and disabled and the rows are redrawn.
		if (audioService == null || ! isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
	   		RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (! audioService.hasTrack()) {
			seekBar.setProgress(0);
		}
		else {
			// The bar's range is the track duration, so positions from the service map directly to
			// progress.
			seekBar.setMax(audioService.getDuration());

			// The title is taken from the service only when none is shown yet or the no-track text
			// is showing, so an error message stays in place.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int len = 0;
			String lenString = "0:00";
			// A position of -1 shows 0:00 at progress 0; a duration of -1 likewise shows 0:00.
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				lenString = TimeFormat.format(position);
			}
			else {
				seekBar.setProgress(len);
				
			}
			setCurrentTime(lenString);

			len = audioService.getDuration();
			lenString = (len != -1 ? TimeFormat.format(len) : "0:00");
			setTotalTime(lenString);
			
			// Starts the once-a-second progress updater only while audio is playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// Only user drags seek the service, and only on this playlist; progress set by
    			// code just updates the time text.
    			if (fromUser && audioService != null) {
    				if (isCurrentPlaylistPlaying()) {
    					audioService.seekTo(progress);
    				}
    				setCurrentTime(TimeFormat.format(progress));
    			}
    		}
    		@Override
    		public final void onStartTrackingTouch(SeekBar seekBar) { }
    		@Override
    		public final void onStopTrackingTouch(SeekBar seekBar) { }
    	});
        
		// The buttons follow the service's actual playing state.
		updatePlayPauseButtons(audioService.isPlaying());
		
	}
	
	// Update play and pause buttons in music controls
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing is treated as false unless the service holds this playlist, so another
		// playlist's playback shows the play button here.
		if (isPlaying && isCurrentPlaylistPlaying()) {
			// Do nothing
		}
		else {
			isPlaying = false;
		}
		
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
	    	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
	}
	
    /**
     * Does nothing until the time view has been found; once it has, blinking stops and the view is
     * left visible.
     */
    private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
    }

	/**
	 * Points the list at the current playlist, starts a cache check, restores the scroll position
	 * and then runs any pending auto-play.
	 */
	void refreshPlaylistView() {
    	if (trackList == null) {
    		return;
    	}
    	// The adapter is created once and afterwards only given the new playlist, so scroll
    	// position and layout are kept.
    	if (trackList.getAdapter() == null) {
    		trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144199));
    	}
    	else {
        	PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
    	}
    	syncCache();
    	
    	// Restore the saved list position
    	restoreListIndex();
    	
		if (playlist == null || audioService == null) {
			return;
		}
		
		if (autoPlayTrack >= 0) {
			// Activity was launched to start playing this track in the playlist
			boolean servicePlaylistOK = playlist.isSameAs(audioService.getPlaylist());
			// This matches the rule in onServiceConnected: play when the service is stopped, or
			// when it is paused on another playlist.
			if (audioService.isStopped() || (audioService.isPaused() && ! servicePlaylistOK)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (pendingRefresh) {
			// Start playing the first track
			boolean servicePlaylistOK = playlist.isSameAs(audioService.getPlaylist());
			// pendingRefresh is cleared below even when this check decides not to play.
			if (audioService.isStopped() || (audioService.isPaused() && ! servicePlaylistOK)) {
				playTrack(0);
			}
		}
		else {
			return;
		}
		pendingRefresh = false;
	}
	
	/**
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Supplies the layout to the base activity, which calls this to set its content.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int primarySwatchAccent) {
		// -1 means no swatch, in which case the controls keep their background.
		if (primarySwatch != -1) {
			this.toolbarColor = primarySwatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The accent swatch becomes the primary tint; when it is -1, applyThemeColors derives the
		// color from the toolbar theme.
		applyThemeColors(primarySwatchAccent);
	}

	/**
	 * Class names that may serve as this activity's parent, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared static checker whether a parent screen can be reached under the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Not handling it
		return false;
	}

	@Override
	public void onBackPressed() {
		// Do the default
		super.onBackPressed();
	}

	/**
	 * The type and title returned here label this activity in analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio144199_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
}
