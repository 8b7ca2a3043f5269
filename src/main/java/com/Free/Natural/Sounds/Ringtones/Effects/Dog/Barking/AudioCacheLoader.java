/*
 * Reads one saved cache map on the IntentService worker thread into a fresh map of the service's
 * capacity, registers it only after a full read, and sends one local broadcast naming the outcome.
 * The request's MERGE_AND_DELETE flag is echoed back, false when absent.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Each
 * broadcast carries FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.FILENAME);
        String event = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            cacheMap.load(this, fileName);
            // Reached only when load returned, so a map whose read failed midway is never
            // registered.
            AudioCacheService.registerCacheMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch has to come before the
            // broader one for a missing file to be reported apart from a broken one.
            event = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a state name that CacheItem.State doesn't know.
            e.printStackTrace();
            event = "ERROR";
        }
        Intent loadedIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast." + event);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(AudioCacheSaver.FILENAME, fileName);
        loadedIntent.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(loadedIntent);
    }
}
