/*
 * Persists a registered audio cache map to app-private storage from an IntentService that runs in
 * the foreground, and reports the result by local broadcast with the request's extras. The
 * foreground notification starts in onCreate, before any request is handled. AudioCacheUpdater
 * also calls save directly to write its own map.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that file, then broadcasts SAVED or ERROR with
 * the request's extras. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service that was started in the foreground.
     */
    static void showSavingNotification(Service service) {
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file with that name, and try-with-resources closes the
        // stream that write leaves open.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started here, so the service stays in the foreground for its whole queue of requests.
        showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A filename with no registered map reports ERROR without touching the file.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
