/*
 * IntentService runs the requests one at a time on a worker thread, each carrying the AudioItem,
 * its asset folder and a RingtoneManager type. onHandleIntent turns any IOException or
 * RuntimeException into the ERROR result, so exactly one local broadcast follows every intent.
 * setAsDefault opens the source through openTrack and fills the media-store columns. From Android
 * 10 it inserts first and writes through the returned URI; earlier it writes the file first and
 * inserts its path. It then sets the default. copy closes the output it is given but leaves the
 * input to its caller.
 */
package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: the track (an
 * asset under the playlist folder, or the downloaded copy of a remote track) is copied to the
 * public Ringtones, Notifications or Alarms folder, added to the media store as that kind of
 * sound and set as the default for its RingtoneManager type. The screens hear RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivebex.hifd.quran.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivebex.hifd.quran.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivebex.hifd.quran.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivebex.hifd.quran.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone; any type other than notification or alarm also goes to
        // the Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that every false return and every caught exception ends in the error
        // broadcast.
        String result = ERROR;
        try {
            if (item != null && setAsDefault(item, folder, type)) {
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent broadcast = new Intent(result);
        // Because the intent carries this category, a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT for the action to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setAsDefault(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);
        if (in == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one kind flag is true; for any other type all three
        // are false, yet the file still goes to Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        String directory = getDirectoryName(type);
        Uri uri;
        // Closes the track stream on every exit, including the early returns below.
        try (InputStream source = in) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The shared folders are written through the media store from Android 10 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The insert creates the entry and its place in the shared folder; the bytes are
                // written afterwards through the entry's output stream.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                copy(source, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                File file = new File(dir, item.fileName);
                // A file of the same name already in the folder is overwritten.
                copy(source, new FileOutputStream(file));
                // Below Android 10 the media store finds the file by this absolute path, so the
                // file is written before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        }
        // Reached only after the copy finished and the entry exists, so uri names the new
        // media-store row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream and may fill only part of the buffer, so only count
            // bytes are written each pass.
            for (int count; (count = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, count);
            }
        }
    }

    /**
     * An asset is read from the playlist folder, a remote track from its downloaded copy; a remote
     * track that is not in the cache gives null.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // A null or empty folder leaves the uri as the asset path; e.g. folder "audio" and uri
            // "a.mp3" open "audio/a.mp3".
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A cache that is not loaded counts as not cached, so the request fails.
        if (cache != null && cache.hasFile(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return null;
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
