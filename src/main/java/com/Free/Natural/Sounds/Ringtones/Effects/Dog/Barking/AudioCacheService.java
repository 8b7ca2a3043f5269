/*
 * Keeps an in-memory cache map of downloaded audio files, keyed by source URI, and runs the work
 * on it through four helper services: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. It starts each helper with an intent and follows its progress through local
 * broadcasts caught by four inner receivers. A download runs from download(), which queues the
 * item, starts FileDownloader and enters the foreground. FileDownloaderReceiver then updates item
 * states, the progress notification and the pending set, and drops the foreground once
 * activeDownloads falls to zero. Maps are shared by cache file name through a static registry.
 * Every status change marks the map dirty against lastSaveTime, so leaving the foreground or being
 * destroyed writes the map back only when something changed.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each public accessor below delegates to currentMap and falls back to an empty value when it is
 * null, which is the case after onDestroy has run.
 */
@SuppressWarnings("ALL")
public class AudioCacheService extends Service implements StatusListener {

    /**
     * Static, so it outlives any one service instance. It is created lazily on the first
     * registration under a non-empty name. ConcurrentHashMap rejects null keys and values, which
     * is why registerCacheMap filters empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Obtained in onCreate. Every broadcast sender and every receiver registration depends on it,
     * so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys whose download was started here or reported as downloading. The set is created lazily
     * and reset to null once emptied, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads still holding the foreground notification. It is decremented on DOWNLOADED,
     * CANCELLED and ERROR reports and clamped at zero.
     */
    private int activeDownloads;
    /**
     * Stamped by every status change, every load and every merge; isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied to lastSaveTime only when that save reports SAVED. For
     * example, a change at 1000 followed by a save started at 1200 leaves the map clean, while a
     * further change at 1300 during that save keeps it dirty.
     */
    private long saveStartTime;
    /**
     * Name of the cache file that currentMap belongs to. It is the default for SAVE_CACHE and
     * LOAD_CACHE, and it tags each download so the receivers can tell which cache a result belongs
     * to.
     */
    String currentFileName = "";
    /**
     * Guards against starting a second load of the same file. It is set in startLoader and reset
     * to an empty string when the loader reports back, or in onCreate and onDestroy.
     */
    private String loadingFileName;
    /**
     * Guards against overlapping saves of the same file. It is reset to an empty string when the
     * saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * A load waiting for the running save to end. It is started and cleared by the saver receiver,
     * and cleared by startLoader when that file is loaded directly.
     */
    private String queuedFileName = "";
    // Constants
    /** Capacity passed to every new AudioCacheMap. */
    private static final int CACHE_CAPACITY = 1024;

