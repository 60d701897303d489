/*
 * Handles each load intent on the IntentService worker thread, so loads run one after another. The
 * outcome travels as the suffix of the broadcast action rather than as an extra.
 */
package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files, registers the map with
 * {@link AudioCacheService#putCache} and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // putCache runs only when read succeeds, so a failed load leaves whatever map is
            // already registered under that name as it was.
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName, AudioCacheService.defaultCacheSize()));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the wider IOException, so a missing file gets
            // its own result instead of ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.mivebex.hifd.quran.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge flag is passed through unchanged, false when absent, for the receiver of the
        // broadcast to act on.
        i.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
