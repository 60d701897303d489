/*
 * Checks that the shuffle and repeat choices made from the options menu are written to the
 * "com.mivebex.hifd.quran.AudioActivity" preferences as "SHUFFLE" and "ONE_TRACK". It also checks
 * that the shuffle indicator's tint changes. A second screen is then built to confirm that the
 * stored modes are read back into both indicators.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {

    @Test
    public void menuChoicesAreKeptAndShownByTheIndicators() {
        AudioScreensTest.bindAudioService();
        Activity screen = Robolectric.buildActivity(Audio144194.class).setup().get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The tint before any choice, kept as the sequential baseline.
        Object sequentialTint = shuffle.getColorFilter();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        SharedPreferences prefs = screen.getSharedPreferences("com.mivebex.hifd.quran.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertNotEquals(sequentialTint, shuffle.getColorFilter());

        // A new instance reads the saved modes. Its repeat icon must be the repeat-one drawable,
        // and its shuffle tint must equal the first screen's tint after the change.
        Activity again = Robolectric.buildActivity(Audio144194.class).setup().get();
        ImageView repeat = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }
}
