/*
 * Robolectric tests that drive AudioplayerActivity's track grid by tap and long-press. Setup
 * builds one real AudioCacheService and binds the activity to it, and each test saves a playlist
 * file or leaves none. Cache files and shadow media data are registered before the activity
 * starts, so its background work finds them. start then waits through Harness.await, which hands
 * queued start intents to services and idles the main looper, until the grid shows the expected
 * rows. A tap leads to an AudioService that Harness keeps in Harness.held, where the test reads
 * its player; a long press shows a progress dialog, then an alert or a toast.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import static com.quaritec.djbulanbintang.adasayangtiktok.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in setup; tests use it to mark URLs as cached and to learn the path each cached file
     * must have.
     */
    private AudioCacheService cache;

    @Before
    public void bindableCacheService() {
        // Runs first, so no receiver or service left by an earlier test can answer this test's
        // broadcasts or start intents.
        Harness.reset();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Because the cache is in held, a start intent for AudioCacheService reaches this same
        // instance instead of one built by runStartedServices.
        Harness.held.put(AudioCacheService.class.getName(), cache);
        // Binding to the cache component returns this instance's binder, so the activity and the
        // test share one cache and its item flags.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** Starts the activity and waits until its grid shows the given number of tracks. */
    private static <T extends AudioplayerActivity> RecyclerView start(Class<T> type, int count) {
        // setup runs the lifecycle up to resumed and visible, so the grid exists, but its rows may
        // still be filling from background work.
        RecyclerView grid = Robolectric.buildActivity(type).setup().get().findViewById(R.id.tracks);
        // Robolectric lists the activity's bind first among the started services: it is no start.
        assertEquals(AudioCacheService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Taking the bind intent off the queue above also keeps await's runStartedServices from
        // delivering it to the cache as a start command. await fails after ten seconds if the row
        // count never reaches count.
        await(() -> grid.getChildCount() == count);
        return grid;
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only rows the grid has attached are read, in screen order.
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /** Saves the playlist that the activity loads, with a track for each URL. */
    private void savePlaylist(String... urls) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        for (String url : urls) {
            // Titles follow the index: the first URL gets "Track 0", the second "Track 1". Each
            // track has an empty description and type audio/mpeg.
            playlist.tracks.add(new AudioItem(url, "Track " + playlist.tracks.size(), "", "audio/mpeg"));
        }
        // Written under the activity's own file name, so the activity loads this playlist instead
        // of building the bundled one.
        new Playlist.PlaylistFile(playlist).write(app, AudioplayerActivity.PLAYLIST_FILENAME);
    }

    /** Puts a file for the URL in the audio cache. */
    private String cached(String url) throws Exception {
        // The flag marks the URL as held, and the empty file makes its path exist. createNewFile
        // must succeed, so each URL can be cached only once per test.
        cache.setItemFlag(url, true);
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    @Test
    public void startsFromNothingSavedAndShowsTheBundledTitles() throws Exception {
        // With no saved file the activity uses the bundled arrays, which give three rows here.
        RecyclerView grid = start(AudioplayerActivity.class, 3);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(grid));
        // The save can land after the rows show, so the test waits for the file instead of
        // checking at once.
        await(() -> app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(app, AudioplayerActivity.PLAYLIST_FILENAME);
        assertEquals(3, saved.getPlaylist(app).tracks.size());
    }

    @Test
    public void tapPlaysACachedTrackAndWarnsOfAFailedDownload() throws Exception {
        // Empty audio body; a path starting with /missing answers 404, so the second track's
        // download fails.
        String server = Harness.serve(new byte[0], new AtomicInteger());
        savePlaylist("https://example.com/cached.mp3", server + "/missing.mp3");
        String path = cached("https://example.com/cached.mp3");
        // The shadow player only prepares sources it has media info for: here a duration of 1000
        // ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView grid = start(AudioplayerActivity.class, 2);
        AudioplayerActivity activity = (AudioplayerActivity) grid.getContext();

        grid.getChildAt(0).performClick();
        // The tap starts AudioService, which appears in held only after await has delivered the
        // queued start intent.
        await(() -> Harness.held.containsKey(AudioService.class.getName()));
        AudioService player = (AudioService) Harness.held.get(AudioService.class.getName());
        // The player reads the cached file's path, not the URL, and the activity title becomes the
        // track's title.
        assertTrue(player.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());
        assertEquals("Track 0", activity.getTitle());

        grid.getChildAt(1).performClick();
        // The second track is not cached, so the tap downloads from the local server; the 404 sets
        // trackWarning and shows the same text as a toast.
        await(() -> activity.trackWarning != null);
        assertEquals(app.getString(R.string.unable_to_download, server + "/missing.mp3"), activity.trackWarning);
        assertEquals(activity.trackWarning, ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses a track and waits until dialog 3 is removed. */
    private static void longPress(RecyclerView grid, int position) {
        ShadowActivity activity = shadowOf((AudioplayerActivity) grid.getContext());
        // Counting the dialogs before the press lets get(shown) pick the first dialog this press
        // opened.
        int shown = ShadowDialog.getShownDialogs().size();
        grid.getChildAt(position).performLongClick();
        assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
        // Results are checked only after the activity has removed its dialog with id 3.
        await(() -> activity.getDialogById(3) == null);
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        savePlaylist("https://example.com/tagged.mp3", "https://example.com/not-cached.mp3", "https://example.com/unreadable.mp3");
        DataSource tagged = DataSource.toDataSource(cached("https://example.com/tagged.mp3"));
        // Three keys are set, and the expected message lists them as artist, album and genre, then
        // the URL.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bintang");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        // Reading this file throws, so the press must end in a toast, not an alert.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached("https://example.com/unreadable.mp3")),
                new IllegalArgumentException("not audio"));
        RecyclerView grid = start(AudioplayerActivity.class, 3);
        AudioplayerActivity activity = (AudioplayerActivity) grid.getContext();

        longPress(grid, 0);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Track 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Artist: Bintang\nAlbum: Remixes\nGenre: Dangdut\nURL: https://example.com/tagged.mp3",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The dismiss goes through the looper, so the flag is cleared only after await idles it.
        await(() -> !activity.showingTrackInfo);

        longPress(grid, 1);
        assertEquals("Track 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // An uncached track has no file to read, so only the URL line shows.
        assertEquals("URL: https://example.com/not-cached.mp3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        longPress(grid, 2);
        assertFalse(activity.showingTrackInfo);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A press after the failed one still opens an alert, so the failure leaves nothing that
        // blocks later lookups.
        longPress(grid, 0);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Track 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theActivityUnderItsGeneratedNameRunsItsOwnCallbacks() throws Exception {
        savePlaylist("https://example.com/not-cached.mp3");
        // The same long-press path through the subclass Audioplayer_1605665138_a71e52158f; start
        // accepts any subclass of AudioplayerActivity.
        RecyclerView grid = start(Audioplayer_1605665138_a71e52158f.class, 1);
        longPress(grid, 0);
        assertTrue(((AudioplayerActivity) grid.getContext()).showingTrackInfo);
        assertEquals("URL: https://example.com/not-cached.mp3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
