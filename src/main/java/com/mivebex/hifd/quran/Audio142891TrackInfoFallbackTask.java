/*
 * Runnable used when a track's metadata cannot be read. It closes dialog 3 and fills the screen's
 * track-info fields with the item's title and description and empty strings for the rest. It then
 * refreshes the list, marks the info as shown, opens dialog 2 and logs the error path.
 */
package com.mivebex.hifd.quran;

final class Audio142891TrackInfoFallbackTask implements Runnable {
	final Audio142891 outer;
	final AudioItem audioItem;
	
	Audio142891TrackInfoFallbackTask(Audio142891 audio142891, AudioItem audioItem) {
		outer = audio142891;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshAction();
		// Unlike the metadata path, the refresh action is shown again before the track fields are set.
		outer.showRefreshAction();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.refreshAdapter();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
