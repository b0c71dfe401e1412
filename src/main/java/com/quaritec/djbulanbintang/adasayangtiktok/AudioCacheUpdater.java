/*
 * Marks one audio cache entry as downloaded and saves the cache file. It works on the registered
 * map when there is one, so the in-memory map and the file agree. It runs as a foreground
 * IntentService and reports SAVED or ERROR by local broadcast.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file, else a new map) and saves it, then broadcasts SAVED or ERROR with the
 * request's extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.quaritec.djbulanbintang.adasayangtiktok.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // With no saved file yet, it starts from an empty map of the default size.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setItemFlag creates the entry first, so getItem on the next line returns that entry
            // rather than the empty placeholder, which would lose the path.
            map.setItemFlag(key, true);
            map.getItem(key).filePath = intent.getStringExtra(EXTRA_PREFIX + "PATH");
            // On a registered map this also notifies that map's item listener.
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
