/*
 * Runnable that closes dialog 3 and tells the user, by a long toast, that track info could not be
 * obtained.
 */
package com.mivebex.hifd.quran;

import android.widget.Toast;

final class Audio142891TrackInfoErrorTask implements Runnable {
	final Audio142891 outer;
	
	Audio142891TrackInfoErrorTask(Audio142891 audio142891) {
		outer = audio142891;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
