/*
 * Bridges a ShoutcastInfoTask to an Audio144199 screen for one item. A success passes the item and
 * download result to showTrackInfo. An error decides whether the address is remembered in
 * lastBadStreamUrl.
 */
package com.mivebex.hifd.quran;

/**
 * Load callback for one audio item. On success it passes the item and track to the owner.
 */
final class Audio144199ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener {
    final Audio144199 owner;
    final AudioItem item;


    Audio144199ShoutcastInfoListener(Audio144199 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String streamUrl, int code) {
        // Only these two codes keep the stream's address. Other errors are dropped.
        if ((code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE) || (code == ShoutcastInfoTask.ERROR_CONNECTION))
            this.owner.lastBadStreamUrl = streamUrl;
        // The error task is queued for every error code, not only for the two that store the
        // address.
        this.owner.runOnUiThread(new Audio144199TrackInfoErrorTask(this.owner));
    }
}
