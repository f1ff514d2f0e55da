package com.zentavik.dj;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it in the
 * MediaStore and makes it the default sound of its type. Ends with the local broadcast
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
	public static final String AUDIO_ITEM = "com.zentavik.dj.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.zentavik.dj.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.zentavik.dj.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.zentavik.dj.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.zentavik.dj.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MILLIS = 10000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = ERROR;
		try
		{
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			File file = copyToPublicFolder(item, folder, type);
			Uri uri = insertIntoMediaStore(file, item.title, type);
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				// The platform ignores a URI whose MIME type it cannot resolve without throwing,
				// so the result is read back.
				if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
				{
					action = RINGTONE_SET;
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * The copy keeps the source's file name. A partly written file is deleted.
	 */
	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException
	{
		String name = item.isAsset() ? new File(item.sourceUri).getName() : Uri.parse(item.sourceUri).getLastPathSegment();
		if ((name == null) || (name.length() == 0))
		{
			throw new IOException("No file name in " + item.sourceUri);
		}
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		if ((!directory.isDirectory()) && (!directory.mkdirs()))
		{
			throw new IOException("Cannot create " + directory);
		}
		File file = new File(directory, name);
		try (InputStream in = openSource(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		catch (IOException | RuntimeException e)
		{
			file.delete();
			throw e;
		}
		return (file);
	}

	/**
	 * A bundled file comes from the assets (under folder when one is set), a remote one over
	 * http(s), any other (file, content) through the ContentResolver.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			String fileName = item.sourceUri;
			if ((folder != null) && (!"".equals(folder)))
			{
				fileName = folder + "/" + fileName;
			}
			return (getAssets().open(fileName));
		}
		Uri uri = Uri.parse(item.sourceUri);
		String scheme = (uri.getScheme() != null) ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
		if ("http".equals(scheme) || "https".equals(scheme))
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(item.sourceUri).openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				connection.disconnect();
				throw new IOException("HTTP " + responseCode + " for " + item.sourceUri);
			}
			return (connection.getInputStream());
		}
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null)
		{
			throw new IOException("Cannot open " + item.sourceUri);
		}
		return (in);
	}

	/**
	 * A row left by an earlier copy to the same path is removed first, so the insert does not
	 * clash with it.
	 */
	private Uri insertIntoMediaStore(File file, String title, int type)
	{
		String path = file.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return (getContentResolver().insert(contentUri, values));
	}

	private static String getMimeType(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		String mimeType = (dot >= 0)
			? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT))
			: null;
		return ((mimeType != null) ? mimeType : "audio/*");
	}

	private static String getDirectoryType(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return (Environment.DIRECTORY_NOTIFICATIONS);
			case RingtoneManager.TYPE_ALARM:
				return (Environment.DIRECTORY_ALARMS);
			default:
				return (Environment.DIRECTORY_RINGTONES);
		}
	}
}
