package com.zentavik.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the file) and saves it. Answers SAVED, CANCELLED (neither map nor file
 * exists, so nothing is created) or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5ca7e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(!"com.zentavik.dj.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("com.zentavik.dj.extra.AUDIO_CACHE_FILENAME");
        final String url = intent.getStringExtra("com.zentavik.dj.extra.KEY");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "CANCELLED";
        if(cache != null || getFileStreamPath(fileName).exists()) {
            try {
                if(cache == null) {
                    cache = AudioCacheMap.load(this, fileName);
                }
                cache.setFilePath(url, intent.getStringExtra("com.zentavik.dj.extra.PATH"));
                cache.setFlag(url, true);
                cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                cache.save(this, fileName);
                result = "SAVED";
            } catch(IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
