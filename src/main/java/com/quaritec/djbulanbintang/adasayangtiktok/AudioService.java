/*
 * Plays one track at a time through a single MediaPlayer in response to PLAY intents. It also
 * keeps the current playlist in a static field that the playlist callbacks overwrite.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track that the activity hands it, and keeps the playlist that the playlist managers
 * last loaded or expanded.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.quaritec.djbulanbintang.adasayangtiktok.AudioService.action.PLAY";
    static final String EXTRA_TRACK = "com.quaritec.djbulanbintang.adasayangtiktok.extra.TRACK";

    /**
     * Static and volatile, so a callback on another thread can publish a playlist and readers see
     * it without locking.
     */
    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: the service returns no binder.
        return null;
    }

    /**
     * PLAY with the TRACK extra (a file path or URL) stops what is playing and plays that track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (this.player == null) {
                this.player = new MediaPlayer();
            } else {
                // reset returns the player to its idle state, which setDataSource requires.
                this.player.reset();
            }
            try {
                this.player.setDataSource(intent.getStringExtra(EXTRA_TRACK));
                // prepare blocks the main thread until the source is ready to play.
                this.player.prepare();
                this.player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // Reset after a failure so the next PLAY starts from the idle state.
                this.player.reset();
            }
        }
        // The service is not restarted after being killed, so the track has to be played again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        super.onDestroy();
    }
}
