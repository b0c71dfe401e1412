/*
 * Holds a playlist's details and tracks. PlaylistFile reads and writes one as a JSON file in app
 * storage and tracks its own state, which a cancel can fix at CANCELLED. PlaylistExpander builds
 * one from parallel string arrays under the same states. In both, synchronized setters keep a
 * cancel from being overwritten, and volatile state lets other threads poll it.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {

    String id;
    String title;
    String author;
    String imageUrl;
    String description;
    String category;
    /**
     * Final but mutable: readers and the expander add to this list in place.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist saved as JSON in the app's files folder. The file's modification time is its
     * timestamp.
     */
    static class PlaylistFile {

        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that the unsynchronized state checks on other threads see the latest value
         * set by the synchronized start and finish.
         */
        volatile FileState state = FileState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that can't be parsed leaves
         * this FAILED; a cancel during the read leaves it CANCELLED.
         */
        void read(Context context, String name) throws IOException {
            // A cancel that comes before the read means the file is never opened; the state stays
            // CANCELLED and the playlist keeps its old value.
            if (!start()) {
                return;
            }
            // openFileInput throws FileNotFoundException for a missing file before any state is
            // set. The IOException branch then marks this FAILED and rethrows.
            try (InputStream in = context.openFileInput(name)) {
                this.timestamp = context.getFileStreamPath(name).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null default turns a missing key into null, matching write,
                // where a null field is not written at all.
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.author = json.optString("author", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                // getJSONArray throws JSONException when "tracks" is missing, and that ends as
                // FAILED rather than a partly read playlist.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // The playlist is replaced only after every track has parsed, so a failed read
                // keeps the previous one.
                this.playlist = read;
                finish(FileState.DONE);
            } catch (JSONException e) {
                // A parse failure is not thrown; the caller learns of it only through hasFailed.
                finish(FileState.FAILED);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        void write(Context context, String name) throws IOException {
            // Unlike read, write goes ahead whatever start returns; after a cancel the file is
            // still written, and finish leaves the state CANCELLED.
            start();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // With org.json, put with a null value removes the key, so null details are left
                // out of the file and read back as null.
                JSONObject json = new JSONObject().put("id", this.playlist.id).put("title", this.playlist.title)
                        .put("author", this.playlist.author).put("imageUrl", this.playlist.imageUrl)
                        .put("description", this.playlist.description).put("category", this.playlist.category)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces an existing file of the same name rather than appending to
                // it.
                out.write(json.toString().getBytes("UTF-8"));
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                // Wrapped so callers of write deal with a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        /**
         * Moves a pending file to RUNNING; false when it was cancelled first.
         */
        private synchronized boolean start() {
            if (this.state == FileState.CANCELLED) {
                return false;
            }
            this.state = FileState.RUNNING;
            return true;
        }

        /**
         * A cancel that came during the work stands.
         */
        private synchronized void finish(FileState end) {
            if (this.state != FileState.CANCELLED) {
                this.state = end;
            }
        }

        boolean isPending() {
            return this.state == FileState.PENDING;
        }

        boolean isRunning() {
            return this.state == FileState.RUNNING;
        }

        boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        boolean hasFailed() {
            return this.state == FileState.FAILED;
        }
    }

    /**
     * Builds a playlist from the given details and the tracks of four parallel string arrays.
     */
    static class PlaylistExpander {

        String author;
        String imageUrl;
        String description;
        String category;
        private final Playlist playlist;
        /**
         * Volatile for the same reason as in PlaylistFile: cancel may come from another thread
         * while addTracks runs.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        PlaylistExpander(String id, String title) {
            this.playlist = new Playlist(id, title);
        }

        /**
         * Adds one track for each file, stopping at a cancel.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each array must be at least as long as files, or indexing a shorter one throws
            // ArrayIndexOutOfBoundsException.
            setState(PlaylistFile.FileState.RUNNING);
            // The cancel check is made before each track, so a cancel keeps the tracks added so
            // far and adds no more.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The details fields are copied now, so changes made to them after build have no effect.
         * After a cancel the state stays CANCELLED, yet the playlist is still returned.
         */
        Playlist build() {
            this.playlist.author = this.author;
            this.playlist.imageUrl = this.imageUrl;
            this.playlist.description = this.description;
            this.playlist.category = this.category;
            setState(PlaylistFile.FileState.DONE);
            return this.playlist;
        }

        /**
         * A cancel stands once made.
         */
        private synchronized void setState(PlaylistFile.FileState next) {
            if (this.state != PlaylistFile.FileState.CANCELLED) {
                this.state = next;
            }
        }

        synchronized void cancel() {
            // Set unconditionally, so a cancel wins over any state, DONE included.
            this.state = PlaylistFile.FileState.CANCELLED;
        }

        boolean isPending() {
            return this.state == PlaylistFile.FileState.PENDING;
        }

        boolean isRunning() {
            return this.state == PlaylistFile.FileState.RUNNING;
        }

        boolean isCancelled() {
            return this.state == PlaylistFile.FileState.CANCELLED;
        }
    }
}
