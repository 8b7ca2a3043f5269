/*
 * Keeps the per-key download records in an access-ordered LinkedHashMap whose eviction hook
 * deletes the evicted item's file and tells the DeleteListener. Every read or write of the map
 * goes through a method synchronized on this object, while the status callback runs after the lock
 * is released. The setters create items on demand, so a setter call for a new key can push out the
 * least recently used one. save and load share one binary layout: the item count, then key, path,
 * name, cached flag and state name per item.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key, at most capacity of them. Past the capacity the least recently used
 * entry is dropped, and its file deleted. Saved to and loaded from an app-private file by save and
 * load, the one place that knows the saved form.
 */
public class AudioCacheMap {

    /**
     * Told of each file the eviction hook tried to delete, with the result of File.delete, while
     * the map's lock is held.
     */
    public interface DeleteListener {
        void onDelete(String key, String fullPath, boolean wasDeleted);
    }

    /** A shared map with no callbacks; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);

    volatile DeleteListener deleteListener;
    volatile StatusListener.StatusCallback statusCallback;
    /**
     * Guarded by this object's lock; get moves an entry to the youngest end but containsKey does
     * not, so isCached and getItem keep an item alive while hasItem leaves its age alone.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion, so size is at most one past capacity here: with
                // capacity 1, adding a second key gives size 2 and the first goes.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes only an existing file at a non-empty path; an item with the default empty path, or
     * whose file is already gone, leaves the map with no callback.
     */
    private void evict(CacheItem item) {
        File fileOnDisk = new File(item.filePath);
        if (item.filePath.length() > 0 && fileOnDisk.exists()) {
            boolean wasDeleted = fileOnDisk.delete();
            // Read once into a local so the null check and the call see the same listener.
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(item.key, item.filePath, wasDeleted);
            }
        }
    }

    /** The item of the key, created when there is none yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setPath(String key, String fullPath) {
        CacheItem item = item(key);
        item.filePath = fullPath;
        item.fileName = new File(fullPath).getName();
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        // Told outside the lock, as the callback broadcasts.
        StatusListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public void setProgressState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** The folder of the sound files. Android points java.io.tmpdir at the app's cache directory. */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** A path in the cache directory named by a name-based UUID of the key, one for each key. */
    public String createFilePath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** Brings over the items of other that this map lacks; its own items stay as they are. */
    public void transferFrom(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            // The snapshot is taken under other's lock, which is released before this map's lock
            // is taken, so the two locks are never held together.
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key)) {
                    // The same CacheItem object then sits in both maps, and each put may evict
                    // this map's eldest entry.
                    items.put(item.key, item);
                }
            }
        }
    }

    /** Writes every item, least recently used first, to the app's private file of that name. */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.filePath);
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                // progress is not written, so a loaded item starts with progress 0.
                out.writeUTF(item.state.name());
            }
        }
    }

    /** Reads the items that save wrote to the app's private file of that name into this map. */
    public synchronized void load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Records come back in saved order, oldest first, so each put appends and the access
            // order is restored; past the capacity, the first ones read are evicted and their
            // files deleted.
            for (int count = in.readInt(); count > 0; count--) {
                // An existing item for the key is overwritten in place rather than replaced.
                CacheItem item = item(in.readUTF());
                item.filePath = in.readUTF();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown state name.
                item.state = CacheItem.State.valueOf(in.readUTF());
            }
        }
    }
}