    /**
     * Listener for deletions in the current AudioCacheMap.<br>
     * Broadcasts a deleted message on success, an error message otherwise.
     */
    private AudioCacheMap.DeleteListener mapListener = (key,fullPath,wasDeleted) -> {
        // The delete result comes from the map itself; failure is reported with the full path
        // inside the message.
        if (wasDeleted) {
            broadcastDeleted(key,fullPath);
        }
        else {
            broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, fullPath));
        }
    };
    @SuppressWarnings("CanBeFinal")
    AudioCacheMap currentMap;
    {
        // Set in an instance initializer so currentMap is non-null before onCreate. Its
        // statusCallback is only attached in onCreate.
        currentMap = new AudioCacheMap(CACHE_CAPACITY,mapListener);
    }
    /**
     * Optional extra callback, invoked after the local STATUS_CHANGE broadcast whenever it is
     * non-null.
     */
    private StatusListener.StatusCallback statusListener;
    /**
     * Installed as statusCallback on every map the service adopts. Stamping lastChangeTime here is
     * what makes any item state change count as unsaved. It then broadcasts the status enum name
     * and the key, and forwards the change to statusListener if one is set.
     */
    private StatusListener.StatusCallback statusChangeListener = (fileName,status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.STATUS",status.name());
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILE",fileName);
        broadcaster.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(fileName,status);
        }
    };
    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }
    private void showForegroundNotification(Notification notification) {
        // Every download that is started raises this counter and enters the foreground. Each
        // finished, cancelled or failed download lowers it again, and the notification goes away
        // only when it reaches zero.
        activeDownloads++;
        // All downloads use the same notification id, so repeated calls refresh the single
        // notification instead of adding new ones.
        startForeground(R.id.audio_download_notification,notification);
    }
    // Static Methods (Registry)
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {

        // A null or empty name is ignored completely: nothing is added or removed, and the
        // registry is not created.
        if (fileName != null && fileName.length() > 0) {

            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheMap != null) {
                cacheRegistry.put(fileName,cacheMap);
            }
            else {
                // Passing a null map unregisters the name, because the concurrent map cannot store
                // null values.
                cacheRegistry.remove(fileName);
            }
        }
    }
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name, before anything has been registered, or when the name
        // has no entry.
        return fileName != null && fileName.length() > 0 && cacheRegistry != null ? cacheRegistry.get(fileName) : null;
    }
    /**
     * Writes a boolean flag named "notfound_" plus the file name into the private preferences file
     * "AudioCacheService", so "dogs.cache" sets "notfound_dogs.cache" to true. apply() writes
     * asynchronously. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName,true);
                    editor.apply();
                }
            }
        }
    }
    // Private Helpers (Service)
    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        // A null or empty name, or a null map, starts nothing.
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // A second request for the file already being saved is dropped until a SAVED,
            // CANCELLED or ERROR report clears savingFileName. Saves of different file names are
            // not blocked.
            if (!fileName.equals(savingFileName)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Registering first makes the map reachable through getCacheMap under the same
                // name that the saver receives in its intent.
                registerCacheMap(fileName, cacheMap);

                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME",fileName);
                savingFileName = fileName;
                // Recorded before the saver starts, so changes made during the save are newer than
                // the eventual lastSaveTime.
                saveStartTime = System.currentTimeMillis();

                // On Android O and later, a service started this way has to call startForeground
                // itself shortly after it starts.
                ContextCompat.startForegroundService(this,intent);
            }
        }
    }
    /**
     * Returns true when the key is already pending, already cached on disk, or newly started.
     * Returns false for a null map, an empty key, or no connectivity; in those cases no state,
     * notification or counter changes.
     */
    public final boolean download(String key, boolean isReplace, boolean notifyOnCompletion, PendingIntent onCompletion) {

        // Checked before anything else, so a repeated request neither starts a second downloader
        // nor raises activeDownloads again.
        if (isPending(key)) {
            return true;
        }

        if (currentMap  != null && key != null && key.length() > 0) {

            // Without isReplace, an item that is cached and still on disk is only set READY and
            // announced as ALREADY_IN_CACHE. If the cached flag is set but the file is gone, the
            // request falls through to a fresh download.
            if (!isReplace && currentMap.isCached(key)) {

                String fullPath = currentMap.getFilePath(key);
                File fileOnDisk = new File(fullPath);

                if (fileOnDisk.exists()) {

                    currentMap.setState(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key,fullPath);

                    return true;
                }
            }

            // Going offline here leaves the item state untouched and returns false.
            if (ConnectivityChecker.isConnected()) {

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Entering the foreground before any state change raises activeDownloads. Every
                // path that ends this download must lower it again, or the notification stays.
                showForegroundNotification(notification);

                currentMap.setState(key,CacheItem.State.QUEUED);

                File cacheDirectory = new File(currentMap.getCacheDirectory());
                // The result of mkdirs is ignored; a directory that already exists is fine.
                cacheDirectory.mkdirs();

                // The new path is stored in the map first, so the TO_PATH extra below reads back
                // the same path.
                String fullPath = currentMap.createFilePath(key);
                currentMap.setPath(key,fullPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI", key);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH",currentMap.getFilePath(key));
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY", notifyOnCompletion);
                // Tags the download with the cache file that was current at request time. The
                // receivers use the tag to route the result if the cache has been switched since.
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUDIO_CACHE_FILENAME",currentFileName);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TIMESTAMP",System.currentTimeMillis());

                if (onCompletion != null) {
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY_INTENT",onCompletion);
                }

                // isReplace only decides whether the cache check above is skipped; the downloader
                // is always sent OVERWRITE false.
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.OVERWRITE",false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);

                startService(intent);

                // The key is added after the start request, and download results remove it again
                // in the receivers.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Content text and progress set by one caller stay on the builder
        // for the next one, because later calls only override the fields they set. The channel id
        // "audio_cache" matches the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        // Set semantics drop duplicates, so one key counts once however often it is added.
        pendingDownloads.add(key);
    }
    // Private helpers (Service)
    private boolean isDirty() {
        // Both times start at zero, so a fresh service is clean until the first status change,
        // load or merge.
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Starts AudioCacheSaver to save the current cache map to the passed fileName.
     * @param fileName (The name of the file the map is to be saved to).
     */
    final void save(String fileName) {
        // Saves without checking isDirty. saveIfChanged is the variant that checks.
        startSaver(fileName,currentMap);
    }
    private void saveIfChanged() {
        if (isDirty()) {
            // When currentFileName is empty, startSaver ignores the call and nothing is saved.
            startSaver(currentFileName,currentMap);
        }
    }
    /**
     * Switches the service to using the audio cache registered for the passed fileName.<br>
     * If none is registered, a new empty instance is created, registered and loaded from the file.
     * @param fileName The filename of the cached object set to switch to.
     * @param tryTransferFromOldMap Whether to transfer the items of the current map into the registered one.
     */
    final void switchCache(String fileName, boolean tryTransferFromOldMap) {
        // Unregistered file: a fresh empty map is created, registered and loaded asynchronously,
        // and tryTransferFromOldMap has no effect. Registered file: the existing map is adopted,
        // optionally merging in the old map's items. An empty fileName ends with a new
        // unregistered map and currentFileName set to the empty string.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        if (cacheMap == null) {
            currentMap = new AudioCacheMap(CACHE_CAPACITY,mapListener);
            currentMap.statusCallback = statusChangeListener;
            registerCacheMap(fileName,currentMap);
            startLoader(fileName);
        }
        else {
            // A registered map may not carry this service's listeners yet, so both are attached
            // before it becomes current.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusCallback = statusChangeListener;

            if (tryTransferFromOldMap) {
                if (currentMap != null && cacheMap != currentMap) {
                    // Copies the items of the outgoing map into the registered one. The copy is
                    // skipped when both are the same object, which avoids a self-transfer.
                    cacheMap.transferFrom(currentMap);
                }
            }

            currentMap = cacheMap;
        }

        // Set in both branches, so later downloads and saves are tagged with the new file even
        // while its load is still running.
        currentFileName = fileName;
    }
    final void startLoader(String fileName) {
        // Empty names are ignored. A load of the file already being loaded is not started twice.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME",fileName);
                loadingFileName = fileName;

                startService(intent);

                // A queued load for the same file is cancelled here because it is now running, so
                // the saver receiver will not start it again.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }
    // Broadcast Senders
    final void broadcastDownloaded(String key, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI", key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH",fullPath);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other senders, the name goes into FILENAME. Loader and saver cancellations
        // pass a cache file name here, not a URI.
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME",key);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloading(String key, String fullPath) {
        // Send a message to anyone interested that we are downloading a file.
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI",key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH",fullPath);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI",key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH",fullPath);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Used where no key or message is available, so FILE is sent as an empty string and
     * ERROR_MESSAGE is absent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILE","");
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILE",key);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME",fileName);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String key, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI",key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH",fullPath);
        broadcaster.sendBroadcast(intent);
    }
    final boolean isPending(String key) {
        // Null-safe on both the key and the lazily created set.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    // Public interface (methods)
    public final boolean queueDownload(String key) {
        // A plain download: no replace, no notification on completion, and no completion intent.
        return download(key, false, false, null);
    }
    /**
     * Returns true whenever the key is cached, even though the actual deletion finishes later and
     * reports through a DELETED or ERROR broadcast. Returns false for a null map, an empty key, no
     * connectivity, or an uncached key.
     */
    public final boolean deleteCache(final String key) {

        if (currentMap  != null) {

            if (key != null && key.length() > 0) {

                if (ConnectivityChecker.isConnected()) {

                    if (currentMap.isCached(key)) {

                        final String fullPath = currentMap.getFilePath(key);

                        // An empty stored path skips the deletion but the method still returns
                        // true.
                        if (fullPath != null && fullPath.length() > 0) {

                            File fileOnDisk = new File(fullPath);
                            boolean fileExists = fileOnDisk.exists();

                            // Just set its cache flag to false if it is no longer on disk
                            if (!fileExists) {
                                // The file is already gone, so only the flags are reset; no
                                // DELETED broadcast is sent.
                                currentMap.setCached(key, false);
                                currentMap.setState(key,CacheItem.State.READY);
                            } else {

                                // The callback reads the currentMap field when it runs, not when
                                // the task was created. If the cache is switched in between, the
                                // new map is the one updated.
                                FileDeleteTask task = new FileDeleteTask(wasDeleted -> {
                                    if (wasDeleted) {
                                        currentMap.setCached(key, false);
                                        currentMap.setState(key,CacheItem.State.READY);
                                        broadcastDeleted(key,fullPath);
                                    }
                                    else {
                                        broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, fullPath));
                                    }
                                });

                                task.execute(fullPath);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }
    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key,progress);
        }
    }
    public final void setProgressState(String key, int currentProgress, CacheItem.State state) {
        if (currentMap != null) {
            currentMap.setProgressState(key,currentProgress,state);
        }
    }
    public final void setCached(String key, boolean value) {
        if (currentMap != null) {
            currentMap.setCached(key,value);
        }
    }
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            // With no map, callers get CacheItem.empty() instead of null.
            return currentMap.getItem(key);
        }

        return CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }

        return false;
    }
    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }

        return false;
    }
    public final void setState(String key, CacheItem.State status) {
        if (currentMap != null) {
            currentMap.setState(key,status);
        }
    }
    public final String getCacheDirectory() {
        if (currentMap != null) {
            // With no map, these string getters return an empty string instead of null.
            return currentMap.getCacheDirectory();
        }

        return "";
    }
    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }

        return "";
    }
    public final String getFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        }

        return "";
    }

    // Listeners (objects)

    /**
     * Handles the status broadcasts of FileDownloader.<br>
     * Updates the cache item states, the progress notification and the pending downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUDIO_CACHE_FILENAME");
            // Each branch below acts only when the download was tagged with the current file or
            // the current map already holds the key; other results are ignored, except the
            // DOWNLOADED forwarding. currentMap is not null-checked because onDestroy unregisters
            // this receiver before clearing it.
            boolean isCurrentFileName = (fileName != null && fileName.equals(currentFileName));
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFileName || currentMap.hasItem(key)) {

                        String fullPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH");

                        currentMap.setState(key,CacheItem.State.DOWNLOADING);
                        // The key is marked pending here as well, so a DOWNLOADING report also
                        // makes it count in the cleanup checks that follow.
                        addPendingDownload(key);

                        broadcastDownloading(key,fullPath);
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFileName || currentMap.hasItem(key)) {

                        String fullPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH");

                        // Both setters go through the status callback, which stamps lastChangeTime
                        // and so marks the map dirty for the save at cleanup.
                        currentMap.setCached(key, true);
                        currentMap.setState(key,CacheItem.State.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY",false);

                        if (autoPlay) {
                            // The completion intent travels in the download's own extras, as set
                            // in download(). A cancelled PendingIntent is skipped silently.
                            PendingIntent onCompletion = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY_INTENT");
                            if (onCompletion != null) {
                                try {
                                    onCompletion.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore it - the PendingIntent is cancelled
                                }
                            }
                        }

                        // Must be computed before the key is removed below, since isPending would
                        // be false afterwards.
                        boolean cleanup = (isCurrentFileName || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key,fullPath);

                        if (cleanup) {
                            activeDownloads--;
                            // The last active download triggers a save if anything changed, then
                            // leaves the foreground. The true argument also removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads= 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentFileName) {
                        // The download belongs to another cache file, so let AudioCacheUpdater record it there
                        String fullPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH");
                        // All original extras are copied, so AUTOPLAY and AUTOPLAY_INTENT reach
                        // the updater and come back in its SAVED broadcast, unless the current map
                        // holds the key and onCompletion was already sent above.
                        if (fileName != null && fileName.length() > 0 && fullPath != null && fullPath.length() > 0) {
                            // An explicit intent with both an action and the AudioCacheUpdater
                            // component, so only that service receives it.
                            Intent updaterIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            if (currentMap.hasItem(key)) {
                                updaterIntent.removeExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY");
                            }
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUDIO_CACHE_FILENAME",fileName);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.KEY",key);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.PATH",fullPath);

                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            }
            // PROGRESS only refreshes the notification; item state and the pending set are left
            // unchanged.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFileName || currentMap.hasItem(key)) {

                        long currentProgress = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.PROGRESS_BYTES", 0L);
                        long totalProgress = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TOTAL_BYTES", 0L);
                        String fullPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.TO_PATH");
                        String fileDownloadedName = "";

                        if (fullPath != null) {
                            // The text shown is the last path segment, falling back to a backslash
                            // if there is no slash. For example, "/data/cache/bark.mp3" becomes
                            // "bark.mp3", and a path with neither separator is shown whole.
                            int index = fullPath.lastIndexOf('/');
                            if (index < 0) {
                                index = fullPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                index++;
                                fileDownloadedName = fullPath.substring(index);
                            }
                            else {
                                fileDownloadedName = fullPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileDownloadedName)
                                .setProgress((int) totalProgress, (int) currentProgress, false)
                                .build();

                        // Same id as the foreground notification, so the ongoing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFileName || currentMap.hasItem(key)) {

                        // A cancellation sends no broadcast of its own; listeners learn of it
                        // through the status-change broadcast.
                        currentMap.setState(key,CacheItem.State.CANCELLED);

                        // Only downloads counted by this service lower activeDownloads. The same
                        // cleanup pattern repeats in the ERROR branch and in the updater receiver.
                        if (isCurrentFileName || isPending(key)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentFileName || currentMap.hasItem(key)) {

                        currentMap.setState(key, CacheItem.State.ERROR);

                        String message = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.ERROR_MESSAGE");
                        // The downloader's own message is passed on when present; otherwise a bare
                        // error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFileName || isPending(key)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }
    /**
     * Handles the broadcasts of AudioCacheLoader.<br>
     * Switches to or merges a loaded cache map and reports the result.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // In merge mode the loaded file is folded into the current cache and then
                    // discarded, rather than becoming the current cache.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        boolean success = false;

                        String mergedFilePath = "";

                        // Merging the current file into itself is skipped, and nothing is
                        // broadcast.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap source = AudioCacheService.getCacheMap(fileName);

                            if (source != null) {

                                source.deleteListener = mapListener;
                                source.statusCallback = statusChangeListener;

                                // The loaded map absorbs the current items and then replaces the
                                // current map. Registering it under currentFileName makes the
                                // merged contents belong to the current file, while
                                // currentFileName itself stays the same.
                                if (source != currentMap) {
                                    if (currentMap != null) {
                                        source.transferFrom(currentMap);
                                    }
                                }
                                currentMap = source;

                                AudioCacheService.registerCacheMap(currentFileName, currentMap);

                                // Delete the merged file
                                File fileOnDisk = AudioCacheService.this.getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the merged file is deleted from.
                                mergedFilePath = fileOnDisk.getAbsolutePath();
                                boolean fileExists = fileOnDisk.exists();

                                if (fileExists) {
                                    // The deletion result is ignored; the entry is marked not
                                    // found and unregistered either way.
                                    FileDeleteTask task = new FileDeleteTask(wasDeleted -> {
                                    });
                                    task.execute(mergedFilePath);
                                }

                                markNotFound(AudioCacheService.this, fileName);

                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // Marks the merged map dirty, so the next saveIfChanged writes it
                            // under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                        return;
                    }

                    // A normal load is adopted only if its file is still the current one. Results
                    // for files that were switched away from are dropped here.
                    if (fileName.equals(currentFileName)) {

                        // We can just switch the cache and set the instance up we're done
                        switchCache(fileName,true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Marks the adopted map dirty so it is written back at the next cleanup or
                        // on destroy.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");
                // Only the load this service is tracking is reported and cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.MERGE_AND_DELETE",false);

                // In merge mode a missing file is only recorded as not found, with no error
                // broadcast. A null name writes nothing.
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, fileName);

                    return;
                }

                // Error here - we send off a status message
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.MERGE_AND_DELETE",false);

                // In merge mode a failed load is ignored silently, and loadingFileName stays as it
                // was.
                if (mergeAndDelete) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles the broadcasts of AudioCacheSaver.<br>
     * Reports the result of a save and then starts a queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");
                // Reports for any name other than the save being tracked are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A change made while the saver ran may be missing from the file, so the
                    // save counts from its start and such a change keeps the map dirty.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A queued load starts only after the running save has ended, whether that
                    // save succeeded, was cancelled or failed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left unchanged on cancel or error, so the map stays dirty
                    // and a later saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the broadcasts of AudioCacheUpdater.<br>
     * Finishes downloads that were recorded in another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Arrives after AudioCacheUpdater has recorded a download in another cache file.
            // currentMap is not touched here, since the item belongs to that other file.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.KEY");
                if (key != null && key.length() > 0) {
                    String fullPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.PATH");

                    // The AUTOPLAY flag is missing when the forwarding removed it, so the
                    // completion intent fires at most once.
                    boolean autoPlay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY",false);

                    if (autoPlay) {
                        PendingIntent onCompletion = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY_INTENT");
                        if (onCompletion != null) {
                            try {
                                onCompletion.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore it - the PendingIntent is cancelled
                            }
                        }
                    }

                    // Read before the key is removed, as in the downloader receiver.
                    boolean cleanup = isPending(key);

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key,fullPath);

                    if (cleanup) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Cancel and error only release the pending entry and the foreground count; no
                    // broadcast is sent to listeners.
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    // Android Service
    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }
    /**
     * Called when the cache service is created.<br>
     * Creates the notification channel and registers the four broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration and broadcast below uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Gives ConnectivityChecker the application context before download() and deleteCache()
        // ask it for the connection state.
        ConnectivityChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The channel is low importance,
        // hidden on the lock screen, and without a badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it is null or the shared AudioCacheMap.DEFAULT instance, so the
        // service never modifies that shared instance.
        if (currentMap == null || currentMap == AudioCacheMap.DEFAULT) {
            currentMap = new AudioCacheMap(CACHE_CAPACITY,mapListener);
        }

        currentMap.statusCallback = statusChangeListener;

        // Each receiver is registered only once, guarded by its null check, and each filter
        // includes CATEGORY_DEFAULT to match the category the helpers send.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            // Resetting the tracked names here makes the duplicate-start guards accept the first
            // request after creation.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // return true, so onRebind() will be called.
        return true;
    }
    /**
     * Called when the service is halted.<br>
     * Removes the receivers doing the handling and saves the cache if it changed.
     */
    @Override
    public void onDestroy() {

        // Receivers are removed first so that no late broadcast runs against the currentMap that
        // is cleared below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFileName was reset, so the duplicate-save guard lets this final save
        // through. Its result is not observed, because the saver receiver is already unregistered.
        saveIfChanged();

        if (currentMap != null) {
            // The map can stay reachable through the static registry after the service is gone, so
            // the callbacks into this service are detached.
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }
    /**
     * Handles the action of each start request: START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE.
     *
     * @param intent The Intent that carries the action and any associated extras.
     * @param flags Unused.
     * @param startId Unused.
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Because onStartCommand returns START_NOT_STICKY, the system does not restart the service
        // with a null intent after killing it.
        String action = intent.getAction();

        // START only brings the service up, which runs onCreate if the service is not already
        // running.
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");
            // A missing name falls back to currentFileName. If both are empty, save and
            // startLoader ignore the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED set, a clean map is not saved; otherwise the save always runs.
            if (!saveOnlyIfChanged || isDirty()) {
                save(fileName);
            }
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI");
            // OVERWRITE maps to isReplace and AUTOPLAY to notifyOnCompletion, mirroring the extras
            // that download() sends on to FileDownloader.
            boolean isReplace = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.OVERWRITE",false);
            boolean notifyOnCompletion = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY",false);

            PendingIntent onCompletion = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.AUTOPLAY_INTENT");
            download(key, isReplace, notifyOnCompletion,onCompletion);
        }
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.extra.FROM_URI");
            deleteCache(key);
        }

        // Downloads, loads and saves run in the helper services, so nothing here needs to be
        // redelivered if the process is killed.
        return START_NOT_STICKY;
    }
    /**
     * Called when the memory is low.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Called when the user task is removed.
     *
     * @param rootIntent The original root Intent that was used to launch the task that is being removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
