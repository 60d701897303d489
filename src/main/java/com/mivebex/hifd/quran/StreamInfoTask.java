/*
 * Reads a remote track's tags in the background: doInBackground copies them from a
 * MediaMetadataRetriever into a TrackMetadata, and onPostExecute passes that result, null when the
 * source failed, to the listener given at construction.
 */
package com.mivebex.hifd.quran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file. Executed with the track's address.
 */
final class StreamInfoTask extends ProgressTask<String, TrackMetadata> {

    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers accepts a network address; the empty map adds no request
            // headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable: the listener gets null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }
}
