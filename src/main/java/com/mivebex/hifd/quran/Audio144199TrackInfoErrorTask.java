/*
 * Runnable that the download listener queues through runOnUiThread when fetching track info fails.
 * It ends the wait on dialog 3 with a message in place of the info.
 */
package com.mivebex.hifd.quran;

import android.widget.Toast;

final class Audio144199TrackInfoErrorTask implements Runnable {
    final Audio144199 owner;


    Audio144199TrackInfoErrorTask(Audio144199 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
