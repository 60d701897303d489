package com.mivebex.hifd.quran;

import android.app.PendingIntent;

/**
 * What the audio screens call on a bound {@link AudioCacheService}. Items are keyed by the
 * track's URL.
 */
public interface AudioCacheControl {
    /** Told of every change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String filePath, CacheItem.CacheItemState status);
    }

    void selectFile(String cacheFilePrefix);

    void load(String fileName);

    boolean download(String fileUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean enqueueDownload(String fileUrl);

    void cancelDownload(String fileUrl);

    boolean delete(String fileUrl);

    boolean hasItem(String filePath);

    CacheItem getCacheItem(String filePath);

    String getFilePath(String filePath);

    void setItemFlag(String filePath, boolean flag);

    void setItemState(String filePath, CacheItem.CacheItemState state);

    void setItemSize(String filePath, int bytes);
}
