package com.braviren.athanmadina;

/**
 * Stand-in for the app's audio player, which is not part of this code: only the two hooks that the
 * playlist manager calls. Each keeps the playlist it is handed as the player's playlist.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist value) {
        playlist= value;
    }

    static void onPlaylistExpanded(Playlist value) {
        playlist= value;
    }
}
