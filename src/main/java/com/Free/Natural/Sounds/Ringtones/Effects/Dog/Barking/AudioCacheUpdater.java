/*
 * Stores a finished download in a cache file that is not the current one, in the foreground like
 * AudioCacheSaver. When a map is registered under that name, the live map is changed, so its
 * status callback is told; otherwise the file is read into a throwaway map that is updated,
 * written back and never registered.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file (action SET_DOWNLOADED): marks KEY cached and
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in the
 * file), writes that file and broadcasts SAVED, or ERROR, with every extra of its intent.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String event = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try {
                    cacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts empty
                }
            }
            // Path, cached flag and state are set in that order; only the state change reaches a
            // status callback.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);
            // An exception before this line leaves the file unwritten.
            cacheMap.save(this, fileName);
            event = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown state name in the file.
            e.printStackTrace();
        }
        Intent savedIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.broadcast." + event);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras hands KEY, PATH and AUDIO_CACHE_FILENAME back to the
        // receiver.
        savedIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(savedIntent);
        stopForeground(true);
    }
}
