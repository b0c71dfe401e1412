/*
 * Lists the per-URL operations a client bound to the audio cache service can call: starting,
 * queueing and cancelling downloads, and reading or setting an entry's path, state, progress and
 * downloaded flag.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.PendingIntent;

/**
 * The calls a client bound to AudioCacheService makes.
 */
public interface AudioCacheApi {

    /**
     * The activity takes false to mean the download could not start and shows its offline warning.
     */
    boolean startDownload(String url);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String url);

    void cancelDownload(String url);

    boolean isDownloaded(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    String getFileName(String url);

    CacheItem getItem(String url);

    String getCacheDirectory();

    void setItemProgress(String url, int progress);

    void setItemProgressState(String url, int progress, CacheItem.CacheState state);

    void setItemState(String url, CacheItem.CacheState state);

    void setItemFlag(String url, boolean downloaded);

    void setCurrentFile(String filename);

    void loadIfNotMissing(String filename);
}
