/*
 * Groups the callbacks told of work done for a track; the player's fetch callback reacts only to
 * warning codes -3 and -1.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * Callbacks of the work done for a track of the playlist.
 */
public interface ItemCallbacks {

    /**
     * Told of the fetched track, or of a warning with its code (-1: offline, -3: the download
     * failed).
     */
    interface FetchCallback {

        void onTrackResult(Track track);

        void onTrackWarning(String message, int code);
    }
}
