package com.mivebex.hifd.quran;

/** Told on the main thread when a track-info task has its result (null when it failed). */
public interface ProgressListener {
    void onComplete(DownloadResult result);
}
