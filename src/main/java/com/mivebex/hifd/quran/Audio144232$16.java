package com.mivebex.hifd.quran;

final class Audio144232$16 implements MediaCallback.LoadListener {

    final Audio144232 activity;
    final AudioItem audioItem;

    Audio144232$16(Audio144232 audio144232, AudioItem audioitem) {
        activity = audio144232;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(Track track) {
        activity.showTrackInfo(audioItem, track);
    }

    @Override
    public final void onMetadataError(String html, int status) {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml. Other error statuses are dropped.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = html;
        }
    }
}
