/*
 * Saves the map AudioCacheService has registered under the requested name, running in the
 * foreground for the length of one request. Any failure, no registered map included, ends as
 * ERROR, and the broadcast goes out before the notification is removed.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, in the
 * foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Also used by AudioCacheLoader for its request and its reply.
     */
    static final String FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Enters the foreground, as a service started with startForegroundService must. */
    static void enterForeground(IntentService service) {
        // Shared with AudioCacheUpdater, so both use the same notification id and the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this);
        String fileName = intent.getStringExtra(FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR unless the save returns.
        String event = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent savedIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheSaver.broadcast." + event);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(savedIntent);
        // true also removes the notification.
        stopForeground(true);
    }
}
