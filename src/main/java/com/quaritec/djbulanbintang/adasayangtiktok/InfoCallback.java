/*
 * Receives the details read for a track; the player's info callback implements it.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * Told of the details read from a cached track.
 */
public interface InfoCallback {

    void onTrackDetails(TrackDetails details);
}
