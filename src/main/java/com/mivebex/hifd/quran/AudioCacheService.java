/*
 * Keeps, for each cache file prefix, a map from audio track URLs to local files and download
 * states, and runs downloads, deletions, loads and saves of those maps through helper services,
 * turning their results into local broadcasts for the screens. Clients call the public methods
 * through the binder, or send intents with the ACTION_ constants to onStartCommand. The service
 * then starts FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and four
 * receivers registered in onCreate take their broadcasts back, update the current map in `cache`
 * and broadcast again. Shared state ties these together: currentFileName names the prefix `cache`
 * belongs to, loadingFileName and savingFileName name the load and save in flight,
 * pendingDownloads lists URLs being fetched, and activeDownloads keeps the service in the
 * foreground until the last download ends. A static registry of maps by prefix holds maps beyond
 * the life of one service instance.
 */
package com.mivebex.hifd.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.Menu;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * The capacity argument that each AudioCacheMap built in this service receives.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Downloads that raised the foreground notification. showForegroundNotification adds one,
     * onDownloadFinished takes one away, and reaching zero lets the service stop.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private void showForegroundNotification(Notification notification)
    {
        // startForeground reuses one notification id, so all running downloads share a single
        // notification, and each call only replaces it while the count keeps rising.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Hands a download that belongs to another cache file over to AudioCacheUpdater.
    private void updateDownloaded(String cacheFileName, String key, String filePath, Intent downloaderIntent)
    {
        // All three strings must be non-empty, or nothing is sent and the download is not recorded
        // anywhere.
        if(cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty())
        {
            Intent i = new Intent("com.mivebex.hifd.quran.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras are copied first, so that the autoplay flag and pending
            // intent it carried travel along, and the three puts below then replace any extras of
            // the same names.
            if(downloaderIntent != null)
                i.putExtras(downloaderIntent.getExtras());
            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            i.putExtra("com.mivebex.hifd.quran.extra.KEY", key);
            i.putExtra("com.mivebex.hifd.quran.extra.PATH", filePath);
            // On API 26 and later a service started this way must call startForeground shortly
            // after it starts, which is what lets the updater run while the app is in the
            // background.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * In-process broadcast channel for every result this service sends and receives, set in
     * onCreate before any receiver is registered.
     */
    LocalBroadcastManager mBroadcastManager;

    /**
     * Commands read by onStartCommand. START only marks the service as started, and SET_ITEM has
     * no handling there.
     */
    public static final String ACTION_START = "com.mivebex.hifd.quran.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivebex.hifd.quran.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivebex.hifd.quran.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.mivebex.hifd.quran.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivebex.hifd.quran.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivebex.hifd.quran.AudioCache.action.SET_ITEM";
    /**
     * Sent through mBroadcastManager, each with CATEGORY_DEFAULT, which statusFilter and similar
     * filters must list in order to match.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivebex.hifd.quran.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.mivebex.hifd.quran.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivebex.hifd.quran.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING_CANCELLED = "com.mivebex.hifd.quran.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.mivebex.hifd.quran.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivebex.hifd.quran.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.mivebex.hifd.quran.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivebex.hifd.quran.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.mivebex.hifd.quran.AudioCache.broadcast.DELETED";
    /**
     * Extra keys shared by the intents exchanged with the downloader, loader, saver and updater
     * services.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivebex.hifd.quran.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivebex.hifd.quran.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.mivebex.hifd.quran.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivebex.hifd.quran.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivebex.hifd.quran.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.mivebex.hifd.quran.extra.FILE";
    public static final String EXTRA_FILENAME = "com.mivebex.hifd.quran.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivebex.hifd.quran.extra.FROM_URI";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivebex.hifd.quran.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivebex.hifd.quran.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.mivebex.hifd.quran.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.mivebex.hifd.quran.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.mivebex.hifd.quran.extra.TO_PATH";

    /**
     * Static registry of maps by cache file prefix, so it outlives any one service instance. It is
     * created by the first putCache that has a prefix.
     */
    static private Map<String,AudioCacheMap> caches;
    /**
     * An empty or null prefix is ignored. A null cache removes the entry, so putCache("a", null)
     * unregisters prefix "a" and does not store a null value, which ConcurrentHashMap would
     * refuse.
     */
    static public void putCache(String filePrefix, AudioCacheMap cache)
    {
        if(filePrefix != null && filePrefix.length() > 0)
        {
            if(caches == null)
                caches = new ConcurrentHashMap<>();
            if(caches != null)
            {
                if (cache != null)
                    caches.put(filePrefix, cache);
                else caches.remove(filePrefix);
            }
        }
    }
    /**
     * Returns null for an empty or null prefix, before any putCache, or when the prefix has no
     * entry.
     */
    static public AudioCacheMap getCache(String filePrefix)
    {
        if(filePrefix != null && filePrefix.length() > 0) {
            if(caches != null)
            {
                return caches.get(filePrefix);
            }
        }
        return null;
    }

    /** The broadcasts the screens' rows follow: a track's cache state changed, or a cache was loaded. */
    static IntentFilter statusFilter()
    {
        IntentFilter filter = new IntentFilter(BROADCAST_STATUS_CHANGE);
        filter.addAction(BROADCAST_LOADED);
        // An intent only matches a filter that contains all of its categories. Every broadcast
        // here adds CATEGORY_DEFAULT, so the filter must list it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Adds a track's download actions to the screens' context menu, under the groups the screens
     * handle: 11 download and play, 12 download, 13 cancel, 19 delete (for a cacheable track), and
     * 18 rewind (for any track).
     */
    static void addDownloadItems(Menu menu, int index, boolean cacheable)
    {
        if (cacheable) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
    }
    /**
     * The deleted flag tells whether the map's file deletion succeeded. Success broadcasts a
     * deletion, and failure broadcasts an error naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onFileDeleted(final String uri, final String path, final boolean deleted)
        {
            if(deleted)
                broadcastDeleted(uri, path);
            else broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));

        }
    };
    /**
     * Starts as an empty map when the object is built. setCurrentFile and mergeAndDelete replace
     * it, and onDestroy sets it to null, which is why each delegating method below checks for
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Installed on each map that becomes current. It stamps lastChangeTime, so that
     * isChangedSinceSave sees the change, then broadcasts the new state and passes it to
     * `listener` when one is set.
     */
    private final AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(final String fileUrl, final CacheItem.CacheItemState status) {
            // The timestamp is taken before broadcasting, so a screen that saves at once on the
            // broadcast still finds the change newer than the previous save.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileUrl, status);
            if(listener != null)
                listener.onStatusChanged(fileUrl, status);
        }
    };

    /**
     * These setters pass straight to the current map and do nothing after onDestroy has cleared
     * `cache`.
     */
    public final void setItemSize(final String fileUrl, final int bytes)
    {
        if(cache != null)
            cache.setItemSize(fileUrl, bytes);
    }
    public final void setItemProgress(final String fileUrl, final int progress, final CacheItem.CacheItemState status)
    {
        if(cache != null)
            cache.setItemProgress(fileUrl, progress, status);
    }
    public final void setItemState(final String fileUrl, final CacheItem.CacheItemState state)
    {
        if(cache != null)
            cache.setItemState(fileUrl, state);
    }
    /**
     * The downloaded flag is stored through the map's setDownloaded.
     */
    public final void setItemFlag(final String fileUrl, final boolean downloaded)
    {
        if(cache != null)
            cache.setDownloaded(fileUrl, downloaded);
    }

    /**
     * A load held back until the running save ends. When it is non-empty, each saver outcome
     * starts it and then clears it, and startLoading and the LOADED handler also clear it once
     * that prefix is being loaded.
     */
    private String queuedFileName = "";
    /**
     * Prefix of the map held in `cache`, empty until a file is selected. Downloads are tagged with
     * it, so a result that comes back for another prefix is passed to the updater.
     */
    private String currentFileName = "";
    /**
     * Prefix of the save in flight. startSaving refuses a second save of the same prefix, and
     * saver results for any other name are ignored. It is null until onCreate sets it to "".
     */
    private String savingFileName;
    /**
     * lastChangeTime and lastSaveTime are compared by isChangedSinceSave. Both are wall-clock
     * milliseconds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started: a change made while it runs is not in the saved file. */
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Prefix of the plain load in flight, which keeps startLoading from starting the same load
     * twice. Loads made by load() do not set it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy. The
     * null checks keep a second registration from happening.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver audioCacheUpdaterReceiver;

    /**
     * Every saver outcome is acted on only when it names the save in flight. Each outcome clears
     * savingFileName and then starts any queued load, so a queued load never starts while its save
     * is still running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivebex.hifd.quran.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if(filename != null && filename.equals(savingFileName))
                {
                    // The start time is stored, not the time of the reply. With a save started at
                    // 1000, a change at 1005 and SAVED arriving at 1010, lastSaveTime becomes
                    // 1000, which is less than 1005, so the cache still counts as changed.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    // Clearing the name allows the next startSaving for this prefix to go ahead.
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if("com.mivebex.hifd.quran.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if(filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if(queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if ("com.mivebex.hifd.quran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    // This error carries an empty file, not the failed prefix.
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results from the updater, which receives downloads whose prefix differs from the current
     * one. Only URLs still pending count against activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.mivebex.hifd.quran.extra.KEY");
                if(fileUrl != null && fileUrl.length() > 0)
                {
                    String filePath = intent.getStringExtra("com.mivebex.hifd.quran.extra.PATH");

                    // Autoplay is fired before the bookkeeping, so playback does not wait on the
                    // broadcast.
                    if(intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // onDownloadFinished runs only for a URL this service still counts. Suppose
                    // the downloader's DOWNLOADED arrived while the URL was in the current map: it
                    // was removed from the pending list there, so this SAVED only broadcasts.
                    // Otherwise the URL is still pending here and is finished now.
                    if(isPending(fileUrl))
                    {
                        removePendingDownload(fileUrl);
                        broadcastDownloaded(fileUrl, filePath);
                        onDownloadFinished();
                    }
                    else
                    {
                        broadcastDownloaded(fileUrl, filePath);
                    }
                }
            }
            else
            if("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.mivebex.hifd.quran.extra.KEY");

                // Cancellations and errors are only relevant when they balance a pending download.
                // For other URLs they are dropped without a broadcast.
                if(fileUrl != null && fileUrl.length() > 0 && isPending(fileUrl))
                {
                    removePendingDownload(fileUrl);
                    onDownloadFinished();
                }
            }
            else
            if("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.mivebex.hifd.quran.extra.KEY");
                if(fileUrl != null && fileUrl.length() > 0 && isPending(fileUrl))
                {
                    removePendingDownload(fileUrl);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * There are two kinds of load. A load from load() carries EXTRA_MERGE_AND_DELETE and folds
     * another prefix's file into the current map. A load from startLoading fills the map of the
     * current prefix.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if(filename != null && filename.length() > 0)
                {
                    // The loaded broadcast is sent only when mergeAndDelete found the loaded map
                    // under that prefix and merged it.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        if (mergeAndDelete(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load is used only if its prefix is still current. The result of
                        // a load for a prefix that was switched away from is dropped.
                        if (filename.equals(currentFileName))
                        {
                            // With oldCurrentIncluded set to true, any entries added in memory
                            // while the file was loading are merged into the registered map and
                            // not thrown away.
                            setCurrentFile(filename, true);

                            if(filename.equals(queuedFileName))
                                queuedFileName = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if(filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A merge load whose file is missing is marked, so that load() skips that prefix
                // from then on. A plain load reports an error only when it is the load in flight.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else
            if ("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from merge loads are dropped without a broadcast.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Downloader events are handled for URLs in the current map, or when the event is tagged with
     * the current prefix. download() and cancelDownload() put that tag on their intents.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A null tag counts as not current.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if("com.mivebex.hifd.quran.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);

                if(fileUrl != null && fileUrl.length() > 0)
                {
                    if(isCurrentFile || cache.hasItem(fileUrl)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setItemState(fileUrl, CacheItem.CacheItemState.DOWNLOADING);
                        // The pending list is a set, so a URL that download() already added is not
                        // counted twice.
                        addPendingDownload(fileUrl);

                        broadcastDownloading(fileUrl, filePath);
                    }
                }
            }

            if ("com.mivebex.hifd.quran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);

                if(fileUrl != null && fileUrl.length() > 0)
                {
                    if(isCurrentFile || cache.hasItem(fileUrl)) {

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fileUrl, true);
                        cache.setItemState(fileUrl, CacheItem.CacheItemState.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A current-prefix result counts as finished even when it is not pending.
                        // The clamp in onDownloadFinished absorbs the extra decrement.
                        if (isCurrentFile || isPending(fileUrl)) {
                            removePendingDownload(fileUrl);
                            broadcastDownloaded(fileUrl, filePath);
                            onDownloadFinished();
                        }
                        else
                        {
                            removePendingDownload(fileUrl);
                            broadcastDownloaded(fileUrl, filePath);
                        }
                    }

                    // For another prefix, the result goes to the updater whether or not the URL
                    // was also in the current map. A URL still pending is then finished by the
                    // updater's SAVED.
                    if (!isCurrentFile) {

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        updateDownloaded(fileName, fileUrl, filePath, intent);

                    }
                }
            } else if ("com.mivebex.hifd.quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);

                if(fileUrl != null && fileUrl.length() > 0)
                {
                    if(isCurrentFile || cache.hasItem(fileUrl)) {

                        // The notification uses the foreground id, so it updates that notification
                        // in place. Its text is the file's base name, for example "/d/a/001.mp3"
                        // becomes "001.mp3".
                        long progress = intent.getLongExtra("com.mivebex.hifd.quran.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivebex.hifd.quran.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = "";
                        if (filePath != null) {
                            name = baseName(filePath);
                        }
                        Notification n = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if ("com.mivebex.hifd.quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);

                if(from != null && from.length() > 0)
                {
                    if(isCurrentFile || cache.hasItem(from)) {

                        // The item is marked cancelled even when it is not pending. Only pending
                        // or current-prefix downloads also release the foreground count.
                        cache.setItemState(from, CacheItem.CacheItemState.CANCELLED);

                        if(isCurrentFile || isPending(from)) {
                            removePendingDownload(from);
                            onDownloadFinished();
                        }
                    }
                }
            }
            else if ("com.mivebex.hifd.quran.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);

                if(fileUrl != null && fileUrl.length() > 0)
                {
                    if(isCurrentFile || cache.hasItem(fileUrl)) {

                        cache.setItemState(fileUrl, CacheItem.CacheItemState.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is placed in EXTRA_FILE. broadcastError
                        // sends an empty EXTRA_FILE when there is no message.
                        if(error != null && error.length() > 0)
                        {
                            Intent i = new Intent();
                            i.setAction(AudioCacheService.BROADCAST_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(AudioCacheService.EXTRA_FILE, error);
                            mBroadcastManager.sendBroadcast(i);
                        }
                        else broadcastError();

                        if(isCurrentFile || isPending(fileUrl)) {
                            removePendingDownload(fileUrl);
                            onDownloadFinished();
                        }

                    }
                }
            }
        }
    }
    /**
     * URLs being downloaded. The set is created on the first add and set back to null when it
     * empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Marks are kept in the private preferences file "AudioCacheService" under the key "notfound_"
     * plus the prefix. A null or empty prefix is never marked.
     */
    private static boolean isNotFound(final Context context, final String uri)
    {
        if(uri != null && uri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if(prefs != null) {
                return prefs.getBoolean("notfound_" + uri, false);
            }
        }
        return false;
    }
    private static void markNotFound(final Context context, final String uri)
    {
        if(uri != null && uri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putBoolean("notfound_" + uri, true);
                    // apply writes to disk in the background, while the in-memory preferences
                    // reflect the mark at once.
                    ed.apply();
                }
            }
        }
    }

    /**
     * If no map is registered for the prefix yet, the outgoing map (a fresh empty one unless
     * oldCurrentIncluded is true) is registered and loaded. When oldCurrentIncluded is true and a
     * different map is registered, the entries of the outgoing map are merged into it. Either way
     * the prefix becomes the current file.
     */
    private void setCurrentFile(final String cacheFilePrefix, final boolean oldCurrentIncluded)
    {
        // The registry decides the path. A prefix with no map gets a new map (or keeps the present
        // one) and a load, while a registered map is adopted as it is.
        AudioCacheMap map = getCache(cacheFilePrefix);
        if(map == null)
        {
            // Without this fresh map, the entries of the previous prefix would carry over into the
            // new one. selectFile has already registered and saved those entries under their own
            // prefix.
            if(!oldCurrentIncluded)
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCache(cacheFilePrefix, cache);
            // When the load finishes, its LOADED broadcast calls this method again with true.
            startLoading(cacheFilePrefix);
        }
        else
        {
            // A map taken from the registry may have had its listeners removed by onDestroy, so
            // both listeners are attached again.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if(oldCurrentIncluded && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }
        currentFileName = cacheFilePrefix;
    }

    /**
     * Does nothing when the prefix is empty or already current. When no prefix is current yet, the
     * in-memory map is adopted and its entries are kept. Otherwise the current map is saved under
     * its old prefix and the new prefix starts from an empty map. For example, going from "a" to
     * "b" saves "a" and then loads "b".
     */
    public final void selectFile(final String cacheFilePrefix)
    {
        if (cacheFilePrefix.length() > 0) {
            if (cache != null) {
                if (cacheFilePrefix.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    setCurrentFile(cacheFilePrefix, true);
                    return;
                }
                saveCurrent();
            }
            // When `cache` is null after onDestroy, no save is made and a fresh map is set up for
            // the prefix.
            setCurrentFile(cacheFilePrefix, false);
        }
    }

    private boolean mergeAndDelete(final String cacheFilePrefix)
    {
        // Returns false for an empty prefix, for the current prefix, or when the loader did not
        // register a map under that prefix.
        if(cacheFilePrefix != null && cacheFilePrefix.length() > 0 && !cacheFilePrefix.equals(currentFileName))
        {
            AudioCacheMap map = getCache(cacheFilePrefix);
            if(map != null)
            {
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                // Entries of the current map are merged into the loaded map, which then becomes
                // current and is registered under the current prefix. putCache ignores an empty
                // currentFileName.
                if(map != cache && cache != null)
                    map.merge(cache);
                cache = map;
                putCache(currentFileName, cache);

                File file = getFileStreamPath(cacheFilePrefix);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The loaded prefix's file is removed from storage, and the result of the
                    // deletion is not checked.
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                        }
                    }).execute(path);
                }
                // The mark and the removal from the registry together keep this prefix from being
                // merged in again.
                markNotFound(this, cacheFilePrefix);
                if(cacheFilePrefix != null && cacheFilePrefix.length() > 0 && caches != null)
                {
                    caches.remove(cacheFilePrefix);
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this service in a new binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //return true so that onRebind gets called whenever a client is rebinding
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager and connectivity checks are set up before any receiver or download
        // can use them.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later. The "audio_cache" id here matches the one
        // getNotificationBuilder uses. The channel has low importance, is hidden on the lock
        // screen, and has no badge, light or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel c = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            notificationManager.createNotificationChannel(c);
        }

        // An empty sentinel map is replaced with a real one that can be written to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached in every case, because a map carried over from the field initializer has no
        // status listener yet.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivebex.hifd.quran.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.mivebex.hifd.quran.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.mivebex.hifd.quran.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.mivebex.hifd.quran.FileDownloader.broadcast.CANCELLED");

            f.addAction("com.mivebex.hifd.quran.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                mBroadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivebex.hifd.quran.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.mivebex.hifd.quran.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.mivebex.hifd.quran.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                mBroadcastManager.registerReceiver(saverReceiver, f);
                // Turns the initial null into "", which is the empty state the saver receiver
                // compares against.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.LOADED");

            f.addAction("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.mivebex.hifd.quran.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                mBroadcastManager.registerReceiver(loaderReceiver, f);
                loadingFileName = "";
            }
        }

        if (audioCacheUpdaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.SAVED");

            f.addAction("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.mivebex.hifd.quran.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (audioCacheUpdaterReceiver != null) {
                mBroadcastManager.registerReceiver(audioCacheUpdaterReceiver, f);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            mBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(audioCacheUpdaterReceiver != null) {
            mBroadcastManager.unregisterReceiver(audioCacheUpdaterReceiver);
            audioCacheUpdaterReceiver = null;
        }

        // The save is started after the receivers are unregistered, so this instance never hears
        // its outcome. startSaving registers the map under its prefix before `cache` is cleared
        // below.
        saveIfChanged();

        if(cache != null)
        {
            // Removing the listeners stops a map still held in the static registry from calling
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START exists only to move the service into the started state, and needs no further
        // handling.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFilePrefix = intent.getStringExtra(EXTRA_FILENAME);

            // A missing prefix falls back to the current one. If neither is set, save and
            // startLoading do nothing.
            if ((cacheFilePrefix == null || cacheFilePrefix.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFilePrefix = currentFileName;

            // With ONLY_IF_CHANGED, the save is skipped unless a status change came after the last
            // save started.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave())
                save(cacheFilePrefix);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String cacheFilePrefix = intent.getStringExtra(EXTRA_FILENAME);

            if ((cacheFilePrefix == null || cacheFilePrefix.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                cacheFilePrefix = currentFileName;

            startLoading(cacheFilePrefix);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fileUrl, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fileUrl = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fileUrl);
        }

        // The system will not recreate the service after killing it, and pending intents are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Strips everything up to the last '/'. A backslash is looked for only when there is no '/',
     * so "a/b\\c" gives "b\\c" and "a\\b" gives "b". A null path gives "".
     */
    static String baseName(final String path)
    {
        if(path == null)
            return "";

        int pos = path.lastIndexOf('/');
        if(pos < 0)
            pos = path.lastIndexOf('\\');
        if(pos >= 0)
            return path.substring(pos + 1);
        return path;
    }

    void broadcastDownloaded(final String from, final String to)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(final String from, final String to)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastStatusChanged(final String from, final CacheItem.CacheItemState status)
    {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so receivers have to turn it back by name.
        i.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        i.putExtra(AudioCacheService.EXTRA_FILE, from);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastCancelled(final String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(final String filename)
    {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastError()
    {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty file value marks an error that is not tied to any one track.
        i.putExtra(AudioCacheService.EXTRA_FILE, "");
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastErrorFor(final String fileUrl, final String errorMessage)
    {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        i.putExtra(AudioCacheService.EXTRA_FILE, fileUrl);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastDeleted(final String from, final String to)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastLoaded(final String filename)
    {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(i);
    }

    void broadcastAlreadyInCache(final String from, final String to)
    {
        Intent i = new Intent();
        i.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        i.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Strictly newer, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under the current prefix. With no prefix, startSaving does nothing.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, cache);
        }
    }

    private void saveCurrent()
    {
        // The map is registered even when startSaving declines because this prefix is already
        // being saved, so the registry always holds the latest map.
        putCache(currentFileName, cache);
        save(currentFileName);
    }

    private void save(String filename)
    {
        startSaving(filename, cache);
    }

    private void startSaving(String cacheFilePrefix, AudioCacheMap cache)
    {
        // Requires a prefix and a map, and refuses when the same prefix is already saving. Another
        // prefix may start while a save is running, and it replaces savingFileName.
        if(cacheFilePrefix != null && cacheFilePrefix.length() > 0 && cache != null && !cacheFilePrefix.equals(savingFileName))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCache(cacheFilePrefix, cache);
            i.putExtra(EXTRA_FILENAME, cacheFilePrefix);
            savingFileName = cacheFilePrefix;
            // Stamped before the saver starts. It becomes lastSaveTime only when SAVED arrives.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    final void startLoading(final String filePrefix)
    {
        // A repeated request for the load in flight is ignored. Any other prefix replaces
        // loadingFileName, so results of the earlier load no longer match.
        if(filePrefix != null && filePrefix.length() > 0 && !filePrefix.equals(loadingFileName))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, filePrefix);
            loadingFileName = filePrefix;
            startService(i);
            if (filePrefix.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    public final void load(String fileName)
    {
        // Nothing is loaded for an empty prefix, a prefix marked as not found, or the current
        // prefix.
        if (fileName.length() == 0 || isNotFound(this, fileName) || fileName.equals(currentFileName))
        {
        }
        else
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, fileName);
            // The merge flag sends the result down the mergeAndDelete path. loadingFileName is not
            // set, so several merge loads can run next to a plain load.
            i.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(i);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and then reused. setContentText changes this shared builder, so the last text
        // set stays for the next notification.
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final boolean isPending(final String from)
    {
        // Safe to call with a null URL or before anything is pending, and returns false in both
        // cases.
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }
    private void addPendingDownload(final String from)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }
    private void removePendingDownload(final String from)
    {
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(from);
            // Setting the list back to null when it is empty keeps isPending and the lazy creation
            // in step.
            if(pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
    /**
     * Each download that started the foreground notification is balanced here. The count is
     * clamped at zero, so extra finish events cannot push it negative. When the last one ends, the
     * cache is saved if it changed, then the service leaves the foreground, its notification is
     * removed and the start that download() made ends.
     */
    private void onDownloadFinished()
    {
        activeDownloads--;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
            stopSelf();
        }
    }

    public final String getCacheDirectory()
    {
        if(cache != null)
            return cache.getDirectory();
        else return "";
    }

    /**
     * Returns true when the URL is already pending, when its file is already on disk, or when a
     * download started. It returns false when there is no map, the URL is empty, or the device is
     * offline.
     */
    public final boolean download(final String fileUrl, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent)
    {
        if(isPending(fileUrl))
            return true;

        if(cache != null && fileUrl != null && fileUrl.length() > 0) {
            // A stored file counts only if it still exists, so an entry whose file was removed is
            // downloaded again. overwrite skips this check altogether.
            if (!overwrite && cache.hasFile(fileUrl)) {
                String filePath = cache.getFilePath(fileUrl);
                if (new File(filePath).exists()) {
                    cache.setItemState(fileUrl, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fileUrl, filePath);
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }

            // Connectivity is checked before the notification, so a refused download never raises
            // activeDownloads.
            if(!ConnectivityUtils.isConnected())
                return false;
            Notification n = getNotificationBuilder().setContentText("").build();
            // Raises the count that onDownloadFinished later lowers. Every path past this point
            // starts a download.
            showForegroundNotification(n);

            cache.setItemState(fileUrl, CacheItem.CacheItemState.QUEUED);
            new File(cache.getDirectory()).mkdirs();
            // A new file name is stored before the intent is built, so getFilePath already returns
            // the target path.
            String fileName = cache.newFileName(fileUrl);
            cache.setFileName(fileUrl, fileName);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, fileUrl);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileUrl));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // Tags the download with the current prefix. If the user switches prefix before it
            // finishes, the result goes to the updater for this prefix.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            downloadIntent.putExtra("com.mivebex.hifd.quran.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            // The downloader is always told not to overwrite. The caller's overwrite flag only
            // skipped the cache check above.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // An HTML reply is refused, so a web page served in place of audio is not stored as a
            // track.
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivebex.hifd.quran.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            // Bound alone, the service would end when the last screen unbinds, and the download's
            // result with it; started, it lasts until onDownloadFinished.
            startService(new Intent(ACTION_START, null, this, AudioCacheService.class));
            // Marked pending only after the download starts. The check at the top returns early
            // for a URL already in this set.
            addPendingDownload(fileUrl);
            return true;
        }
        else return false;
    }

    public final boolean enqueueDownload(final String fileUrl)
    {
        return download(fileUrl, false, false, null);
    }

    public final void cancelDownload(final String fileUrl)
    {
        // Only a queued or downloading item is cancelled. The outcome comes back as the
        // downloader's CANCELLED broadcast, and no state changes here.
        if(cache != null && fileUrl != null && fileUrl.length() > 0) {
            CacheItem.CacheItemState itemState = cache.getState(fileUrl);
            if (itemState == CacheItem.CacheItemState.QUEUED || itemState == CacheItem.CacheItemState.DOWNLOADING) {
                Intent i = new Intent("com.mivebex.hifd.quran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, fileUrl);
                i.putExtra("com.mivebex.hifd.quran.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Requires a tracked file for the URL. It returns true once that holds, even though deletion
     * runs asynchronously. When the file is already gone from disk, the item is
     * reset at once without a broadcast.
     */
    public final boolean delete(final String fileUrl)
    {
        if(cache != null && fileUrl != null && fileUrl.length() > 0 && cache.hasFile(fileUrl))
        {
            final String filePath = cache.getFilePath(fileUrl);
            if(filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The map is held here: onDestroy clears the field before a late callback.
                    final AudioCacheMap map = cache;
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                // The captured map is updated even if the service has switched to
                                // another map in the meantime.
                                map.setDownloaded(fileUrl, false);
                                map.setItemState(fileUrl, CacheItem.CacheItemState.READY);
                                broadcastDeleted(fileUrl, filePath);
                            } else {
                                broadcastErrorFor(fileUrl, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    cache.setDownloaded(fileUrl, false);
                    cache.setItemState(fileUrl, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(final String fileUrl)
    {
        // After onDestroy these accessors return neutral values: an empty item, false, or "".
        if(cache != null)
            return cache.getItem(fileUrl);
        else return CacheItem.empty();
    }

    public final boolean hasItem(final String fileUrl)
    {
        if(cache != null)
            return cache.hasItem(fileUrl);
        else return false;
    }

    public final boolean hasFile(final String fileUrl)
    {
        if(cache != null)
            return cache.hasFile(fileUrl);
        else return false;
    }

    public final String getFilePath(final String key)
    {
        if(cache != null)
            return cache.getFilePath(key);
        else return "";
    }

    public final String getFileName(final String fileUrl)
    {
        if(cache != null)
            return cache.getFileName(fileUrl);
        else return "";
    }

    /**
     * Optional in-process observer, called by statusListener after each broadcast, and only when
     * it is set.
     */
    private AudioCacheControl.StatusListener listener;
}
