package com.mivebex.hifd.quran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Opens an asset track's metadata. The result gives no server info (empty). */
public class AssetDescriptorTask extends ProgressTask<AssetFileDescriptor> {

    public AssetDescriptorTask(ProgressListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            retriever.release();
            return DownloadResult.empty();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
