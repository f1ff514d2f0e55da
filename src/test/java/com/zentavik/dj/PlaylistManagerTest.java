/*
 * Exercises Audio162725_PlaylistManager through the intents it is started with and checks, in
 * order, the broadcasts it sends back. The recorder, registered in the instance initializer and
 * removed after each test, turns each broadcast into its action name plus any STATUS extra. run
 * clears that list, starts one intent and lets Host settle every service, background task and
 * main-looper message, so follow-up work, such as the screen's answer to a broadcast, lands in the
 * same list. Every intent names the same playlist file.
 */
package com.zentavik.dj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action and broadcast names carry the Audio162725 part, while extra keys use the shorter
	 * PlaylistManager prefix.
	 */
	private static final String ACTION = "com.zentavik.dj.Audio162725.PlaylistManager.action.",
		BROADCAST = "com.zentavik.dj.Audio162725.PlaylistManager.broadcast.",
		EXTRA = "com.zentavik.dj.PlaylistManager.extra.",
		FILE = "Audio162725_playlist.json";

	private final Host host = new Host();
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Example: a PLAYLIST_NOT_LOADED broadcast with STATUS STALE is heard as
			// "PLAYLIST_NOT_LOADED STALE".
			heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
	};

	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void unregister()
	{
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
	}

	private Intent intent(String action)
	{
		return new Intent(ACTION + action, null, host.app, Audio162725_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent load(long maxAge)
	{
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private List<String> run(Intent intent)
	{
		heard.clear();
		host.app.startService(intent);
		host.settle();
		return heard;
	}

	private static Playlist bundled()
	{
		// Built with no context from two bundled file names; the id is set on the playlist after
		// build.
		Playlist p = new Playlist.Builder(null).setTracks(new String[] {"silence_1.wav", "silence_2.wav"}, null, null, null).build();
		p.id = "Audio162725/playlist_0";
		return p;
	}

	/** SAVE, then LOAD: fresh loads; stale, absent or broken files do not, each with its status. */
	@Test
	public void saveThenLoadByAge() throws Exception
	{
		Playlist saved = bundled();
		Audio162725_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE")));
		assertEquals(PlaylistStatus.SAVED, Audio162725_PlaylistManager.getStatus(host.app));

		// Cleared so the assertions below pass only if the playlist comes back from the file.
		Audio162725_PlaylistManager.setCurrentPlaylist(null);
		// 86400000 ms is one day, so a file saved moments ago counts as fresh.
		assertEquals(List.of("PLAYLIST_LOADED"), run(load(86400000L)));
		assertEquals(PlaylistStatus.FRESH, Audio162725_PlaylistManager.getStatus(host.app));
		assertEquals(saved.items, Audio162725_PlaylistManager.getCurrentPlaylist().items);

		File file = host.app.getFileStreamPath(FILE);
		// Back-dating the file by two days puts it past the one-day limit.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load(86400000L)));
		// The intent built by createLoadIntent still loads that stale file.
		assertEquals(List.of("PLAYLIST_LOADED"), run(Audio162725_PlaylistManager.createLoadIntent(host.app, FILE)));

		try (FileWriter writer = new FileWriter(file))
		{
			writer.write("{");
		}
		// The file now holds only "{", which cannot be parsed; a max age of 0 does not turn away
		// the just-written file, so the load reaches parsing and fails there.
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(0)));
		assertTrue(file.delete());
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(0)));
	}

	/** EXPAND from the bundled arrays, saving after expanding, as the screen asks. */
	@Test
	public void expandThenSave()
	{
		Audio162725_PlaylistManager.setCurrentPlaylist(bundled());
		Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio162725_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio162725_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio162725_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio162725_track_types);
		// Saving follows expanding, so one EXPAND yields both broadcasts in this order.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
		Playlist expanded = Audio162725_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio162725/playlist_0", expanded.id);
		assertEquals("Second Silence", expanded.getItem(1).title);
		assertTrue(host.app.getFileStreamPath(FILE).exists());
	}

	/** A CANCEL arriving while a LOAD waits turns the load into a CANCELLED_LOADING error. */
	@Test
	public void cancelStopsALoad() throws Exception
	{
		new Playlist.FileTask(bundled()).save(host.app, FILE);
		// Built but not started through Host, so the test can call onStartCommand itself.
		Audio162725_PlaylistManager manager = host.service(Audio162725_PlaylistManager.class, load(0));
		ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
		// With the worker looper paused, both starts queue before either runs, so the CANCEL is
		// already queued while the LOAD waits.
		worker.pause();
		manager.onStartCommand(load(0), 0, 1);
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		worker.unPause();
		worker.idle();
		// Local broadcasts are delivered on the main looper, so it must run before heard is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ERROR CANCELLED_LOADING"), heard);
	}

	/** The screen answers the manager's PLAYLIST_NOT_LOADED with an EXPAND that saves. */
	@Test
	public void screenExpandsWhenNotLoaded()
	{
		ActivityController<Audio162725> screen = Robolectric.buildActivity(Audio162725.class).setup();
		// Lets whatever the screen started while being set up finish before the recorded run.
		host.settle();
		// No file exists, so the load answers NOT_FOUND; the screen replies with an EXPAND that
		// saves, and the same run's settling delivers it.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(load(0)));
		// The expanded playlist is the very object the audio service holds.
		assertSame(Audio162725_PlaylistManager.getCurrentPlaylist(), AudioService.getInstance().getPlaylist());
		screen.pause().stop();
	}
}
