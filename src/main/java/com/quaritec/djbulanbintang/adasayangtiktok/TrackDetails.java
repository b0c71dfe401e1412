/*
 * Holds the artist, album and genre read from a cached track; the info callback copies them.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * The tags read from a cached track; empty where the file has none.
 */
public class TrackDetails {

    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
