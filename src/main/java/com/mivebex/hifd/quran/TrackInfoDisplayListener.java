package com.mivebex.hifd.quran;

/**
 * Fills the host's track info fields from metadata and shows dialog 2. File name and duration
 * always come from the AudioItem.
 */
final class TrackInfoDisplayListener implements TrackInfoListener {
	
	// reference to the hosting activity
	final Audio144216 host;
	
	// AudioItem reference
	final AudioItem audioItem;
	
	TrackInfoDisplayListener(Audio144216 host, AudioItem audioItem) {
		this.host = host;
		this.audioItem = audioItem;		
	}
	
	// Show a dialog with the track info, left empty if none was received
	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackInfo) {
	
		// dismiss dialog 3 before showing the track info dialog
		host.removeDialog(3);
		// Cleared first so no field from a previous track survives.
		host.resetTrackInfo();
	
		// track file name
		host.infoFileName = audioItem.fileName;
	
		// track info
		if (trackInfo != null) {
			host.infoTitle = trackInfo.title;
			host.infoArtist = trackInfo.artist;
			host.infoAlbum = trackInfo.album;				
		}
		else {
			host.infoTitle = "";
			host.infoArtist = "";
			host.infoAlbum = "";
		}
	
		// Always empty on this path.
		host.infoMimeType = "";
	
		// track duration
		host.infoDuration = audioItem.duration;
	
		host.updateTrackInfo();
		host.trackInfoShown = true;					
		host.refreshControls();
		host.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");				
	
	}							
}
