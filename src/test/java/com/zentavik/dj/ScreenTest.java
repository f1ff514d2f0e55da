/*
 * Drives the player screen through its views, menus and seek bar, and checks both the views and
 * the AudioService singleton the screen controls. Each action is followed by Host.settle() so that
 * service work and UI updates have run before the assertions. Saved choices are read back from the
 * screen's SharedPreferences file. Rotation is checked by recreating the activity through the same
 * controller.
 */
package com.zentavik.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The player screen's jobs, tried through the real Audio162725 and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private Host host;
	/**
	 * Kept so that stateSurvivesRotation can recreate the activity.
	 */
	private ActivityController<Audio162725> controller;
	private Audio162725 screen;

	@Before
	public void open()
	{
		host = new Host();
		// setup() takes the activity through create, start and resume, so its views and menus
		// exist before any test runs.
		controller = Robolectric.buildActivity(Audio162725.class).setup();
		screen = controller.get();
		host.settle();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return (screen.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private View row(int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only works for laid-out rows; the bundled tracks fit on screen, so positions 0 and 1 are
		// always present.
		return (list.findViewHolderForAdapterPosition(position).itemView);
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		// Settling after each click lets the service react and the screen refresh before a test
		// reads either one.
		host.settle();
	}

	private AudioService service()
	{
		// The service is read through its static instance and not through a binding, so tests see
		// the same object the screen uses.
		return (AudioService.getInstance());
	}

	private String pref(String key)
	{
		// Mode 0 is MODE_PRIVATE; the file name must match the one the screen writes to.
		return (screen.getSharedPreferences("com.zentavik.dj.AudioActivity", 0).getString(key, null));
	}

	private String shared()
	{
		// Takes the next started activity off the queue, so each share is asserted exactly once.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return (send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private Menu optionsMenu()
	{
		Menu menu = new MenuBuilder(screen);
		// Prepare runs after create, so the checked states reflect the current shuffle and repeat
		// modes.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return (menu);
	}

	/** The list holds the bundled tracks; the controls show no track. */
	@Test
	public void listShowsBundledTracksWithNoTrackControls()
	{
		String[] titles = screen.getResources().getStringArray(R.array.Audio162725_track_titles);
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals(AudioService.State.Stopped, service().getState());
	}

	/** A tap on a row plays that track and shows it. */
	@Test
	public void tapOnRowPlaysTrack()
	{
		row(1).performClick();
		host.settle();
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Second Silence", service().getNowPlayingText());
		assertEquals("Second Silence", text(R.id.track_title));
		// The second bundled track lasts one minute, so its total shows as 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// Only the playing row is activated; the other rows are cleared.
		assertTrue(row(1).isActivated() && !row(0).isActivated());
	}

	/** While a track is on the service is in the foreground, its notification naming the track and opening the screen. */
	@Test
	public void nowPlayingNotification()
	{
		row(0).performClick();
		host.settle();
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals("Quiet Start", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The content intent is a PendingIntent, and its saved intent shows which screen it opens.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio162725.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		click(R.id.next);
		notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals("Second Silence", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// clickMenuItem goes through the options menu, as a user tap would.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		// Stopping both leaves the foreground and removes the notification.
		assertTrue(shadowOf(service()).isForegroundStopped());
		assertTrue(shadowOf(service()).getNotificationShouldRemoved());
	}

	/** Play starts the first track, pause and play resume it, the options menu's stop ends it. */
	@Test
	public void playPauseFromButtonsAndStopFromMenu()
	{
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Quiet Start", text(R.id.track_title));
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Quiet Start", service().getNowPlayingText());
		// After stop the current time resets to 0:00 and play shows again.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(AudioService.State.Stopped, service().getState());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	/** With nothing playing next marks the list's first track; while playing the service moves. */
	@Test
	public void nextAndPrevious()
	{
		// With nothing playing, next selects index 0 and marks that row, but plays nothing.
		click(R.id.next);
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		assertTrue(row(0).isActivated());
		click(R.id.play);
		// Once playing, next moves the service on to the second track and keeps it playing.
		click(R.id.next);
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Second Silence", text(R.id.track_title));
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		click(R.id.prev);
		assertEquals("Quiet Start", service().getNowPlayingText());
		assertEquals("Quiet Start", text(R.id.track_title));
	}

	/** A drag seeks the service and moves the time label. */
	@Test
	public void seekBarDragSeeks()
	{
		row(0).performClick();
		host.settle();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// The last argument true marks the change as made by the user, which is what makes the
		// screen seek.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
		host.settle();
		assertEquals(30, service().getPosition());
		assertEquals(30, bar.getProgress());
		// Progress, service position and label share one unit: 30 reads as 0:30.
		assertEquals("0:30", text(R.id.time_current));
	}

	/** While paused the current time blinks; resuming shows it steadily. */
	@Test
	public void timeBlinksWhilePaused()
	{
		click(R.id.play);
		click(R.id.pause);
		assertTrue(shown(R.id.time_current));
		// The timeline is visible at 0 ms, hidden at 600 ms and visible again at 1100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(!shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The clock moves on another 500 ms before resume, so the label would be mid-blink if play
		// did not stop the blinking.
		click(R.id.play);
		assertTrue(shown(R.id.time_current));
		// After resume the label stays visible even 1100 ms later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(shown(R.id.time_current));
	}

	/** The shuffle button toggles and the repeat button cycles, each saved and followed by the service. */
	@Test
	public void shuffleAndRepeatButtons()
	{
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		// The shuffle order covers both bundled tracks.
		assertEquals(2, service().getPlaylist().shuffleOrder.size());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		// ONE_TRACK has its own icon, while ALL_TRACKS and OFF share the plain repeat icon.
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
		for (int i = 0; i < 3; i++)
		{
			// Each click moves the cycle one step, from OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF.
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), pref("REPEAT_MODE"));
			assertEquals(modes[i], service().getRepeatMode());
			ImageButton icon = screen.findViewById(R.id.indicator_repeat);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	/** The options menu sets shuffle and repeat, shows them checked, saves them; the service follows. */
	@Test
	public void shuffleAndRepeatFromOptionsMenu()
	{
		Menu menu = optionsMenu();
		// A fresh install starts with shuffle off and repeat off.
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked() && menu.findItem(R.id.repeat_mode_off).isChecked());
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// A newly built menu shows the new checks, so they come from the saved state and not from
		// the old menu object.
		menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	/** Share from the options menu names the app, then the playing track; a row's share names its track. */
	@Test
	public void shareFromOptionsMenuAndTrackContextMenu()
	{
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing playing, the shared text names the app.
		assertEquals("Listening to DJ Player", shared());
		row(1).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Second Silence", shared());
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Built through the row view, so this goes through the screen's registered context-menu
		// path and not through a direct onCreateTrackContextMenu call.
		row(0).createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++)
		{
			// Group 4 is the share item.
			if (menu.getItem(i).getGroupId() == 4)
			{
				share = menu.getItem(i);
			}
		}
		// The row's share names that row's track even though another track is playing.
		assertTrue(screen.onContextItemSelected(share));
		assertEquals("Listening to Quiet Start", shared());
	}

	/** A rotation keeps the playing track, its title and the controls. */
	@Test
	public void stateSurvivesRotation()
	{
		row(1).performClick();
		host.settle();
		controller.recreate();
		// recreate() replaces the activity, so the new instance must be fetched before any views
		// are read.
		screen = controller.get();
		host.settle();
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Second Silence", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(1).isActivated());
	}
}
