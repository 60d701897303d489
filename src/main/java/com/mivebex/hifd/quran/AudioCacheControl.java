/*
 * Operations the audio screens call on the bound cache service. They choose and load a cache file,
 * start, queue, cancel or delete downloads, and read or set the per-URL record's flag, state and
 * size. The StatusListener is how state changes come back to a screen.
 */
package com.mivebex.hifd.quran;

import android.app.PendingIntent;

/**
 * What the audio screens call on a bound {@link AudioCacheService}. Items are keyed by the
 * track's URL.
 */
public interface AudioCacheControl {
    /** Told of every change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String fileUrl, CacheItem.CacheItemState status);
    }

    void selectFile(String cacheFilePrefix);

    void load(String fileName);

    boolean download(String fileUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean enqueueDownload(String fileUrl);

    void cancelDownload(String fileUrl);

    boolean delete(String fileUrl);

    boolean hasItem(String fileUrl);

    CacheItem getCacheItem(String fileUrl);

    String getFilePath(String key);

    void setItemFlag(String fileUrl, boolean downloaded);

    void setItemState(String fileUrl, CacheItem.CacheItemState state);

    void setItemSize(String fileUrl, int bytes);
}
