/*
 * Holds the latest playlist from either callback in one static field; whichever call came last
 * wins.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands it.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
