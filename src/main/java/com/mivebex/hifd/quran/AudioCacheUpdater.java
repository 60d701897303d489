/*
 * Marks one key as downloaded in a cache map and writes that map out, on the IntentService worker
 * thread, in the foreground from onCreate onward. The broadcast intent is built before the work
 * starts and changes to SAVED only when every step succeeds.
 */
package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records EXTRA_KEY as downloaded to EXTRA_PATH in the map of the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one), saves that
 * file and broadcasts SAVED with the key, path and autoplay extras, or ERROR with the key. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivebex.hifd.quran.extra.KEY");
        String path = intent.getStringExtra("com.mivebex.hifd.quran.extra.PATH");
        // The intent starts as ERROR, and its action changes only after write succeeds, so any
        // exception that is caught leaves it as ERROR.
        Intent i = new Intent("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // A map read here is never registered with AudioCacheService, so it serves
                    // only this one update.
                    map = AudioCacheMap.read(this, fileName, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // Only a missing file gives a fresh empty map. A corrupt file throws and takes
                    // the ERROR path.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last segment of the path is stored. getFilePath later rebuilds the full
            // path under the cache directory.
            map.setFileName(key, new File(path).getName());
            // On a registered map, these calls notify its status listener when the flag or the
            // state actually changes.
            map.setDownloaded(key, true);
            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            map.write(this, fileName);
            i.setAction("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.SAVED");
            i.putExtra("com.mivebex.hifd.quran.extra.PATH", path);
            i.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            i.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is attached whatever the outcome, so receivers can match both SAVED and ERROR to
        // their item.
        i.putExtra("com.mivebex.hifd.quran.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
