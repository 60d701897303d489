package com.mivebex.hifd.quran;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long Toast instead of a dialog.
 */
final class UnableToGetInfoRunnable implements Runnable {
	
	// reference to the hosting activity
	final Audio144216 host;
	
	UnableToGetInfoRunnable(Audio144216 host) {
		this.host = host;		
	}

	// Delegate task for showing a Toast with the failure to show track info reported
	@Override
	public final void run() {
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
