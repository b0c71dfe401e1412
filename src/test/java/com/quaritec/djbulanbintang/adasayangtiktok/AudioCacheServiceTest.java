/*
 * Runs the audio cache service under Robolectric against a local server from Harness that serves
 * SONG and counts requests. Each test creates and binds a fresh service, records its broadcasts,
 * and drives it through onStartCommand and the bound API. The tests then check broadcast order,
 * files on disk and the cache entries. They cover downloads, cancels, deletes, saving and loading
 * the cache file, switching and merging cache files, and a full map dropping its oldest entry.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import static com.quaritec.djbulanbintang.adasayangtiktok.Harness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.quaritec.djbulanbintang.adasayangtiktok.";
    /**
     * Starts with ID3 so it looks like an mp3 to a sniffer; the download test compares the saved
     * file with these bytes.
     */
    private static final byte[] SONG = "ID3 not really an mp3, but the bytes the server sends".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted by the server, so a test can prove that a cached URL made no second request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi api;
    private List<Intent> got;

    @Before
    public void startCacheService() throws Exception {
        Harness.reset();
        server = Harness.serve(SONG, requests);
        // Only these broadcasts are recorded, so PROGRESS never appears in actions() and the order
        // checks stay stable.
        got = Harness.record(broadcast("DOWNLOADING"), broadcast("DOWNLOADED"), broadcast("ALREADY_IN_CACHE"),
                broadcast("DELETED"), broadcast("SAVED"), broadcast("LOADED"), broadcast("ERROR"));
        bind();
    }

    /** Creates the service as the app's first bind does, and binds to it. */
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Harness.held.put(AudioCacheService.class.getName(), controller.get());
        // onBind returns a CacheBinder whose service is the API the tests call directly.
        api = (AudioCacheApi) ((CacheBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private static String broadcast(String name) {
        return PREFIX + "AudioCache.broadcast." + name;
    }

    private void start(String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1, without going through the framework's
        // service start.
        controller.get().onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : got) {
            // Strips the broadcast prefix: "...AudioCache.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(intent.getAction().substring(broadcast("").length()));
        }
        return actions;
    }

    private String download(String url) {
        start("DOWNLOAD", "FROM_URI", url);
        // Returns the path from the DOWNLOADED reply, where the service copies the request extras
        // along with TO_PATH.
        return Harness.await(got, broadcast("DOWNLOADED")).getStringExtra(PREFIX + "extra.TO_PATH");
    }

    @Test
    public void downloadStoresTheServedBytesAndSendsTheAutoplayIntent() throws Exception {
        String url = server + "/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.get().onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        String path = Harness.await(got, broadcast("DOWNLOADED")).getStringExtra(PREFIX + "extra.TO_PATH");

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isDownloaded(url));
        assertEquals(path, api.getFilePath(url));
        assertEquals(new File(path).getName(), api.getFileName(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, api.getItem(url).state);
        // The autoplay pending intent is expected to be the first broadcast sent to the
        // application.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedUrlIsNotFetchedAgain() {
        String url = server + "/again.mp3";
        String path = download(url);
        assertTrue(api.startDownload(url));
        assertEquals(path, Harness.await(got, broadcast("ALREADY_IN_CACHE")).getStringExtra(PREFIX + "extra.TO_PATH"));
        // One request in total: the second startDownload is answered from the cache with
        // ALREADY_IN_CACHE.
        assertEquals(1, requests.get());
        // Neither this nor a refused URL leaves the download notification up.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // An empty URL is refused with false and never starts a download.
        assertFalse(api.startDownload(""));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aPageOrAMissingFileEndsInError() {
        for (String url : new String[]{server + "/page.html", server + "/missing.mp3"}) {
            assertTrue(api.startDownload(url));
            await(() -> api.getItem(url).state == CacheItem.CacheState.ERROR);
            assertFalse(api.isDownloaded(url));
            // Neither the final file nor its ".part" file may survive a failed download.
            assertFalse(new File(api.getFilePath(url)).exists());
            assertFalse(new File(api.getFilePath(url) + ".part").exists());
        }
        // Each of the two URLs must send exactly one ERROR.
        assertEquals(2, actions().stream().filter("ERROR"::equals).count());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = server + "/slow.mp3";
        api.startDownload(url);
        // Waiting for DOWNLOADING makes the cancel land on a running download rather than a queued
        // one.
        Harness.await(got, broadcast("DOWNLOADING"));
        api.cancelDownload(url);
        await(() -> api.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(api.isDownloaded(url));
        assertFalse(new File(api.getFilePath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = server + "/delete.mp3";
        String path = download(url);
        start("DELETE", "FROM_URI", url);
        assertEquals(path, Harness.await(got, broadcast("DELETED")).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(url));
        // A delete removes the file but keeps the URL's entry, so it stays cached while no longer
        // downloaded.
        assertTrue(api.isCached(url));
    }

    @Test
    public void aSavedCacheLoadsBackWithItsEntries() {
        api.setItemFlag("https://example.com/a.mp3", true);
        api.setItemProgressState("https://example.com/a.mp3", 100, CacheItem.CacheState.DOWNLOADED);
        api.setItemProgressState("https://example.com/b.mp3", 40, CacheItem.CacheState.CANCELLED);
        start("SAVE_CACHE", "FILENAME", "entries.cache");
        assertEquals("entries.cache", Harness.await(got, broadcast("SAVED")).getStringExtra(PREFIX + "extra.FILENAME"));

        // The app starts again: a new service and an empty registry.
        controller.destroy();
        // Clears the registry's entry for the file, as at a fresh start, so the load must come
        // from disk.
        AudioCacheService.registerCache("entries.cache", null);
        bind();
        // The new service starts empty; the entries return only once setCurrentFile loads the
        // file.
        assertFalse(api.isCached("https://example.com/a.mp3"));
        api.setCurrentFile("entries.cache");
        assertEquals("entries.cache", Harness.await(got, broadcast("LOADED")).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(api.isDownloaded("https://example.com/a.mp3"));
        assertEquals(100, api.getItem("https://example.com/a.mp3").progress);
        assertFalse(api.isDownloaded("https://example.com/b.mp3"));
        assertEquals(CacheItem.CacheState.CANCELLED, api.getItem("https://example.com/b.mp3").state);
        assertEquals(40, api.getItem("https://example.com/b.mp3").progress);

        got.clear();
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        Harness.await(got, broadcast("ERROR"));
        // A missing cache file sends ERROR and never LOADED.
        assertNull(Harness.find(got, broadcast("LOADED")));
    }

    @Test
    public void switchingFilesSavesTheFirstAndASideFileIsMergedOnce() {
        api.setCurrentFile("first.cache");
        // first.cache doesn't exist yet, so making it current sends ERROR.
        Harness.await(got, broadcast("ERROR"));
        api.setItemFlag("https://example.com/a.mp3", true);
        api.setCurrentFile("second.cache");
        await(() -> app.getFileStreamPath("first.cache").exists() && Harness.find(got, broadcast("SAVED")) != null);
        // Switching saves first.cache and leaves the new current file empty.
        assertFalse(api.isCached("https://example.com/a.mp3"));

        api.setItemFlag("https://example.com/b.mp3", true);
        api.loadIfNotMissing("first.cache");
        assertEquals("first.cache", Harness.await(got, broadcast("LOADED")).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(api.isDownloaded("https://example.com/a.mp3"));
        // Loading first.cache merges its entries into the current ones, keeping b, which was set
        // before the load.
        assertTrue(api.isDownloaded("https://example.com/b.mp3"));
        assertTrue(AudioCacheService.getCache("second.cache").isDownloaded("https://example.com/a.mp3"));
        // The side file is deleted once merged, so a second loadIfNotMissing finds nothing and
        // starts no service.
        await(() -> !app.getFileStreamPath("first.cache").exists());

        api.loadIfNotMissing("first.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        api.setCurrentFile("one.cache");
        Harness.await(got, broadcast("ERROR"));
        String url = server + "/other.mp3";
        api.startDownload(url);
        api.setCurrentFile("two.cache");
        Intent downloaded = Harness.await(got, broadcast("DOWNLOADED"));
        assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(AudioCacheService.getCache("one.cache").isDownloaded(url));
        // The finished download is recorded in the cache file current when it started, not in the
        // one current now.
        assertFalse(api.isDownloaded(url));
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("one.cache").toPath()));
        // The saved file is tab-separated, starting with the URL, its state and its downloaded
        // flag.
        assertTrue(saved, saved.startsWith(url + "\tDOWNLOADED\ttrue\t"));
    }

    @Test
    public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        List<String> deletes = new ArrayList<>();
        // A map holding two entries, whose eviction callback records each dropped URL with whether
        // its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> deletes.add(url + " " + deleted));
        map.setItemFlag("https://example.com/1.mp3", true);
        File oldest = new File(map.getFilePath("https://example.com/1.mp3"));
        oldest.getParentFile().mkdirs();
        assertTrue(oldest.createNewFile());
        map.setItemFlag("https://example.com/2.mp3", true);
        map.setItemFlag("https://example.com/3.mp3", true);
        // Adding the third entry drops the first, the oldest, deletes its file and reports true.
        assertEquals(List.of("https://example.com/1.mp3 true"), deletes);
        assertFalse(oldest.exists());
        assertFalse(map.isCached("https://example.com/1.mp3"));
        assertTrue(map.isCached("https://example.com/2.mp3") && map.isCached("https://example.com/3.mp3"));
    }
}
