/*
 * Receives the metadata read for one audio item and fills the owning screen's track-info fields
 * with it, taking the title and description from the item itself. It then opens dialog 2 and logs
 * a MediaMetadata event.
 */
package com.mivebex.hifd.quran;

final class Audio142891TrackInfoReadyListener implements TrackInfoListener {
	final Audio142891 outer;
	final AudioItem audioItem;
	
	Audio142891TrackInfoReadyListener(Audio142891 audio142891, AudioItem audioItem) {
		outer = audio142891;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata) {
		// Removes dialog 3 and, once all track fields are set, shows dialog 2.
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.trackInfoTitle = audioItem.title;
		// Null metadata leaves artist, album and year as empty strings, never null.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path, because it reads file tags rather
		// than a stream status.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.refreshAdapter();
		outer.showingTrackInfo = true;
		outer.showRefreshAction();
		// Shown last so the dialog reads the fields set above.
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
