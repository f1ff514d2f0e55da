/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls. onStart binds to AudioService for playback and to AudioCacheService
 * for downloads, and onStop unbinds both. When each connection arrives, the activity hands over
 * its playlist or cache and starts CacheSyncTask, which reconciles cache entries with files on
 * storage and with the live playback state. The playlist is built from resource arrays, or loaded
 * and expanded through Audio162725_PlaylistManager intents whose results come back as local
 * broadcasts. Shuffle and repeat modes are kept in SharedPreferences, which take precedence over
 * the playlist's own values.
 */
package com.zentavik.dj;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and refreshList passes it to
 * AudioPlaylistAdapter as both the track-selected and the context-menu listener, so row taps and
 * long presses land back in onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio162725 extends AndromoActivity
	implements View.OnClickListener, AudioPlaylistAdapter.OnTrackSelectedListener, AudioPlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

	/**
	 * Filled in onCreate with the position of this class name in the activity_000_classes array,
	 * or left at -1 when it is not listed; the share actions use it to look up the activity title
	 * for the fallback text.
	 */
	int classIndex = -1;

	/**
	 * Only set by onToolbarSwatchReady when a custom primary color other than -1 arrives, and then
	 * used as the controls bar background.
	 */
	private int toolbarColor;

	// Permissions stuff
	private int permissionRequestCode = -1;
	/**
	 * These two fields carry a sound request (ringtone, notification or alarm code plus track
	 * position) across the permission dialog, the system settings screen and
	 * onRequestPermissionsResult; -1 in either field means nothing is pending.
	 */
	private int permissionTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused with new text for each mode change.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyColors overwrites both, first from onCreate with -1 and again
	 * from onToolbarSwatchReady. The accent tints buttons and text, and the dim color tints
	 * inactive shuffle and repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * These flags decide which context menu entries are added and which actions
	 * onContextItemSelected performs, and shareMenuEnabled decides whether the share item stays in
	 * the options menu; the shown code only assigns them here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted from
	 * metadata callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used by
	 * whichever runs first with both a playlist and a bound service, onServiceConnected or
	 * refreshList, and is reset to -1 afterwards.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * serviceBound is true only between the connection callbacks. serviceBindRequested is set as
	 * soon as bindService is called, so onStop also unbinds a connection that has not called back
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through a reference whose get() may yield null, so
			// every later use in this callback checks audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist sync below, so the controls first reflect whatever the
			// service is already doing.
			updateControls();
			if (audioService != null)
			{
				// The cache service may have connected first; in that case its controller was
				// parked in pendingCache and is delivered here.
				if (pendingCache != null)
				{
					audioService.setCache(pendingCache);
				}
				// A paused track of this playlist resumes the blinking time display, which
				// AudioServiceReceiver would otherwise only start on a later Paused broadcast.
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.State.Paused)
					{
						startTimeBlink();
					}
				}
			}
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
					{
						// When the service already plays the same playlist, the activity adopts
						// the service's instance, so that current index and player state shown in
						// the list match the service; the adapter is switched to that instance
						// too.
						if (playlist.isSameAs(currentPlaylist))
						{
							// Use service's playlist
							playlist = currentPlaylist;
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}
					else
					{
						// A service without a playlist, or with an empty one, receives this
						// activity's playlist. A service busy with a different non-empty playlist
						// keeps it, and this screen then reports no track for itself.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
					}
					// An explicit track from the intent wins over the pending flag, and both are
					// cleared so a reconnect does not restart playback. Unlike refreshList, this
					// path plays without checking whether the service is stopped or paused.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// The icons use the effective modes, which prefer the values saved in preferences over
			// the playlist's.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	//
	// Audio Cache helper
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * audioCacheService is set when the cache service connects. cacheServiceBound and
	 * cacheServiceBindRequested play the same roles for the cache connection as the playback flags
	 * do.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	/**
	 * On connection this callback shares the cache with the audio service, makes sure the shared
	 * cache file is the selected one, starts merging an older per-activity cache file, and then
	 * launches CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			// Parked here so that an audio service connecting later still receives the cache in
			// its own onServiceConnected.
			pendingCache = audioCacheService;
			if (audioService != null)
			{
				audioService.setCache(pendingCache);
			}
			AudioCacheService cs = audioCacheService;
			// Load and select cache by name
			String cacheName = "audio_cache.dat";
			if (cacheName.length() > 0)
			{
				// Verify whether selected cache is already loaded
				if (cs.cache != null)
				{
					// Nothing changes when the named cache is already selected. A cache loaded
					// without a file name is switched with selectCache's second argument true; a
					// cache that belongs to another file is first registered and saved under its
					// own name and only then replaced, so its entries are written out before the
					// switch.
					if (!cacheName.equals(cs.currentFileName))
					{
						if ((cs.currentFileName == null) || (cs.currentFileName.length() <= 0))
						{
							cs.selectCache(cacheName, true);
						}
						else
						{
							// Selecting a different cache. Save the current one first.
							AudioCacheService.registerCache(cs.currentFileName, cs.cache);
							cs.saveCache(cs.currentFileName);
							// Select the new cache by name
							cs.selectCache(cacheName, false);
						}
					}
				}
				else
				{
					// No cache has been loaded
					cs.selectCache(cacheName, false);
				}
			}
			// The older per-activity cache file is merged into the shared cache by
			// AudioCacheLoader with MERGE_AND_DELETE set, unless the cache service has recorded
			// that file as not found or it is itself the current file.
			String cacheFileName = "Audio162725_cache.dat";
			if (cacheFileName.length() > 0)
			{
				// Load and merge the older cache
				if (!AudioCacheService.wasNotFound(cs, cacheFileName))
				{
					if (!cacheFileName.equals(cs.currentFileName))
					{
						Intent mergeIntent = new Intent(cs, AudioCacheLoader.class);
						mergeIntent.putExtra("com.zentavik.dj.extra.FILENAME", cacheFileName);
						mergeIntent.putExtra("com.zentavik.dj.extra.MERGE_AND_DELETE", true);
						cs.startService(mergeIntent);
					}
				}
			}
			// Reconcile the cache entries with the files on storage and the playback state
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields directly from the background thread; a new task
			// starts on each cache connection and onStop cancels it.
			cacheSyncTask.activity = Audio162725.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Clearing pendingCache stops a later audio service connection from being handed the
			// cache of a disconnected service; audioCacheService itself keeps its old value.
			pendingCache = null;
		}
	};

	/**
	 * Cache controller waiting to be given to the audio service, set and cleared by
	 * cacheServiceConnection.
	 */
	private CacheController pendingCache;

	/**
	 * Background pass over every track of the playlist. doInBackground returns a Boolean that is
	 * true when at least one cache entry was changed, and onPostExecute then redraws the list so
	 * the rows show the corrected download and playback states.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio162725 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object... args)
		{
			// Set to true by any change to a cache entry, and returned as the task result.
			boolean rv = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				AudioCacheService acs = activity.audioCacheService;
				// Read-only mounted storage still counts as mounted, because files only need to be
				// checked for existence. When storage is not mounted at all, every file check
				// below fails, so downloaded flags are cleared; for example, with the card removed
				// a track marked downloaded becomes not downloaded.
				String state = Environment.getExternalStorageState();
				boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				// Network state only matters for restarting downloads that are still QUEUED.
				boolean hasNetwork = NetworkChecker.isConnected();
				AudioService svc = activity.audioService;
				// With the playback service bound, the pass also corrects PLAYING and STREAMING
				// states; without it, the else branch only checks files on storage.
				if (svc != null)
				{
					// When another playlist is playing, currentItem is the empty sentinel, so no
					// track of this playlist matches it.
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(svc.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? svc.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && (!isCancelled()); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String fromUri = item.sourceUri;
							boolean isCurrentItem = false;
							// URIs are normalized and then compared ignoring case, so two
							// spellings of the same address that normalize to the same text,
							// differing only in letter case, both mark the row as the current
							// track.
							if ((currentItem != null) && (item.sourceUri != null) && (currentItem.sourceUri != null))
							{
								String normalizedItemUri = AudioItem.normalizeUri(item.sourceUri);
								String normalizedCurrentUri = AudioItem.normalizeUri(currentItem.sourceUri);
								isCurrentItem = normalizedItemUri.equalsIgnoreCase(normalizedCurrentUri);
							}
							// Tracks with no cache entry skip this reconciliation, but the
							// current-track status update further down runs whether or not an
							// entry exists.
							if (acs.hasItem(fromUri))
							{
								CacheItem ci = acs.getItem(fromUri);
								// deleted starts as true, so unmounted storage, a missing file
								// name or a missing file all clear the downloaded flag; only a
								// file that exists at the cache service's path keeps it.
								if (ci.downloaded)
								{
									// Check whether the file was actually deleted by user.
									// If so, clear the flag in the cache.
									boolean deleted = true;
									if (mediaMounted)
									{
										File file = null;
										if (activity.audioCacheService != null)
										{
											if (ci.fileName != null)
											{
												if (ci.fileName.length() > 0)
												{
													String filePath = activity.audioCacheService.getFilePath(fromUri);
													file = new File(filePath);
												}
											}
										}
										if (file != null)
										{
											if (file.exists())
											{
												deleted = false;
											}
										}
									}
									if (deleted)
									{
										acs.setItemFlag(fromUri, /*setFlag*/ false);
										rv = true;
									}
								}
								else if (ci.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Set the downloaded flag, or clear the DOWNLOADED status if user deleted the file
									boolean exists = false;
									if (mediaMounted)
									{
										File file = null;
										if (activity.audioCacheService != null)
										{
											if (ci.fileName != null)
											{
												if (ci.fileName.length() > 0)
												{
													String filePath = activity.audioCacheService.getFilePath(fromUri);
													file = new File(filePath);
												}
											}
										}
										if (file != null)
										{
											if (file.exists())
											{
												exists = true;
											}
										}
									}
									// The entry says DOWNLOADED but lacks the flag: a file on
									// storage restores the flag, and a missing file resets the
									// status to NONE. Either way the entry changes and rv is set.
									if (exists)
									{
										acs.setItemFlag(fromUri, /*setFlag*/ true);
									}
									else
									{
										acs.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									rv = true;
								}
								// The status comes from the entry fetched at the top of this
								// iteration.
								CacheItem.CacheStatus status = ci.status;
								// Queued downloads are started again once a network is up, except
								// for tracks that are not cacheable and for live streams.
								if (hasNetwork && (status == CacheItem.CacheStatus.QUEUED))
								{
									// If we have a network connection,
									// restart downloads
									if (item.isCacheable())
									{
										if (!item.type.isLive())
										{
											acs.download(item.sourceUri);
										}
									}
								}
								else if (
									(status == CacheItem.CacheStatus.PLAYING) ||
										(status == CacheItem.CacheStatus.STREAMING))
								{
									// A PLAYING or STREAMING entry is stale unless it belongs to
									// the service's current track of this playlist, so it is reset
									// to STOPPED.
									if ((!isPlayingThisPlaylist) || (!isCurrentItem))
									{
										acs.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
										rv = true;
									}
								}
							}
							// The current track's cache status is taken from the live service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrentItem)
							{
								CacheItem.CacheStatus status;
								if (svc.isPlaying())
								{
									status = svc.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
								}
								else if (svc.isPaused())
								{
									status = CacheItem.CacheStatus.PAUSED;
								}
								else
								{
									// When the service is neither playing nor paused, the cache
									// status of the current track stays as it is.
									continue;
								}
								acs.setStatus(fromUri, status);
								rv = true;
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the storage checks run; they match the
					// ones in the branch above.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && (!isCancelled()); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String fromUri = item.sourceUri;
							if (acs.hasItem(fromUri))
							{
								CacheItem ci = acs.getItem(fromUri);
								if (ci.downloaded)
								{
									// Check whether the file was actually deleted by user.
									// If so, clear the flag in the cache.
									boolean deleted = true;
									if (mediaMounted)
									{
										File file = null;
										if (activity.audioCacheService != null)
										{
											if (ci.fileName != null)
											{
												if (ci.fileName.length() > 0)
												{
													String filePath = activity.audioCacheService.getFilePath(fromUri);
													file = new File(filePath);
												}
											}
										}
										if (file != null)
										{
											if (file.exists())
											{
												deleted = false;
											}
										}
									}
									if (deleted)
									{
										acs.setItemFlag(fromUri, /*setFlag*/ false);
										rv = true;
									}
								}
								else if (ci.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Set the downloaded flag, or clear the DOWNLOADED status if user deleted the file
									boolean exists = false;
									if (mediaMounted)
									{
										File file = null;
										if (activity.audioCacheService != null)
										{
											if (ci.fileName != null)
											{
												if (ci.fileName.length() > 0)
												{
													String filePath = activity.audioCacheService.getFilePath(fromUri);
													file = new File(filePath);
												}
											}
										}
										if (file != null)
										{
											if (file.exists())
											{
												exists = true;
											}
										}
									}
									if (exists)
									{
										acs.setItemFlag(fromUri, /*setFlag*/ true);
									}
									else
									{
										acs.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									rv = true;
								}
							}
						}
					}
				}
			}
			return (rv);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean rv = (Boolean)result;
			if (!isCancelled())
			{
				if (rv) {
					// Rows show cache status, so the whole list is redrawn after any change.
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The running reconciliation task, kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	//
	// AudioServiceReceiver
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen does not show that
			// playlist's progress or titles.
			if (!isPlayingThisPlaylist())
			{
				// Nothing to update unless this playlist is playing
				return;
			}
			if ("com.zentavik.dj.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.zentavik.dj.extra.STATE");
				intent.getIntExtra("com.zentavik.dj.extra.PLAYER_TYPE", /*defaultValue*/ 0);
				// The STATE extra must be the name of an AudioService.State constant; valueOf
				// throws for null or for any other text.
				AudioService.State state = AudioService.State.valueOf(stateValue);
				switch (state)
				{
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// A track being prepared starts from zero, so the bar and the elapsed time are
					// reset before its duration is known.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Stopped:
						// onStop clears seekBar, so it may need to be looked up again before it
						// can be reset.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// The title is cleared only while it shows a track name; the "no track"
						// text is left in place.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
				}
				// Each state change redraws the list so the row markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zentavik.dj.broadcast.POSITION_CHANGED".equals(action))
			{
				SeekBar sb = seekBar;
				if (sb != null)
				{
					// The position uses the same units as the bar's maximum, which updateControls
					// takes from audioService.getDuration.
					int seekPosition = intent.getIntExtra("com.zentavik.dj.extra.SEEK_POSITION", /*defaultValue*/ 0);
					sb.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.zentavik.dj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.zentavik.dj.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the "no track" text. A non-empty title that arrives while
				// the service is stopped and a track name is on screen blanks the title instead.
				if ((title != null) && (title.length() != 0))
				{
					// Clear the title if stopped while a track is shown
					if (audioService != null)
					{
						AudioService.State state = audioService.getState();
						if ((state == AudioService.State.Stopped) && (statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							title = "";
						}
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			}
			else if ("com.zentavik.dj.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zentavik.dj.broadcast.ERROR".equals(action))
			{
				// Error messages take the title slot until the next title update.
				String message = intent.getStringExtra("com.zentavik.dj.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;

	//
	// SetRingtoneReceiver
	//
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zentavik.dj.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zentavik.dj.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	//
	// PlaylistManagerReceiver
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced. A service with no playlist counts as
				// a match here, so it is handed the new one, which is broader than
				// isPlayingThisPlaylist().
				boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				// The effective modes are read before the swap and then copied onto the loaded
				// playlist, so saved preferences override the modes stored in the playlist file.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio162725_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// A loaded playlist is written back at once; the expanded one is not saved
					// here because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.State.Paused)
							{
								startTimeBlink();
							}
						}
					}
				}
			}
			else if ("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No playlist loaded, expand it
				expandPlaylist();
			}
			else if ("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, but without saving, and the refresh spinner is
				// stopped whether or not a playlist arrived.
				boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio162725_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.zentavik.dj.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, which is to stop the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Gives the service a new playlist while keeping its place. The callers assign newPlaylist to
	 * the playlist field first, so the comparison below checks that instance against the service's
	 * playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.refreshState();
				boolean similar = true;
				// Identical instances count as similar; otherwise every listed field must match,
				// including items and shuffle order.
				if (playlist != servicePlaylist)
				{
					similar = ((playlist instanceof Playlist)) &&
						(ObjectUtils.areEqual(servicePlaylist.source, playlist.source)) &&
						(ObjectUtils.areEqual(servicePlaylist.id, playlist.id)) &&
						(ObjectUtils.areEqual(servicePlaylist.owner, playlist.owner)) &&
						(ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)) &&
						(ObjectUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)) &&
						(ObjectUtils.areEqual(servicePlaylist.fileSource, playlist.fileSource)) &&
						(ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)) &&
						(ObjectUtils.areEqual(servicePlaylist.title, playlist.title)) &&
						(ObjectUtils.areEqual(servicePlaylist.items, playlist.items)) &&
						(ObjectUtils.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder));
				}
				// For a playlist that is not similar, a service busy with a different playlist
				// keeps it and receives nothing; only the same playlist continues, taking its
				// position from the service.
				if (!similar)
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Same playlist. Use position from service.
					int position = servicePlaylist.getCurrentIndex();
					if ((position == -1) ||
						(!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())))
					{
						position = -1;
						// Current item from the service
						AudioItem currentItemService = audioService.getCurrentItem();
						if (currentItemService != null)
						{
							// Get position from playlist
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItemService.equals(newPlaylist.items.get(i)))
									{
										position = i;
										break;
									}
								}
							}
							if (position == -1)
							{
								// Try again with source uri
								String sourceUri = currentItemService.sourceUri;
								if ((newPlaylist.items != null) && (sourceUri != null))
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (sourceUri.equalsIgnoreCase(newPlaylist.items.get(i).sourceUri))
										{
											position = i;
											break;
										}
									}
								}
							}
						}
					}
					// When no match is found the position stays -1 and the new playlist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The player state is copied so the playlist saved later by saveListPosition and
				// savePlaylist records what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all; the error count is reset on
			// every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	//
	// UI updates
	//

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// The mode is applied to the activity's playlist, to the service's playlist, to the icon
		// and to preferences. Choosing SHUFFLE reshuffles the activity's playlist each time.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service reuses the activity's shuffle order when the sizes agree or the
				// service list is empty, so both step through tracks in the same order; otherwise
				// the service shuffles on its own.
				boolean preserveShuffle = false;
				if (playlist != null)
				{
					if ((playlist != null) && (playlist.shuffleOrder != null) &&
						((servicePlaylist.items == null) ||
							(servicePlaylist.items.size() == 0) ||
							(playlist.shuffleOrder.size() ==
								servicePlaylist.items.size())))
					{
						// Keep shuffle order
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						preserveShuffle = true;
					}
				}
				if (!preserveShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// Because getEffectiveShuffleMode reads preferences first, this saved value decides the
		// mode from now on, including for playlists that are loaded later.
		SharedPreferences preferences = getPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null)
		{
			if (toastText.length() > 0)
			{
				showToast(toastText);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// SHUFFLE only recolors the current drawable; every other mode resets the drawable to
			// the plain shuffle icon and dims it.
			switch (shuffleMode)
			{
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The repeat mode reaches the service through setRepeatMode rather than through its playlist,
	 * then the activity's playlist, the icon and preferences are updated; null or empty toast text
	 * shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null)
		{
			if (toastText.length() > 0)
			{
				showToast(toastText);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
		// differ only by accent or dim tint.
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Off
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}

	/**
	 * Null or empty text is ignored; otherwise the single lazily created toast is shown again with
	 * the new text.
	 */
	private void showToast(String text)
	{
		if (text != null)
		{
			if (text.length() > 0)
			{
				if (toast == null)
				{
					// Make text blank, so we can reuse the instance
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * True when Playlist.isExpandable reports a playlist that goes through the playlist manager;
	 * it controls the refresh menu item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the menu's refresh item, or null while no menu exists or refresh is hidden.
	 * refreshAnimating records a spinner requested before that item existed, and refreshNeeded
	 * decides whether the item stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;

	/**
	 * The playlist shown in the list. It is replaced by loaded or expanded playlists, and by the
	 * service's instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Named preferences file for shuffle and repeat. List position and player state use
	 * Activity.getPreferences(int) instead, which is a separate per-activity file.
	 */
	private SharedPreferences getPreferences()
	{
		return (getSharedPreferences("com.zentavik.dj.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * getSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and service
	 * values are only consulted if no preferences object can be obtained.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null)
		{
			// A stored name that is not a RepeatMode constant makes valueOf throw, so the stored
			// key text must stay in step with the enum.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return (repeatMode);
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return (shuffleMode);
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition()
	{
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			listIndex = preferences.getInt(PREF_LIST_INDEX, listIndex);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example with an empty list or a row
			// taller than the screen; position 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// Save current position
					editor.putInt(PREF_LIST_INDEX, listIndex);
					// Save player state
					if (playlist != null)
					{
						editor.putString(PREF_STATE, playlist.playerState.name());
						// The player state and current track are written next to the list position
						// so they sit in the same commit.
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// Apply changes
					editor.commit();
				}
			}
		}
	}

	/**
	 * Mirrors the text last passed to setTrackTitle; the code compares it with the "no track"
	 * string to tell whether a track name is showing.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private SeekBar seekBar;

	@Override
	public final void onTrackSelected(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track position as its item id and the action as its group: 6 info, 14
	 * play, 15 resume, 16 pause, 17 stop, 11 download and play, 12 download, 13 cancel download, 19
	 * delete download, 18 reset position, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
	 * onContextItemSelected decodes both numbers.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int contextMenuPosition)
	{
		// Entries are only built for a valid position; an invalid one leaves the menu empty.
		if (playlist != null)
		{
			if (playlist.isValidIndex(contextMenuPosition))
			{
				AudioItem contextMenuItem = playlist.getItem(contextMenuPosition);
				if (contextMenuItem != null)
				{
					menu.setHeaderTitle(contextMenuItem.title);
					menu.add(
						/*group*/ 6,
						/*id*/ contextMenuPosition,
						/*sort order*/ 0,
						/*titleRes*/ R.string.audio_context_menu_track_info);
					// Playback entries apply to the service's current track of this playlist
					boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(contextMenuPosition);
					boolean isPlaying = isCurrentTrack && audioService.isPlaying();
					boolean isPaused = isCurrentTrack && audioService.isPaused();
					// Play appears when the track is idle or not current, resume when paused,
					// pause when playing, and stop in either of the last two cases.
					if (!isPlaying && !isPaused)
					{
						menu.add(
							/*group*/ 14,
							/*id*/ contextMenuPosition,
							/*sort order*/ 0,
							/*titleRes*/ R.string.audio_context_menu_play);
					}
					if (isPaused)
					{
						menu.add(
							/*group*/ 15,
							/*id*/ contextMenuPosition,
							/*sort order*/ 0,
							/*titleRes*/ R.string.audio_context_menu_resume);
					}
					if (isPlaying)
					{
						menu.add(
							/*group*/ 16,
							/*id*/ contextMenuPosition,
							/*sort order*/ 0,
							/*titleRes*/ R.string.audio_context_menu_pause);
					}
					if (isPlaying || isPaused)
					{
						menu.add(
							/*group*/ 17,
							/*id*/ contextMenuPosition,
							/*sort order*/ 0,
							/*titleRes*/ R.string.audio_context_menu_stop);
					}
					// Download entries for remote files, not for live streams
					if (contextMenuItem.isCacheable() && !contextMenuItem.type.isLive())
					{
						// Without the cache service the status is NONE and cached is false, so
						// Download and Play and Download are offered. With status DOWNLOADED and a
						// cached file, only Delete Download appears.
						CacheItem.CacheStatus status = (audioCacheService != null) ?
							audioCacheService.getItem(contextMenuItem.sourceUri).status : CacheItem.CacheStatus.NONE;
						boolean cached = (audioCacheService != null) && audioCacheService.isCached(contextMenuItem.sourceUri);
						if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
						{
							menu.add(
								/*group*/ 13,
								/*id*/ contextMenuPosition,
								/*sort order*/ 0,
								/*titleRes*/ R.string.audio_context_menu_cancel_download);
						}
						else if (!cached)
						{
							menu.add(
								/*group*/ 11,
								/*id*/ contextMenuPosition,
								/*sort order*/ 0,
								/*titleRes*/ R.string.audio_context_menu_play_after_download);
							menu.add(
								/*group*/ 12,
								/*id*/ contextMenuPosition,
								/*sort order*/ 0,
								/*titleRes*/ R.string.audio_context_menu_download);
						}
						if (cached)
						{
							menu.add(
								/*group*/ 19,
								/*id*/ contextMenuPosition,
								/*sort order*/ 0,
								/*titleRes*/ R.string.audio_context_menu_delete_download);
						}
					}
					// A position to reset: the current track's, or one stored in the cache
					if ((audioService != null) &&
						((isCurrentTrack && (audioService.getPosition() > 0)) ||
							((audioCacheService != null) && (audioCacheService.getItem(contextMenuItem.sourceUri).progress > 0))))
					{
						menu.add(
							/*group*/ 18,
							/*id*/ contextMenuPosition,
							/*sort order*/ 0,
							/*titleRes*/ R.string.audio_context_menu_reset_position);
					}
				}
				else
				{
					// With no item at the position, the header is generic, but the sound and share
					// entries are still added.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires hasPhoneService, which only turns false when
				// the device reports no phone type.
				if (ringtoneEnabled && hasPhoneService())
				{
					menu.add(
						/*group*/ 1,
						/*id*/ contextMenuPosition,
						/*sort order*/ 0,
						/*titleRes*/ R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(
						/*group*/ 2,
						/*id*/ contextMenuPosition,
						/*sort order*/ 0,
						/*titleRes*/ R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(
						/*group*/ 3,
						/*id*/ contextMenuPosition,
						/*sort order*/ 0,
						/*titleRes*/ R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(
						/*group*/ 4,
						/*id*/ contextMenuPosition,
						/*sort order*/ 0,
						/*titleRes*/ R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id, owner and effective modes, then
	 * asks it to fill the playlist from the resource arrays and save it to PLAYLIST_FILENAME. The
	 * result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.zentavik.dj.Audio162725.PlaylistManager.action.EXPAND",
			/*uri*/ null,
			getApplicationContext(),
			Audio162725_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio162725/playlist_0";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.owner = this.getClass().getName();
		// The seed must be in place before startService, because the manager reads its current
		// playlist when it handles the intent.
		Audio162725_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio162725_track_files);
		expandIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio162725_track_titles);
		expandIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio162725_track_descriptions);
		expandIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio162725_track_types);
		expandIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		expandIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		// The spinner starts right away, or is deferred by startRefreshAnimation until the menu
		// exists.
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void updateControls()
	{
		// The bar is looked up on every call because onStop sets seekBar to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Live values are shown only when the service is bound to this playlist; otherwise the
			// controls reset to an idle "no track" state.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				// Sync seekbar with service
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when no track name is on screen;
					// playTrack sets titleView to null to force this refresh.
					if ((titleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// -1 from the service means no position is known, so the display shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progress updates for a playing track.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser)
						{
							// Only drags by the user seek. Progress set by code or broadcasts also
							// lands here, and is ignored because fromUser is false.
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingThisPlaylist())
									{
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				// Show initial state
				seekBar.setProgress(0);
				updatePlayPauseButtons(/*playing*/ false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				// The adapter is redrawn so no row keeps a playing or paused marker.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while this playlist is playing; in every other case the play
		// button shows.
		boolean enablePlayPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (enablePlayPause)
			{
				// Hide button
				playButton.setVisibility(View.GONE);
			}
			else
			{
				// Show button
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (enablePlayPause)
			{
				// Show button
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// Hide button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * These keys are what existing preference files contain; renaming them drops saved values, and
	 * a renamed mode key falls back to the defaults.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Same file name for loading, expanding, saving and the reload PendingIntent built for
	 * download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio162725_playlist.json";

	/**
	 * Source URI of the last live stream whose metadata came back empty; it is written from a
	 * posted runnable and saved in instance state. onPrepareDialog skips fetching metadata again
	 * for that exact URI.
	 */
	private volatile String lastBadHtml;

	private boolean isNewBadHtml(String html)
	{
		// A null URI never counts as new, so an item without a source is not fetched.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	private View trackInfoView;
	boolean trackInfoShowing;
	/**
	 * The dialog content lives in these fields rather than in the view, so onPrepareDialog can
	 * refill it and onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running metadata fetch and its item. pendingItem is also saved in onSaveInstanceState
	 * and restored in onCreate.
	 */
	MetadataTask pendingTask;
	AudioItem pendingItem;

	/**
	 * Called from the metadata callbacks and from the asset error path. It clears the pending
	 * fetch and posts the rest to the UI thread: close the progress dialog, fill the info fields
	 * and show the info dialog.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(
				new Runnable() {
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS);
						// Metadata is treated as absent when null or when it is the shared empty
						// instance, compared by reference.
						if (metadata != null && metadata != StreamMetadata.empty())
						{
							String newLine = System.getProperty("line.separator");
							String title = "";
							if (metadata.getSongTitle().length() > 0)
							{
								// For example, an item titled "Radio" whose stream reports the
								// song "Tune" gets a title of "Radio", two line breaks, then
								// "Tune".
								title = item.title + newLine + newLine + metadata.getSongTitle();
							}
							else
							{
								title = item.title;
							}
							trackInfoTitle = title;
							String shoutcastInfo = "";
							shoutcastInfo +=
								(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
							shoutcastInfo += getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + newLine;
							shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
							shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
							shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
							trackInfoShoutcast = shoutcastInfo;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
						}
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(DIALOG_TRACK_INFO);
						// A live stream without metadata is not fetched again next time.
						if (item.type.isLive() && (metadata == null || metadata == StreamMetadata.empty()) && isNewBadHtml(item.sourceUri))
						{
							// Only the newest failing URI is remembered, so alternating between
							// two failing streams fetches each one again.
							lastBadHtml = item.sourceUri;
						}
					}
				});
		}
	}

	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog handle.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			case (DIALOG_PROGRESS):
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Backing out of the progress dialog cancels the running fetch, so its callback
				// never opens the info dialog.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (pendingTask != null)
							{
								pendingTask.cancel(/*mayInterruptIfRunning*/ true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					});
				break;
			case (DIALOG_TRACK_INFO):
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// Closing the dialog clears trackInfoShowing, so onPrepareDialog
								// stops filling it and the saved state no longer reopens it.
								trackInfoShowing = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								trackInfoShowing = false;
							}
						})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog)
	{
		// The info dialog is refilled each time it is shown; preparing the progress dialog is what
		// starts the metadata fetch.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (trackInfoShowing)
				{
					if (trackInfoView != null)
					{
						TextView titleText = trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							// An empty or missing title shows a placeholder string.
							String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title);
							titleText.setText(title);
						}
						// Artist
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = trackInfoView.findViewById(R.id.artist_text);
						// Each section's heading, divider and text are shown together when the
						// field has text, and all three are hidden when it is empty or null.
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}
						// Album
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}
						// Year
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}
						// Shoutcast
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}
						// Description
						View descHeading = trackInfoView.findViewById(R.id.description_heading);
						View descLine = trackInfoView.findViewById(R.id.description_line);
						TextView descText = trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (descHeading != null)
							{
								descHeading.setVisibility(View.VISIBLE);
							}
							if (descLine != null)
							{
								descLine.setVisibility(View.VISIBLE);
							}
							if (descText != null)
							{
								descText.setText(trackInfoDescription);
								descText.setVisibility(View.VISIBLE);
								final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null)
								{
									// Scrolling is posted so it runs after layout, restoring
									// trackInfoScrollY, which is 0 for a new dialog and the saved
									// value after recreation.
									scroll.post(
										new Runnable() {
											@Override
											public void run()
											{
												scroll.scrollTo(0, trackInfoScrollY);
											}
										});
								}
							}
						}
						else
						{
							if (descHeading != null)
							{
								descHeading.setVisibility(View.GONE);
							}
							if (descLine != null)
							{
								descLine.setVisibility(View.GONE);
							}
							if (descText != null)
							{
								descText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_PROGRESS:
				AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams use the Shoutcast fetcher unless their URI last returned
					// nothing; assets use the asset fetcher; everything else is fetched by URL.
					if (item.type.isLive())
					{
						if (isNewBadHtml(item.sourceUri))
						{
							pendingItem = item;
							MetadataTask.Callback cb = new MetadataTask.Callback()
							{
								@Override
								public void onMetadataReceived(StreamMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(cb);
							pendingTask = task;
							task.execute(item.sourceUri);
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						MetadataTask.Callback cb = new MetadataTask.Callback()
						{
							@Override
							public void onMetadataReceived(StreamMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(cb);
							pendingTask = task;
							try
							{
								String fileName = item.sourceUri;
								String mediaFolder = playlist.folder;
								if ((mediaFolder != null) && (!"".equals(mediaFolder)))
								{
									// With folder "music" and source "a.mp3" the asset opened is
									// "music/a.mp3"; a null or empty folder uses the source name
									// as is.
									fileName = mediaFolder + "/" + fileName;
								}
								task.execute(getAssets().openFd(fileName));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												showTrackInfo(item, StreamMetadata.empty());
											}
										});
								}
							}
						} else {
							UrlMetadataTask task = new UrlMetadataTask(cb);
							pendingTask = task;
							task.execute(item.sourceUri);
						}
					}
				}
				else
				{
					// Without an item there is nothing to fetch, so the progress dialog is simply
					// closed.
					if (uiHandler != null)
					{
						uiHandler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_PROGRESS);
								}
							});
					}
				}
				break;
		}
	}

	private void setCurrentTime(String text)
	{
		// The view is looked up on first use and cached afterwards.
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName()
	{
		// Always yields "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Selects the position in the playlist, takes the item from the adapter, hands the playlist to
	 * the service, sends the play action with TRACK_INDEX, and binds when no connection exists
	 * yet. Nothing is sent when the adapter has no item there or the service is not bound.
	 */
	private void playTrack(int position)
	{
		AudioItem audioItem = null;
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}
		if ((audioItem != null) && (audioService != null))
		{
			// Set auto-saved/loaded playlist
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoStart(/*autoStart*/ false);
			// Play selected track
			Intent playIntent = new Intent(
				audioService.getPlayAction(),
				/*uri*/ null,
				this,
				audioService.getClass());
			playIntent.putExtra("com.zentavik.dj.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing titleView makes the next updateControls fetch the title from the service.
			titleView = null;
			// Bind to service
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(
					playIntent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				// An existing connection gets an immediate refresh; a new bind refreshes in
				// onServiceConnected.
				updateControls();
			}
		}
	}

	/**
	 * Compares playlists, not play state, so this stays true while the service is stopped on this
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist())));
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi)
	{
		// Menu items carry the track position as their id and the action as their group, as built
		// in onCreateTrackContextMenu.
		int itemPosition = mi.getItemId();
		if (itemPosition == -1)
		{
			return (super.onContextItemSelected(mi));
		}
		switch (mi.getGroupId())
		{
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null)
					{
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled)
				{
					// Writing system settings is checked first; storage permission is then handled
					// in setSoundWithPermission.
					if (canWriteSettings())
					{
						setSoundWithPermission(RINGTONE_REQUEST_CODE, itemPosition);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemPosition);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(NOTIFICATION_REQUEST_CODE, itemPosition);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemPosition);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(ALARM_REQUEST_CODE, itemPosition);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemPosition);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					String chooserMessageStr = "";
					boolean sendShare = false;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							chooserMessageStr = buildNowPlayingText(audioItem);
							if (chooserMessageStr.length() == 0)
							{
								chooserMessageStr = getString(R.string.listening_to, AppStrings.getActivityTitle(this, classIndex));
							}
							sendShare = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendShare)
					{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, chooserMessageStr);
						startActivity(intent);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null)
					{
						if (audioItem.isCacheable())
						{
							if (!audioItem.type.isLive())
							{
								// Start playing track
								int playbackRequestCode = RequestCodeGenerator.next();
								Playlist currentPlaylist = playlist;
								// Set-up pending intent for audio service
								String title = audioItem.title;
								Intent playIntent = new Intent(
										"com.zentavik.dj.audio.action.PLAY",
										/*uri*/ null,
										this,
										AudioService.class);
								playIntent.putExtra("com.zentavik.dj.extra.TRACK_INDEX", itemPosition);
								playIntent.putExtra("com.zentavik.dj.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra(
											"com.zentavik.dj.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra(
										"com.zentavik.dj.extra.PLAYLIST_MANAGER_PREFIX",
										Audio162725_PlaylistManager.getActionPrefix());
								if (title != null) {
									if (!title.isEmpty()) {
										playIntent.putExtra(
												"com.zentavik.dj.extra.TITLE",
												title);
									}
								}
								// The play intent carries the playlist id, the manager's action
								// prefix, the title and a PendingIntent that reloads
								// PLAYLIST_FILENAME through the playlist manager.
								Intent loadPlaylistIntent = Audio162725_PlaylistManager.createLoadIntent(
										this,
										PLAYLIST_FILENAME);
								playIntent.putExtra(
										"com.zentavik.dj.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												RequestCodeGenerator.next(),
												loadPlaylistIntent,
												0));
								PendingIntent pendingIntent = PendingIntent.getService(
										this,
										playbackRequestCode,
										playIntent,
										0);
								if (pendingIntent != null)
								{
									// Get audio
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.sourceUri, /*overwrite*/ false, /*autoplay*/ true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent(
												"com.zentavik.dj.AudioCache.action.DOWNLOAD",
												/*uri*/ null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.zentavik.dj.extra.FROM_URI", audioItem.sourceUri);
										downloadIntent.putExtra("com.zentavik.dj.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.zentavik.dj.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null)
					{
						if (audioItem.isCacheable())
						{
							if (!audioItem.type.isLive())
							{
								if (audioCacheService == null) {
									Intent downloadIntent = new Intent(
											"com.zentavik.dj.AudioCache.action.DOWNLOAD",
											/*uri*/null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.zentavik.dj.extra.FROM_URI", audioItem.sourceUri);
									downloadIntent.putExtra("com.zentavik.dj.extra.AUTOPLAY", false);
									startService(downloadIntent);
								} else {
									audioCacheService.download(audioItem.sourceUri);
								}
							}
						}
					}
				}
				break;
			case 13:
				// Cancel a queued or running download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null)
					{
						AudioCacheService service = audioCacheService;
						String fromUri = audioItem.sourceUri;
						// The cancel request goes to FileDownloader only while the entry is QUEUED
						// or DOWNLOADING, with the current time and the cache file name.
						if ((service.cache != null) && (fromUri != null) && (fromUri.length() > 0))
						{
							CacheItem.CacheStatus status = service.cache.getStatus(fromUri);
							if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
							{
								Intent cancelIntent = new Intent(
									"com.zentavik.dj.FileDownloader.action.CANCEL",
									/*uri*/ null,
									service.getApplicationContext(),
									FileDownloader.class);
								cancelIntent.putExtra("com.zentavik.dj.extra.FROM_URI", fromUri);
								cancelIntent.putExtra("com.zentavik.dj.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.zentavik.dj.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent(
								"com.zentavik.dj.AudioCache.action.DELETE",
								/*uri*/ null,
								getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra("com.zentavik.dj.extra.FROM_URI", item.sourceUri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCached(item.sourceUri);
						}
					}
				}
				break;
			case 18:
			{
				boolean updateList = false;
				if (audioService != null)
				{
					if (playlist != null)
					{
						// For the service's current track the position is reset by seeking to 0
						// and also cleared in the cache; any other track only has its stored cache
						// position cleared.
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemPosition)))
						{
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(/*seekPosition*/ 0);
							if (audioCacheService != null)
							{
								audioCacheService.setPlaybackPosition(playlist.getSourceUri(itemPosition), /*position*/ 0);
							}
							updateList = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getSourceUri(itemPosition), /*position*/ 0);
							updateList = true;
						}
						if (updateList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case 16:
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Pause and stop only act on the service's current track of this playlist.
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemPosition)))
						{
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(
								audioService.getPauseAction(),
								/*uri*/ null,
								this,
								audioService.getClass()));
						}
					}
				}
				break;
			case 17:
				if (audioService != null)
				{
					if (playlist != null)
					{
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemPosition)))
						{
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(
								audioService.getStopAction(),
								/*uri*/ null,
								this,
								audioService.getClass()));
						}
					}
				}
				break;
			case 14:
			case 15:
				// Play and resume both go through playTrack with the row's position.
				playTrack(itemPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				return (super.onContextItemSelected(mi));
		}
		return (true);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio162725_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	/**
	 * Asks the manager to load the saved playlist file; the answer comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent(
			"com.zentavik.dj.Audio162725.PlaylistManager.action.LOAD",
			/*uri*/ null,
			this,
			Audio162725_PlaylistManager.class);
		loadIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		loadIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(loadIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is removed when disabled, or otherwise kept as an always-visible action
		// with a share icon.
		if (!shareMenuEnabled)
		{
			// Remove
			menu.removeItem(R.id.share);
		}
		else
		{
			// Show as action
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	private void startRefreshAnimation()
	{
		// The menu item shows a ProgressBar as its action view. Without a menu item the request is
		// remembered in refreshAnimating until onCreateOptionsMenu runs.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			refreshAnimating = false;
		}
		else
		{
			// Start once the menu item is available
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu modeSubmenu = modeItem.getSubMenu();
			if (modeSubmenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" option.
				int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem modeOption = modeSubmenu.findItem(modeId);
				if (modeOption != null)
				{
					modeOption.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				// Repeat options are checked from the effective mode, so the menu agrees with the
				// icons.
				switch (repeatMode)
				{
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatChoice = repeatSubmenu.findItem(repeatId);
				if (repeatChoice != null)
				{
					repeatChoice.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent check is delegated to the shared helper with the "material" style name.
		return (helper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	//
	// Ringtone
	//
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * Codes 1 to 3 pick the sound type and are also the runtime permission request codes; code 50
	 * marks the return from the system write-settings screen.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int PERMISSION_REQUEST_CODE = 50;

	/**
	 * Checks in turn for mounted writable storage, a playlist, a valid item, a track that is not
	 * live, and phone support for ringtones. Then SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type, and each failed check shows its own toast.
	 */
	private void setSoundForItem(int itemPosition, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						if ((hasPhoneService()) || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zentavik.dj.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.zentavik.dj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zentavik.dj.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, /*type*/ getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED passes here; read-only storage is rejected, unlike in CacheSyncTask.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private String getRingtoneTypeName(int type)
	{
		int res = 0;
		// Callers only pass the three RingtoneManager types; any other value throws.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (getString(res));
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service, so only a device that reports
		// no phone type loses the ringtone option.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Records the pending request, then asks for storage permission, first through an explanation
	 * dialog when the system advises one. With permission already granted it acts at once and
	 * clears the pending request.
	 */
	private void setSoundWithPermission(int requestCode, int itemPosition)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = itemPosition;
		int permissionCheck = ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case android.content.DialogInterface.BUTTON_POSITIVE:
									// Prompt the user once explanation has been shown
									ActivityCompat.requestPermissions(
										Audio162725.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);

									break;
								case android.content.DialogInterface.BUTTON_NEGATIVE:
								default:
									// Action cancelled
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Action cancelled
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Take action based on what we were trying to do
			switch (requestCode)
			{
				case (RINGTONE_REQUEST_CODE):
					setSoundForItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case (NOTIFICATION_REQUEST_CODE):
					setSoundForItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case (ALARM_REQUEST_CODE):
					setSoundForItem(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		// The track comes from permissionTrackIndex, recorded before the request. A denial does
		// nothing, and the pending request is cleared in every case.
		switch (requestCode)
		{
			case (RINGTONE_REQUEST_CODE):
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case (NOTIFICATION_REQUEST_CODE):
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case (ALARM_REQUEST_CODE):
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Action completed
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE:
				// Returning from the settings screen does not prove the permission was granted, so
				// it is checked again before the pending sound request resumes.
				if (canWriteSettings())
				{
					if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
					{
						setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					// Action cancelled
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		boolean permission = true;
		// Below Android M apps can write system settings without asking, so the check is only made
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check whether we're allowed to modify the ringtone settings
			permission = Settings.System.canWrite(this);
		}
		return (permission);
	}

	private void requestWriteSettingsPermission(int requestCode, int itemPosition)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = itemPosition;
		// Show dialog
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case android.content.DialogInterface.BUTTON_POSITIVE:
							// Prompt the user once explanation has been shown
							Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings page for this package; the result comes
							// back to onActivityResult as PERMISSION_REQUEST_CODE.
							intent.setData(Uri.parse("package:com.zentavik.dj"));
							startActivityForResult(intent, PERMISSION_REQUEST_CODE);

							break;
						case android.content.DialogInterface.BUTTON_NEGATIVE:
						default:
							// Action cancelled
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Action cancelled
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener okCallback,
		DialogInterface.OnCancelListener cancelCallback)
	{
		// One listener serves both buttons and tells them apart by the button id; dismissing the
		// dialog goes to the cancel callback.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okCallback)
			.setNegativeButton(android.R.string.cancel, okCallback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	private boolean blinkVisible = false;

	/**
	 * Each run flips the elapsed-time view between visible and invisible; startTimeBlink and
	 * resetTimeBlink start and stop the blinking.
	 */
	private Blinker blinker =
		new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});

	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Refreshes bar and time once and posts itself again 1000 ms later while the service keeps
	 * playing. The chain ends when playback stops, when seekBar is null (onStop clears it) or when
	 * the service is gone.
	 */
	private Runnable progressUpdater =
		new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekSecs = audioService.getPosition();
						if (seekSecs != -1) {
							seekBar.setProgress(seekSecs);
							String status = TimeFormatter.format(seekSecs);
							setCurrentTime(status);
						} else {
							seekBar.setProgress(seekSecs);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

	private void setTrackTitle(String titleText)
	{
		// statusText is updated even when the title view cannot be found, so the "no track" checks
		// keep working.
		statusText = titleText;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(titleText);
		}
	}

	private void startTimeBlink()
	{
		if (blinker != null)
		{
			// The running flag prevents a second posting while the blinker already runs.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	private void resetTimeBlink()
	{
		if (blinker != null) {
			// Stops the blinking and leaves the time visible; nothing happens before the time view
			// has been looked up.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means "use the toolbar theme's foreground color". If that theme is missing, accentColor
	 * keeps its previous value. dimColor equals the accent unless the theme supplies a dimmed
	 * variant.
	 */
	private void applyColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			// For example, with no swatch (-1) and a toolbar theme present, the accent becomes
			// that theme's foreground color and the dim color that theme's dimmed version of it.
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, themeId));
				accentColor = swatchColor;
			}
		}
		else
		{
			accentColor = swatchColor;
		}
		dimColor = accentColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, themeId), accentColor);
		}
		// Buttons and time texts take the accent; the shuffle and repeat indicators start dimmed
		// until their update methods recolor them.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int customPrimaryColor, int customPrimaryDarkColor) {
		// The controls bar is recolored only for a real custom color; the dark color goes to
		// applyColors, where -1 means the toolbar theme.
		if (customPrimaryColor != -1)
		{
			toolbarColor = customPrimaryColor;
			LinearLayout controlsView = findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(customPrimaryDarkColor);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Set auto-saved/loaded playlist
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					// Start playing
					Intent playIntent = new Intent(
						audioService.getPlayAction(),
						/*uri*/ null,
						this,
						audioService.getClass());
					{
						// The play action uses the playlist's current index, or 0 when no playlist
						// exists.
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.zentavik.dj.extra.TRACK_INDEX", trackIndex);
					}
					playIntent.putExtra(
						"com.zentavik.dj.extra.PLAYER_TYPE",
						0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(
						new Intent(
							audioService.getPauseAction(),
							/*uri*/ null,
							this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(
						new Intent(
							audioService.getStopAction(),
							/*uri*/ null,
							this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While this playlist is in the service, previous and next go to the service;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					startService(
						new Intent(
							audioService.getPreviousAction(),
							/*uri*/ null,
							this,
							audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(
						new Intent(
							audioService.getNextAction(),
							/*uri*/ null,
							this,
							audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					// Notify adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the effective mode.
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentMode = getEffectiveRepeatMode();
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (currentMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// The metadata fetch is cancelled so its callback does not post dialogs for a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(/*mayInterruptIfRunning*/ true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The playlist goes to the manager's static slot before the SAVE intent, because the manager
	 * takes what it saves from there.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.zentavik.dj.Audio162725.PlaylistManager.action.SAVE",
			/*uri*/ null,
			this,
			Audio162725_PlaylistManager.class);
		saveIntent.putExtra(
			"com.zentavik.dj.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// Prepare
		Audio162725_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		// Sets up the controls, the list and the class index, restores dialog and UI state, then
		// either loads, expands or builds the playlist, and finally applies theme colors.
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio162725_activity_title);
		ViewStub controlsViewStub = findViewById(R.id.music_controls);
		if (controlsViewStub != null)
		{
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own XML.
			controlsViewStub.setInflatedId(View.NO_ID);
			// A null result hides the stub so no empty controls area remains.
			View layout = controlsViewStub.inflate();
			if (layout == null)
			{
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Create the layout manager
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// Initialize class index
		if (classIndex == -1)
		{
			// For example, an array entry "Audio162725" becomes "com.zentavik.dj.Audio162725",
			// which matches this class name and gives its index.
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			// Find index of this class
			int index = -1;
			String className = getClass().getName();
			String searchString = getPackageName() + ".";
			int count = activityClassNames.length;
			for (int i = 0; i < count; i++) {
				String activityClassName = activityClassNames[i];
				String parentClassName = searchString + activityClassName;
				if (className.equals(parentClassName)) {
					index = i;
					break;
				}
			}
			classIndex = index;
		}

		boolean showingTrackInfo;
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
			trackInfoShowing = showingTrackInfo;
			lastBadHtml = savedState.getString(INSTANCE_LAST_BAD_HTML);
			// A restored pendingItem means a metadata fetch was running, so the screen counts as
			// showing track info.
			pendingItem = savedState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedState.getString(INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			// Status
			statusText = savedState.getString(INSTANCE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// UI state
			refreshAnimating = savedState.getBoolean(INSTANCE_REFRESH_ANIMATING);
			refreshNeeded = savedState.getBoolean(INSTANCE_REFRESH_NEEDED);
			playlistExpandable = savedState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
		}
		else
		{
			showingTrackInfo = false;
		}
		Intent initializerIntent = getIntent();
		if (initializerIntent != null)
		{
			autoPlayTrack = initializerIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = initializerIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; the receiver
		// picks up the result.
		if (!Audio162725_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Find out whether playlist is already saved
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 24 hours normally; 0 when the track info dialog is showing or being restored.
				long maxAgeMillisecs = ((!trackInfoShowing) && (!showingTrackInfo)) ? PLAYLIST_MAX_AGE_24_HOURS : 0L;
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// A playlist that is not expandable is built straight from the resource arrays,
				// with files read from the app's assets.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio162725/playlist_0";
				builder.fileSource = Playlist.Builder.FileSource.ASSETS;
				Resources res = getResources();
				String[] fileArray = res.getStringArray(R.array.Audio162725_track_files);
				String[] titleArray = res.getStringArray(R.array.Audio162725_track_titles);
				String[] descriptionArray = res.getStringArray(R.array.Audio162725_track_descriptions);
				String[] typeArray = res.getStringArray(R.array.Audio162725_track_types);
				builder.setTracks(fileArray, titleArray, descriptionArray, typeArray);
				builder.source = Playlist.Source.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.owner = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedState == null)
			{
				// On a fresh start during a running load, the refresh item is shown for an
				// expandable playlist; after recreation the saved flags are kept.
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			// Show activity indicator
			if (Audio162725_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		// The display rotation is recorded when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColors use the toolbar theme until onToolbarSwatchReady supplies real
		// colors.
		applyColors(-1);
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once with this activity as listener; later playlists only replace
		// its data.
		if (recyclerView.getAdapter() == null)
		{
			// Create adapter
			AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(
				this,
				this,
				this,
				playlist);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Reset list
			AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Start playing
		if ((playlist != null) && (audioService != null))
		{
			// Auto-play runs only when the service is stopped, or paused on another playlist; the
			// requested track is cleared even when playback is skipped.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending the method ends here.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After coming back, an EXPANDED playlist is expanded again and a SAVED one reloaded if
		// older than 24 hours; other states do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// Get playlist status
			PlaylistStatus state = Audio162725_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_24_HOURS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		// Binds both services, registers the three receivers and refreshes the controls each time
		// the activity becomes visible.
		super.onStart();
		// Set player type
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to Service
		if (!serviceBound)
		{
			// The playback bind is sent once per start; onStop resets the flags.
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;
				Intent startIntent = new Intent(
					"com.zentavik.dj.audio.action.START",
					/*uri*/ null,
					this,
					AudioService.class);
				startIntent.putExtra(
					"com.zentavik.dj.extra.PLAYER_TYPE",
					0);
				bindService(
					startIntent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound whenever no connection is active.
		if (!cacheServiceBound)
		{
			cacheServiceBindRequested = true;
			bindService(
				new Intent(
					"com.zentavik.dj.AudioCache.action.START",
					/*uri*/ null,
					this,
					AudioCacheService.class),
				cacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Register Receivers
		if (audioReceiver == null)
		{
			// Initialize broadcast receiver
			IntentFilter intentFilter = new IntentFilter("com.zentavik.dj.broadcast.STATE_CHANGED");
			// These five actions cover all the AudioServiceReceiver branches.
			intentFilter.addAction("com.zentavik.dj.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zentavik.dj.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zentavik.dj.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zentavik.dj.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			// Initialize broadcast receiver
			IntentFilter intentFilter = new IntentFilter("com.zentavik.dj.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zentavik.dj.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			// Initialize broadcast receiver
			IntentFilter intentFilter = new IntentFilter("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zentavik.dj.Audio162725.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Initialize UI
		updateControls();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved while the layout still holds the visible rows.
		saveListPosition();
		configRetained = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The running fetch, the remembered failing URI, the dialog content and its scroll
		// position, the UI flags and the title are saved so onCreate can rebuild the screen.
		if (pendingItem != null) {
			outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
		// Check whether track info is showing
		outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, trackInfoShowing);
		// Save scroll position of metadata view, so we can restore it when rotating the screen
		if (trackInfoShowing)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					// The scroll offset is only read while the dialog shows; otherwise the last
					// known value is not written.
					trackInfoScrollY = view.getScrollY();
					outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		// Save track info content
		outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Save UI state
		outState.putBoolean(INSTANCE_REFRESH_ANIMATING, refreshAnimating);
		outState.putBoolean(INSTANCE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
		// Save status text
		outState.putString(INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Save playlist
		if (playlistExpandable)
		{
			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding.
			if (!Audio162725_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			// The reconciliation task is cancelled before the services are unbound, because it
			// reads their fields.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from services, also from a bind still waiting for its connection
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound || cacheServiceBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
		}
		// Unregister receiver
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clear UI
		titleView = null;
		// A null seekBar also ends the progressUpdater chain on its next run.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * 24 × 3,600,000 ms = 86,400,000 ms.
	 */
	private static final long PLAYLIST_MAX_AGE_24_HOURS = 24 * 3600000L;

	//
	// Instance state
	//
	private static final String INSTANCE_STATUS_TEXT = "StatusText";

	private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";

	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate; both sides must use the same text.
	 */
	private static final String INSTANCE_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private static final String INSTANCE_REFRESH_NEEDED = "NeedRefreshAction";

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Handle item selection
		boolean rv = false;

		// Unhandled items are passed to the superclass. The shuffle options leave rv false, so
		// after setting the mode they are also passed up.
		switch (menuItem.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(),
						/*uri*/ null,
						this,
						audioService.getClass()));
				}
				rv = true;
				break;
			case R.id.goto_current_track:
				// This item always answers with a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rv = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				rv = true;
				break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rv = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rv = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rv = true;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				boolean sendShare = false;
				// Share text comes from the service's track first; a live stream's URI is
				// appended.
				if (audioService != null)
				{
					if (audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0)
							&& (!title.equals(getString(R.string.no_track))))
						{
							nowPlayingText = getString(R.string.listening_to, title);
						}
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							if (item.isLiveStream())
							{
								if (nowPlayingText.length() > 0)
								{
									nowPlayingText += " ";
								}
								nowPlayingText += item.sourceUri;
							}
						}
						sendShare = true;
					}
				}
				if (!sendShare)
				{
					// Without a service track, the playlist's current item is used; an empty
					// result falls back to the activity title.
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							AudioItem item = playlist.getCurrentItem();
							nowPlayingText = buildNowPlayingText(item);
							sendShare = true;
						}
					}
				}
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppStrings.getActivityTitle(this, classIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				rv = true;
				break;
		}

		// If we didn't handle it, let super class handle it
		if (!rv)
		{
			rv = super.onOptionsItemSelected(menuItem);
		}

		return (rv);
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by
		// the URI for live streams. An item without a title uses its source URI. The result is
		// always wrapped in the listening_to string.
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if ((title != null) && (title.length() > 0))
			{
				nowPlayingText = title;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					nowPlayingText = title + " (";
					if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				boolean isLiveStream = item.isLiveStream();
				if (isLiveStream)
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.sourceUri;
				}
			}
			else
			{
				String sourceUri = item.sourceUri;
				if ((sourceUri != null) && (sourceUri.length() > 0))
				{
					nowPlayingText = item.sourceUri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return (nowPlayingText);
	}

}
