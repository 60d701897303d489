/*
 * Turns the TrackMetadata loaded for one item of an Audio144199 screen into the fields that dialog
 * 2 shows. Title and description always come from the item, while artist, album and year come from
 * the metadata.
 */
package com.mivebex.hifd.quran;

final class Audio144199TrackInfoReadyListener implements TrackInfoListener {
    final Audio144199 owner;
    final AudioItem item;

    Audio144199TrackInfoReadyListener(Audio144199 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Closes dialog 3, fills the track-info fields, then shows dialog 2. A null trackInfo clears
     * artist, album and year rather than leaving values from an earlier item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackMetadata trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast text is blanked on this path, so a value left by an earlier live-stream
        // lookup does not show.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistView();
        this.owner.showingTrackInfo = true;
        // The refresh action comes back only after the fields and the playlist view are updated.
        this.owner.showRefreshAction();
        this.owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
