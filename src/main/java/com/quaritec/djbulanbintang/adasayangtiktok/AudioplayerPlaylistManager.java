/*
 * Runs playlist jobs for the audio player one at a time on the IntentService worker thread:
 * loading a saved playlist from a file, expanding the current playlist with tracks from
 * string-array resources, and saving it back to a file. The current playlist lives in a static
 * field that the load and expand jobs replace and that the expand and save jobs read, so expanding
 * or saving needs a playlist that was loaded or set first. Each step's status goes into both a
 * field and SharedPreferences, so static helpers can query it without a service instance. Results
 * go out as local broadcasts, and a cancel request is handled on the main thread in onStartCommand
 * rather than in the job queue.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one background thread, so queued jobs never overlap, while
 * onCreate, onStartCommand and onDestroy run on the main thread.
 */
public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives any one service instance in the process; it is written by a
   * successful load or expand and by setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * The expander, the store and the cancelled flag are volatile because the main thread, in
   * onStartCommand and onDestroy, reads and cancels them while the worker thread uses them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile store;
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Mirrors the last value written by setStatus, and broadcastError and the not-loaded broadcast
   * put it in their extras.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager()
  {
    // Names the worker thread that IntentService creates.
    super("Audioplayer_1605665138_a71e52158f_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 accepts a saved playlist of any age. Without this extra, onHandleIntent
   * uses 24 hours.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    // Targets this class explicitly with the LOAD action, and onHandleIntent reads both extras set
    // below.
    Intent intent = new Intent("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the read is cancelled or fails, the file is missing, an IOException occurs
   * or the playlist is too old. Each case leaves its own status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Kept in a field rather than a local so a cancel request or onDestroy can mark the read as
    // cancelled while it runs.
    this.store = new Playlist.PlaylistFile();
    if (this.store != null)
    {
      try
      {
        // The time is taken before the read, so the time spent reading is not counted in the age.
        long now = System.currentTimeMillis();
        this.store.read(this, fileName);
        if ((this.store.isCancelled()) || (this.store.hasFailed())) {
          setStatus(this.store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: with the 24-hour default (86,400,000 ms) and a file stamped 30 hours earlier,
        // age is 108,000,000, so the status becomes STALE and null is returned; a timestamp in the
        // future gives a negative age, which is rejected unless the maximum is non-positive.
        long age = now - this.store.timestamp;
        // A non-positive maximum age accepts a saved playlist of any age
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          playlist = this.store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent stores it in loadedPlaylist
          // and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
      // PlaylistStatus constant.
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }
  
  public static String getActionPrefix()
  {
    // Ends with a dot, and the actions and broadcast names used in this class start with this same
    // text.
    return "com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips the write and falls through to
    // ERROR_SAVING and an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistFile(playlist);
      if (this.store == null) {
        return;
      }
      try
      {
        this.store.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        // Returns here so a successful save does not reach the error path below.
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached both for invalid arguments and after an IOException from the write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // The status is persisted on every change, so readStatus in another component sees each step,
    // not just the last result.
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME", fileName);
    // localBroadcastManager is set in onCreate, which runs before any intent reaches
    // onHandleIntent.
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit() writes synchronously, so the status is stored before the next step runs.
   */
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Carries the current status so receivers can tell error kinds apart; callers set the status
    // before calling this.
    intent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    // Reads the persisted status rather than the instance field, so it answers even when no
    // service instance exists.
    return PlaylistStatus.EXPANDING.equals(readStatus(contextWrapper));
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (PlaylistStatus.LOADING.equals(currentStatus)) || (PlaylistStatus.EXPANDING.equals(currentStatus));
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (PlaylistStatus.SAVING.equals(currentStatus)) || (PlaylistStatus.EXPANDING.equals(currentStatus));
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A store is not marked cancelled while the status is SAVING, so a write in progress is left
    // to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isRunning()) || (this.store.isPending()))) {
      this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME");
        // Defaults to DateUtils.DAY_IN_MILLIS when the extra is absent; createLoadIntent sets it
        // to 0.
        long maxAgeMillis = intent.getLongExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Checked after the read because a cancel request from the main thread can arrive at any
        // point during it; this status replaces whatever loadPlaylist set, and any loaded playlist
        // is dropped.
        if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // loadedPlaylist is updated before the broadcast is sent, so a receiver calling
          // getLoadedPlaylist sees the new playlist.
          loadedPlaylist = playlist;
          loadedIntent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        // Reached when loadPlaylist returned null without a cancel; the status extra then holds
        // STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist left it.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
      } else {
        if ("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // Expanding needs a playlist already in the static field, from a load or
          // setLoadedPlaylist.
          Playlist currentPlaylist = loadedPlaylist;
          if (currentPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          String playlistId = currentPlaylist.id;
          boolean saveAfterExpanding = false;
          // Each of the four resource ids must name a string-array resource, since
          // Resources.getStringArray throws Resources.NotFoundException for an unknown id such as
          // the default 0.
          int filesResId = intent.getIntExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME");
          // Saving after expanding needs the flag and a file name that is not empty; a null name
          // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the current playlist's id and title, and the author,
              // image URL, description and category are copied over before the resource tracks are
              // added.
              this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = currentPlaylist.author;
                this.expander.imageUrl = currentPlaylist.imageUrl;
                this.expander.description = currentPlaylist.description;
                this.expander.category = currentPlaylist.category;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel request can call expander.cancel while build runs, so this is checked before
          // the result is used.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified first, then the static playlist is replaced and the
            // broadcast sent; an optional save after that replaces the EXPANDED status with SAVED
            // or ERROR_SAVING.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else if ("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          String fileName = intent.getStringExtra("com.exampleapp.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME");
          // Saves whatever the static field holds; if nothing was loaded, savePlaylist reports
          // ERROR_SAVING.
          savePlaylist(loadedPlaylist, fileName);
          return;
        }
        else if ("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.action.CANCEL".equals(action))
        {
          // Cancellation is handled in onStartCommand
        }
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread as soon as the intent arrives, while the worker
      // thread may still be busy with an earlier job.
      if ("com.exampleapp.djbulanbintang.adasayangtiktok.Audioplayer_1605665138_a71e52158f.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancel right away instead of waiting for the queued work to finish
        this.cancelled = true;
        if (this.store != null) {
          this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Stopping the service makes IntentService's onDestroy quit its worker looper, so jobs
        // still waiting in the queue are not handled.
        stopSelf();
      }
    }
    // The superclass queues every intent for onHandleIntent, CANCEL included, which onHandleIntent
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
