/*
 * Passes a ShoutcastInfoTask outcome for one audio item to its Audio144194 owner. Success goes to
 * showTrackInfo with the item. An error can store the stream address as bad, and always queues an
 * Audio144194TrackInfoErrorTask through runOnUiThread.
 */
package com.mivebex.hifd.quran;

/**
 * Track-info download callback bound to one owner and item.
 */
final class Audio144194ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener {

    final Audio144194 owner;

    final AudioItem item;

    Audio144194ShoutcastInfoListener(final Audio144194 audio, final AudioItem audioitem) {

        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(final String streamUrl, final int error) {
        // Only these two error codes keep the stream's address on the owner. Other errors are ignored.
        if (error == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || error == ShoutcastInfoTask.ERROR_CONNECTION) {
            owner.lastBadStreamUrl = streamUrl;
        }
        owner.runOnUiThread(new Audio144194TrackInfoErrorTask(owner));
    }
}
