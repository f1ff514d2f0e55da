/*
 * Drives AudioService through the start intents a client sends and checks the broadcasts it
 * answers with, in order. setUp records every state, now-playing-text and error broadcast as one
 * string in events, and expect compares the whole list and then clears it, so each check covers
 * only what happened since the previous one. Each test hands a playlist over with hold, sends
 * actions with send, which has Host deliver the start and settle all queued work, and calls end to
 * let the current track play out. Media timing comes from Host, which gives every source a
 * one-minute duration.
 */
package com.zentavik.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by the service's action names, broadcast names and extra keys, for example DJ
	 * + "broadcast.ERROR".
	 */
	private static final String DJ = "com.zentavik.dj.";
	private static final String ID = "Audio162725/playlist_0";
	/**
	 * Broadcasts expected when the first bundled track starts: its title Quiet Start, then
	 * Preparing, then Playing.
	 */
	private static final String[] PLAYING_FIRST = {"TEXT Quiet Start", "STATE Preparing", "STATE Playing"};
	private static final String[] PLAYING_SECOND = {"TEXT Second Silence", "STATE Preparing", "STATE Playing"};

	private final Host host = new Host();
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
		{
			filter.addAction(DJ + "broadcast." + name);
		}
		// Added so that broadcasts carrying the default category still match, since a filter must
		// list every category an intent has.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String state = intent.getStringExtra(DJ + "extra.STATE");
				String text = intent.getStringExtra(DJ + "extra.NOW_PLAYING_TEXT");
				// A broadcast with a state counts as STATE even if it also carries text; one with
				// neither is recorded as an error with its message.
				events.add((state != null) ? "STATE " + state : (text != null) ? "TEXT " + text
					: "ERROR " + intent.getStringExtra(DJ + "extra.ERROR_MESSAGE"));
			}
		}, filter);
		// Host's constructor already built AudioService in order to bind it, so this returns that
		// same instance.
		service = host.service(AudioService.class, new Intent(host.app, AudioService.class));
	}

	/** Play broadcasts the title, Preparing and Playing; pause, resume by PLAY of that track, stop. */
	@Test
	public void playPauseResumeStop()
	{
		hold(bundled(), Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		expect(PLAYING_FIRST);
		// 60 follows from the 60000 ms that Host's media info provider reports for every source.
		assertEquals(60, service.getDuration());
		send("PAUSE", 0);
		expect("STATE Paused");
		// PLAY with the paused track's own index resumes it: only Playing is broadcast, with no
		// new title or Preparing.
		send("PLAY", 0);
		expect("STATE Playing");
		send("STOP", 0);
		expect("STATE Stopped");
		assertFalse(service.hasTrack());
	}

	/** A track's end advances under OFF and stops after the last; ONE_TRACK replays; ALL_TRACKS wraps. */
	@Test
	public void trackEndUnderEachRepeatMode()
	{
		hold(bundled(), Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		events.clear();
		end();
		expect(PLAYING_SECOND);
		// The second track is the last, so under OFF its end stops the service and leaves it with
		// no track.
		end();
		expect("STATE Stopped");
		assertFalse(service.hasTrack());

		hold(bundled(), Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		events.clear();
		// Under ONE_TRACK the end of track 1 starts track 1 again, broadcasting its title,
		// Preparing and Playing once more.
		end();
		expect(PLAYING_SECOND);

		send("STOP", 0);
		hold(bundled(), Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 1);
		events.clear();
		// Under ALL_TRACKS the end of the last track wraps to index 0, the first track.
		end();
		expect(PLAYING_FIRST);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	/** A failing track raises ERROR and the next plays; once every track has failed, even under ALL_TRACKS, it stops. */
	@Test
	public void failingTracks()
	{
		// From here on, the shadow player throws an IOException whenever this exact URL is set as
		// a data source.
		breakTrack("Broken");
		hold(urls("Broken", "Fine"), Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		expect("TEXT Broken", "STATE Preparing", "ERROR Unable to play Broken", "TEXT Fine", "STATE Preparing", "STATE Playing");

		send("STOP", 0);
		expect("STATE Stopped");
		breakTrack("Fine");
		hold(urls("Broken", "Fine"), Playlist.RepeatMode.ALL_TRACKS);
		// Fine fails, ALL_TRACKS wraps to Broken, which fails too; with every track failed the
		// service stops instead of looping.
		send("PLAY", 1);
		expect("TEXT Fine", "STATE Preparing", "ERROR Unable to play Fine", "TEXT Broken", "STATE Preparing",
			"ERROR Unable to play Broken", "STATE Stopped");
		assertEquals(2, service.errorCount);
	}

	/** A remote file track keeps its position: PAUSED on pause, 0 once played to its end; a bundled track keeps none. */
	@Test
	public void remoteTrackKeepsItsPosition()
	{
		// Host already created the cache service when binding it, so this returns that instance
		// and the service and the test share it.
		AudioCacheService cache = host.service(AudioCacheService.class, null);
		service.setCache(cache);
		hold(build(new String[] {uri("Fine"), "silence_1.wav"}, new String[] {"Fine", "Quiet Start"}, new String[] {"url", "file"}),
			Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		service.seekTo(20);
		send("PAUSE", 0);
		assertEquals(20, cache.getItem(uri("Fine")).progress);
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItem(uri("Fine")).status);
		send("PLAY", 0);
		end();
		assertEquals(0, cache.getItem(uri("Fine")).progress);
		assertEquals("Quiet Start", service.getNowPlayingText());
		send("STOP", 0);
		assertFalse(cache.hasItem("silence_1.wav"));
	}

	/** A PLAY naming a playlist the service lacks loads it through the manager, then plays TRACK_INDEX. */
	@Test
	public void playOfUnknownPlaylistWaitsForItsLoad() throws IOException
	{
		new Playlist.FileTask(bundled()).save(host.app, "pending.json");
		// The load intent is wrapped so the service can fire it when a PLAY names a playlist it
		// does not hold.
		PendingIntent load = PendingIntent.getService(host.app, 1,
			Audio162725_PlaylistManager.createLoadIntent(host.app, "pending.json"), 0);
		host.app.startService(intent("PLAY", 1).putExtra(DJ + "extra.PLAYLIST_ID", ID)
			.putExtra(DJ + "extra.PLAYLIST_LOAD_INTENT", load));
		// One settle covers the whole chain: the started AudioService, the manager's load it
		// fires, and the playback that follows.
		host.settle();
		expect(PLAYING_SECOND);
		assertEquals(ID, service.getPlaylist().id);
	}

	private Playlist bundled()
	{
		Resources res = host.app.getResources();
		return build(res.getStringArray(R.array.Audio162725_track_files), res.getStringArray(R.array.Audio162725_track_titles),
			res.getStringArray(R.array.Audio162725_track_types));
	}

	private Playlist urls(String... titles)
	{
		String[] files = new String[titles.length];
		String[] types = new String[titles.length];
		for (int i = 0; i < titles.length; i++)
		{
			files[i] = uri(titles[i]);
			types[i] = "url";
		}
		return build(files, titles, types);
	}

	private Playlist build(String[] files, String[] titles, String[] types)
	{
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.id = ID;
		builder.setTracks(files, titles, null, types);
		return builder.build();
	}

	private static String uri(String title)
	{
		return "https://media.invalid/" + title + ".mp3";
	}

	private static void breakTrack(String title)
	{
		// The key is built from the same uri string the playlist holds, so only a track with
		// exactly this title fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri(title)), new IOException());
	}

	/** Hands the playlist over as the screen does. */
	private void hold(Playlist playlist, Playlist.RepeatMode mode)
	{
		service.setPlaylist(playlist);
		service.errorCount = 0;
		service.setAutoStart(false);
		service.setRepeatMode(mode);
	}

	private Intent intent(String action, int index)
	{
		return new Intent(DJ + "audio.action." + action, null, host.app, AudioService.class).putExtra(DJ + "extra.TRACK_INDEX", index);
	}

	private void send(String action, int index)
	{
		host.app.startService(intent(action, index));
		host.settle();
	}

	private static void end()
	{
		// Idling 61 seconds passes the one-minute duration, so the shadow player completes the
		// track and the service's reaction runs in the same idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	private void expect(String... expected)
	{
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}
}
