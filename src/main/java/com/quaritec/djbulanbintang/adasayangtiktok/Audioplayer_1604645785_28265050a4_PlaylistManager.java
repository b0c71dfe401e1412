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
 * Load, expand or save a playlist in a background thread, then report the result with local broadcasts.
 */
public class Audioplayer_1604645785_28265050a4_PlaylistManager extends IntentService
{
	static final String ACTIVITY_ACTION_PREFIX="com.quaritec.djbulanbintang.adasayangtiktok.Audioplayer_1604645785_28265050a4.PlaylistManager.";
	
	//extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX="com.quaritec.djbulanbintang.adasayangtiktok.PlaylistManager.";
	
	public static final String ACTION_LOAD=ACTIVITY_ACTION_PREFIX+"action.LOAD",
							   ACTION_EXPAND=ACTIVITY_ACTION_PREFIX+"action.EXPAND",
							   ACTION_SAVE=ACTIVITY_ACTION_PREFIX+"action.SAVE",
							   ACTION_CANCEL=ACTIVITY_ACTION_PREFIX+"action.CANCEL",
							   EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID",
							   EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID",
							   EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID",
							   EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID",
							   EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING",
							   EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS",
							   EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS",
							   EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID",
							   EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	public static final String ACTION_PLAYLIST_LOADED=ACTIVITY_ACTION_PREFIX+"broadcast.PLAYLIST_LOADED",
								ACTION_PLAYLIST_NOT_LOADED=ACTIVITY_ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED=ACTIVITY_ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR_LOADING_EXPANDING=ACTIVITY_ACTION_PREFIX+"broadcast.ERROR",
								ACTION_PLAYLIST_EXPANDED=ACTIVITY_ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	/**
	 * The preferences file name is the action prefix without its trailing dot, so it ends in
	 * "PlaylistManager".
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILE=ACTIVITY_ACTION_PREFIX.substring(0,ACTIVITY_ACTION_PREFIX.length()-1);
	private static final String PREF_STATUS="STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all of them touch these fields.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile boolean cancelled;
	
	public Audioplayer_1604645785_28265050a4_PlaylistManager()
	{
		super("Audioplayer_1604645785_28265050a4_PlaylistManager");
	}
	
	/**
	 * Generate an Intent to load a playlist from file, suitable for starting the playlist manager service.
	 * @param context the context to create the Intent for.
	 * @param filename the filename of the playlist to load.
	 * @return an Intent to load the playlist.
	 */
	static Intent createLoadIntent(Context context,String filename)
	{
		Intent intent=new Intent(ACTION_LOAD,null,context,Audioplayer_1604645785_28265050a4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		// A max age of 0 turns off the age test in loadPlaylist, so this intent loads the file
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/**
	 * Generate a common class name prefix for each activity action supported by the playlist manager.
	 * @return the action prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTIVITY_ACTION_PREFIX;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}
	
	/**
	 * Load an existing playlist from file, unless it is too old.
	 * @param filename the filename of the playlist to load.
	 * @param maxSavedPlaylistAge the maximum allowed age of the saved playlist; if the saved playlist is older than this, it isn't loaded.
	 * @return the loaded playlist, or null if it wasn't loaded.
	 */
	private Playlist loadPlaylist(String filename,long maxSavedPlaylistAge)
	{
		Playlist playlist=null;
		
		this.loader=new Playlist.PlaylistFile();
		if(this.loader != null)
		{
			try
			{
				// Taken before open(), so the time spent opening does not count towards the file's
				// age.
				long currentTime=System.currentTimeMillis();

				//open the playlist file to check its age
				this.loader.read(this,filename);
				
				// If open() was cancelled or failed, null is returned with CANCELLED_LOADING or
				// ERROR_LOADING.
				if(!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long filemtime=this.loader.timestamp;
					// Age in milliseconds. With a max of 86400000, a file modified 25 hours ago
					// gives 90000000 and is STALE. A future timestamp gives a negative age, which
					// is also STALE.
					long currentAge=currentTime-filemtime;
					
					//age test (if the saved playlist is too old...)
					if(maxSavedPlaylistAge > 0 && (currentAge < 0 || currentAge > maxSavedPlaylistAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist=this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told here, before the caller checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
					setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException fnf)
			{
				// Must be caught before IOException, which it extends; otherwise a missing file
				// would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Read the status from a context's shared preferences, and return UNKNOWN if it isn't present/set.
	 * @param context the current context.
	 * @return the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE,Context.MODE_PRIVATE);
		
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if(prefs != null && prefs.contains(PREF_STATUS))
			status=PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/**
	 * Save a playlist to disk.
	 * @param playlist the playlist to save.
	 * @param filename the filename to save it as.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
		// error broadcast.
		if(!(playlist == null || filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader=new Playlist.PlaylistFile(playlist);
			if(this.loader != null)
			{
				try
				{
					this.loader.write(this,filename);
					
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					// Returning here keeps the error path below for failures only.
					return;
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		//if we got here then we couldn't save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename,null);
	}
	
	/**
	 * Return the current playlist.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Return whether the playlist is currently being expanded or not.
	 * @param context the current context.
	 * @return true if we're currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, not the field, so callers need no service instance. The
		// value is the last one written, even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the playlist is currently being loaded from file, or is being expanded.
	 * @param context the current context.
	 * @return true if we're currently loading from disk or expanding  a playlist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether the playlist is currently being saved, or is being expanded.
	 * @param context the current context.
	 * @return true if we're currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set the current status and store it in shared preferences.
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds sendErrorBroadcast and onDestroy; the preference serves readers outside
		// the service.
		this.status=status;
		
		//update the current status in shared preferences
		saveStatus(PREF_STATUS,status);
	}

	/**
	 * Send a broadcast to confirm that a playlist was saved.
	 * @param filename the playlist filename.
	 */
	private void sendSavedBroadcast(String filename)
	{
		Intent intent=new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a status to a shared preference.
	 * @param key the preference key.
	 * @param value the preference value.
	 */
	private void saveStatus(String key,PlaylistStatus value)
	{
		//get access to the shared preferences
		SharedPreferences prefs=getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE,MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor != null)
			{
				editor.putString(key,value.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Send a broadcast to report an unsuccessful playlist operation.
	 * @param filename the playlist filename.
	 * @param playlistId the ID of the current playlist.
	 */
	private void sendErrorBroadcast(String filename,String playlistId)
	{
		Intent intent=new Intent();
		intent.setAction(ACTION_ERROR_LOADING_EXPANDING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field, so callers set the status before sending.
		intent.putExtra(EXTRA_STATUS,status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		//use the local broadcast manager as we only send broadcasts to activities in our app
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
	/**
	 * Can run while the worker thread is still inside onHandleIntent, for example after a cancel
	 * calls stopSelf().
	 */
	@Override
	public void onDestroy()
	{
		//cancel any current loading if required (but don't interrupt a save in progress)
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state=Playlist.PlaylistFile.FileState.CANCELLED;
		
		//cancel any current expansion
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}
	
	/**
	 * Handle an Intent to load, expand or save a playlist.
	 * @param intent the Intent to handle, with extras to specify the required action.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action=intent.getAction();
			
			//if we are loading a playlist file (e.g. on startup)...
			if(ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so isLoading reports true at once.
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to 24 hours only when the extra is absent.
				long maxSavedPlaylistAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename,null);
				}
				else
				{
					// A null result comes with STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
					Playlist playlist=loadPlaylist(filename,maxSavedPlaylistAge);
					
					//if loading was cancelled, spool down
					if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						// Cancellation overrides a successful load; the loaded playlist is
						// discarded, though AudioService.onPlaylistLoaded has already received it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename,null);
					}
					else
					{
						//if we loaded a playlist then set it as the current playlist, otherwise report that it wasn't loaded
						if(playlist != null)
						{
							//send a broadcast to say we loaded the playlist
							Intent notify=new Intent();
							notify.setAction(ACTION_PLAYLIST_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist=playlist;
							notify.putExtra(EXTRA_FILENAME,filename);
							notify.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(notify);
						}
						else
						{
							//send a broadcast to say we didn't load the playlist
							Intent notify=new Intent();
							notify.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why nothing was loaded, for example STALE or
							// NOT_FOUND.
							notify.putExtra(EXTRA_STATUS,status.name());
							notify.putExtra(EXTRA_FILENAME,filename);
							broadcastManager.sendBroadcast(notify);
						}
					}
				}
			}
			
			//if we are expanding a loaded playlist (on user request)...
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=currentPlaylist;
				
				//if there is a current playlist to expand...
				if(playlist != null)
				{
					//remember the ID of the playlist being expanded
					String playlistId=playlist.id;
					
					// All four resource IDs must be supplied. The default 0 makes getStringArray
					// throw Resources.NotFoundException.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					Playlist expanded;
					
					// The cancel flag was already set before this intent started, so no expansion
					// is attempted.
					if(this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,playlist.id);
						expanded=null;
						return;
					}
					else
					{
						//create an expander to populate the playlist
						Resources r=this.getResources();
						if(playlist != null && r != null)
						{
							//create the expander
							this.expander=new Playlist.PlaylistExpander(playlist.id,playlist.title);
							if(this.expander != null)
							{
								//load the resources
								String[] filenames=r.getStringArray(filesResId);
								String[] titles=r.getStringArray(titlesResId);
								String[] descriptions=r.getStringArray(descriptionsResId);
								String[] trackTypes=r.getStringArray(trackTypesResId);
								
								//set the expander ready for expansion
								this.expander.author=playlist.author;
								this.expander.imageUrl=playlist.imageUrl;
								this.expander.category=playlist.category;
								this.expander.description=playlist.description;
								
								//expand the playlist
								expanded=this.expander.addTracks(filenames,titles,descriptions,trackTypes).build();
							}
							else
								expanded=null;
						}
						else
						{
							expanded=null;
						}
					}
					
					//if the user cancelled expansion, spool down
					if(this.expander != null && this.expander.isCancelled())
					{
						// The expander is checked after expand() returns, so a cancel during
						// expansion discards its result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,playlistId);
					}
					else
					{
						//if we expanded the playlist, set it as the current playlist
						if(expanded != null)
						{
							// EXPANDED is stored before the broadcast. A save that follows
							// overwrites it with SAVING, then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							
							//the audio service gets the expanded playlist
							AudioService.onPlaylistExpanded(expanded);
							
							//send a broadcast to say we expanded the playlist
							Intent notify=new Intent();
							notify.setAction(ACTION_PLAYLIST_EXPANDED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist=expanded;
							notify.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
							broadcastManager.sendBroadcast(notify);
							
							//if we need to save the playlist then save it
							if(saveAfterExpansion)
								savePlaylist(expanded,filename);
						}
						else
						{
							//send a broadcast to say we didn't expand the playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null,playlistId);
						}
					}
					
				}
				else
				{
					//send a broadcast to say we didn't expand the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,null);
				}
			}
			
			//if we are saving a playlist (on user request) then do so
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current: last loaded, expanded or set through
				// setCurrentPlaylist.
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}

			//if we are cancelling loading/expanding...
			else if(ACTION_CANCEL.equals(action))
			{
				//the cancel flag is set in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		//if we are cancelling loading/expanding...
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This flag is never reset within this instance; a new service instance starts with it
			// false.
			this.cancelled=true;
			
			//cancel any current tasks if required
			if(this.loader != null)
				this.loader.state=Playlist.PlaylistFile.FileState.CANCELLED;
			if(this.expander != null)
				this.expander.cancel();
				
			// stopSelf() without a start ID stops the service even with intents still queued, and
			// those are not handled.
			stopSelf();
		}

		// Queues the intent for onHandleIntent; a CANCEL intent then does nothing there.
		return super.onStartCommand(intent,flags,startId);
	}
}
