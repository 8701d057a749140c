package com.Lorvorix.CarSoundRIngtones;

/**
 * The tags of one audio file; a tag the file lacks is empty.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
