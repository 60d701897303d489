package com.mivebex.hifd.quran;

import android.os.AsyncTask;

/** A background fetch of a track's info whose result goes to a ProgressListener. */
public abstract class ProgressTask<Params> extends AsyncTask<Params, Void, DownloadResult> {
    private final ProgressListener listener;

    protected ProgressTask(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onComplete(result);
    }
}
