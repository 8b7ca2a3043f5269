/*
 * A plain mutable record with public fields, which AudioCacheMap changes under that map's lock.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

/**
 * One cached sound: its key (the source URI), the file it is stored in, whether that file holds it
 * and how far its download has got.
 */
public class CacheItem {

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * Empty until a path is set; AudioCacheMap's eviction deletes no file for an empty path.
     */
    public String filePath = "";
    public String fileName = "";
    public boolean cached;
    /**
     * Not saved by AudioCacheMap.save, so a loaded item starts at 0.
     */
    public int progress;
    public State state = State.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The neutral item that the getters return instead of null. Each call gives a new one, so a
     * caller that changes it changes no other.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
