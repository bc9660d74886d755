/*
 * Immutable holder of a track file's artist, album and genre tags, as passed to
 * TrackInfoListener.onTrackInfo.
 */
package com.nornevo.seasound;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
