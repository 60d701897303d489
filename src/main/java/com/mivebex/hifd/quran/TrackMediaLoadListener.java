/*
 * Passes the result of a Shoutcast info download back to Audio144233. A completed download goes to
 * showTrackInfo together with its item. An error posts a TrackInfoErrorTask to the UI thread,
 * after first keeping the stream's address for two error codes.
 */
package com.mivebex.hifd.quran;

final class TrackMediaLoadListener implements ShoutcastInfoTask.DownloadListener {
    final Audio144233 audio;
    final AudioItem item;

    TrackMediaLoadListener(final Audio144233 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String streamUrl, int code) {
        // Only these two codes keep the stream's address. Any other code leaves lastBadStreamUrl
        // unchanged.
        if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
            audio.lastBadStreamUrl = streamUrl;
        }
        // Every error code posts the error task, whether or not the address was kept.
        audio.runOnUiThread(new TrackInfoErrorTask(audio));
    }
}
