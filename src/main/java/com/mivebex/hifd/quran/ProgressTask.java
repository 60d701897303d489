package com.mivebex.hifd.quran;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches that run while the progress dialog (dialog 3) shows. A screen
 * keeps the running one so that it can cancel it when the dialog is cancelled or the screen ends.
 */
abstract class ProgressTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
