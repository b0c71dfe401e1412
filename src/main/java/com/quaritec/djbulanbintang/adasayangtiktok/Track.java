/*
 * Holds a fetched track's file path or URL for playback.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * A fetched track, ready to play: its file path or URL.
 */
public class Track {

    final String path;

    Track(String path) {
        this.path = path;
    }
}
