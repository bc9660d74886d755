/*
 * Holds one playlist entry as final fields: the source URI that keys the cache, the title shown on
 * its tile, and its description and track type.
 */
package com.nornevo.seasound;

/**
 * One track of a playlist: its file (a source URI) and what is shown of it.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
