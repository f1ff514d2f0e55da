/*
 * Loads a saved cache map on the IntentService worker thread, hands it to AudioCacheService and
 * broadcasts the outcome to local listeners. onDestroy sets the volatile destroyed flag on the
 * main thread, and the flag is read only after the slow file read. A service torn down in the
 * middle of a load therefore answers CANCELLED.
 */
package com.zentavik.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zentavik.dj.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, fileName);
            // A service stopped while reading registers nothing.
            if(destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // A broadcast goes out on every outcome. MERGE_AND_DELETE is passed back as false when the
        // request lacked it, so the receiver can tell what to do with the loaded map.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.zentavik.dj.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.zentavik.dj.extra.FILENAME", fileName)
                .putExtra("com.zentavik.dj.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zentavik.dj.extra.MERGE_AND_DELETE", false)));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
