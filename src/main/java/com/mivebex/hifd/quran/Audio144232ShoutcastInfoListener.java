/*
 * Hands the result of a ShoutcastInfoTask for one AudioItem back to the Audio144232 activity. A
 * finished download goes straight to showTrackInfo, and an error posts an
 * Audio144232TrackInfoErrorTask to the UI thread.
 */
package com.mivebex.hifd.quran;

final class Audio144232ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener {

    final Audio144232 activity;
    final AudioItem audioItem;

    Audio144232ShoutcastInfoListener(Audio144232 audio144232, AudioItem audioitem) {
        activity = audio144232;
        audioItem = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // There is no thread switch here, so showTrackInfo runs on whichever thread delivers the
        // result.
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onDownloadError(String streamUrl, int status) {
        // Only these two statuses keep the stream's address in lastBadStreamUrl. Other error statuses are dropped.
        if (status == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || status == ShoutcastInfoTask.ERROR_CONNECTION) {
            activity.lastBadStreamUrl = streamUrl;
        }
        activity.runOnUiThread(new Audio144232TrackInfoErrorTask(activity));
    }
}
