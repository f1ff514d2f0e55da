/*
 * Checks Playlist by itself: how next and previous move the current index under each repeat and
 * shuffle mode, that a FileTask save followed by a load restores every field, and that Expander
 * turns a .pls entry fetched over HTTP into live stream items. The three-track playlist a, b, c
 * starts before its first track, so the first next lands on index 0.
 */
package com.zentavik.dj;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist three()
	{
		return new Playlist.Builder(context).setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
	}

	/**
	 * Asserts both the move's result, false when no move is possible, and the index afterwards,
	 * which stays put on false.
	 */
	private static void moves(Playlist p, boolean forward, boolean expected, int index)
	{
		assertEquals(expected, forward ? p.next(Playlist.AdvanceMode.MANUAL) : p.previous());
		assertEquals(index, p.getCurrentIndex());
	}

	/** next / previous under each repeat mode, sequential and following shuffleOrder. */
	@Test
	public void nextAndPreviousByMode()
	{
		Playlist p = three();
		moves(p, true, true, 0);
		moves(p, true, true, 1);
		moves(p, true, true, 2);
		moves(p, true, false, 2);
		moves(p, false, true, 1);
		p.setCurrentIndex(0);
		moves(p, false, false, 0);

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// An automatic advance under ONE_TRACK replays the same index; manual moves still step
		// forward and stop at the end as under OFF.
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		moves(p, true, true, 1);
		p.setCurrentIndex(2);
		moves(p, true, false, 2);

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		moves(p, true, true, 0);
		moves(p, false, true, 2);

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffleOrder.clear();
		p.shuffleOrder.addAll(Arrays.asList(2, 0, 1));
		// From index -1 the next move takes the first entry of shuffleOrder, which is 2.
		p.setCurrentIndex(-1);
		moves(p, true, true, 2);
		moves(p, true, true, 0);
		moves(p, true, true, 1);
		// After the last shuffle entry, 1, ALL_TRACKS wraps to the first entry, 2; previous from
		// there wraps back to 1.
		moves(p, true, true, 2);
		moves(p, false, true, 1);
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(2);
		// Under OFF, previous from the first shuffle entry returns false.
		moves(p, false, false, 2);

		p.shuffleOrder.clear();
		// An order with a duplicate and an out-of-range index; next rebuilds it so it holds every
		// track index 0 to 2.
		p.shuffleOrder.addAll(Arrays.asList(1, 1, 7));
		p.next(Playlist.AdvanceMode.MANUAL);
		assertTrue(p.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
	}

	/** A saved playlist loads back with its tracks, modes, order, index and state. */
	@Test
	public void saveThenLoadGivesTheSamePlaylist() throws Exception
	{
		Playlist p = three();
		p.title = "T";
		p.name = "N";
		p.folder = "music";
		p.options = "o";
		p.properties = "p";
		p.items.get(1).artist = "Artist";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffleOrder.clear();
		p.shuffleOrder.addAll(Arrays.asList(1, 2, 0));
		p.playerState = AudioService.State.Paused;
		p.setCurrentIndex(2);
		Playlist.FileTask save = new Playlist.FileTask(p);
		save.save(context, "p.json");
		assertEquals(Playlist.FileTask.State.COMPLETED, save.state);

		Playlist.FileTask load = new Playlist.FileTask();
		load.load(context, "p.json");
		assertEquals(Playlist.FileTask.State.COMPLETED, load.state);
		// The load records the file's modification time.
		assertEquals(context.getFileStreamPath("p.json").lastModified(), load.lastModified);
		Playlist q = new Playlist(load, context);
		assertTrue(q.isSameAs(p));
		// settings was never set and is still null after the round trip.
		assertEquals(Arrays.asList("T", "N", "music", "o", null, "p"), Arrays.asList(q.title, q.name, q.folder, q.options, q.settings, q.properties));
		assertEquals(p.items, q.items);
		assertEquals(p.shuffleOrder, q.shuffleOrder);
		assertEquals(2, q.getCurrentIndex());
		assertSame(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertSame(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		assertSame(AudioService.State.Paused, q.playerState);
	}

	/** A .pls entry becomes the live streams it lists; a failed fetch gives null. */
	@Test
	public void expanderReadsPlsIntoStreams() throws Exception
	{
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio.pls", exchange -> {
			// Entries are out of order: File2 is a relative path with no title, and Title1 names
			// File1.
			byte[] body = "[playlist]\nFile2=low\nTitle1=High\nFile1=http://r.example/hi\nNumberOfEntries=2\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Playlist p = new Playlist.Expander("id", "name")
				.addTracks(new String[] {"silence_1.wav", base + "radio.pls"}, new String[] {"Quiet", "Radio"},
					new String[] {"d1", "d2"}, new String[] {"file", "playlist"}).build();
			// Items follow the entry numbers, not their order in the file; the relative File2
			// resolves against the .pls URL, the untitled entry takes the track's own title Radio,
			// and both streams keep description d2 and become LIVE.
			assertEquals(Arrays.asList(
				new AudioItem("silence_1.wav", "Quiet", "d1", AudioItem.Type.FILE),
				new AudioItem("http://r.example/hi", "High", "d2", AudioItem.Type.LIVE),
				new AudioItem(base + "low", "Radio", "d2", AudioItem.Type.LIVE)), p.items);
			// One shuffle entry for each resulting item.
			assertEquals(3, p.shuffleOrder.size());

			Playlist.Expander failing = new Playlist.Expander("id", "name")
				.addTracks(new String[] {base + "missing.pls"}, null, null, new String[] {"playlist"});
			assertNull(failing.build());
			assertEquals(Playlist.Expander.State.FAILED, failing.state);
		}
		finally
		{
			server.stop(0);
		}
	}
}
