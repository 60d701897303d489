/*
 * Keeps per-URL CacheItem records in an access-ordered LinkedHashMap, so every get or put moves a
 * record to the end and the eldest entry is the least recently used. Setters create a blank record
 * on first touch through item(). A change of state or of the downloaded flag calls statusListener.
 * write stores the records as a JSON object with an "items" array, and read rebuilds a map from
 * it. newFileName picks names that no file or record already uses.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, keyed by track URL, at most maxItems of them: when a new record would
 * exceed the size, the least recently used one is dropped and its file deleted. Methods are
 * synchronized because the loader and saver services read and write maps on their worker threads.
 */
public class AudioCacheMap {
    /** Told when a dropped record's file was deleted (deleted true) or could not be (false). */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * EMPTY has a cap of 0, so removeEldestEntry drops at once any record put into it.
     */
    static AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * This field is set from outside the class. changed() calls it only when it is non-null.
     */
    AudioCacheControl.StatusListener statusListener;
    FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access instead of by insertion; 16 and 0.75f
        // are HashMap's default capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insertion. With maxItems 2, adding a third
                // URL makes the size 3, so the eldest record is removed.
                if (size() <= maxItems)
                    return false;
                CacheItem item = eldest.getValue();
                // Only a downloaded record with a file name owns a file. Other records are dropped
                // without touching the disk or the listener.
                if (item.downloaded && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
                // The record is dropped even when the file could not be deleted.
                return true;
            }
        };
    }

    /**
     * A miss inserts a blank record. That counts as an insertion and can evict the eldest record,
     * and a hit moves the record to the most recent end.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Every caller is a synchronized method, so the listener runs while this map's lock is held.
     */
    private void changed(String url, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(url, item.state);
    }

    public synchronized void setItemSize(String url, int bytes) {
        item(url).size = bytes;
    }

    /**
     * Only setItemState can notify, so an update that changes just the progress fires no callback.
     */
    public synchronized void setItemProgress(String url, int progress, CacheItem.CacheItemState state) {
        item(url).progress = progress;
        setItemState(url, state);
    }

    public synchronized void setItemState(String url, CacheItem.CacheItemState state) {
        CacheItem item = item(url);
        if (item.state != state) {
            item.state = state;
            changed(url, item);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        CacheItem item = item(url);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(url, item);
        }
    }

    /** Takes in every record of other; where both hold a URL, other's record wins. */
    public synchronized void merge(AudioCacheMap other) {
        // Both monitors are held so other cannot change during the copy. putAll may evict records
        // beyond maxItems and delete their files. The CacheItem objects are shared by reference,
        // so a later change through either map shows in both.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** True when the URL's file is downloaded and named. */
    public synchronized boolean hasFile(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /**
     * Full path of the URL's file. A key that is no record's URL is taken as a file name in the
     * cache directory. An empty name gives "".
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For a key with no record, such as a.mp3, the result is the files directory plus
        // audio_cache/a.mp3.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * This method is not synchronized because it reads no map state.
     */
    public String getDirectory() {
        return new File(ConnectivityUtils.context.getFilesDir(), "audio_cache").getPath();
    }

    /** A name for the URL's file that no file in the directory and no record uses yet. */
    public synchronized String newFileName(String url) {
        // When the name is taken, n is put in front of it, counting up: track.mp3, then
        // 1_track.mp3, then 2_track.mp3, until no file or record uses the name.
        String base = URLUtil.guessFileName(url, null, null);
        String name = base;
        for (int n = 1; new File(getDirectory(), name).exists() || isNameUsed(name); n++)
            name = n + "_" + base;
        return name;
    }

    /**
     * This is a linear scan over all records, and the caller holds the lock. Iterating values()
     * does not change the access order.
     */
    private boolean isNameUsed(String name) {
        for (CacheItem item : items.values())
            if (name.equals(item.fileName))
                return true;
        return false;
    }

    public synchronized void setFileName(String url, String name) {
        item(url).fileName = name;
    }

    public synchronized CacheItem.CacheItemState getState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The result is never null. A missing URL gives CacheItem.empty() and does not create a
        // record.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    /** Reads the app file fileName; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName, int maxItems) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.item(o.getString("uri"));
            item.state = CacheItem.CacheItemState.valueOf(o.getString("state"));
            item.fileName = o.getString("fileName");
            item.downloaded = o.getBoolean("downloaded");
            item.size = o.getInt("size");
            item.progress = o.getInt("progress");
        }
        return map;
    }

    /** Writes the records, least recently used first, to the app file fileName. */
    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("state", item.state.name())
                    .put("fileName", item.fileName).put("downloaded", item.downloaded)
                    .put("size", item.size).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the whole file on each write.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        }
    }
}
