/*
 * Runs an audio playlist screen. On create it inflates the player controls, registers one local
 * receiver for playlist, player and cache broadcasts, and asks Audio144216_PlaylistManager to load
 * the saved playlist. A not-loaded broadcast makes it build a seed and ask for expansion instead.
 * Once a playlist arrives or AudioService binds, shareWithService hands the playlist over or
 * adopts the service's copy, and refreshControls redraws the player from the service. Track info
 * starts in dialog 3, whose preparation launches a background task, and ends in dialog 2, which
 * shows text built from the info fields. Service bindings last from onStart to onStop, and the
 * receiver from onCreate to onDestroy.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: lists its playlist, which Audio144216_PlaylistManager loads, expands and saves,
 * plays it through AudioService, keeps remote tracks in AudioCacheService's download cache and
 * shows a track's info (file name, title, artist, album, MIME type, duration) through its track
 * info listeners.
 */
public class Audio144216 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * The manager loads the playlist from this file and saves the expanded playlist back into it,
	 * so the load and expand intents must name the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio144216_playlist.json";

	private AudioService audioService;
	/**
	 * serviceBound and cacheBound record what bindService returned, so onStop unbinds only what
	 * was bound. audioService and cacheService stay null until their connection calls back, and
	 * again after onStop.
	 */
	private boolean serviceBound;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private RecyclerView trackList;
	private SeekBar seekBar;
	/**
	 * The Handler is built with the creating thread's looper, which for an activity is the UI
	 * thread, so posted track-info work runs there.
	 */
	private final Handler handler = new Handler();

	// Track info shown by dialog 2, filled by the track info listeners
	String infoFileName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoMimeType;
	int infoDuration;
	boolean trackInfoShown;
	// Address of the last live stream whose status could not be read; it is not asked again
	volatile String lastBadStreamUrl;
	/**
	 * The message of dialog 2, rebuilt by updateTrackInfo. It stays empty until track info is
	 * first fetched.
	 */
	private String trackInfoText = "";
	/**
	 * The item picked from the context menu. onPrepareDialog(3) reads and clears it, so each
	 * progress dialog starts at most one fetch.
	 */
	private AudioItem pendingItem;
	/**
	 * The running info task, kept so that cancelling dialog 3 or destroying the screen can cancel
	 * it. showTrackInfo clears it, and so does a failed asset open.
	 */
	private ProgressTask trackInfoTask;

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			// A playlist that arrived before the service was bound is handed over now.
			shareWithService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheService.selectFile("audio_cache.dat");
			cacheService.load("Audio144216_cache.dat");
			// The controls redraw once the cache service is in place, after selectFile and then
			// load have run.
			refreshControls();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheService = null;
		}
	};

	// Broadcasts of the playlist manager, the audio service and the cache service (a track's cache state)
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded both read the manager's current playlist, which expandPlaylist
			// set to the seed before asking for expansion.
			if (Audio144216_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| Audio144216_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				playlist = Audio144216_PlaylistManager.getCurrentPlaylist();
				shareWithService();
			} else if (Audio144216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				setText(R.id.track_title, intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			} else {
				refreshControls();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio144216_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		// With View.NO_ID the inflated layout keeps its own id, so the button ids below are found
		// in it.
		controls.setInflatedId(View.NO_ID);
		controls.inflate();
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags seek, and only while the service plays this screen's playlist.
				// Progress set by refreshControls arrives with fromUser false and is ignored.
				if (fromUser && isCurrentPlaylistPlaying()) {
					audioService.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setLayoutManager(new LinearLayoutManager(this));
		// The hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		IntentFilter filter = new IntentFilter(Audio144216_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio144216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio144216_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		filter.addAction(AudioCacheService.BROADCAST_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);

		// The saved playlist, when it is less than a day old; otherwise the manager expands it again
		if (!Audio144216_PlaylistManager.isLoadingOrExpanding(this)) {
			Intent load = new Intent(Audio144216_PlaylistManager.ACTION_LOAD, null, this, Audio144216_PlaylistManager.class);
			load.putExtra(Audio144216_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
			// 86400000 ms is 24 h × 60 min × 60 s × 1000 ms, the one-day limit.
			load.putExtra(Audio144216_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			startService(load);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!serviceBound) {
			Intent startIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
			startIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running. The start action and
			// player type 0 go in the bind intent.
			serviceBound = bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// This runs before either connection calls back, so the reset player shows until then.
		refreshControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (serviceBound) {
			// The references are nulled here because onServiceDisconnected is not called for an
			// unbind.
			unbindService(playerConnection);
			serviceBound = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled before the screen goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		broadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * The seed that the manager expands the track arrays into, with the asset folder; the
	 * expanded playlist is saved after expanding.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio144216/playlist_5";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		// The seed becomes the manager's current playlist before the expand request is sent.
		Audio144216_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent expand = new Intent(Audio144216_PlaylistManager.ACTION_EXPAND, null, this, Audio144216_PlaylistManager.class);
		expand.putExtra(Audio144216_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio144216_track_files);
		expand.putExtra(Audio144216_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio144216_track_titles);
		expand.putExtra(Audio144216_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio144216_track_descriptions);
		expand.putExtra(Audio144216_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio144216_track_types);
		expand.putExtra(Audio144216_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		expand.putExtra(Audio144216_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	/**
	 * A service without a playlist gets this one; a service that plays this playlist keeps its
	 * own copy, which the screen then shows, so both share the current track.
	 */
	private void shareWithService() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A null or empty service playlist counts as none, and the retry count restarts with
			// the new playlist.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
			} else if (playlist.isSameAs(servicePlaylist)) {
				playlist = servicePlaylist;
			}
		}
		// The adapter is created once; later calls only swap its playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144216));
		} else {
			adapter.setPlaylist(playlist);
		}
		refreshControls();
	}

	private boolean isCurrentPlaylistPlaying() {
		// The service counts as playing this playlist when isSameAs matches, whether or not audio
		// is sounding.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// A tapped track plays
	@Override
	public void onItemClick(int position) {
		// Out-of-range positions are ignored. A valid one becomes the current index before the
		// play request carries it.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		playlist.setCurrentIndex(position);
		sendToService(AudioService.ACTION_PLAY, position);
		Analytics.logEvent("Audio", "Play", "Audio144216");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// Play resumes at the current index. The other buttons pass -1 so that no index extra
			// is sent.
			sendToService(AudioService.ACTION_PLAY, (playlist != null) ? playlist.getCurrentIndex() : 0);
		} else if (id == R.id.pause) {
			sendToService(AudioService.ACTION_PAUSE, -1);
		} else if (id == R.id.prev) {
			sendToService(AudioService.ACTION_PREVIOUS, -1);
		} else if (id == R.id.next) {
			sendToService(AudioService.ACTION_NEXT, -1);
		}
	}

	// Play hands this screen's playlist to the service; the other actions act on it only when the service plays it
	private void sendToService(String action, int trackIndex) {
		if (audioService == null || playlist == null) {
			return;
		}
		// Play first installs this playlist in the service, with retries reset and auto resume
		// off, so the service plays what the list shows even if it held another playlist.
		if (AudioService.ACTION_PLAY.equals(action)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
		} else if (!isCurrentPlaylistPlaying()) {
			return;
		}
		Intent intent = new Intent(action, null, this, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		startService(intent);
	}

	/**
	 * Shows the player's title, times and buttons, or a reset player when the service plays
	 * another playlist, and marks the current track in the list.
	 */
	void refreshControls() {
		boolean ours = isCurrentPlaylistPlaying();
		// hasTrack and playing both require ours, so another playlist's track leaves the seek bar
		// disabled at 0/0 and the play button visible.
		boolean hasTrack = ours && audioService.hasTrack();
		boolean playing = ours && audioService.isPlaying();
		String title = (ours && !audioService.isStopped()) ? audioService.getNowPlayingText() : "";
		// A stopped player, or a null or empty now-playing text, shows the no-track string.
		setText(R.id.track_title, (title == null || title.length() == 0) ? getString(R.string.no_track) : title);
		int position = hasTrack ? audioService.getPosition() : 0;
		int duration = hasTrack ? audioService.getDuration() : 0;
		seekBar.setEnabled(hasTrack);
		// Max is set before progress so the new position is not clamped to an old, smaller max.
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		setText(R.id.time_current, TimeFormat.format(position));
		setText(R.id.time_total, TimeFormat.format(duration));
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		if (trackList.getAdapter() != null) {
			trackList.getAdapter().notifyDataSetChanged();
		}
	}

	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			// The menu item's id is the track's position, which onContextItemSelected reads back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			AudioCacheService.addDownloadItems(menu, position, playlist.getItem(position).isCacheable());
		}
	}

	// Group 6 shows track info; 11 downloads a track, then plays it; 12 queues its download, 13 cancels it,
	// 18 rewinds it and resets its cached size, 19 deletes its cached file
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// With no playlist the track is null. The info entry still opens dialog 3, and
		// onPrepareDialog then reports failure for the null item.
		AudioItem track = (playlist != null) ? playlist.getItem(position) : null;
		if (item.getGroupId() == 6) {
			pendingItem = track;
			showDialog(3);
		} else if (track == null || cacheService == null) {
			return super.onContextItemSelected(item);
		} else if (item.getGroupId() == 11) {
			// The service plays the track from the cache when the download ends, loading the saved playlist if no screen holds it
			Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
			play.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
			play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
			play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
			play.putExtra(AudioService.EXTRA_TITLE, track.title);
			play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio144216_PlaylistManager.getActionPrefix());
			Intent load = Audio144216_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
			// Each PendingIntent gets a fresh request code from IdGenerator, so one does not
			// replace another whose intent matches.
			play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
					PendingIntent.getService(this, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
			// The play intent is passed to the download as its PendingIntent. The two boolean
			// flags are passed as they are.
			cacheService.download(track.uri, false, true,
					PendingIntent.getService(this, IdGenerator.next(), play, PendingIntent.FLAG_IMMUTABLE));
			Analytics.logEvent("Audio", "Play", "Audio144216");
		} else if (item.getGroupId() == 12) {
			cacheService.enqueueDownload(track.uri);
		} else if (item.getGroupId() == 13) {
			cacheService.cancelDownload(track.uri);
		} else if (item.getGroupId() == 18) {
			// The rewind touches the player only when the service is playing this very track of
			// this playlist.
			if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
				audioService.seekTo(0);
			}
			cacheService.setItemSize(track.uri, 0);
			refreshControls();
		} else if (item.getGroupId() == 19) {
			cacheService.delete(track.uri);
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stop is added before the common items, which use the secondary category, so it comes
		// ahead of Settings and About.
		menu.add(Menu.NONE, R.id.stop, Menu.NONE, R.string.audio_menu_stop);
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.stop) {
			// Stop reaches the service only if it is playing this screen's playlist.
			sendToService(AudioService.ACTION_STOP, -1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Clears the track info, so nothing of an earlier track is shown. */
	void resetTrackInfo() {
		infoFileName = "";
		infoTitle = "";
		infoArtist = "";
		infoAlbum = "";
		infoMimeType = "";
		infoDuration = 0;
		trackInfoShown = false;
	}

	/** Puts the track info into the text that dialog 2 shows. */
	void updateTrackInfo() {
		// Null fields become empty strings, so the format shows blanks rather than "null". The
		// duration goes through TimeFormat.
		trackInfoText = getString(R.string.Audio144216_track_info, orEmpty(infoFileName), orEmpty(infoTitle),
				orEmpty(infoArtist), orEmpty(infoAlbum), orEmpty(infoMimeType), TimeFormat.format(infoDuration));
	}

	private static String orEmpty(String text) {
		return (text != null) ? text : "";
	}

	/**
	 * The loaded status of a live stream (TrackDownloadListener): its stream title follows the
	 * track's title in the track info.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clearing the task means a later dialog cancel finds nothing to cancel. The rest runs
		// later on the handler's thread.
		trackInfoTask = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				// Resetting first blanks the artist, album, MIME type and duration, which this
				// path never fills.
				resetTrackInfo();
				infoFileName = item.fileName;
				// For example, a title "Live" with stream title "News" shows "Live - News". A null
				// result or an empty stream title shows just "Live".
				infoTitle = (result != null && result.getStreamTitle().length() > 0)
						? item.title + " - " + result.getStreamTitle() : item.title;
				updateTrackInfo();
				trackInfoShown = true;
				refreshControls();
				showDialog(2);
				// A null result, as from the bad-address shortcut in onPrepareDialog, is logged as
				// invalid.
				Analytics.logEvent("Audio", "Show Track Info", (result != null) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * Dialog 3 (progress) starts the fetch of the info of pendingItem; its listener shows dialog 2
	 * with the result.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showing, so dialog 2's message is set again from the text
		// built before showDialog(2).
		if (id == 2) {
			((AlertDialog) dialog).setMessage(trackInfoText);
			return;
		}
		if (id != 3) {
			return;
		}
		final AudioItem item = pendingItem;
		// Because pendingItem is cleared, showing dialog 3 again without a new pick reports
		// failure instead of fetching again.
		pendingItem = null;
		if (item == null) {
			handler.post(new UnableToGetInfoRunnable(this));
		} else if (item.type.isLiveStream()) {
			// equals is called on item.uri, so a null lastBadStreamUrl simply fails to match. A
			// match shows the title without a network request.
			if (item.uri.equals(lastBadStreamUrl)) {
				showTrackInfo(item, null);
			} else {
				ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackDownloadListener(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		} else if (item.isAsset()) {
			try {
				AssetDescriptorTask task = new AssetDescriptorTask(new TrackInfoDisplayListener(this, item));
				trackInfoTask = task;
				// The asset path joins the playlist folder and the item uri; for example, folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
			} catch (IOException e) {
				// When openFd throws, no task runs and the error runnable is posted instead.
				trackInfoTask = null;
				handler.post(new TrackInfoErrorRunnable(this, item));
			}
		} else {
			// Anything that is neither a live stream nor an asset is read by StreamInfoTask from
			// its uri.
			StreamInfoTask task = new StreamInfoTask(new TrackInfoDisplayListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The framework keeps this dialog once it is built, so later showings get their text
			// in onPrepareDialog.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Backing out of the wait cancels the fetch and removes dialog 3, so the next request
			// builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
					}
					removeDialog(3);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The up arrow appears only if this class's name is in this string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only on Lollipop or later, through the material check.
		return new AndromoActivity.FeatureChecker().check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio144216_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
