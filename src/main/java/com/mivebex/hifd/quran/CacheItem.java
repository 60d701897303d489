/*
 * Holds the mutable cache record of one track: its download state, the file name and the byte
 * counts, all in public fields.
 */
package com.mivebex.hifd.quran;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track's download and the name of its file
 * in the cache directory.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts as NONE with no file, not downloaded and zero bytes.
     */
    public CacheItemState state = CacheItemState.NONE;
    /** Name of the file in the cache directory, "" until a download is started. */
    public String fileName = "";
    /** True while the file is complete on disk. */
    public boolean downloaded;
    /** Size in bytes, as last set by the service. */
    public int size;
    /** Bytes downloaded so far. */
    public int progress;

    /**
     * Each call returns a new instance, so a caller can change the fields without affecting any
     * other entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
