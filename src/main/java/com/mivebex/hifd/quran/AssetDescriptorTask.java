/*
 * Reads a track's tags in the background from an asset descriptor through MediaMetadataRetriever.
 * It then hands the TrackMetadata to the listener in onPostExecute, or null when the data could
 * not be read.
 */
package com.mivebex.hifd.quran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. Executed with the asset's descriptor, which it
 * closes.
 */
final class AssetDescriptorTask extends ProgressTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackInfoListener listener;

    AssetDescriptorTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes, since an asset
            // descriptor can point into the packed APK file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // Unreadable: the listener gets null.
            return null;
        } finally {
            // Release and close run on every path. An IOException from close is swallowed, so the
            // value returned above still stands.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }
}
