/*
 * Receives each entry's new state from AudioCacheMap, which calls it after releasing its lock.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * Told of every state change of an audio cache entry.
 */
public interface AudioCacheItemListener {

    void onItemStateChanged(String url, CacheItem.CacheState state);
}
