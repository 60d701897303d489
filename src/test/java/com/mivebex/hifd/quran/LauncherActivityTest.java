/*
 * Robolectric tests for the launcher screen and for AspectRatioImageView. The first test resets
 * Glide's static instance, builds the launcher and lays out its list so every row has a view. It
 * then checks each row's title against a string resource derived from the class-name array, waits
 * for the first icon, taps the last row and checks which activity starts. The second test measures
 * an image view with both aspect modes under an exact width and an unbounded height.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	@Test
	public void listsTheScreensWithTheirIconsAndStartsTheOneTapped() throws Exception {
		// Glide outlives a test's looper: an earlier test's unfinished load would swallow this one's.
		Field glide = Glide.class.getDeclaredField("glide");
		glide.setAccessible(true);
		// The field is static, so the target object passed is null.
		glide.set(null, null);
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		ListView list = launcher.findViewById(R.id.screens);
		// A 4000-pixel height lets the ListView create a child for each entry, and the loop below
		// relies on getChildAt(i) for every row. If the rows outgrow that height, the later
		// children are null.
		list.layout(0, 0, 480, 4000);
		assertEquals(classes.length, list.getAdapter().getCount());
		for (int i = 0; i < classes.length; i++) {
			// The title resource is the simple class name plus "_activity_title".
			// HtmlArchiveActivity is the exception, because its strings use the Html45078 prefix,
			// so "com.mivebex.hifd.quran.HtmlArchiveActivity" becomes "Html45078_activity_title".
			String screen = classes[i].substring(classes[i].lastIndexOf('.') + 1).replace("HtmlArchiveActivity", "Html45078");
			int title = launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName());
			assertEquals(launcher.getString(title),
					((TextView) list.getChildAt(i).findViewById(R.id.screen_title)).getText().toString());
		}
		// Glide decodes the icons on its own threads and hands them over through the main looper.
		ImageView icon = list.getChildAt(0).findViewById(R.id.screen_icon);
		// Polls at most 50 times with 100 ms sleeps, about five seconds, and runs the queued
		// main-looper tasks each round. If nothing arrives in that time, the assertion below
		// fails.
		for (int i = 0; i < 50 && icon.getDrawable() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(icon.getDrawable());
		int last = classes.length - 1;
		// The last index serves as both the position and the id of the tapped row.
		list.performItemClick(list.getChildAt(last), last, last);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(classes[last], started.getComponent().getClassName());
	}

	@Test
	public void imageFittingBothSidesInAScrollingParentKeepsItsShape() {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, "heightFromWidth|widthFromHeight").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(200);
		view.setImageDrawable(drawable);
		// The width is exactly 300 and the height unspecified, as in a scrolling parent. With the
		// 100×200 drawable, the height follows as 300 × 200 / 100 = 600 while the width stays 300.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(600, view.getMeasuredHeight());
	}
}
