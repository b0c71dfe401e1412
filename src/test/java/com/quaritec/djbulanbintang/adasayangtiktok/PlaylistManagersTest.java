/*
 * Runs one shared set of cases against three playlist manager services, each nested test class
 * describing its manager through Cases' fields. The fields hold the service class, the action and
 * extras prefixes, and method references to the manager's static playlist setter and getter and
 * its status queries; each subclass fills them in an instance initializer. A case builds an intent
 * named prefix + "action." + verb, starts the service with Robolectric, then waits through Harness
 * for a broadcast named prefix + "broadcast." + event and checks its extras. Stored status is read
 * from shared preferences named after the action prefix.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import static com.quaritec.djbulanbintang.adasayangtiktok.Harness.await;
import static com.quaritec.djbulanbintang.adasayangtiktok.Harness.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The same cases for each of the three playlist managers, through their own intents.
 */
@RunWith(Enclosed.class)
public class PlaylistManagersTest {

    public abstract static class Cases {

        /**
         * The service class that each intent targets and that start builds.
         */
        Class<? extends Service> type;
        /** Prefix of the actions and broadcasts, and of the extras. */
        String actions;
        String extras;
        /**
         * Set and read the manager's static current playlist; null leaves nothing loaded.
         */
        Consumer<Playlist> setPlaylist;
        Supplier<Playlist> playlist;
        Function<ContextWrapper, PlaylistStatus> status;
        Predicate<ContextWrapper> loading;
        Predicate<ContextWrapper> saving;
        Predicate<ContextWrapper> expanding;

        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Broadcasts received during the current test, in arrival order.
         */
        List<Intent> got;

        @Before
        public void recordBroadcasts() {
            // Reset comes before record, so the receiver sits on the fresh manager that the
            // service will also use.
            Harness.reset();
            got = Harness.record(actions + "broadcast.PLAYLIST_LOADED", actions + "broadcast.PLAYLIST_NOT_LOADED",
                    actions + "broadcast.PLAYLIST_EXPANDED", actions + "broadcast.PLAYLIST_SAVED", actions + "broadcast.ERROR");
        }

        private Intent intent(String action, String filename) {
            // Explicit component intent; the filename extra may be null, as the load and cancel
            // cases use.
            return new Intent(actions + "action." + action, null, app, type).putExtra(extras + "FILENAME", filename);
        }

        private ServiceController<? extends Service> start(Intent intent) {
            // Each call builds a new service instance and gives it start id 1; its outcome is seen
            // only through broadcasts.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }

        private Intent await(String broadcast) {
            // Fails after ten seconds if the broadcast never comes.
            return Harness.await(got, actions + "broadcast." + broadcast);
        }

        private static List<String> titles(Playlist playlist) {
            List<String> titles = new ArrayList<>();
            for (AudioItem item : playlist.tracks) {
                titles.add(item.title);
            }
            return titles;
        }

        private Intent expandBundled(String filename) {
            // Four parallel resource arrays give each track's file, title, description and type;
            // SAVE_AFTER_EXPANDING asks for a save once expanding ends.
            return intent("EXPAND", filename)
                    .putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        }

        @Test
        public void saveThenLoadGivesTheSamePlaylistFresh() {
            Playlist saved = new Playlist("mix", "Night mix");
            saved.author = "DJ";
            saved.imageUrl = "https://example.com/mix.png";
            saved.description = "All night";
            saved.category = "Remix";
            saved.tracks.add(new AudioItem("https://example.com/1.mp3", "One", "first", "audio/mpeg"));
            saved.tracks.add(new AudioItem("https://example.com/2.mp3", "Two", "second", "audio/mpeg"));
            setPlaylist.accept(saved);
            start(intent("SAVE", "mix.json"));
            assertEquals("mix.json", await("PLAYLIST_SAVED").getStringExtra(extras + "FILENAME"));

            // Clearing first shows that the load itself filled the current playlist.
            setPlaylist.accept(null);
            start(intent("LOAD", "mix.json"));
            assertEquals("mix", await("PLAYLIST_LOADED").getStringExtra(extras + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, status.apply(app));
            Playlist loaded = playlist.get();
            assertEquals(Arrays.asList("Night mix", "DJ", "https://example.com/mix.png", "All night", "Remix"),
                    Arrays.asList(loaded.title, loaded.author, loaded.imageUrl, loaded.description, loaded.category));
            assertEquals(Arrays.asList("One", "Two"), titles(loaded));
            assertEquals("https://example.com/2.mp3", loaded.tracks.get(1).url);
            assertEquals("second", loaded.tracks.get(1).description);
            assertEquals("audio/mpeg", loaded.tracks.get(1).trackType);
            // The loaded playlist is the same object AudioService plays from.
            assertSame(loaded, AudioService.playlist);
        }

        @Test
        public void loadSaysWhyNothingWasLoaded() throws Exception {
            start(intent("LOAD", "missing.json"));
            assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(extras + "STATUS"));

            // Cleared so the wait below cannot match the earlier NOT_FOUND broadcast.
            got.clear();
            setPlaylist.accept(new Playlist("old", "Old"));
            start(intent("SAVE", "old.json"));
            await("PLAYLIST_SAVED");
            File file = app.getFileStreamPath("old.json");
            // 25 * 60 * 60 * 1000 = 90,000,000 ms, 25 hours back; a load then gives STALE, while
            // the same file just saved would not be stale.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
            start(intent("LOAD", "old.json"));
            assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(extras + "STATUS"));

            got.clear();
            // Readable bytes that do not parse as a playlist give ERROR_LOADING, which is also
            // stored as the status.
            Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes());
            start(intent("LOAD", "broken.json"));
            assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(extras + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));

