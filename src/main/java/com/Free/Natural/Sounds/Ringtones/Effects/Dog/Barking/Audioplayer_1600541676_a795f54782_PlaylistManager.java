/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves a playlist to a file, reporting each outcome
 * through local broadcasts. Requests arrive as ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or
 * ACTION_CANCEL intents, and onHandleIntent runs them one at a time on the worker thread. A cancel
 * is acted on earlier, in onStartCommand on the main thread. The static currentPlaylist links the
 * steps: load and expand set it, and expand and save read it, so an expand needs a prior load or
 * setCurrentPlaylist. Every status change is written to shared preferences so the static
 * isLoading, isExpanding and isSaving checks can read progress from any context.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600541676_a795f54782_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, before any intent reaches onHandleIntent, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static final String APP_PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking";
    /**
     * Prefix for the actions, broadcasts and preferences file, while the extras use the shorter
     * APP_PACKAGE prefix, so senders and receivers must use these constants rather than retyping
     * the strings.
     */
    private static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.Audioplayer_1600541676_a795f54782";
    public static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
    public static final String EXTRA_NAME_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_NAME_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_NAME_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_NAME_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_NAME_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_NAME_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_NAME_PLAYLIST_ID = APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_NAME_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_NAME_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
    /**
     * Shared-preferences file that holds the last status under the key STATUS.
     */
    private static final String PERSISTENT_STORAGE_FILE_NAME = PACKAGE + ".PlaylistManager";
    private static final String PERSISTENT_STORAGE_KEY_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy to cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a cancel request and never cleared in this class, so later requests handled by the
     * same instance also report as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1600541676_a795f54782_PlaylistManager() {
        super("Audioplayer_1600541676_a795f54782_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a stored copy is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600541676_a795f54782_PlaylistManager.class);
        intent.putExtra(EXTRA_NAME_FILENAME, filename);
        intent.putExtra(EXTRA_NAME_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the store is cancelled or failed, when the stored copy is stale, or on a
     * read error; status is set in every case except cancel or failure. Example: a maximum age of
     * 86,400,000 and a timestamp 25 hours old give a cacheAge of 90,000,000, which is larger, so
     * STALE is set and null returned. A timestamp in the future gives a negative age and also
     * counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMilliSecs) {

        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        try {
            // Taken before loading, so the time the load takes does not add to the cache age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || (playlistStore.state == Playlist.PlaylistStore.State.FAILED)) {
                return playlist;
            }

            long cacheAge = now - playlistStore.timestamp;
            if ((maxCacheAgeMilliSecs > 0) && ((cacheAge < 0) || (cacheAge > maxCacheAgeMilliSecs))) {
                setStatus(LoadStatus.STALE);
            } else {
                playlist = new Playlist(playlistStore, this);
                setStatus(LoadStatus.FRESH);
                // AudioService receives the playlist before the manager broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass, so a missing file gives
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a LoadStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {

        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PERSISTENT_STORAGE_FILE_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PERSISTENT_STORAGE_KEY_STATUS)) {
            status = LoadStatus.valueOf(preferences.getString(PERSISTENT_STORAGE_KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix shared by every action and broadcast string above, so receivers can match them
     * all by it.
     */
    public static String getIntentPrefix() {
        return PACKAGE + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A SAVING status is excluded because playlistStore then holds the save in progress, which
        // is left to finish; only a pending or running load is marked cancelled.
        if (status != LoadStatus.SAVING && playlistStore != null &&
                ((playlistStore.state == Playlist.PlaylistStore.State.PENDING) ||
                        (playlistStore.state == Playlist.PlaylistStore.State.RUNNING))) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (expander != null &&
                ((expander.state == Playlist.PlaylistExpander.State.PENDING) ||
                        (expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing to do without an intent.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
            // Defaults to one day
            long maxCacheAgeMilliSecs = intent.getLongExtra(EXTRA_NAME_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails at once; with a null filename the error broadcast
            // carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxCacheAgeMilliSecs);

                // Cancellation is checked after loading and wins over any result, so a playlist
                // loaded at the same time is dropped.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_NAME_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_NAME_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Made current before the broadcast, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    Audioplayer_1600541676_a795f54782_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_NAME_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(LoadStatus.EXPANDING);
            // Expands whichever playlist is current; with none there is nothing to expand and an
            // error is sent.
            Playlist playlistToBeExpanded = Audioplayer_1600541676_a795f54782_PlaylistManager.currentPlaylist;
            if (playlistToBeExpanded == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {

                // Kept so the error broadcasts below can name the playlist.
                String playlistId = playlistToBeExpanded.id;

                //Parse parameters
                int filesResId = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);
                // Each resource id defaults to 0, which names no resource, so getStringArray
                // throws; callers must send all four ids.
                int titlesResId = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
                // Saves only when asked and the filename is not empty; a missing filename still
                // passes this test and ends in ERROR_SAVING inside savePlaylist.
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, false);

                //Expand the playlist
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // tracks are being built; the title, id and other details come from the
                        // current playlist.
                        this.expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = playlistToBeExpanded.author;
                        expander.artwork = playlistToBeExpanded.artwork;
                        expander.description = playlistToBeExpanded.description;
                        expander.category = playlistToBeExpanded.category;
                        // The four arrays are read in parallel to build the tracks.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                //Broadcast the results
                if ((expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // Receives the expanded playlist, which becomes current just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the current one before the broadcast, as in
                    // the load path.
                    Audioplayer_1600541676_a795f54782_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_NAME_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(expandedIntent);
                    // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
                    // and then PLAYLIST_SAVED or an error.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(LoadStatus.SAVING);
            // Saves whatever playlist is current; when none exists savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(Audioplayer_1600541676_a795f54782_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_NAME_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
     * work the worker thread is already doing. The cancel intent is still passed on to super and
     * later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new store and puts it in playlistStore, so a later cancel or
     * onDestroy sees the save store; onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the status both in memory, for broadcasts, and in preferences, for the static checks
     * in other components.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(PERSISTENT_STORAGE_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_NAME_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PERSISTENT_STORAGE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the worker thread waits until the status is
                // stored before going on.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers know which step failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_NAME_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_NAME_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist has set a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // An expansion also counts as loading.
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // An expansion counts as saving too, since an expand request can end in a save.
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
}
