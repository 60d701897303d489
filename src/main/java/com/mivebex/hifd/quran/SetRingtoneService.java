package com.mivebex.hifd.quran;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as ringtone, notification or alarm sound. Compile skeleton: the ringtone issue
 * writes the copy, the media store entry and the RINGTONE_SET / ERROR broadcasts.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
