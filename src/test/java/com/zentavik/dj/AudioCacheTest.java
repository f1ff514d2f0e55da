package com.zentavik.dj;

import static com.zentavik.dj.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final byte[] AUDIO = new byte[5000];
	private static final String CACHE = "com.zentavik.dj.AudioCache.broadcast.";
	private static final String FILENAME = "com.zentavik.dj.extra.FILENAME";
	private final List<String> actions = new ArrayList<>();
	private Notification progress;
	private Host host;
	private AudioCacheService service;
	private HttpServer server;
	private String base;
	private ActivityController<Audio162725> screen;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception
	{
		// The cache registry is process-wide: start each test afresh
		AudioCacheService.registerCache("audio_cache.dat", null);
		host = new Host();
		NetworkChecker.setContext(host.app);
		service = host.service(AudioCacheService.class, null);
		IntentFilter filter = new IntentFilter("com.zentavik.dj.FileDownloader.broadcast.PROGRESS");
		for (String a : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
		{
			filter.addAction(CACHE + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				actions.add(intent.getAction().replace(CACHE, ""));
				if (intent.getAction().endsWith("PROGRESS"))
				{
					// the service's own receiver, registered first, has just posted the progress
					progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
				}
			}
		}, filter);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=UTF-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO, 0, 1000);
				out.flush();
				if (path.startsWith("/slow"))
				{
					// a cancel arriving mid-download, as the system delivers it to the running downloader
					host.service(FileDownloader.class, null).onStartCommand(new Intent("com.zentavik.dj.FileDownloader.action.CANCEL")
						.putExtra("com.zentavik.dj.extra.FROM_URI", base + path.substring(1)), 0, 2);
				}
				out.write(AUDIO, 1000, AUDIO.length - 1000);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private String download(String name)
	{
		assertTrue(service.download(base + name));
		host.settle();
		return base + name;
	}

	/** A download ends DOWNLOADED with its file in the cache, its progress shown in the notification. */
	@Test
	public void downloadEndsInCache() throws Exception
	{
		String url = download("a.mp3");
		assertEquals(DOWNLOADED, service.getItem(url).status);
		assertTrue(service.isCached(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		assertTrue(actions.contains("DOWNLOADED"));
		assertEquals("a.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
	}

	/** A cached track asked for again leaves no download notification; asked with overwrite, the downloader is told to overwrite. */
	@Test
	public void downloadOfCachedTrack()
	{
		String url = download("a.mp3");
		assertTrue(service.download(url));
		host.settle();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(service.startDownload(url, true, false, null));
		assertTrue(shadowOf(host.app).peekNextStartedService().getBooleanExtra("com.zentavik.dj.extra.OVERWRITE", false));
		host.settle();
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Cancelled mid-download, refused as text/html, or answered 404: no file is kept. */
	@Test
	public void unfinishedDownloadsKeepNoFile()
	{
		String[][] cases = {{"slow.mp3", "CANCELLED"}, {"page.mp3", "ERROR"}, {"missing.mp3", "ERROR"}};
		for (String[] c : cases)
		{
			String url = download(c[0]);
			assertEquals(c[0], c[1], service.getItem(url).status.name());
			assertFalse(c[0], service.isCached(url));
			File file = new File(service.getFilePath(url));
			assertFalse(c[0], file.exists() || new File(file.getParent(), ".part-" + file.getName()).exists());
		}
		assertTrue(actions.contains("ERROR"));
	}

	/** deleteCached removes the downloaded file and broadcasts DELETED. */
	@Test
	public void deleteRemovesFile()
	{
		String url = download("a.mp3");
		File file = new File(service.getFilePath(url));
		assertTrue(service.deleteCached(url));
		host.settle();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertTrue(actions.contains("DELETED"));
	}

	/** A cache file saved (SAVE_CACHE) and selected again is loaded back; a cut-off download is queued again. */
	@Test
	public void savedCacheLoadsBack()
	{
		service.setProgressStatus("u1", 1234, PAUSED);
		service.cache.setFilePath("u1", "/music/u1.mp3");
		service.setItemFlag("u1", true);
		service.setStatus("u2", DOWNLOADING);
		host.app.startService(new Intent("com.zentavik.dj.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
			.putExtra(FILENAME, "t.dat"));
		host.settle();
		assertTrue(actions.contains("SAVED"));
		AudioCacheService.registerCache("t.dat", null);
		service.selectCache("t.dat", false);
		assertFalse(service.hasItem("u1"));
		host.settle();
		assertTrue(actions.contains("LOADED"));
		CacheItem item = service.getItem("u1");
		assertEquals(PAUSED, item.status);
		assertEquals(1234, item.progress);
		assertTrue(service.isCached("u1"));
		assertEquals("/music/u1.mp3", service.getFilePath("u1"));
		assertEquals(QUEUED, service.getItem("u2").status);
	}

	/** A change made while a save runs is not counted as saved: the next save of changes only writes it. */
	@Test
	public void changeDuringSaveIsSavedLater() throws Exception
	{
		service.setStatus("u1", PAUSED);
		Intent save = new Intent("com.zentavik.dj.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(FILENAME, "t.dat");
		host.app.startService(save);
		host.start(shadowOf(host.app).getNextStartedService());
		// the saver writes; its SAVED waits on the main looper
		Intent saver = shadowOf(host.app).getNextStartedService();
		host.service(AudioCacheSaver.class, saver).onHandleIntent(saver);
		Thread.sleep(5);
		service.setStatus("u2", PAUSED);
		host.settle();
		host.app.startService(save.putExtra("com.zentavik.dj.extra.ONLY_IF_CHANGED", true));
		host.settle();
		assertEquals(2, Collections.frequency(actions, "SAVED"));
	}

	/** The screen's cache connection merges the old cache file into the current one and deletes it. */
	@Test
	public void oldCacheFileMergedAndDeleted() throws Exception
	{
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFilePath("old", "/music/old.mp3");
		old.setFlag("old", true);
		old.save(host.app, "Audio162725_cache.dat");
		AudioCacheMap current = new AudioCacheMap(10, null);
		current.setStatus("cur", PAUSED);
		current.save(host.app, "audio_cache.dat");
		Robolectric.buildActivity(Audio162725.class).setup();
		host.settle();
		assertEquals("audio_cache.dat", service.currentFileName);
		assertTrue(service.isCached("old"));
		assertEquals(PAUSED, service.getItem("cur").status);
		assertFalse(host.app.getFileStreamPath("Audio162725_cache.dat").exists());
		assertTrue(AudioCacheService.wasNotFound(host.app, "Audio162725_cache.dat"));
	}

	/** Opens the screen with a URL track added to its playlist. */
	private String screenTrack(String name)
	{
		screen = Robolectric.buildActivity(Audio162725.class).setup();
		host.settle();
		playlist = ReflectionHelpers.getField(screen.get(), "playlist");
		playlist.items.add(new AudioItem(base + name, name, "", AudioItem.Type.URL));
		return base + name;
	}

	/** Picks the track's context menu entry of the group, if the menu has one. */
	private boolean pick(int group)
	{
		ContextMenu menu = new ContextMenuBuilder(screen.get());
		screen.get().onCreateTrackContextMenu(menu, playlist.size() - 1);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				screen.get().onContextItemSelected(menu.getItem(i));
				host.settle();
				return true;
			}
		}
		return false;
	}

	/** The screen's "Download" entry on a URL track downloads it into the cache. */
	@Test
	public void screenDownloadEntry()
	{
		String url = screenTrack("b.mp3");
		assertTrue(pick(12));
		assertEquals(DOWNLOADED, service.getItem(url).status);
		assertTrue(new File(service.getFilePath(url)).exists());
	}

	/** "Play after download": once downloaded, the cache's autoplay intent makes the audio service play the track's file. */
	@Test
	public void screenPlayAfterDownload()
	{
		String url = screenTrack("c.mp3");
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no network"));
		assertTrue(pick(11));
		assertTrue(service.isCached(url));
		AudioService audio = host.service(AudioService.class, null);
		assertEquals(AudioService.State.Playing, audio.getState());
		assertEquals(url, audio.getCurrentItem().sourceUri);
		assertFalse(audio.isStreaming());
	}

	/** Another track plays from where it was left and resumes there; "Reset position" clears the stored position. */
	@Test
	public void screenResetPosition()
	{
		String url = screenTrack("d.mp3");
		AudioService audio = host.service(AudioService.class, null);
		assertTrue(pick(14));
		audio.seekTo(40);
		screen.get().findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals(40, service.getItem(url).progress);
		assertTrue(pick(14));
		assertEquals(40, audio.getPosition());
		screen.get().findViewById(R.id.prev).performClick();
		host.settle();
		assertTrue(pick(18));
		assertEquals(0, service.getItem(url).progress);
		assertFalse(pick(18));
		assertTrue(pick(14));
		assertEquals(0, audio.getPosition());
	}

	/** On (re)connecting, the screen's sync resets a DOWNLOADED entry whose file is gone and flags one whose file exists. */
	@Test
	public void screenSyncWithStorage() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String gone = screenTrack("gone.mp3");
		String kept = base + "kept.mp3";
		playlist.items.add(new AudioItem(kept, "K", "", AudioItem.Type.URL));
		File file = new File(host.app.getFilesDir(), "kept.mp3");
		assertTrue(file.createNewFile());
		service.cache.setFilePath(gone, new File(host.app.getFilesDir(), "gone.mp3").getPath());
		service.cache.setFilePath(kept, file.getPath());
		service.setStatus(gone, DOWNLOADED);
		service.setStatus(kept, DOWNLOADED);
		screen.stop().start();
		host.settle();
		assertEquals(NONE, service.getItem(gone).status);
		assertTrue(service.isCached(kept));
	}

	/** Past its size the map drops the oldest entry with its file and tells the DeleteListener. */
	@Test
	public void sizeCapDropsOldest() throws Exception
	{
		List<String> told = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> told.add(url + " " + deleted));
		File file = new File(host.app.getFilesDir(), "u1.mp3");
		assertTrue(file.createNewFile());
		map.setFilePath("u1", file.getPath());
		map.setStatus("u2", QUEUED);
		map.setStatus("u3", QUEUED);
		host.settle();
		assertFalse(map.hasItem("u1"));
		assertTrue(map.hasItem("u2") && map.hasItem("u3"));
		assertFalse(file.exists());
		assertEquals(List.of("u1 true"), told);
	}
}
