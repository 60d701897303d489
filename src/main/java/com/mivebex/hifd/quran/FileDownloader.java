/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * each stage through local broadcasts. onStartCommand runs on the main thread for every incoming
 * intent before it is queued. There, a CANCEL either flags the running download, or records the
 * URI and timestamp in cancelRequests for a download that has not started yet. onHandleIntent
 * checks that map and then calls downloadFile, which broadcasts DOWNLOADING and hands a
 * ProgressReporter to FileFetcher. Afterwards onHandleIntent broadcasts DOWNLOADED, ERROR or
 * CANCELLED. sourceUri, timestamp, stopped and the reporter are shared between the two threads.
 */
package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Identifies the download in progress; written by the worker thread and read by onStartCommand
     * on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set when the current download must be cancelled; recomputed from the pending cancel map at
     * the start of each request.
     */
    private volatile boolean stopped;
    /** CANCEL requests for downloads that were not running yet: URI to the request's timestamp. */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    /**
     * Reporter of the download in progress, replaced for each download so a cancel can reach the
     * running transfer.
     */
    ProgressReporter progressReporter;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Resolves the target file, fetches it under a Wi-Fi lock and returns the file. It returns
     * null when either argument is null or the fetch throws an IOException.
     */
    private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypeList, boolean overwrite, Intent originalIntent) {
        File targetFile = null;
        if (sourceUri != null && targetPath != null) {
            targetFile = new File(targetPath);
            // When the target path is a directory, a file name is guessed from the URI and placed
            // inside it.
            if (targetFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(sourceUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                targetFile = new File(targetFile, fileName);
            }
            // An existing file with overwrite false is not fetched again but is still returned, so
            // the caller reports it as downloaded.
            if (overwrite || !targetFile.exists()) {
                WifiManager.WifiLock wifiLock = null;
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                try {
                    //Create a wifilock to prevent wifi from going to sleep
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String targetFilePath = targetFile.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction("com.mivebex.hifd.quran.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The request's extras are copied first so the URI and path put afterwards
                    // override any same-named ones.
                    if (originalIntent != null)
                        intent.putExtras(originalIntent.getExtras());

                    intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", sourceUri);
                    intent.putExtra("com.mivebex.hifd.quran.extra.TO_PATH", targetFilePath);

                    broadcastManager.sendBroadcast(intent);

                    // Stored in the field so onStartCommand and onDestroy can set its cancelled
                    // flag while FileFetcher runs.
                    progressReporter = new ProgressReporter(sourceUri, new Intent(originalIntent));

                    FileFetcher.download(sourceUri, targetFile, acceptHeader, unacceptableMimeTypeList, progressReporter);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error is reported here and null returned, so onHandleIntent sends no
                    // DOWNLOADED broadcast.
                    broadcastError(sourceUri, e.getMessage(), originalIntent);
                    targetFile = null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
        }
        return targetFile;
    }

    private void broadcastCancelled(String sourceUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivebex.hifd.quran.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", sourceUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastCancelled, but adds the message as ERROR_MESSAGE after the copied extras.
     */
    private void broadcastError(String sourceUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivebex.hifd.quran.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivebex.hifd.quran.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast helpers can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter so an ongoing transfer sees the cancel
        // on its next progress call.
        stopped = true;

        if (progressReporter != null)
            progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL requests are handled in onStartCommand; they pass through here only so that
        // the service stops once its queue is done.
        if ("com.mivebex.hifd.quran.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored first so a CANCEL arriving during this download can be matched against this URI
        // and timestamp.
        sourceUri = intent.getStringExtra("com.mivebex.hifd.quran.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivebex.hifd.quran.extra.TIMESTAMP", 0);
        // Removing the entry makes each recorded cancel apply to one request at most. Example: a
        // cancel stamped 500 stops a queued request stamped 400, but not one stamped 600, queued
        // after the cancel; a zero on either side matches.
        Long cancelTime = sourceUri == null ? null : cancelRequests.remove(sourceUri);
        stopped = cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp);
        String targetPath = intent.getStringExtra("com.mivebex.hifd.quran.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivebex.hifd.quran.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypeList = intent.getStringArrayListExtra("com.mivebex.hifd.quran.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing overwrite extra defaults to true.
        boolean overwrite = intent.getBooleanExtra("com.mivebex.hifd.quran.extra.OVERWRITE", true);

        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // A request cancelled before it started is never fetched.
            File targetFile = stopped ? null : downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypeList, overwrite, intent);

            // stopped may also have been set during the transfer by onStartCommand or onDestroy,
            // in which case CANCELLED is sent even if a file came back.
            if (stopped)
                broadcastCancelled(sourceUri, intent);
            else if (targetFile != null) {
                String targetFilePath = targetFile.getAbsolutePath();

                Intent downloaded = new Intent();
                downloaded.setAction("com.mivebex.hifd.quran.FileDownloader.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                    downloaded.putExtras(intent.getExtras());

                downloaded.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", sourceUri);
                downloaded.putExtra("com.mivebex.hifd.quran.extra.TO_PATH", targetFilePath);

                broadcastManager.sendBroadcast(downloaded);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each intent before super queues it, so a CANCEL takes effect while a download
        // is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivebex.hifd.quran.FileDownloader.action.CANCEL")) {
                String cancelledUri = intent.getStringExtra("com.mivebex.hifd.quran.extra.FROM_URI");
                long cancelTime = intent.getLongExtra("com.mivebex.hifd.quran.extra.TIMESTAMP", 0);
                // Checked against the download in progress: the cancel must not be older than the
                // request it targets.
                boolean timeMatches = cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp;
                // A cancel request without a URI stops whatever is running
                if (cancelledUri == null || cancelledUri.length() > 0 && cancelledUri.equals(sourceUri) && timeMatches) {
                    stopped = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                }
                else cancelRequests.put(cancelledUri, cancelTime);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download listener handed to FileFetcher; cancelled is set from other threads and read by
     * the fetching thread, hence volatile.
     */
    final class ProgressReporter implements FileFetcher.DownloadListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Sends PROGRESS with the byte count and total only while not cancelled, and reports
            // the flag back to the fetcher through the return value.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivebex.hifd.quran.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());

                intent.putExtra("com.mivebex.hifd.quran.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivebex.hifd.quran.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivebex.hifd.quran.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until the fetcher sets it, so PROGRESS broadcasts sent before then carry a
            // total of 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never below 2 MiB: a total of 100,000,000 gives
            // 5,000,000, while 10,000,000 or an unset 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }
}
