package com.zentavik.dj;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory and answers SAVED, CANCELLED (no map registered) or ERROR, echoing FILENAME.
 * Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5ca7e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The plain notification the cache's file services show while they run in the foreground.
     */
    static Notification foregroundNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "CANCELLED";
        if(cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch(IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FILENAME", fileName));
    }
}
