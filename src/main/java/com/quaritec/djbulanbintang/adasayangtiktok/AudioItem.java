/*
 * Immutable description of one playlist track; url is the key the activity uses to look the track
 * up in the audio cache.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * One track of a playlist.
 */
public class AudioItem {

    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
