package com.Lorvorix.CarSoundRIngtones;

/**
 * One track of a playlist: its title, the location of its file, a description and its type.
 */
public class AudioItem {

    public final String title;
    public final String location;
    public final String description;
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
