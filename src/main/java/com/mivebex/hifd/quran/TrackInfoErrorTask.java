/*
 * Closes dialog 3 of Audio144233 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivebex.hifd.quran;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio144233 audio;

    TrackInfoErrorTask(final Audio144233 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
