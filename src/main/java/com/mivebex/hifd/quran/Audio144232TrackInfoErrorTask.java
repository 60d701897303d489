/*
 * Runnable run on the UI thread after a track-info error: it closes dialog 3 and shows a long
 * toast.
 */
package com.mivebex.hifd.quran;

import android.widget.Toast;

final class Audio144232TrackInfoErrorTask implements Runnable {

    final Audio144232 activity;

    Audio144232TrackInfoErrorTask(Audio144232 audio144232) {
        activity = audio144232;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
