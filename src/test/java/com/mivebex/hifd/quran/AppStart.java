/*
 * Runs the app under Robolectric to look at it rather than assert on it. hostServices must come
 * first: it registers track durations for the shadow player and routes the screens' binds to
 * instances kept in services, one per class, so binds and start commands reach the same object.
 * start then builds the launcher activity. show pumps the looper, delivers started services,
 * prints the visible texts and saves a screenshot.
 */
package com.mivebex.hifd.quran;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, the host here (no test; see README): starts the manifest's
 * MAIN/LAUNCHER activity as Android would, prints the texts the screen shows and saves a PNG of it
 * under target/. -Dapp.tap=N taps the launcher's entry N and does the same for the screen it opens;
 * -Dapp.play=R then taps that screen's track R and shows it playing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		hostServices();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// setClassName makes the intent explicit, so the activity gets the same action and
		// category a launcher would send.
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
				.asSubclass(Activity.class), main).setup().get();
		show(activity, "launcher");
		String tap = System.getProperty("app.tap");
		if (tap != null && !tap.isEmpty()) {
			AdapterView<?> list = activity.findViewById(R.id.screens);
			// The property's number serves as both position and id. getChildAt only reaches rows
			// that are laid out, so the entry must be on screen. The click's startActivity is
			// recorded on the shadow instead of being run.
			int position = Integer.parseInt(tap);
			list.performItemClick(list.getChildAt(position), position, position);
			Intent next = shadowOf(activity).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			show(screen, "screen-" + position);
			String play = System.getProperty("app.play");
			if (play != null && !play.isEmpty()) {
				RecyclerView tracks = screen.findViewById(R.id.recycler);
				tracks.findViewHolderForAdapterPosition(Integer.parseInt(play)).itemView.performClick();
				show(screen, "screen-" + position + "-playing");
			}
		}
	}

	/**
	 * Shared by binds and start commands, so state set through one is seen by the other.
	 */
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	/** The host's part for services: binds, starts and runs them as Android would. */
	private void hostServices() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's player plays nothing until it is told how long a source lasts: each asset
		// track's WAV header says so. Addresses play as half-minute tracks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		registerTracks(app.getAssets(), "");
		// The player is bound under several actions; the cache under its plain intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class.getName()).onBind(new Intent(app, AudioService.class)));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class.getName()).onBind(cache));
	}

	private Service service(String className) {
		// Creates a service only on first use. The lambda cannot throw the checked
		// ClassNotFoundException, so it is rethrown unchecked.
		return services.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Walks the assets from folder down. A .wav name gets its duration keyed by the DataSource of
	 * its asset file descriptor, a name without a dot is taken as a folder, and anything else is
	 * skipped.
	 */
	private static void registerTracks(AssetManager assets, String folder) throws IOException {
		for (String name : assets.list(folder)) {
			String path = folder.isEmpty() ? name : folder + "/" + name;
			if (name.endsWith(".wav")) {
				ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
				try (InputStream in = assets.open(path); AssetFileDescriptor track = assets.openFd(path)) {
					in.read(header.array());
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track),
							new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
				}
			} else if (!name.contains(".")) {
				registerTracks(assets, path);
			}
		}
	}

	private void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Images, playlists and services work on background threads and land through the main
		// looper: give them a moment, and hand the services the intents the screen started.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				// Robolectric lists a bind as a start too: the cache's bind (no action) is no command.
				if (started.getAction() != null || !AudioCacheService.class.getName().equals(started.getComponent().getClassName())) {
					service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
				}
			}
			// The real sleep lets worker threads run; the timed idle then moves the main clock on
			// by 10 ms and runs what is due.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must exist for the
		// stream to open.
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * A view that is not VISIBLE skips its whole subtree, so only what the screen shows is
	 * printed, depth first.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
