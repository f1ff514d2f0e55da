/*
 * Exercises the ringtone, notification and alarm choices of the real screen's track context menu.
 * Each choice is checked three ways: the copied file on external storage, the rows inserted into
 * the Media provider that answers the "media" authority, and the local broadcasts from
 * SetRingtoneService. Every test picks a menu group and lets Host settle the queued work before it
 * reads the default sound back. The permission test walks through the write-settings screen and
 * then the storage request, in the order the screen starts them.
 */
package com.zentavik.dj;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ringtone, notification and alarm sounds set from the real screen's context menu through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private Host host;
	private Audio162725 screen;
	/**
	 * Actions of the received broadcasts in arrival order, so the Nth pick can be matched to the
	 * Nth entry.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Media media;

	/** The MediaStore as on a device, where a delete matching no row removes nothing (Robolectric's fake throws). */
	public static class Media extends ContentProvider
	{
		/**
		 * Inserted values in order, so tests can read each registered sound's path and flags.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		/**
		 * The returned id is the row count after the add, so the first insert gives id 1 and the
		 * third gives id 3.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		/**
		 * Reports zero rows removed for any where clause and leaves rows untouched.
		 */
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public Cursor query(Uri uri, String[] p, String where, String[] args, String order) { return null; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Before
	public void open()
	{
		host = new Host();
		// Storage is marked mounted before the activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.buildActivity(Audio162725.class).setup().get();
		host.settle();
		// Registered before any pick, so every insert made during a test lands in rows.
		media = Robolectric.setupContentProvider(Media.class, "media");
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// LocalBroadcastManager rejects an intent that carries a category the filter lacks, so the
		// default category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * Builds the track's context menu the way the screen does and selects every item in the group;
	 * the tests use groups 1, 2 and 3 for ringtone, notification and alarm.
	 */
	private void pick(int group, int position)
	{
		ContextMenu menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		host.settle();
	}

	private Uri sound(int type)
	{
		return (RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
	}

	/** Each type copies the bundled file to its public folder, registers it and makes it the default sound. */
	@Test
	public void eachTypeBecomesTheDefault()
	{
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		// Rows and broadcasts accumulate across passes, so index i in both belongs to pass i.
		for (int i = 0; i < 3; i++)
		{
			pick(i + 1, 1);
			File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "silence_2.wav");
			// The copy must keep the bundled file's full length of 16044 bytes.
			assertEquals(16044, file.length());
			// Pass i made the (i+1)th insert, so the alarm pass (i = 2) reads id 3.
			assertEquals(i + 1, ContentUris.parseId(sound(types[i])));
			ContentValues row = media.rows.get(i);
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			for (int j = 0; j < 3; j++)
			{
				// Only the current type's flag is true: on the notification pass IS_NOTIFICATION
				// is true and the other two are false.
				assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
			}
			assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
		}
	}

	/** A bundled file that is not in the assets ends in ERROR, with no copy and no sound set. */
	@Test
	public void missingFileEndsInError()
	{
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The playlist is a private field, so it is reached by reflection to append an entry at
		// position 2, after the two bundled tracks.
		Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
		playlist.items.add(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.FILE));
		pick(2, 2);
		assertEquals(Arrays.asList(SetRingtoneService.ERROR), broadcasts);
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
	}

	private void writeSettings(int mode)
	{
		// Sets the WRITE_SETTINGS app-op for this uid and package; this mode decides whether the
		// screen detours through the settings screen.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	/** Answers the storage permission request as the system does. */
	private void answer(int result)
	{
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
		// The result code is OK and the per-permission outcome travels in the results extra, which
		// is how the system reports a permission answer.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
		host.settle();
	}

	/** Write settings first granted through the settings screen, storage denied: nothing is set; granted later: the alarm is set. */
	@Test
	public void deniedPermissionSetsNothing()
	{
		// With the op errored, the alarm pick first shows a dialog whose positive button opens the
		// write-settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(3, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.zentavik.dj", settings.getDataString());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the return and the result code is CANCELED, yet the storage
		// request still follows, so the screen goes by the op's mode and not by the code.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		answer(PackageManager.PERMISSION_DENIED);
		assertNull(sound(RingtoneManager.TYPE_ALARM));
		assertTrue(broadcasts.isEmpty());
		// The op is now allowed, so this pick skips the dialog and goes straight to the storage
		// request.
		pick(3, 0);
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), broadcasts);
		// No insert happened before this one, so the alarm row has id 1.
		assertEquals(1, ContentUris.parseId(sound(RingtoneManager.TYPE_ALARM)));
	}
}
