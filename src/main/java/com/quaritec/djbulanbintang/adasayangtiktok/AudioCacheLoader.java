/*
 * Loads a saved audio cache from app-private storage on the IntentService's worker thread and
 * hands the parsed map to AudioCacheService.registerCache. The outcome is always broadcast
 * locally, so a receiver learns of a missing file or a parse failure as well as a success.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads cache file FILENAME into a new map and registers it with AudioCacheService, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
        String result = "LOADED";
        // A missing file is not treated as an error: nothing is registered and FILE_NOT_FOUND is
        // reported.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Copying the request's extras back lets a receiver tell which FILENAME the result belongs
        // to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
