/*
 * Keeps the URL-to-CacheItem table behind the audio cache, with the map object's own lock guarding
 * every access to the table. Entries are created on first write by item(), which also picks the
 * file path, while getItem only reads and falls back to an empty item. State setters change the
 * entry under the lock and notify the itemListener outside it. read, write and mergeFrom move
 * whole tables between the text file and other maps.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL to CacheItem, holding at most its capacity. Past it the oldest entry is
 * dropped, its file deleted and the delete reported to the deleteListener.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {

        void onDeleteResult(String url, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and copied into a local before use, so another thread can
     * replace them without taking the lock.
     */
    volatile AudioCacheItemListener itemListener;
    volatile CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order is used, so the eldest entry is the one added first; putting an existing
        // URL again neither moves it nor evicts anything.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called only after a new URL is inserted, under whatever lock the caller holds;
                // with capacity 2, adding a third URL evicts the first one added.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                // A file that is already gone counts as deleted.
                boolean deleted = file.delete() || !file.exists();
                CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(eldest.getKey(), eldest.getValue().filePath, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        // This map has no delete listener, so entries evicted while reading more than
        // defaultCacheSize() lines are not reported to anyone.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so a line that ends in an empty temp
                // path still splits into six fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) {
                    throw new IOException("Not an audio cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
                item.tempPath = fields[5];
                map.items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes a line an entry: URL, state, downloaded flag, progress, file path and temp path,
     * separated by tabs.
     */
    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // read accepts these lines back only if no value contains a tab or a line break.
            writer.write(entry.getKey() + "\t" + item.state + "\t" + item.downloaded + "\t" + item.progress
                    + "\t" + item.filePath + "\t" + item.tempPath + "\n");
        }
        // The stream is flushed but not closed, because it belongs to the caller, whose
        // try-with-resources closes it.
        writer.flush();
    }

    /**
     * The other map's entries are added, replacing this map's entries for the same URLs.
     */
    void mergeFrom(AudioCacheMap other) {
        // The copy is taken under other's lock and applied under this one, so the two locks are
        // never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            this.items.putAll(copy);
        }
    }

    /**
     * The entry for the URL, made when missing, with its file in the cache directory.
     */
    private CacheItem item(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem();
            // The hex hash prefix keeps apart URLs that share a base name; any character other
            // than a letter, digit, underscore, dot or hyphen becomes an underscore, so "a
            // b(1).mp3" becomes "a_b_1_.mp3".
            item.filePath = getCacheDirectory() + File.separator + Integer.toHexString(url.hashCode()) + "_"
                    + AudioCacheService.baseName(url).replaceAll("[^\\w.-]", "_");
            // When the map is full, this put can evict the eldest entry.
            this.items.put(url, item);
        }
        return item;
    }

    synchronized boolean isCached(String url) {
        return this.items.containsKey(url);
    }

    synchronized boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    String getFileName(String url) {
        return AudioCacheService.baseName(getFilePath(url));
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        // An unknown URL gets CacheItem.empty() and is not added to the map, unlike item().
        return item != null ? item : CacheItem.empty();
    }

    String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * Where a download of the URL is written before it is complete.
     */
    String getTempPath(String url) {
        return getFilePath(url) + FileDownloader.TEMP_SUFFIX;
    }

    synchronized void setTempPath(String url, String path) {
        item(url).tempPath = path;
    }

    synchronized CacheItem.CacheState getItemState(String url) {
        return getItem(url).state;
    }

    void setItemState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            item(url).state = state;
        }
        // The listener is called after the lock is released, so it can call back into this map.
        stateChanged(url, state);
    }

    synchronized void setItemFlag(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    synchronized void setItemProgress(String url, int progress) {
        item(url).progress = progress;
    }

    void setItemProgressState(String url, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(url);
            item.progress = progress;
            item.state = state;
        }
        stateChanged(url, state);
    }

    private void stateChanged(String url, CacheItem.CacheState state) {
        AudioCacheItemListener listener = this.itemListener;
        if (listener != null) {
            listener.onItemStateChanged(url, state);
        }
    }
}
