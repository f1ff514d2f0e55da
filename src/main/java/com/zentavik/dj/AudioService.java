package com.zentavik.dj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist with one MediaPlayer and reports to the screen through local
 * broadcasts. Positions and durations are in seconds, -1 when unknown.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State { Playing, Preparing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.zentavik.dj.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.zentavik.dj.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.zentavik.dj.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.zentavik.dj.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.zentavik.dj.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.zentavik.dj.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.zentavik.dj.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zentavik.dj.extra.PLAYLIST_LOAD_INTENT";

	private static AudioService instance;

	/** Failures since the last successful prepare; callers reset it before their own requests. */
	public int errorCount;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private Playlist playlist;
	private boolean autoStart = false;
	/** TRACK_INDEX of a PLAY that waits for its playlist to load; -1 when none. */
	private int pendingTrackIndex = -1;
	/** The download cache the screen hands on; it holds downloaded files and stored positions. */
	private CacheController cache;
	/** True while the current remote file track plays from its downloaded file. */
	private boolean playingCachedFile;
	/** Stored position (seconds) where the track being prepared starts. */
	private int startPosition;

	public static AudioService getInstance()
	{
		return (instance);
	}

	/**
	 * Called by the playlist manager on its worker thread; the running service adopts the playlist
	 * on the main thread and plays the track a PLAY left pending.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null)
		{
			service.handler.post(() -> service.adoptPlaylist(loaded));
		}
	}

	/**
	 * The manager passes the playlist it is about to replace. The service keeps playing what it
	 * has; a playlist the service holds only gets the player state recorded.
	 */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		AudioService service = instance;
		if ((service != null) && (expanded != null) && expanded.isSameAs(service.playlist))
		{
			expanded.playerState = service.state;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
		// The now-playing notification needs its channel from API 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_playback",
				getString(R.string.audio_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		stopForeground(true);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			handlePlay(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
				keepPosition(getPosition(), CacheItem.CacheStatus.PAUSED);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if ((playlist != null) && playlist.previous())
			{
				playCurrent();
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if ((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL))
			{
				playCurrent();
			}
		}
		// START only creates the service
		return (START_NOT_STICKY);
	}

	/**
	 * A PLAY naming a playlist the service does not hold asks the manager to load it and waits
	 * for onPlaylistLoaded. Otherwise TRACK_INDEX (or the current index without it) is played;
	 * when that is the track already loaded, a paused track resumes and a playing one goes on.
	 */
	private void handlePlay(Intent intent)
	{
		pendingTrackIndex = -1;
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.id))))
		{
			pendingTrackIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null)
			{
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingTrackIndex = -1;
				}
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		if (index < 0)
		{
			index = playlist.getCurrentIndex();
		}
		if ((state != State.Stopped) && AudioItem.areSame(playlist.getItem(index), currentItem))
		{
			playlist.setCurrentIndex(index);
			if (state == State.Paused)
			{
				player.start();
				setState(State.Playing);
			}
			return;
		}
		play(index);
	}

	private void adoptPlaylist(Playlist loaded)
	{
		int index = pendingTrackIndex;
		pendingTrackIndex = -1;
		if (index < 0)
		{
			setPlaylist(loaded);
		}
		else
		{
			playlist = loaded;
			play(index);
		}
	}

	/** Plays item index of the playlist; an index outside the list starts at the first track. */
	private void play(int index)
	{
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		playCurrent();
	}

	/** Starts the playlist's current item from the beginning, or stops when there is none. */
	private void playCurrent()
	{
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			stop();
			return;
		}
		releasePlayer();
		currentItem = item;
		broadcast(new Intent("com.zentavik.dj.broadcast.TRACK_CHANGED"));
		broadcastNowPlayingText();
		startForegroundNotification();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// A downloaded remote file plays from its file, from the position stored for it
		String uri = item.sourceUri;
		playingCachedFile = (cache != null) && item.isCacheable() && cache.isCached(uri) && new File(cache.getFilePath(uri)).exists();
		startPosition = ((cache != null) && item.isCacheable()) ? cache.getItem(uri).progress : 0;
		// Set before the data source, so that a failure leaves no earlier track's state behind
		setState(State.Preparing);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.sourceUri : item.sourceUri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				player.setDataSource(playingCachedFile ? cache.getFilePath(uri) : uri);
			}
		}
		catch (IOException | RuntimeException e)
		{
			onTrackFailed();
			return;
		}
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		errorCount = 0;
		mp.start();
		setState(State.Playing);
		if (startPosition > 0)
		{
			seekTo(startPosition);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// A track played to its end starts from the beginning next time
		keepPosition(0, CacheItem.CacheStatus.STOPPED);
		currentItem = null;
		if ((playlist != null) && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
		{
			playCurrent();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		onTrackFailed();
		return (true);
	}

	/**
	 * Reports the current track as unplayable and moves on to the next one; stops once as many
	 * tracks have failed in a row as the playlist holds, or at its end.
	 */
	private void onTrackFailed()
	{
		errorCount++;
		Intent intent = new Intent("com.zentavik.dj.broadcast.ERROR");
		intent.putExtra("com.zentavik.dj.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText()));
		broadcast(intent);
		if ((playlist != null) && (errorCount < playlist.size()) && playlist.next(Playlist.AdvanceMode.MANUAL))
		{
			playCurrent();
		}
		else
		{
			stop();
		}
	}

	private void stop()
	{
		pendingTrackIndex = -1;
		releasePlayer();
		currentItem = null;
		stopForeground(true);
		setState(State.Stopped);
	}

	/** Keeps the service in the foreground until stop, showing the now-playing text; a tap opens the screen. */
	private void startForegroundNotification()
	{
		Intent screen = new Intent(this, Audio162725.class).putExtra("fromNotification", true);
		Notification notification = new NotificationCompat.Builder(this, "audio_playback")
			.setContentTitle(getNowPlayingText())
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
			.setOngoing(true)
			.setShowWhen(false)
			.build();
		startForeground(R.id.audio_notification, notification);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			keepPosition(getPosition(), CacheItem.CacheStatus.STOPPED);
			player.release();
			player = null;
		}
	}

	/** Stores the position (seconds) of the current remote file track; live streams and bundled files keep none. */
	private void keepPosition(int position, CacheItem.CacheStatus status)
	{
		if ((cache != null) && (currentItem != null) && currentItem.isCacheable() && (position >= 0))
		{
			cache.setProgressStatus(currentItem.sourceUri, position, status);
		}
	}

	private void setState(State newState)
	{
		state = newState;
		Intent intent = new Intent("com.zentavik.dj.broadcast.STATE_CHANGED");
		intent.putExtra("com.zentavik.dj.extra.STATE", newState.name());
		intent.putExtra("com.zentavik.dj.extra.PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent("com.zentavik.dj.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.zentavik.dj.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	//
	// Queries and settings used by the screen
	//

	public State getState()
	{
		return (state);
	}

	public boolean isPlaying()
	{
		return (state == State.Playing);
	}

	public boolean isPaused()
	{
		return (state == State.Paused);
	}

	public boolean isStopped()
	{
		return (state == State.Stopped);
	}

	/** True while the current track is neither a bundled asset nor a downloaded file. */
	public boolean isStreaming()
	{
		return ((currentItem != null) && (!currentItem.isAsset()) && (!playingCachedFile));
	}

	public boolean hasTrack()
	{
		return (currentItem != null);
	}

	/** The item loaded in the player, which can differ from the playlist's current item. */
	public AudioItem getCurrentItem()
	{
		return (currentItem);
	}

	/** The current item's title, its URI when it has none, "" without a track. */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return ("");
		}
		String title = currentItem.title;
		return (((title != null) && (title.length() > 0)) ? title : currentItem.sourceUri);
	}

	/** Length of the loaded track in seconds, -1 when not prepared or unknown (live streams). */
	public int getDuration()
	{
		if ((state != State.Playing) && (state != State.Paused))
		{
			return (-1);
		}
		int millis = player.getDuration();
		return ((millis < 0) ? -1 : millis / 1000);
	}

	/** Play position in seconds, -1 when not prepared. */
	public int getPosition()
	{
		if ((state != State.Playing) && (state != State.Paused))
		{
			return (-1);
		}
		return (player.getCurrentPosition() / 1000);
	}

	/** Seeks the prepared track to seconds and broadcasts the new position; ignored otherwise. */
	public void seekTo(int seconds)
	{
		if ((state == State.Playing) || (state == State.Paused))
		{
			player.seekTo(seconds * 1000);
			Intent intent = new Intent("com.zentavik.dj.broadcast.POSITION_CHANGED");
			intent.putExtra("com.zentavik.dj.extra.SEEK_POSITION", seconds);
			broadcast(intent);
		}
	}

	/** Holds newPlaylist; with auto-start on, its current index starts playing at once. */
	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		if (autoStart && (playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
		{
			playCurrent();
		}
	}

	public Playlist getPlaylist()
	{
		return (playlist);
	}

	public void setCache(CacheController cache)
	{
		this.cache = cache;
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return ((playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public String getPlayAction()
	{
		return (ACTION_PLAY);
	}

	public String getPauseAction()
	{
		return (ACTION_PAUSE);
	}

	public String getStopAction()
	{
		return (ACTION_STOP);
	}

	public String getPreviousAction()
	{
		return (ACTION_PREVIOUS);
	}

	public String getNextAction()
	{
		return (ACTION_NEXT);
	}
}
