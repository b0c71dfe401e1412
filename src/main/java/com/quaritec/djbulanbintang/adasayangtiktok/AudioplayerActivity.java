/*
 * Shows the current playlist in a two-column grid and plays or describes tracks through the bound
 * audio cache service. On creation it registers for playlist and cache broadcasts, binds the cache
 * and asks the playlist manager to load the saved playlist; a NOT_LOADED reply makes it expand the
 * bundled resource arrays instead. A tap plays a cached file at once, or starts a download and
 * waits in fetches for the cache's status broadcast. A long press reads the file's tags on a
 * worker thread, moving from progress dialog 3 to info dialog 2.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: shows the playlist's tracks in a grid, plays a tapped track (from the audio cache,
 * else once it is downloaded) and shows a long-pressed track's details.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Name of the playlist file used both by the load request and by the bundled-playlist expand.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The cache sends this with the URL in the FILE extra and the new state name in STATUS.
     */
    private static final String CACHE_STATUS_CHANGE = "com.quaritec.djbulanbintang.adasayangtiktok.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_PREFIX = "com.quaritec.djbulanbintang.adasayangtiktok.extra.";

    /** The last fetch warning with code -1 or -3, shown as a toast. */
    String trackWarning;
    /**
     * The info fields are filled by the info callbacks and then turned into infoText by
     * makeTrackInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * True from just before dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;
    /** The info dialog's text, made from the info fields. */
    private String infoText;
    /** The track whose details are being read; long presses wait until it is done. */
    private AudioItem infoItem;

    /**
     * Null until the service connects and again after it disconnects; taps and long presses are
     * ignored while it is null.
     */
    private AudioCacheApi cache;
    /** Fetches waiting for their download, by URL. */
    private final Map<String, ItemCallbacks.FetchCallback> fetches = new HashMap<>();
    /**
     * Rows shown by the grid; showTracks replaces them as a whole.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcasts;

    /**
     * Points cache at the bound service's API for as long as the connection lasts.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioplayerActivity.this.cache = ((CacheBinder<AudioCacheApi>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioplayerActivity.this.cache = null;
        }
    };

    /**
     * Handles the three playlist-manager results and the cache status changes registered in
     * onCreate.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CACHE_STATUS_CHANGE.equals(action)) {
                onCacheStatus(intent.getStringExtra(EXTRA_PREFIX + "FILE"), intent.getStringExtra(EXTRA_PREFIX + "STATUS"));
            } else if (Audioplayer_1604645785_28265050a4_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandBundledPlaylist();
            } else {
                // LOADED and EXPANDED both show the manager's current playlist.
                showTracks(Audioplayer_1604645785_28265050a4_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(this.adapter);
        this.broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(Audioplayer_1604645785_28265050a4_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1604645785_28265050a4_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1604645785_28265050a4_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(CACHE_STATUS_CHANGE);
        // Registered before the load request below, so its reply cannot be missed.
        this.broadcasts.registerReceiver(this.receiver, filter);
        // Binding is asynchronous, so cache stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1604645785_28265050a4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // With the receiver gone, callbacks still waiting in fetches are never called.
        this.broadcasts.unregisterReceiver(this.receiver);
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist was saved: the bundled one is built from the resource arrays and saved.
     */
    private void expandBundledPlaylist() {
        Audioplayer_1604645785_28265050a4_PlaylistManager.setCurrentPlaylist(new Playlist("bundled", getString(R.string.app_name)));
        // The four arrays are passed by resource id and read by the manager service.
        startService(new Intent(Audioplayer_1604645785_28265050a4_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1604645785_28265050a4_PlaylistManager.class)
                .putExtra(Audioplayer_1604645785_28265050a4_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1604645785_28265050a4_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1604645785_28265050a4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1604645785_28265050a4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1604645785_28265050a4_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1604645785_28265050a4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showTracks(Playlist playlist) {
        // A null playlist leaves the grid empty.
        this.tracks.clear();
        if (playlist != null) {
            this.tracks.addAll(playlist.tracks);
        }
        // The whole list is rebound; no per-row change is signalled.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The cached file of the URL, or null when the cache doesn't hold it.
     */
    private String cachedFile(String url) {
        // cache must be bound. The URL must have a map entry and its file must exist on disk, so a
        // deleted file counts as not cached.
        String path = this.cache.getFilePath(url);
        return this.cache.isCached(url) && new File(path).exists() ? path : null;
    }

    /**
     * These factories give each request its own callback bound to this activity and item.
     */
    ItemCallbacks.FetchCallback fetchCallback(AudioItem item) {
        return new TrackFetchCallback(this, item);
    }

    InfoCallback infoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable noInfoCallback(AudioItem item) {
        return new NoTrackInfoCallback(this, item);
    }

    Runnable infoFailedCallback() {
        return new TrackInfoFailedCallback(this);
    }

    /**
     * A cached track is handed on at once; else it is downloaded and handed on when the cache says
     * it is DOWNLOADED.
     */
    private void fetchTrack(AudioItem item) {
        // Cleared first, so showTrackWarning only shows a warning from this fetch.
        this.trackWarning = null;
        ItemCallbacks.FetchCallback callback = fetchCallback(item);
        String path = cachedFile(item.url);
        if (path != null) {
            callback.onTrackResult(new Track(path));
        } else if (this.cache.startDownload(item.url)) {
            // There is one waiting callback per URL, so tapping the same track again during its
            // download replaces the earlier callback.
            this.fetches.put(item.url, callback);
        } else {
            // Code -1 means the download could not be started.
            callback.onTrackWarning(getString(R.string.offline, item.title), -1);
            showTrackWarning();
        }
    }

    private void onCacheStatus(String url, String status) {
        ItemCallbacks.FetchCallback callback = this.fetches.get(url);
        // URLs nobody is waiting on, and states other than DOWNLOADED, ERROR and CANCELLED, leave
        // fetches unchanged, so the callback keeps waiting.
        if (callback == null) {
            return;
        }
        if (CacheItem.CacheState.DOWNLOADED.name().equals(status)) {
            // Removed before playing, so a repeated DOWNLOADED status does not play the track
            // twice.
            this.fetches.remove(url);
            callback.onTrackResult(new Track(this.cache.getFilePath(url)));
        } else if (CacheItem.CacheState.ERROR.name().equals(status)) {
            this.fetches.remove(url);
            callback.onTrackWarning(getString(R.string.unable_to_download, url), -3);
            showTrackWarning();
        } else if (CacheItem.CacheState.CANCELLED.name().equals(status)) {
            // A cancelled download ends without a warning.
            this.fetches.remove(url);
        }
    }

    private void showTrackWarning() {
        if (this.trackWarning != null) {
            Toast.makeText(this, this.trackWarning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the fetched track.
     */
    static void playTrack(AudioplayerActivity activity, AudioItem item, Track track) {
        // Static so the fetch callback can call it with the activity it holds.
        activity.setTitle(item.title);
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class).putExtra(AudioService.EXTRA_TRACK, track.path));
    }

    /**
     * Shows dialog 3 while the details of a cached track are read in the background; a track not
     * cached has none to read.
     */
    private void showTrackInfo(AudioItem item) {
        if (this.infoItem != null) {
            return;
        }
        this.infoItem = item;
        // The progress dialog appears before the cache check, and every path below removes it.
        showDialog(3);
        String path = cachedFile(item.url);
        if (path == null) {
            // Runs right away on the UI thread, so dialog 3 is replaced by dialog 2 within this
            // call.
            noInfoCallback(item).run();
            return;
        }
        // Both callbacks are created here but run only on the UI thread, through runOnUiThread.
        InfoCallback callback = infoCallback(item);
        Runnable failed = infoFailedCallback();
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Any RuntimeException while reading the file goes to the failed branch; the file
                // was checked to exist but may still be unreadable.
                retriever.setDataSource(path);
                TrackDetails details = new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                // Posted to the UI thread because the callback changes dialogs and activity
                // fields.
                runOnUiThread(() -> callback.onTrackDetails(details));
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    // The request is ended before the toast, so a later long press can try again.
                    endTrackInfoRequest(this);
                    failed.run();
                });
            } finally {
                try {
                    // Frees the retriever whether reading succeeded or not.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, which makeTrackInfoText then leaves out.
        return value != null ? value : "";
    }

    /**
     * Ends the info request, so the next long press reads again.
     */
    static void endTrackInfoRequest(AudioplayerActivity activity) {
        activity.infoItem = null;
    }

    /**
     * Makes the info dialog's text: a labelled line for each field that has a value.
     */
    static void makeTrackInfoText(AudioplayerActivity activity) {
        // labels must have at least five entries, in the same order as values.
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // With only the artist and the url set, the text is the first label, ": ", the artist
            // and a newline, then the fifth label, ": " and the url; trim removes the final
            // newline.
            if (values[i] != null && !values[i].isEmpty()) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        activity.infoText = text.toString().trim();
    }

    /**
     * Drops the old info dialog, so the next showDialog(2) builds it from the new text.
     */
    static void dropTrackInfoDialog(AudioplayerActivity activity) {
        // removeDialog discards the cached Dialog, because onCreateDialog runs only on the first
        // showDialog for an id.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Built from infoTitle and infoText as they are now; later changes need
            // dropTrackInfoDialog before the next show.
            Dialog dialog = new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(this.infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(shown -> this.showingTrackInfo = false);
            return dialog;
        }
        if (id == 3) {
            // A ProgressDialog with no style set shows a spinner with the message.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Binds each track to a cell of the track layout that shows its title.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps its item, so its listeners act on whichever row it currently shows.
            holder.item = AudioplayerActivity.this.tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return AudioplayerActivity.this.tracks.size();
        }
    }

    /**
     * item is reassigned on each bind, so the listeners read it when clicked instead of capturing
     * it once.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.track_title);
            // Tracks wait for the audio cache until it is bound.
            view.setOnClickListener(clicked -> {
                if (AudioplayerActivity.this.cache != null) {
                    fetchTrack(this.item);
                }
            });
            view.setOnLongClickListener(pressed -> {
                if (AudioplayerActivity.this.cache != null) {
                    showTrackInfo(this.item);
                }
                // The long press is always consumed, even when no cache is bound.
                return true;
            });
        }
    }

    /**
     * Passes the fetched track for this item to the activity through playTrack.
     */
    static final class TrackFetchCallback
      implements ItemCallbacks.FetchCallback
    {
      /**
       * Holds the activity and the item until the fetch completes or is dropped from fetches.
       */
      final AudioplayerActivity audioplayer;
      final AudioItem item;

      TrackFetchCallback(AudioplayerActivity activity, AudioItem audioItem)
      {
        this.audioplayer = activity;
        this.item = audioItem;
      }

      @Override
      public final void onTrackResult(Track track)
      {
        AudioplayerActivity.playTrack(this.audioplayer, this.item, track);
      }

      @Override
      public final void onTrackWarning(String message, int code)
      {
        // Only codes -3 and -1 keep the message, and all other codes are ignored.
        if ((code == -3) || (code == -1)) {
          this.audioplayer.trackWarning = message;
        }
      }
    }

    /**
     * Closes dialog 3, fills the info fields from the item and the details, then shows dialog 2.
     */
    static final class TrackInfoCallback
      implements InfoCallback
    {
      final AudioplayerActivity audioplayer;
      final AudioItem item;

      TrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem)
      {
        this.audioplayer = activity;
        this.item = audioItem;
      }

      @Override
      public final void onTrackDetails(TrackDetails details)
      {
        // Closes the progress dialog and ends the request before showing the result.
        this.audioplayer.removeDialog(3);
        AudioplayerActivity.endTrackInfoRequest(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // A null details still shows the dialog, with artist, album and genre empty.
        if (details != null)
        {
          // These values come from tag(), so absent tags are empty strings, not null.
          this.audioplayer.infoArtist = details.artist;
          this.audioplayer.infoAlbum = details.album;
          this.audioplayer.infoGenre = details.genre;
        }
        else
        {
          this.audioplayer.infoArtist = "";
          this.audioplayer.infoAlbum = "";
          this.audioplayer.infoGenre = "";
        }
        // No comment tag is read, so that line is always left out of the text.
        this.audioplayer.infoComment = "";
        this.audioplayer.infoUrl = this.item.url;
        AudioplayerActivity.makeTrackInfoText(this.audioplayer);
        // Set before showDialog(2) so the dialog is built with the flag already set.
        this.audioplayer.showingTrackInfo = true;
        // Drops the cached dialog, so dialog 2 shows this track's text and not the previous one.
        AudioplayerActivity.dropTrackInfoDialog(this.audioplayer);
        this.audioplayer.showDialog(2);
      }
    }

    /**
     * Shows the same info dialog without details: only the title and URL come from the item, and the
     * rest is empty.
     */
    static final class NoTrackInfoCallback
      implements Runnable
    {
      final AudioplayerActivity audioplayer;
      final AudioItem item;

      NoTrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem)
      {
        this.audioplayer = activity;
        this.item = audioItem;
      }

      @Override
      public final void run()
      {
        this.audioplayer.removeDialog(3);
        AudioplayerActivity.endTrackInfoRequest(this.audioplayer);
        // Runs before the fields are filled, unlike the details callback.
        AudioplayerActivity.dropTrackInfoDialog(this.audioplayer);
        // The order causes no problem, because onCreateDialog reads infoText only when
        // showDialog(2) runs below.
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoUrl = this.item.url;
        AudioplayerActivity.makeTrackInfoText(this.audioplayer);
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
      }
    }

    /**
     * Closes dialog 3 and shows a toast instead of the info dialog.
     */
    static final class TrackInfoFailedCallback
      implements Runnable
    {
      final AudioplayerActivity audioplayer;

      TrackInfoFailedCallback(AudioplayerActivity activity)
      {
        this.audioplayer = activity;
      }

      @Override
      public final void run()
      {
        // endTrackInfoRequest has already run on this path in showTrackInfo.
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
