package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /** The player service the screens bind to, as Android would hand it over. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    private static void assertListsTracks(Class<? extends Activity> screen, int titlesArray) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        String[] titles = activity.getResources().getStringArray(titlesArray);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void eachScreenListsItsTracks() {
        bindAudioService();
        assertListsTracks(Audio144194.class, R.array.Audio144194_track_titles);
        assertListsTracks(Audio144199.class, R.array.Audio144199_track_titles);
        assertListsTracks(Audio144232.class, R.array.Audio144232_track_titles);
        assertListsTracks(Audio144233.class, R.array.Audio144233_track_titles);
    }
}
