/*
 * Drives the playlist manager under Robolectric by calling onHandleIntent directly and recording
 * every result broadcast through a local receiver. setUp installs a one-track current playlist
 * before each test. handle then condenses one intent's broadcasts into a short string such as
 * "PLAYLIST_EXPANDED PLAYLIST_SAVED" or "ERROR ERROR_SAVING", which each test compares. The tests
 * cover load, expand, save and cancel, and the load status the manager persists and reads back.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking.Audioplayer_1600541676_a795f54782_PlaylistManager.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Hands each intent to the playlist manager as its worker thread would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver registered in setUp fills this in arrival order, and handle clears it first, so
     * it holds only one intent's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private Audioplayer_1600541676_a795f54782_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audioplayer_1600541676_a795f54782_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Only these five result actions are listened for, so every name handle reports comes from
        // this set.
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Every test starts from this current playlist: save writes it out, and expand must keep
        // its id and author.
        setCurrentPlaylist(playlist("barking"));
    }

    private static Playlist playlist(String id) {
        // Builds a one-track playlist from four parallel arrays of files, titles, descriptions and
        // types; author is set on the built object so tests can check that it survives save, load
        // and expand.
        Playlist playlist = new Playlist.PlaylistExpander(id, "Barking").addTracks(new String[] {"bark.mp3"}, new String[] {"Bark"}, new String[] {"One bark"}, new String[] {"ringtone"}).build();
        playlist.author = "Author";
        return playlist;
    }

    /** Handles the intent, then says which broadcasts it gave, by their last name, with the status of the last. */
    private String handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        AudioCacheServiceTest.idle();
        StringBuilder names = new StringBuilder();
        for (Intent broadcast : received) {
            // Keeps the text after the last dot of each action, so an action ending in
            // ".PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.append(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        // Only the last broadcast's status is appended; if the intent produced no broadcast,
        // get(-1) throws and the test fails.
        String status = received.get(received.size() - 1).getStringExtra(EXTRA_NAME_STATUS);
        return names.toString().trim() + (status != null ? " " + status : "");
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_NAME_FILENAME, filename);
    }

    private Intent load(String filename) {
        // Uses the manager's own factory so the intent carries its extras; tests may add more,
        // such as a maximum age.
        return createLoadIntent(app, filename);
    }

    @Test
    public void loadGivesThePlaylistAndMakesItCurrent() throws Exception {
        new Playlist.PlaylistStore(playlist("saved")).save(app, "saved.playlist");
        assertEquals("PLAYLIST_LOADED", handle(load("saved.playlist")));
        assertEquals("saved", received.get(0).getStringExtra(EXTRA_NAME_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("saved", current.id);
        assertEquals("Author", current.author);
        assertEquals("bark.mp3", current.tracks.get(0).file);
        // A load also reaches AudioService.playlist, which holds the very same track objects.
        assertSame(AudioService.playlist.tracks.get(0), current.tracks.get(0));
    }

    @Test
    public void expandAddsTheTrackArraysAndSaves() throws Exception {
        Intent expand = intent(ACTION_EXPAND, "expanded.playlist")
                .putExtra(EXTRA_NAME_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_NAME_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, true);
        // Saving after expanding sends a second broadcast, so both names appear in that order.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expand));
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        Resources resources = app.getResources();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "expanded.playlist");
        // Both the in-memory result and a fresh read of the saved file must keep the setUp id and
        // author and hold exactly the resource arrays' files and types in order; index 2 checks
        // that titles and descriptions line up.
        for (Playlist playlist : new Playlist[] {getCurrentPlaylist(), new Playlist(store, app)}) {
            assertEquals("barking", playlist.id);
            assertEquals("Author", playlist.author);
            List<String> files = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (Playlist.Track track : playlist.tracks) {
                files.add(track.file);
                types.add(track.type);
            }
            assertArrayEquals(resources.getStringArray(R.array.track_files), files.toArray());
            assertArrayEquals(resources.getStringArray(R.array.track_types), types.toArray());
            assertEquals(resources.getStringArray(R.array.track_titles)[2], playlist.tracks.get(2).title);
            assertEquals(resources.getStringArray(R.array.track_descriptions)[2], playlist.tracks.get(2).description);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() {
        assertEquals("PLAYLIST_SAVED", handle(intent(ACTION_SAVE, "current.playlist")));
        // An empty filename and a missing current playlist both end in the same ERROR_SAVING
        // status.
        assertEquals("ERROR ERROR_SAVING", handle(intent(ACTION_SAVE, "")));
        setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_SAVING", handle(intent(ACTION_SAVE, "current.playlist")));
    }

    @Test
    public void cancelEndsALaterLoadCancelled() throws Exception {
        new Playlist.PlaylistStore(playlist("saved")).save(app, "saved.playlist");
        // The cancel goes through onStartCommand rather than onHandleIntent, yet it still ends the
        // load that is handled afterward.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", handle(load("saved.playlist")));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(load("missing.playlist")));
        new Playlist.PlaylistStore(playlist("old")).save(app, "old.playlist");
        // Five milliseconds make the file older than the one-millisecond maximum age given below.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(load("old.playlist").putExtra(EXTRA_NAME_MAX_AGE_MILLISECS, 1L)));
        // An empty name gives an ERROR broadcast, whereas a missing file gives
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", handle(load("")));
    }

    @Test
    public void statusReadsWhatTheLastStepPersisted() {
        assertEquals(LoadStatus.UNKNOWN, readStatus(app));
        handle(load("missing.playlist"));
        assertEquals(LoadStatus.NOT_FOUND, readStatus(app));
        assertFalse(isLoading(app));

        // An expand without its array ids throws, and leaves EXPANDING stored.
        try {
            manager.onHandleIntent(new Intent(ACTION_EXPAND));
        } catch (Resources.NotFoundException expected) {
            // As the manager says it does
        }
        // A single stored EXPANDING status answers true to isExpanding, isLoading and isSaving
        // alike.
        assertTrue(isExpanding(app));
        assertTrue(isLoading(app));
        assertTrue(isSaving(app));
    }
}
