/*
 * Runs an Android service, both bound and started, that keeps an AudioCacheMap of audio URLs and
 * their local files. It starts the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services, and reports their outcomes to the app as local AudioCache
 * broadcasts. onCreate registers four inner receivers for those services' broadcasts; each
 * receiver updates item state in the current map and the pendingUrls set. They also lower the
 * foreground-notification count that enqueueDownload raises. A static registry maps cache
 * filenames to maps, so setCurrentFile can save one file's map and restore or load another's.
 * lastActivityMillis and lastSaveMillis decide whether a save is due when the count drops to zero
 * and in onDestroy.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service either through the binder returned by onBind, which wraps this
 * instance, or through onStartCommand actions; both paths end in the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Used both to receive the helper services' broadcasts and to send every AudioCache broadcast,
     * so it must be set in onCreate before any download or receiver runs.
     */
    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;

    /**
     * URLs whose download or updater result still has to release one count in activeDownloads. The
     * set is null whenever it is empty, because removePending drops it and addPending recreates
     * it.
     */
    private Set<String> pendingUrls;
    /**
     * Attached to every map this service creates or restores. It turns a map's delete result into
     * a DELETED broadcast, or into an ERROR broadcast naming the file that could not be removed.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public final void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Optional second receiver of item state changes; it is called after the STATUS_CHANGE
     * broadcast, and only when set.
     */
    private AudioCacheItemListener listener;
    /**
     * Every state change in the current map passes through here. The time stamp it sets makes
     * isSaveDue true until the next successful save, so any change, even a progress-free state
     * flip, is enough to schedule a save.
     */
    private AudioCacheItemListener itemListener = new AudioCacheItemListener() {
        @Override
        public final void onItemStateChanged(String url, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The state travels as its enum name, so receivers must compare it with CacheState
            // names rather than ordinals.
            intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.STATUS", cacheState.name());
            intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILE", url);
            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onItemStateChanged(url, cacheState);
            }
        }
    };
    /**
     * A map exists from construction. onCreate still replaces it if it is null or the shared EMPTY
     * map, and switchCache or mergeCache may later swap in a registered one.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file a loader is running for. startLoader skips a second request for the
     * same name, and loader CANCELLED, ERROR and FILE_NOT_FOUND broadcasts are acted on only when
     * they match it.
     */
    private String loadingFilename;
    /**
     * Cache file the current map belongs to; it stays empty until setCurrentFile is first called.
     * Downloads are tagged with it, so a result can later be matched to the map that was current
     * when it started.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save finishes. The saver receiver starts its loader after
     * SAVED, CANCELLED or ERROR, and startLoader clears it when it loads that name directly.
     */
    private String pendingFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress; startSaver ignores a request for the same name until the saver
     * receiver clears it.
     */
    private String savingFilename;
    /**
     * Compared with lastSaveMillis. For example, a state change at 5000 after a save at 4000 makes
     * a save due, and a SAVED broadcast at 6000 clears that until the next change.
     */
    private long lastActivityMillis;
    private long lastSaveMillis;
    /**
     * Number of outstanding foreground holds: raised once per enqueueDownload that passes the
     * pending check, lowered by releaseActive, and clamped so it does not go below zero.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder is created for each bind, each wrapping this same service instance.
        return new CacheBinder<>(this);
    }

    /**
     * Each call raises the count, and startForeground with the same notification id reposts the
     * single shared notification. Every call must be paired with one releaseActive, or the
     * notification stays up.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. VISIBILITY_SECRET hides the notification on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the map only when the field initializer left nothing usable; a map that is
        // already in place keeps its entries.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Without this listener, state changes would neither be broadcast nor stamp
        // lastActivityMillis, and saves would not be scheduled.
        this.cache.itemListener = itemListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters each one and nulls the field. The DEFAULT category is added because the
        // broadcasts carry it, and IntentFilter matching requires every category of an intent to
        // be present in the filter.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, intentFilter2);
                // Starts with no save in progress, so the first startSaver for any non-empty name
                // is not skipped.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, intentFilter3);
                // Starts with no load in progress, for the same reason as savingFilename above.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter();
            intentFilter4.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    /**
     * Returns false for a null URL or an empty set instead of throwing, because pendingUrls is
     * null whenever nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Records a finished download in a cache file other than the current one. It does nothing
     * unless all three strings are non-empty. The download broadcast's extras are copied first, so
     * AUTOPLAY and its intent travel along, and the three explicit puts afterwards override any
     * extras with the same names.
     */
    private void startUpdater(String cacheFilename, String url, String path, Intent intent) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.KEY", url);
            updaterIntent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.PATH", path);
            // Started as a foreground service, while loaders use plain startService.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Process-wide registry from cache filename to map. It is shared by every instance of this
     * service and created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry, so registerCache("a", null)
     * after registerCache("a", m) leaves getCache("a") returning null.
     */
    public static void registerCache(String str, AudioCacheMap audioCacheMap) {
        if (str != null && str.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(str, audioCacheMap);
                } else {
                    cacheMaps.remove(str);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered, so callers must
     * handle null.
     */
    public static AudioCacheMap getCache(String str) {
        if (str == null || str.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(str);
    }

    /**
     * Writes a "notfound_" flag for the name in the private "AudioCacheService" preferences.
     * loadIfNotMissing then skips that name for good, because nothing in this class clears the
     * flag. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skipped for an empty name, a null map, or a name whose save is already running. The map is
     * registered under the name before the saver starts, since the intent carries only the
     * filename.
     */
    private void startSaver(String filenameToSave, AudioCacheMap cacheToSave) {
        if (filenameToSave != null && filenameToSave.length() > 0 && cacheToSave != null && !filenameToSave.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filenameToSave, cacheToSave);
            intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME", filenameToSave);
            this.savingFilename = filenameToSave;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeated request for the name already loading is dropped. Loading a name that was queued
     * in pendingFilename removes it from the queue, so the saver receiver does not load it a
     * second time.
     */
    final void startLoader(String str) {
        if (str != null && str.length() > 0 && !str.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME", str);
            this.loadingFilename = str;
            startService(intent);
            if (str.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Takes the text after the last '/'; a backslash is looked for only when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", "name" is returned whole,
     * "dir/" gives "", and null gives "".
     */
    static String baseName(String str) {
        int i;
        if (str == null) {
            return "";
        }
        int lastIndexOf = str.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = str.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            i = lastIndexOf + 1;
        } else {
            i = 0;
        }
        return str.substring(i);
    }

    /**
     * With no map registered under the name, an empty map is registered and a loader is started.
     * When LOADED later arrives for the current file, the receiver calls this again with merge
     * true. The map then registered under the name takes over, first absorbing the entries of the
     * map in use if it is a different object.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap restored = getCache(filename);
        if (restored == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), mapListener);
            this.cache.itemListener = itemListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        } else {
            // A restored map may still carry listeners from an earlier service instance or have
            // none, so both are reattached before it becomes current.
            restored.deleteListener = mapListener;
            restored.itemListener = itemListener;
            if (merge && this.cache != null && restored != this.cache) {
                restored.mergeFrom(this.cache);
            }
            this.cache = restored;
        }
        this.currentFilename = filename;
    }

    /**
     * Folds another cache file into the current one. The loaded map absorbs the current map's
     * entries, becomes current, and is registered under currentFilename. The other file is then
     * deleted, marked not found, and dropped from the registry, so it is merged at most once.
     * Returns false, changing nothing, for an empty name, the current name, or an unregistered
     * name.
     */
    private boolean mergeCache(String restoredFilename) {
        if (restoredFilename != null && restoredFilename.length() > 0 && !restoredFilename.equals(this.currentFilename)) {
            AudioCacheMap restored = getCache(restoredFilename);
            if (restored != null) {
                restored.deleteListener = mapListener;
                restored.itemListener = itemListener;
                if (restored != this.cache && this.cache != null) {
                    restored.mergeFrom(this.cache);
                }
                this.cache = restored;
                registerCache(this.currentFilename, this.cache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File fileStreamPath = getFileStreamPath(restoredFilename);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        // The result of removing the merged cache file is ignored.
                        @Override
                        public final void onDeleteComplete(boolean b) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Marks the name so a later loadIfNotMissing does not try to merge it again, even
                // if the async delete fails.
                markNotFound(this, restoredFilename);
                if (restoredFilename != null && restoredFilename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(restoredFilename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map under the current name only when a state change is newer than the last
     * successful save.
     */
    private void saveIfChanged() {
        if (isSaveDue()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Saves without checking isSaveDue; startSaver still drops empty names and a name whose save
     * is already running.
     */
    private void startSave(String str) {
        startSaver(str, this.cache);
    }

    /**
     * Sent once a cache file has been loaded or merged into the current map; the FILENAME extra
     * names the file that was loaded.
     */
    final void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME", str);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI", url);
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH", path);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when an entry is cached and its file still exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI", url);
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH", path);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI", url);
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH", path);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME", str);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which
     * item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILE", "");
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILE", url);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Only a SAVED broadcast moves lastSaveMillis, so a cancelled or failed save leaves a save
     * still due.
     */
    private boolean isSaveDue() {
        return this.lastActivityMillis > this.lastSaveMillis;
    }

    /**
     * The builder is built once and reused, so any text or progress set on it stays until it is
     * overwritten. enqueueDownload resets the text to "", and the PROGRESS handler sets the file
     * name and bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Dropping the set when it becomes empty keeps isPending's null check the only empty test
     * needed.
     */
    private void removePending(String str) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(str);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    /**
     * For example, with two downloads running the count goes from 2 to 1 and the notification
     * stays. The second release takes it to 0, starts a save if one is due, and leaves the
     * foreground state, removing the notification. A release at 0 is clamped back to 0.
     */
    private void releaseActive() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING broadcast for a URL already pending leaves the
     * set unchanged.
     */
    private void addPending(String str) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(str);
    }

    /**
     * Receivers are unregistered first so no late broadcast touches the map. Then a final save
     * runs if one is due, and the listeners are detached because the map may still be held in the
     * static registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cache != null) {
            this.cache.deleteListener = null;
            this.cache.itemListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Plain download: existing cached files are reused, autoplay is off, and there is no
     * completion intent.
     */
    public final boolean startDownload(String str) {
        return enqueueDownload(str, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when there is no map, the URL is empty, or the
     * device is offline. On true from a started download, the URL stays pending until a
     * DOWNLOADED, CANCELLED or ERROR broadcast, or an updater result, removes it.
     */
    public final boolean enqueueDownload(String str, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(str)) {
            return true;
        }
        // This runs after the duplicate check but before the argument, cache and network checks,
        // so a repeated URL never adds to the count; each early return below releases it again.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (this.cache == null || str == null || str.length() <= 0) {
            releaseActive();
            return false;
        }
        // With overwrite false, an entry whose file still exists is reported as already in the
        // cache. If the file has vanished, the code falls through and downloads it again.
        if (!overwrite && this.cache.isCached(str)) {
            String filePath = this.cache.getFilePath(str);
            if (new File(filePath).exists()) {
                this.cache.setItemState(str, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(str, filePath);
                releaseActive();
                return true;
            }
        }
        // Checked before any state change, so an offline request leaves the item's state
        // untouched.
        if (!NetworkUtils.isConnected()) {
            releaseActive();
            return false;
        }
        // QUEUED is set before the downloader starts, so cancelDownload can already cancel it.
        // mkdirs makes sure the target directory exists.
        this.cache.setItemState(str, CacheItem.CacheState.QUEUED);
        new File(this.cache.getCacheDirectory()).mkdirs();
        // The temp path is stored on the item; TO_PATH, set below, is the final path the
        // downloader writes to.
        String tempPath = this.cache.getTempPath(str);
        this.cache.setTempPath(str, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI", str);
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH", this.cache.getFilePath(str));
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY", autoplay);
        // Tags the request with the file that is current now. If the user switches files before
        // the download finishes, the receiver sees the mismatch and routes the result through
        // startUpdater.
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.OVERWRITE", false);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("text/html");
        intent.putStringArrayListExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        startService(intent);
        // Added only after the downloader has started, so the early returns above never leave a
        // URL pending.
        addPending(str);
        return true;
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent after killing it. START and SET_ITEM only keep the service started, and unknown
     * actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
            // A save or load request without a file name falls back to the current file; if there
            // is none, the empty name makes startSaver or startLoader do nothing.
            if ((stringExtra == null || stringExtra.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                stringExtra = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isSaveDue is true; without it, the
            // save always runs.
            if (!intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.ONLY_IF_CHANGED", false) || isSaveDue()) {
                startSave(stringExtra);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.action.LOAD_CACHE")) {
            String stringExtra = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
            if ((stringExtra == null || stringExtra.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                stringExtra = this.currentFilename;
            }
            startLoader(stringExtra);
            return START_NOT_STICKY;
        } else if (action.equals("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.action.DOWNLOAD")) {
                enqueueDownload(intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI"), intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.OVERWRITE", false), intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY", false), intent.getParcelableExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            } else if (!action.equals("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                deleteCache(intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * Returns false when there is no map, the URL is empty, the device is offline, or the URL is
     * not cached. An existing file is deleted asynchronously: success clears the downloaded flag,
     * sets READY and broadcasts DELETED, while failure broadcasts an error. A file already missing
     * is unflagged at once without a broadcast. Returns true even when the stored path is empty.
     */
    public final boolean deleteCache(final String str) {
        if (this.cache == null || str == null || str.length() <= 0 || !NetworkUtils.isConnected() || !this.cache.isCached(str)) {
            return false;
        }
        final String filePath = this.cache.getFilePath(str);
        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleteComplete(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cache.setItemFlag(str, false);
                            AudioCacheService.this.cache.setItemState(str, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(str, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }).execute(new String[]{filePath});
            } else {
                this.cache.setItemFlag(str, false);
                this.cache.setItemState(str, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The count is not released here; that happens
     * when FileDownloader's CANCELLED broadcast reaches the receiver.
     */
    public final void cancelDownload(String str) {
        if (this.cache != null && str != null && str.length() > 0) {
            CacheItem.CacheState itemState = this.cache.getItemState(str);
            if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI", str);
                intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * These accessors and setters forward to the current map. After onDestroy nulls it, they
     * return false, "" or an empty item, or do nothing.
     */
    public final boolean isDownloaded(String str) {
        if (this.cache != null) {
            return this.cache.isDownloaded(str);
        }
        return false;
    }

    public final boolean isCached(String str) {
        if (this.cache != null) {
            return this.cache.isCached(str);
        }
        return false;
    }

    public final String getFilePath(String str) {
        if (this.cache != null) {
            return this.cache.getFilePath(str);
        }
        return "";
    }

    public final String getFileName(String str) {
        if (this.cache != null) {
            return this.cache.getFileName(str);
        }
        return "";
    }

    public final CacheItem getItem(String str) {
        if (this.cache != null) {
            return this.cache.getItem(str);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    public final void setItemProgress(String str, int progress) {
        if (this.cache != null) {
            this.cache.setItemProgress(str, progress);
        }
    }

    public final void setItemProgressState(String str, int progress, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setItemProgressState(str, progress, cacheState);
        }
    }

    public final void setItemState(String str, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setItemState(str, cacheState);
        }
    }

    public final void setItemFlag(String str, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setItemFlag(str, downloaded);
        }
    }

    /**
     * An empty name is ignored, and the current name is a no-op. With no current file yet, entries
     * gathered before any file was chosen are merged into the new file's map. Otherwise the old
     * map is registered and saved under its own name, then the service switches without merging,
     * so the two files stay separate.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(this.currentFilename, this.cache);
                startSave(this.currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Starts a loader in MERGE_AND_DELETE mode for a file that is neither current nor marked not
     * found. LOADED then goes to mergeCache, and FILE_NOT_FOUND marks the name. loadingFilename is
     * not set, so this load does not block startLoader for the same name.
     */
    public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME", filename);
                intent.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A download result applies to the current map when its AUDIO_CACHE_FILENAME equals
     * currentFilename. Otherwise it is applied only if the current map already marks the URL
     * downloaded, and DOWNLOADED also goes to the updater for the tagged file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean counted = true;
            boolean forCurrentFile;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename == null || !cacheFilename.equals(AudioCacheService.this.currentFilename)) {
                forCurrentFile = false;
            } else {
                forCurrentFile = true;
            }
            if ("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI");
                // Marks the item DOWNLOADING and pending, then relays the event as an AudioCache
                // DOWNLOADING broadcast with the same URI and path.
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isDownloaded(url))) {
                    String path = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH");
                    AudioCacheService.this.cache.setItemState(url, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(url);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI", url);
                    broadcast.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cache.isDownloaded(url)) {
                        String path = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH");
                        AudioCacheService.this.cache.setItemFlag(url, true);
                        AudioCacheService.this.cache.setItemState(url, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent is fired only after the item is flagged downloaded;
                        // a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Releases only downloads this service counted: those for the current
                        // file, or ones still pending. For example, a result for another file that
                        // is not pending updates state but leaves activeDownloads alone.
                        if (!forCurrentFile && !AudioCacheService.this.isPending(url)) {
                            counted = false;
                        }
                        AudioCacheService.this.removePending(url);
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        if (counted) {
                            AudioCacheService.this.releaseActive();
                        }
                    }
                    // Results tagged with another cache file are also recorded there through
                    // AudioCacheUpdater, even when the current map did not handle them. If the URL
                    // was released above, the updater's SAVED later only repeats the DOWNLOADED
                    // broadcast.
                    if (!forCurrentFile) {
                        AudioCacheService.this.startUpdater(cacheFilename, url, intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH"), intent);
                    }
                }
                // DOWNLOADED ends handling here; the other branches fall through, but an intent
                // carries only one action, so at most one of them matches.
                return;
            }
            if ("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isDownloaded(url))) {
                    long progressBytes = intent.getLongExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.TO_PATH");
                    // Reuses the shared builder, so the notification shows the file's base name
                    // and a bar. For example, 512000 of 1024000 bytes shows half full.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(path != null ? AudioCacheService.baseName(path) : "").setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isDownloaded(url))) {
                    AudioCacheService.this.cache.setItemState(url, CacheItem.CacheState.CANCELLED);
                    // Like DOWNLOADED, only counted downloads release the foreground count; an
                    // uncounted one just becomes CANCELLED.
                    if (forCurrentFile || AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removePending(url);
                        AudioCacheService.this.releaseActive();
                    }
                }
            }
            if ("com.quaritec.djbulanbintang.adasayangtiktok.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.isDownloaded(url))) {
                    AudioCacheService.this.cache.setItemState(url, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.ERROR_MESSAGE");
                    // Without a message, the generic error with an empty FILE extra is sent; with
                    // one, the message and URL are relayed.
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILE", url);
                        AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                    }
                    if (forCurrentFile || AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removePending(url);
                        AudioCacheService.this.releaseActive();
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the save currently running, matched by savingFilename. SAVED
     * stamps lastSaveMillis, making isSaveDue false until the next change. All three outcomes
     * clear savingFilename and then start any load queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveMillis = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Merge loads go to mergeCache and stamp activity only when the merge happened, so the merged
     * entries are saved later. Normal loads are applied only when the name is still current, and
     * results for a file the user has since left are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.MERGE_AND_DELETE", false)) {
                    if (AudioCacheService.this.mergeCache(filename)) {
                        AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                    AudioCacheService.this.switchCache(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    AudioCacheService.this.lastActivityMillis = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
                if (intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.FILENAME");
                if (!intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the outcome of recording a download in a non-current cache file. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR release the foreground
     * count only if the URL is still pending, so a URL already released by the downloader receiver
     * is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.PATH");
                    if (intent.getBooleanExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(url)) {
                        AudioCacheService.this.removePending(url);
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        AudioCacheService.this.releaseActive();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(url, path);
                }
            } else if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.KEY");
                if (url != null && url.length() > 0 && AudioCacheService.this.isPending(url)) {
                    AudioCacheService.this.removePending(url);
                    AudioCacheService.this.releaseActive();
                }
            } else if ("com.quaritec.djbulanbintang.adasayangtiktok.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.quaritec.djbulanbintang.adasayangtiktok.extra.KEY");
                if (url != null && url.length() > 0 && AudioCacheService.this.isPending(url)) {
                    AudioCacheService.this.removePending(url);
                    AudioCacheService.this.releaseActive();
                }
            }
        }
    }
}
