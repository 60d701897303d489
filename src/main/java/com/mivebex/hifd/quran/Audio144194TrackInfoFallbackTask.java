/*
 * Runnable run when the asset descriptor path fails. It closes dialog 3, restarts the refresh
 * animation and fills the track-info fields with only the item's title and description. It then
 * refreshes the playlist view, opens dialog 2 and logs the error path to Analytics.
 */
package com.mivebex.hifd.quran;

/**
 * Fallback that shows the item's title and description with empty metadata fields.
 */
final class Audio144194TrackInfoFallbackTask implements Runnable {

    final Audio144194 owner;

    final AudioItem item;

    Audio144194TrackInfoFallbackTask(final Audio144194 audio, final AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Stopping then starting restarts the refresh animation.
        owner.stopRefreshAnimation();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
