package com.zentavik.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The context menu's Track info on the real screen, with the real metadata tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final String NL = System.lineSeparator();
	private Host host;
	private Audio162725 screen;
	private HttpServer server;

	@Before
	public void open()
	{
		host = new Host();
		screen = Robolectric.buildActivity(Audio162725.class).setup().get();
		host.settle();
	}

	@After
	public void close()
	{
		if (server != null) server.stop(0);
	}

	/** Picks Track info; returns the dialog then shown. */
	private Dialog info(int position)
	{
		ContextMenu menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackContextMenu(menu, position);
		screen.onContextItemSelected(menu.getItem(0));
		assertEquals(6, menu.getItem(0).getGroupId());
		shadowOf(Looper.getMainLooper()).idle();
		return (ShadowDialog.getLatestDialog());
	}

	/** The latest dialog's text, null when hidden. */
	private static String text(int id)
	{
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		return ((view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null);
	}

	/** A bundled track: progress dialog, then the info with the file's title tag and the track's description. */
	@Test
	public void bundledTrack() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor fd = host.app.getAssets().openFd("silence_1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
			MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		fd.close();
		Dialog progress = info(0);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Quiet Start" + NL + NL + "Tagged", text(R.id.title_text));
		assertEquals("One second of silence", text(R.id.description_text));
	}

	/** Adds a live stream whose server answers /7.html with page (404 when null) and opens its info. */
	private void live(String page) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = (page != null) ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders((page != null) ? 200 : 404, (page != null) ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
		playlist.items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "Talk", AudioItem.Type.LIVE));
		info(2);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Talk", text(R.id.description_text));
	}

	/** A live stream shows its SHOUTcast server's status, listeners, bitrate and song title. */
	@Test
	public void liveStream() throws Exception
	{
		live("<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
		assertEquals("Radio" + NL + NL + "Artist - Song", text(R.id.title_text));
		String stats = text(R.id.shoutcast_text);
		assertTrue(stats, stats.contains("Stream is online") && stats.contains("Listeners: 12 (9 unique)") && stats.contains("Bitrate: 128 kbps"));
	}

	/** A failed fetch still opens the info with the track's title and description only. */
	@Test
	public void failedFetch() throws Exception
	{
		live(null);
		assertEquals("Radio", text(R.id.title_text));
		assertNull(text(R.id.shoutcast_text));
	}

	/** Cancelling the progress dialog before the task finishes opens no info dialog. */
	@Test
	public void cancelledFetch()
	{
		Dialog progress = info(0);
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		host.settle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}
}
