/*
 * Runnable that shows track info without tags for one item of an Audio144199 screen. It holds only
 * the owner and item references given at construction.
 */
package com.mivebex.hifd.quran;

final class Audio144199TrackInfoFallbackTask implements Runnable {
    final Audio144199 owner;
    final AudioItem item;


    Audio144199TrackInfoFallbackTask(Audio144199 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Used when metadata cannot be read. Shows dialog 2 with only the item's title and
     * description, and the analytics label records this error path.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The refresh action is hidden and at once shown again before the fields are filled. The
        // ready listener, by contrast, shows it only after them.
        this.owner.hideRefreshAction();
        this.owner.showRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
