/*
 * Saves a registered cache map on the IntentService worker thread. onCreate promotes the service
 * to the foreground so that it can be started with startForegroundService, and the static
 * startForeground is shared with AudioCacheUpdater.
 */
package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME ({@link AudioCacheService#getCache}) to that
 * file in the app's files and broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService into the foreground. */
    static void startForeground(Service service) {
        // The notification is posted on channel "audio_cache", which has to exist on platforms
        // with notification channels for the notification to be shown.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The result starts as ERROR, so a name with no registered map broadcasts ERROR and writes
        // nothing.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.mivebex.hifd.quran.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes with the result so a receiver can tell which save finished.
        i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
