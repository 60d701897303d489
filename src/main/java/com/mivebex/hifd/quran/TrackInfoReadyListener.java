/*
 * Copies loaded track metadata into the track-info fields of Audio144233 and opens dialog 2. Title
 * and description always come from the AudioItem. Artist, album and year come from the metadata,
 * or become empty strings when it is null, and the Shoutcast field is always cleared. The view is
 * then refreshed, info marked as showing and an analytics event logged.
 */
package com.mivebex.hifd.quran;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio144233 audio;
    final AudioItem item;

    TrackInfoReadyListener(final Audio144233 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.hideRefreshItem();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showRefreshItem();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
