package com.Lorvorix.CarSoundRIngtones;

/**
 * Keeps the playlist the player plays from, as the playlist managers hand it on.
 */
final class AudioService {

    private static Playlist currentPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
