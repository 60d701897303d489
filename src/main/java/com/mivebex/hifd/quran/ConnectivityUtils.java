/*
 * Answers, without arguments, whether the device has a connected network and whether the audio
 * cache directory from AudioCacheMap.EMPTY can be read or created. All three checks read the
 * static context, so init must run before any of them.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache-storage checks for the download cache. The checks take no arguments, so the
 * application context is kept here by {@link #init(Context)}, which AudioCacheService calls when
 * it is created.
 */
public class ConnectivityUtils {
    /**
     * Null until init runs; isConnected and canDownload then throw NullPointerException.
     */
    static Context context;

    static void init(Context c) {
        // Storing the application context keeps an activity or service passed as c from being held
        // by this static field.
        context = c.getApplicationContext();
    }

    /** True when there is an active network that is connected. */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the cache directory exists and can be read, so cached files can be checked. */
    public static boolean canReadCache() {
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        return dir.isDirectory() && dir.canRead();
    }

    /** True when connected and the cache directory exists or can be made. */
    public static boolean canDownload() {
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        // Because && short-circuits, mkdirs is tried only when there is a connection. An existing
        // directory passes without any check that it can be written.
        return isConnected() && (dir.isDirectory() || dir.mkdirs());
    }
}
