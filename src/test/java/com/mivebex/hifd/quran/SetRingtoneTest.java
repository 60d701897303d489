/*
 * Tests that the audio screens' context-menu entries make a track the ringtone, notification sound
 * or alarm sound through SetRingtoneService. setUp mounts external storage, grants storage
 * permission and records every RINGTONE_SET or ERROR local broadcast, in order, in results. A test
 * picks a menu entry with pick. runService then finds the service start the screen issued and runs
 * its onHandleIntent directly, idling the main looper so the broadcast arrives. assertDefault
 * checks that the system default for a type is a media-store row carrying the right flag and the
 * asset's bytes.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Used to grant and deny the permission, and compared against the permissions a screen
	 * requests.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance per test, so the list starts empty each time; the receiver
	 * registered in setUp fills it.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		AudioScreensTest.bindAudioService();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// An intent matches only if every category it carries is in the filter. Adding the default
		// category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * Builds and fully sets up a fresh screen, then hands it to the overload below.
	 */
	private static <T extends Activity> T pick(Class<T> screen, int title) {
		return pick(Robolectric.buildActivity(screen).setup().get(), title);
	}

	/** Long-presses the screen's first track and picks the context-menu entry with that title. */
	private static <T extends Activity> T pick(T activity, int title) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measuring and laying out make the RecyclerView attach row views; without this,
		// getChildAt(0) would be null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		list.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks every item whose text equals the title. If none matches, nothing is clicked and
		// no service start follows.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (activity.getString(title).equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		return activity;
	}

	/** Runs the SetRingtoneService start that the screen asked for, if any. */
	private Intent runService(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// Drains the started services in order and skips the ones for other services. It returns
		// the first SetRingtoneService start, or null when there is none, which the refusal tests
		// rely on.
		for (Intent started; (started = shadow.getNextStartedService()) != null; ) {
			if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
				return run(started);
			}
		}
		return null;
	}

	private static Intent run(Intent intent) {
		// onHandleIntent runs on the test thread instead of the service's worker, so the work has
		// finished on return. The idle then delivers the local broadcast to the receiver.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	/** The type's default sound is a media-store copy of the track, flagged as that kind of sound. */
	private void assertDefault(int type, String flag) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(uri, null, null, null, null);
				InputStream copy = app.getContentResolver().openInputStream(uri);
				InputStream track = app.getAssets().open("Audio144194/playlist_3/tone_a.wav")) {
			// The moveToFirst result is not checked, so a query with no row fails at getInt
			// instead.
			row.moveToFirst();
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
			// All three types are compared with this one asset. The first track of each picked
			// screen must therefore carry these bytes.
			assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void eachMenuEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
		runService(pick(Audio144194.class, R.string.audio_context_menu_ringtone));
		runService(pick(Audio144199.class, R.string.audio_context_menu_notification_sound));
		runService(pick(Audio144233.class, R.string.audio_context_menu_alarm_sound));
		assertDefault(RingtoneManager.TYPE_RINGTONE, "is_ringtone");
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, "is_notification");
		assertDefault(RingtoneManager.TYPE_ALARM, "is_alarm");
		// Each of the three picks broadcasts one result, and the last one must be a success.
		assertEquals(3, results.size());
		assertEquals(SetRingtoneService.RINGTONE_SET, results.get(2));
	}

	@Test
	public void aRemoteTrackIsSetFromItsDownloadedCopyOnly() throws Exception {
		AudioItem remote = new AudioItem("Remote", "", "http://localhost/tone_a.wav", AudioItem.TrackType.REMOTE);
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, remote)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// With no cached copy of the remote URI, the first run must broadcast ERROR.
		run(intent);
		assertEquals(SetRingtoneService.ERROR, results.get(0));

		ConnectivityUtils.init(app);
		// Builds a cache map that marks the URI as downloaded under a file name and copies the
		// asset into the cache directory. It then registers the map under "audio_cache.dat" so the
		// second run can find the file.
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setFileName(remote.uri, "tone_a.wav");
		cache.setDownloaded(remote.uri, true);
		new File(cache.getDirectory()).mkdirs();
		try (InputStream in = app.getAssets().open("Audio144194/playlist_3/tone_a.wav")) {
			Files.copy(in, new File(cache.getDirectory(), "tone_a.wav").toPath());
		}
		AudioCacheService.putCache("audio_cache.dat", cache);
		run(intent);
		// Unregistered right after the run, so later tests start without this cache.
		AudioCacheService.putCache("audio_cache.dat", null);
		assertEquals(SetRingtoneService.RINGTONE_SET, results.get(1));
		assertDefault(RingtoneManager.TYPE_RINGTONE, "is_ringtone");
	}

	@Test
	public void writeSettingsAndStorageAreAskedFirst() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// The write-settings operation is errored and storage is denied, so the screen must ask
		// for both. It asks for write settings first, through the dialog whose positive button is
		// clicked below.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(STORAGE);
		Audio144232 activity = pick(Audio144232.class, R.string.audio_context_menu_alarm_sound);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is started for a result with request code 50.
		assertEquals(50, settings.requestCode);

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// The result comes back as RESULT_CANCELED, yet storage is requested next. The screen goes
		// by the app-op mode, which is now allowed, rather than by the result code.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(STORAGE, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		// After the grant, the service start carries the alarm type chosen in the menu.
		assertEquals(RingtoneManager.TYPE_ALARM,
				runService(activity).getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
	}

	@Test
	public void refusals() throws Exception {
		// Four refusals, each of which must start no service: storage permission denied, storage
		// removed, a live-stream track and a device without a phone. The middle two also show a
		// toast naming the sound type.
		shadowOf(app).denyPermissions(STORAGE);
		Audio144194 refused = pick(Audio144194.class, R.string.audio_context_menu_ringtone);
		ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
		refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(runService(refused));

		shadowOf(app).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(runService(pick(Audio144199.class, R.string.audio_context_menu_notification_sound)));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio144233 live = Robolectric.buildActivity(Audio144233.class).setup().get();
		// Reflection replaces the first playlist item with a STREAM track, so the long-pressed
		// first row is a live stream.
		Field playlist = Audio144233.class.getDeclaredField("playlist");
		playlist.setAccessible(true);
		((Playlist) playlist.get(live)).items.set(0, new AudioItem("Live", "", "http://localhost/live",
				AudioItem.TrackType.STREAM));
		assertNull(runService(pick(live, R.string.audio_context_menu_alarm_sound)));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(runService(pick(Audio144232.class, R.string.audio_context_menu_ringtone)));
	}
}
