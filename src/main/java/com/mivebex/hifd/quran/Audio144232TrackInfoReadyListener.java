/*
 * Receives the TrackMetadata read for one AudioItem and fills the Audio144232 activity's
 * track-info fields from it and from the item. It then refreshes the list, marks the info as
 * showing, shows dialog 2 and logs the MediaMetadata case.
 */
package com.mivebex.hifd.quran;

final class Audio144232TrackInfoReadyListener implements TrackInfoListener {

    final Audio144232 activity;
    final AudioItem audioItem;

    Audio144232TrackInfoReadyListener(Audio144232 audio144232, AudioItem audioitem) {
        activity = audio144232;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata trackinfo) {
        // Dialog 3 is removed and the fields are reset before dialog 2 is shown.
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        // Title and description always come from the AudioItem, never from the metadata.
        activity.trackInfoTitle = audioItem.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        // Unlike the fallback task, the spinner is shown again only after the fields are set and
        // the list is refreshed.
        activity.showRefreshSpinner();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
