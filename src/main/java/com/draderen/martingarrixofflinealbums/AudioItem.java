/*
 * Serializable track record held in Playlist.tracks; PlaylistExpander builds each one from a
 * playlist's prefix, file name and suffix.
 */
package com.draderen.martingarrixofflinealbums;

import java.io.Serializable;

/**
 * One track of a playlist. Lists show it by its title.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    String title;
    String path;
    String description;
    String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }

    @Override
    public String toString() {
        // A null title gives null here.
        return title;
    }
}
