/*
 * Callback for the loaded tags of one audio item. It closes dialog 3 and copies artist, album and
 * year from the metadata, or blanks them, taking title and description from the item. It then
 * refreshes the playlist view, marks the info as shown and opens dialog 2.
 */
package com.mivebex.hifd.quran;

final class Audio144194TrackInfoReadyListener implements TrackInfoListener {

    final Audio144194 owner;

    final AudioItem item;

    Audio144194TrackInfoReadyListener(final Audio144194 audio, final AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata metadata) {
        // The earlier dialog is removed before the info dialog is shown.
        owner.removeDialog(3);
        // The refresh animation stays stopped while the fields are filled and starts again just
        // before the dialog opens.
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // Without metadata the fields are cleared, so values from a previous track are not shown.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        // Set before showDialog so the dialog builds from the fields filled above.
        owner.showingTrackInfo = true;
        owner.startRefreshAnimation();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
