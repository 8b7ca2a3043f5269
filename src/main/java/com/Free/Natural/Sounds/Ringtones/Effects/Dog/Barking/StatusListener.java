/*
 * AudioCacheMap calls its StatusCallback after each setState, outside the map's lock.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

/**
 * Implemented by what follows the states of the cache items.
 */
public interface StatusListener {

    /**
     * Told each change of a cache item's state.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
