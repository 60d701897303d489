/*
 * Runnable queued through runOnUiThread after a failed download. It closes dialog 3 so the wait
 * ends, then shows a long toast.
 */
package com.mivebex.hifd.quran;

import android.widget.Toast;

/**
 * Removes the dialog and reports by toast that track info could not be obtained.
 */
final class Audio144194TrackInfoErrorTask implements Runnable {

    final Audio144194 owner;

    Audio144194TrackInfoErrorTask(final Audio144194 audio) {

        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
