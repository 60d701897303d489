/*
 * Shows track info built only from the AudioItem: it closes dialog 3, resets the refresh item,
 * takes title and description from the item, and blanks artist, album, year and Shoutcast. It then
 * refreshes the playlist view, marks info as showing, opens dialog 2 and logs an analytics event.
 */
package com.mivebex.hifd.quran;

final class TrackInfoFallbackTask implements Runnable {
    final Audio144233 audio;
    final AudioItem item;

    TrackInfoFallbackTask(final Audio144233 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshItem();
        audio.showRefreshItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
