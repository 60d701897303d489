/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, refreshes the
 * list, shows dialog 2 and logs the error case.
 */
package com.mivebex.hifd.quran;

final class Audio144232TrackInfoFallbackTask implements Runnable {

    final Audio144232 activity;
    final AudioItem audioItem;

    Audio144232TrackInfoFallbackTask(Audio144232 audio144232, AudioItem audioitem) {
        activity = audio144232;
        audioItem = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Here the refresh spinner is shown
     * again before the fields are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.showRefreshSpinner();
        // Every track-info field is overwritten, so nothing from an earlier track stays in dialog
        // 2.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // This label separates this path in Analytics from the "MediaMetadata" path of the ready
        // listener.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
