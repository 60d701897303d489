package com.mivebex.hifd.quran;

/**
 * Fallback when metadata is unavailable. Shows dialog 2 with only the file name and duration.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	// reference to the hosting activity
	final Audio144216 host;
	
	// reference to the audio item
	final AudioItem audioItem;

	
	TrackInfoErrorRunnable(Audio144216 host, AudioItem audioItem) {
		this.host = host;
		this.audioItem = audioItem;		
	}
	
	// Show a dialog with a simple track file name as opposed to the track info
	@Override
	public final void run() {

		// dismiss dialog 3 before showing the track info dialog
		host.removeDialog(3);
		host.resetTrackInfo();

		// track file name
		host.infoFileName = audioItem.fileName;

		// track info
		host.infoTitle = "";
		host.infoArtist = "";
		host.infoAlbum = "";				

		host.infoMimeType = "";

		// track duration
		host.infoDuration = audioItem.duration;

		host.updateTrackInfo();
		host.trackInfoShown = true;		
		host.refreshControls();
		host.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");				
	}							
}
