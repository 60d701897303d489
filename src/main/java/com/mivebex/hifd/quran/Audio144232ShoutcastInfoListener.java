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
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onDownloadError(String html, int status) {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml. Other error statuses are dropped.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = html;
        }
        activity.runOnUiThread(new Audio144232TrackInfoErrorTask(activity));
    }
}
