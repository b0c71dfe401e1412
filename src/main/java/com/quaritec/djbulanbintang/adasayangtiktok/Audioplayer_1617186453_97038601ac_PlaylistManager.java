/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes a PlaylistStatus to private
 * SharedPreferences, so other components can query progress through the static readStatus and
 * is... helpers. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save requests read, so an expand needs a prior successful load or a
 * setCurrentPlaylist call. A cancel request is handled in onStartCommand on the main thread. It
 * sets shared flags that the worker checks after its read or expansion returns.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617186453_97038601ac_PlaylistManager extends IntentService {


    /**
     * The read or write in progress, stored in a field so that onStartCommand and onDestroy, both
     * on the main thread, can mark it cancelled while the worker is using it; volatile makes that
     * change visible across threads.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expansion in progress, shared with the main thread for cancellation in the same way as
     * playlistFile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL request; the load and expand branches check it to report a
     * cancelled status instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it, so it is ready before any request is
     * handled.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and the not-loaded
     * broadcast read it, so callers must update the status before broadcasting.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors
     * used by other classes.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions, all sent through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers in this app's process get them.
     */
    private static final String PLAYLIST_LOADED = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.extra.STATUS";


    /**
     * Name of the preferences file that holds the status; getPrefix also builds on it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1617186453_97038601ac.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";



    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1617186453_97038601ac_PlaylistManager() {
        super("Audioplayer_1617186453_97038601ac_PlaylistManager");
    }


    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
     * check only runs when the max age is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617186453_97038601ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, the file is stale or missing, or an
     * IOException occurs; each records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stored in the field before reading so a cancel arriving during the read can reach it.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();

                playlistFile.read( this, filename);

                // The read reports cancellation and failure through the file's state rather than
                // by throwing; when both are set, cancelled wins.
                if (playlistFile.isCancelled() ||playlistFile.hasFailed()) {
                    playlist = null;
                    updateStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }else {
                    long age = now - playlistFile.timestamp;

                    // Example: a max age of one day (86,400,000 ms) and a timestamp two days old
                    // gives an age of 172,800,000, so the result is STALE; a timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent sends PLAYLIST_LOADED, so it
                    // already has the playlist when receivers react.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance. It
     * returns UNKNOWN when nothing has been stored. The stored text must be a PlaylistStatus
     * constant name, as putStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if(playlistManagerPrefs!=null) {
            if (playlistManagerPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PLAYLIST_MANAGER_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    public static String getPrefix(){
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing. Otherwise the status goes SAVING, then SAVED with PLAYLIST_SAVED on
     * success, or ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename){

        if(playlist == null || filename == null || "".equals(filename)){
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }else{

            updateStatus(PlaylistStatus.SAVING);


            // Stored in the field while the status is SAVING, which onDestroy checks so that a
            // write in progress is not marked cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile!=null){
                try {
                    playlistFile.write(this, filename);

                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }


    /**
     * Keeps the field and the persisted value in step; the field feeds broadcasts and the
     * preferences feed readStatus.
     */
    private void updateStatus(PlaylistStatus status){
        this.status = status;
        putStatus(PLAYLIST_MANAGER_STATUS,status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (playlistManagerPrefs == null)
            return;

        SharedPreferences.Editor editor = playlistManagerPrefs.edit();

        if(editor!=null) {
            editor.putString(key, status.name());
            // commit writes synchronously, blocking only the worker thread, so readStatus sees the
            // new value as soon as this returns.
            editor.commit();
        }
    }

    /**
     * The status extra comes from the field. The filename and playlist id extras are added only
     * when they are not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {


        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null){
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null){
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(localIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, so they report the last status written even when no
     * request is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus==PlaylistStatus.LOADING || currentStatus ==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus==PlaylistStatus.SAVING || currentStatus ==PlaylistStatus.EXPANDING);
    }


    //LIFECYCLE
    @Override
    public void onCreate() {

        super.onCreate();

        // Set up before any intent reaches onHandleIntent, which the IntentService lifecycle
        // guarantees.
        broadcaster = LocalBroadcastManager.getInstance(this);


    }

    @Override
    public void onDestroy() {

        // A running or pending read is marked cancelled unless the status is SAVING, so a save
        // that is underway is allowed to finish its write.
        if(status != PlaylistStatus.SAVING && playlistFile!=null){


            if(playlistFile.isRunning() || playlistFile.isPending()){
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if(expander!=null){
            if(expander.isRunning() || expander.isPending()){

                expander.cancel();
            }
        }
        super.onDestroy();

    }

 
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Written before the filename is checked, so even a rejected request moves the
                // status through LOADING to its error.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which means no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if(filename ==null || "".equals(filename)){
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }else{

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns, so a cancel that lands during or after
                    // the read overrides any result and currentPlaylist is left unchanged.
                    if(cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled())){
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if(playlist!=null){

                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);


                        broadcaster.sendBroadcast(localIntent);

                    }else{
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND,
                        // ERROR_LOADING or CANCELLED_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                boolean success = true;
                boolean saveAfterExpanding = false;

                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String filename = null;

                Playlist playlist = null;


                // Snapshot taken once; oldId identifies the playlist in error broadcasts even
                // after the expansion replaces currentPlaylist.
                Playlist originalPlaylist = currentPlaylist;
                String oldId = originalPlaylist!=null?originalPlaylist.id:null;

                // Without a current playlist, nothing is read from the intent and the request ends
                // as ERROR_EXPANDING with a null id.
                if(originalPlaylist==null){

                    success = false;
                }else{

                    // Each of the four ids must name a string-array resource, because
                    // getStringArray is called on each one below.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so a save requested with
                    // no filename reaches savePlaylist and ends as ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This early return skips the success and error handling below, so
                    // CANCELLED_EXPANDING stays as the final status.
                    if(cancelled){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        success = false;
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }else {


                        Resources res = this.getResources();

                        if (res == null) {
                            success = false;
                        } else {


                            // Stored in the field before tracks are added so onStartCommand or
                            // onDestroy can cancel it. It is seeded with the original playlist's
                            // id, title and metadata.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);



                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }


                    // A cancel during expansion takes precedence over the built playlist, which is
                    // dropped without replacing currentPlaylist.
                    if(expander!=null && expander.isCancelled()){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldId);
                        return;
                    }

                    if(playlist==null)
                        success = false;
                }

                if(success){

                    updateStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, before currentPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(playlist);


                    if(playlist!=null){

                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only after AudioService has been told, as the comment above
                        // requires.
                        currentPlaylist = playlist;

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(localIntent);
                    }

                    // Saves the newly expanded playlist, so the status moves from EXPANDED through
                    // SAVING to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding){
                        savePlaylist(playlist, filename);
                    }
                }else{

                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,oldId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);


                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if no load or expand has set it,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);



            } else if (ACTION_CANCEL.equals(action)) {

                //we are already handling cancellation in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the request being handled. The cancel intent is still queued by
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(playlistFile!=null){
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if(expander!=null){

                    expander.cancel();
                }

                // Stopping the service runs onDestroy, which cancels any running read or expansion
                // as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