            // got is not cleared here, so the null check below covers every load in this test.
            start(intent("LOAD", null));
            assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(extras + "STATUS"));
            assertNull(find(got, actions + "broadcast.PLAYLIST_LOADED"));
        }

        @Test
        public void expandBuildsTheBundledTracksAndSavesThem() throws Exception {
            setPlaylist.accept(new Playlist("bundled", "Bundled"));
            start(expandBundled("bundled.json"));
            await("PLAYLIST_SAVED");
            // The first broadcast is EXPANDED, before SAVED.
            assertEquals(actions + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
            assertEquals(PlaylistStatus.SAVED, status.apply(app));
            List<String> bundled = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
            assertEquals(bundled, titles(playlist.get()));
            assertSame(playlist.get(), AudioService.playlist);

            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.read(app, "bundled.json");
            assertEquals(bundled, titles(file.getPlaylist(app)));
            // The saved file keeps the id of the playlist set before expanding.
            assertEquals("bundled", file.getPlaylist(app).id);
        }

        @Test
        public void expandWithNothingLoadedFails() {
            setPlaylist.accept(null);
            start(expandBundled("bundled.json"));
            assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(extras + "STATUS"));
            // A failed expansion writes no file.
            assertFalse(app.getFileStreamPath("bundled.json").exists());
        }

        @Test
        public void cancelStopsTheWorkThatFollows() {
            setPlaylist.accept(new Playlist("bundled", "Bundled"));
            // CANCEL goes first; the same instance then gets the expand intent with start id 2,
            // which ends in CANCELLED_EXPANDING with the playlist id and no EXPANDED broadcast.
            ServiceController<? extends Service> manager = start(intent("CANCEL", null));
            manager.withIntent(expandBundled("bundled.json")).startCommand(0, 2);
            Intent error = await("ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(extras + "STATUS"));
            assertEquals("bundled", error.getStringExtra(extras + "PLAYLIST_ID"));
            assertNull(find(got, actions + "broadcast.PLAYLIST_EXPANDED"));
        }

        @Test
        public void statusQueriesReadTheStoredStatus() {
            assertEquals(PlaylistStatus.UNKNOWN, status.apply(app));
            // The preferences name is the action prefix without its last character, so a prefix
            // ending in "." loses that dot.
            String prefs = actions.substring(0, actions.length() - 1);
            // Expected answers per stored status: LOADING gives loading only; EXPANDING gives all
            // three true; SAVING gives saving only.
            for (PlaylistStatus stored : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
                // commit writes at once, so the next query reads the new value.
                app.getSharedPreferences(prefs, 0).edit().putString("STATUS", stored.name()).commit();
                assertEquals(stored, status.apply(app));
                assertEquals(stored != PlaylistStatus.SAVING, loading.test(app));
                assertEquals(stored != PlaylistStatus.LOADING, saving.test(app));
                assertEquals(stored == PlaylistStatus.EXPANDING, expanding.test(app));
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class AudioplayerPlaylistManagerTest extends Cases {
        {
            // Runs as the instance is built, before @Before, so recordBroadcasts already sees
            // these prefixes.
            type = AudioplayerPlaylistManager.class;
            actions = AudioplayerPlaylistManager.getActionPrefix();
            extras = "com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.";
            setPlaylist = AudioplayerPlaylistManager::setLoadedPlaylist;
            playlist = AudioplayerPlaylistManager::getLoadedPlaylist;
            status = AudioplayerPlaylistManager::readStatus;
            loading = AudioplayerPlaylistManager::isLoadingOrExpanding;
            saving = AudioplayerPlaylistManager::isSavingOrExpanding;
            expanding = AudioplayerPlaylistManager::isExpanding;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class PlaylistManager1604645785Test extends Cases {
        {
            type = Audioplayer_1604645785_28265050a4_PlaylistManager.class;
            actions = Audioplayer_1604645785_28265050a4_PlaylistManager.getActionPrefix();
            extras = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.";
            setPlaylist = Audioplayer_1604645785_28265050a4_PlaylistManager::setCurrentPlaylist;
            playlist = Audioplayer_1604645785_28265050a4_PlaylistManager::getCurrentPlaylist;
            status = Audioplayer_1604645785_28265050a4_PlaylistManager::readStatus;
            // This manager's loading query is isLoading; the shared case still expects it true for
            // EXPANDING.
            loading = Audioplayer_1604645785_28265050a4_PlaylistManager::isLoading;
            saving = Audioplayer_1604645785_28265050a4_PlaylistManager::isSavingOrExpanding;
            expanding = Audioplayer_1604645785_28265050a4_PlaylistManager::isExpanding;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class PlaylistManager1617186453Test extends Cases {
        {
            type = Audioplayer_1617186453_97038601ac_PlaylistManager.class;
            // This manager's prefix comes from getPrefix.
            actions = Audioplayer_1617186453_97038601ac_PlaylistManager.getPrefix();
            extras = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.";
            setPlaylist = Audioplayer_1617186453_97038601ac_PlaylistManager::setCurrentPlaylist;
            playlist = Audioplayer_1617186453_97038601ac_PlaylistManager::getCurrentPlaylist;
            status = Audioplayer_1617186453_97038601ac_PlaylistManager::readStatus;
            loading = Audioplayer_1617186453_97038601ac_PlaylistManager::isLoadingOrExpanding;
            saving = Audioplayer_1617186453_97038601ac_PlaylistManager::isSavingOrExpanding;
            expanding = Audioplayer_1617186453_97038601ac_PlaylistManager::isExpanding;
        }
    }
}
