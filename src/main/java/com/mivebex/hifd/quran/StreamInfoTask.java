package com.mivebex.hifd.quran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Opens a remote track's metadata. The result gives no server info (empty). */
public class StreamInfoTask extends ProgressTask<String> {

    public StreamInfoTask(ProgressListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... addresses) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(addresses[0], new HashMap<String, String>());
            retriever.release();
            return DownloadResult.empty();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
