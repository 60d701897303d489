package com.mivebex.hifd.quran;

/**
 * Load callback for one audio item. On success it passes the item and track to the owner.
 */
final class Audio144199$16 implements TrackLoader.LoadListener {
    final Audio144199 owner;
    final AudioItem item;


    Audio144199$16(Audio144199 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(Track track) {
        Audio144199.access$3300(this.owner, item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other errors are dropped.
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = message;
    }
}
