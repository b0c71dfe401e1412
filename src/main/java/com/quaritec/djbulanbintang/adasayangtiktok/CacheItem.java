/*
 * One URL's cache entry: its state, which starts READY, a downloaded flag, progress, and a file
 * path and temp path, both empty until set.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * One URL's entry in the audio cache.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheState state = CacheState.READY;
    boolean downloaded;
    int progress;
    String filePath = "";
    String tempPath = "";

    /**
     * The entry of a URL that the cache doesn't hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
