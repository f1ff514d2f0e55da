/*
 * An IntentService that loads, expands and saves a playlist kept in a static field, handling one
 * queued intent at a time on a worker thread. Each step records its PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static helpers. Results go out as local broadcasts carrying the filename, playlist id or status.
 * Cancel intents are caught in onStartCommand, where they set a flag and cancel the running task;
 * onDestroy cancels tasks still pending or running unless a save is under way.
 */
package com.zentavik.dj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162725_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The extra names use a different prefix from the action names, so receivers should use these
	 * constants rather than build names themselves.
	 */
	private static final String ACTION_PREFIX = "com.zentavik.dj.Audio162725.PlaylistManager.",
							  			ACTION_LOAD = ACTION_PREFIX+"action.LOAD",
							  			ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND",
							  			ACTION_SAVE = ACTION_PREFIX+"action.SAVE",
							  			ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL",
							  			BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.",
							  			BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED",
							  			BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED",
							  			BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED",
							  			BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED",
							  			BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX+"ERROR",
    										EXTRA_PREFIX = "com.zentavik.dj.PlaylistManager.extra.",
    					    				EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME",
    					    				EXTRA_STATUS = EXTRA_PREFIX+"STATUS",
    					    				EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID",
    					    				EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID",
    					    				EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID",
    					    				EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID",
    					    				EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",
    					    				EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING",
    					    				EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	/**
	 * Static, so it is shared across service instances and with callers of the static accessors;
	 * replaced after each successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Holds the latest load or save task so that cancel handling and onDestroy can reach it.
	 */
	private volatile Playlist.FileTask loadTask;
	private volatile Playlist.Expander expandTask;
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.zentavik.dj.Audio162725.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			String storedVal = "";
			if(sharedPrefs.contains("STATUS"))
			{
				storedVal = sharedPrefs.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(storedVal);
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio162725_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; intents without this extra
		// get one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio162725_PlaylistManager()
	{
		super("Audio162725_PlaylistManager");
		// Starting at UNKNOWN keeps status non-null for the status.name() calls in the broadcasts.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, used only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				Playlist loadedPlaylist = null;
				if(filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// All three signals are checked because a cancel may arrive at any point
					// during the blocking load; a cancel replaces whatever status loadPlaylist
					// left, even FRESH.
					if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Sends PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED with the status set by
						// loadPlaylist when the result is null.
						publishLoadedPlaylist(filename, loadedPlaylist);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// This local shadows the static field, so every later use below refers to this one
				// snapshot.
				Playlist currentPlaylist = Audio162725_PlaylistManager.getCurrentPlaylist();
				String currentPlaylistId;
				if(currentPlaylist != null)
				{
					currentPlaylistId = currentPlaylist.id;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						// All four resource ids are needed; a missing one reads as 0, which is not
						// a valid resource id.
						newPlaylist = expandCurrentPlaylist(currentPlaylist, intent.getIntExtra(EXTRA_FILES_RES_ID, 0), intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Only the expander is checked here, so a cancel that marked it cancelled discards
				// a finished expansion too.
				if(expandTask != null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else
				{
					if(newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						publishExpandedPlaylist(newPlaylist);
						// Saving needs SAVE_AFTER_EXPANDING and a non-empty filename; a null
						// filename passes this check but savePlaylist then reports ERROR_SAVING.
						final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
						if(!"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						{
							savePlaylist(newPlaylist, newFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}				
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or an empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio162725_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand that is still running; the queued cancel intent itself does
			// nothing in onHandleIntent.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// The load task is cancelled by setting its state, the expander through cancel().
				if(loadTask != null) loadTask.state = Playlist.FileTask.State.CANCELLED;
				if(expandTask != null) expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Saves also run in loadTask, so it is left alone while SAVING; finished tasks are not
		// touched.
		if(status != PlaylistStatus.SAVING && loadTask != null)
		{
			if(loadTask.state == Playlist.FileTask.State.PENDING || loadTask.state == Playlist.FileTask.State.RUNNING)
				loadTask.state = Playlist.FileTask.State.CANCELLED;
		}
		if(expandTask != null)
		{
			if(expandTask.state == Playlist.Expander.State.PENDING || expandTask.state == Playlist.Expander.State.RUNNING)
				expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The field is set first, then persisted with commit(), which writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String prefKey, PlaylistStatus value)
	{
		String prefsName = "com.zentavik.dj.Audio162725.PlaylistManager";
		SharedPreferences sharedPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if(prefsEditor != null)
			{	
				prefsEditor.putString(prefKey, value.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void publishExpandedPlaylist(Playlist playlist)
	{
		if(playlist != null)
		{
		    	Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Replaced before the broadcast goes out, so receivers calling getCurrentPlaylist
		    	// get the new playlist.
		    	currentPlaylist = playlist;
		    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void publishLoadedPlaylist(String filename, Playlist loadedPlaylist)
	{
		if(loadedPlaylist != null)
		{
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Set before sending for the same reason as in publishExpandedPlaylist.
	    	currentPlaylist = loadedPlaylist;
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	    	broadcastManager.sendBroadcast(broadcastIntent);
		}
		else
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why nothing was loaded.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Blocks while the file is read. Returns a playlist only when the load finished uncancelled
	 * and the file is recent enough; a null return leaves NOT_FOUND, ERROR_LOADING or STALE, or no
	 * change if cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loadTask = new Playlist.FileTask();
		Playlist newPlaylist = null;
		if(loadTask != null)
		{
			try
			{
				// Taken before loading, so load time does not count toward the file's age.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// Cancelled loads return null without changing status; the caller then sets
				// CANCELLED_LOADING. Failed loads end in ERROR_LOADING.
				if(loadTask.isCancelled() || loadTask.state == Playlist.FileTask.State.FAILED)
				{
					if(!loadTask.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return newPlaylist;
				}
				// With maxAge 86400000 and a file modified 25 hours earlier the age is 90000000,
				// so STALE; a negative age, a timestamp in the future, is also STALE.
				final long lastModifiedAge = now-loadTask.lastModified;
    				if(maxAgeMillisecs > 0 && (lastModifiedAge < 0 || lastModifiedAge > maxAgeMillisecs))
    				{
    					setStatus(PlaylistStatus.STALE);
    					return newPlaylist;
    				}
    				newPlaylist = new Playlist(loadTask, this);
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(newPlaylist);
    				return newPlaylist;
			}
			catch(FileNotFoundException fileNotFoundException)
			{
				
				// FileNotFoundException is an IOException, so this catch must stay first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Builds a new playlist with the current one's id and name, taking over its options, metadata,
	 * settings and properties, then adds tracks from four string-array resources.
	 */
	private Playlist expandCurrentPlaylist(Playlist currentPlaylist, int filesStringArrayResId, int titlesStringArrayResId, int descriptionsStringArrayResId, int trackTypesResId)
	{
		Resources resources = getResources();
		Playlist newPlaylist = null;
		if(currentPlaylist != null && resources != null)
		{
			// Kept in the field so a cancel intent or onDestroy can stop it during addTracks and
			// build.
			expandTask = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
			if(expandTask != null)
			{
				String[] filenames = resources.getStringArray(filesStringArrayResId),
						 titles = resources.getStringArray(titlesStringArrayResId),
						 descriptions = resources.getStringArray(descriptionsStringArrayResId),
						 trackTypes = resources.getStringArray(trackTypesResId);
				expandTask.options = currentPlaylist.options;
				expandTask.metadata = currentPlaylist.metadata;
				expandTask.settings = currentPlaylist.settings;
				expandTask.properties = currentPlaylist.properties;
				newPlaylist = expandTask.addTracks(filenames, titles, descriptions, trackTypes).build();
			}
		}
		return newPlaylist;
	}

	/**
	 * Any failure (no playlist, null or empty filename, or an IOException) ends in ERROR_SAVING
	 * and an error broadcast; success returns early after SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename)
	{
		if(currentPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save task takes over loadTask, which is why onDestroy skips it while the status
			// is SAVING.
			loadTask = new Playlist.FileTask(currentPlaylist);
			if(loadTask != null)
			{
				try
				{
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} 
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when known,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
