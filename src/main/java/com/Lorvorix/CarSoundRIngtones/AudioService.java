package com.Lorvorix.CarSoundRIngtones;

/**
 * Keeps the playlist the player plays from, as the playlist managers hand it on.
 */
final class AudioService {

    private static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
