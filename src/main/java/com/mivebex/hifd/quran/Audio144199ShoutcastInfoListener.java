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
    public final void onDownloadError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other errors are dropped.
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = message;
        this.owner.runOnUiThread(new Audio144199TrackInfoErrorTask(this.owner));
    }
}
