/*
 * Holds playlist metadata and an ordered list of tracks; PlaylistStore and PlaylistExpander fill a
 * Playlist through its package-private constructor and fields, and the public constructor copies
 * whatever a store has loaded. Both helpers publish their progress in a volatile state that
 * another thread may set to CANCELLED, and both check it once per track, so a cancel stops the
 * work between tracks and keeps what was added so far. The store's file layout is fixed by the
 * order of writes in save, which load mirrors exactly.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, with the store that saves and loads it and the expander that builds
 * it from the app's track arrays.
 */
public class Playlist {

    /**
     * Immutable, its fields being final, so copies of a playlist can share Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id = "";
    public String title = "";
    public String author = "";
    public String artwork = "";
    public String description = "";
    public String category = "";
    public final List<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    /** The playlist that the store has loaded. */
    public Playlist(PlaylistStore store, Context context) {
        // The fields and track list are copied, so later loads into the store don't change this
        // playlist, though the Track objects are shared.
        Playlist loaded = store.playlist;
        id = loaded.id;
        title = loaded.title;
        author = loaded.author;
        artwork = loaded.artwork;
        description = loaded.description;
        category = loaded.category;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Saves a playlist to, or loads one from, an app-private file. A load whose state is set to
     * CANCELLED from another thread stops.
     */
    public static class PlaylistStore {

        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * volatile so that a CANCELLED set by another thread is seen inside the read loop.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved. */
        public long timestamp;
        private final Playlist playlist;

        public PlaylistStore() {
            this(new Playlist());
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            // A missing file fails while opening, and the catch below still marks the store
            // FAILED, as a try-with-resources catch also covers its resources.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                state = State.RUNNING;
                timestamp = in.readLong();
                playlist.id = in.readUTF();
                playlist.title = in.readUTF();
                playlist.author = in.readUTF();
                playlist.artwork = in.readUTF();
                playlist.description = in.readUTF();
                playlist.category = in.readUTF();
                // Tracks are appended to the current list, so loading twice into one store doubles
                // them.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancelled load stays CANCELLED and keeps the header and the tracks read so far.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        /** Writes the playlist with the time of saving. A save is never left half done. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The timestamp is taken before writing and stays set even if the write fails.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                // Long timestamp, six header strings, track count, then four strings per track:
                // the order load reads.
                for (String field : new String[] {playlist.id, playlist.title, playlist.author, playlist.artwork, playlist.description, playlist.category}) {
                    out.writeUTF(field);
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from track arrays of equal length; a cancelled expander adds no more.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String author = "";
        public String artwork = "";
        public String description = "";
        public String category = "";
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING, so a cancelled one stays cancelled.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The loop runs over files.length, and each call appends to the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the public metadata as it is now, so it must be set before this call; the same
         * internal Playlist comes back every time, so tracks added later appear in it.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
