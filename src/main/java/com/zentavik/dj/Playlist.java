package com.zentavik.dj;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that move it.
 * Not thread-safe: the activity and the audio service use it on the main thread.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	/**
	 * AUTOMATIC: the player reached the end of a track. MANUAL: the user asked for the next one.
	 */
	public enum AdvanceMode { AUTOMATIC, MANUAL }
	public enum Source { AUTOMATIC }

	private static final String TAG = "Playlist";

	public String id, title, name, owner;
	/**
	 * Asset sub-folder of the bundled files; null or "" for the assets root.
	 */
	public String folder;
	public Source source;
	public Builder.FileSource fileSource;
	public ArrayList<AudioItem> items = new ArrayList<>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * The play order under SHUFFLE: a permutation of the item indexes.
	 */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.State playerState = AudioService.State.Stopped;
	public String options, metadata, settings, properties;
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * The playlist that loaded.load() read from its file.
	 */
	public Playlist(FileTask loaded, Context context)
	{
		Playlist p = loaded.playlist;
		id = p.id;
		title = p.title;
		name = p.name;
		owner = p.owner;
		folder = p.folder;
		source = p.source;
		fileSource = p.fileSource;
		items = new ArrayList<>(p.items);
		repeatMode = p.repeatMode;
		shuffleMode = p.shuffleMode;
		playerState = p.playerState;
		options = p.options;
		metadata = p.metadata;
		settings = p.settings;
		properties = p.properties;
		shuffleOrder = new ArrayList<>(p.shuffleOrder);
		if (!hasValidShuffleOrder())
		{
			shuffle();
		}
		setCurrentIndex(p.currentIndex);
	}

	/**
	 * True when the app's track types hold a "playlist" entry, which the manager expands into
	 * streams (and then saves, so later starts load the file instead).
	 */
	public static boolean isExpandable(Context context)
	{
		for (String type : context.getResources().getStringArray(R.array.Audio162725_track_types))
		{
			if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the running service's state into the playlist it plays.
	 */
	public static void refreshState()
	{
		AudioService service = AudioService.getInstance();
		if (service != null)
		{
			Playlist playlist = service.getPlaylist();
			if (playlist != null)
			{
				playlist.playerState = service.getState();
			}
		}
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An invalid index clears the current index (-1).
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < size());
	}

	public boolean isCurrentIndex(int index)
	{
		return (currentIndex != -1) && (index == currentIndex);
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getSourceUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.sourceUri : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int size()
	{
		return (items != null) ? items.size() : 0;
	}

	/**
	 * Same list (id and owner), whatever its index, modes or player state.
	 */
	public boolean isSameAs(Playlist other)
	{
		return (other != null) && ObjectUtils.areEqual(id, other.id) && ObjectUtils.areEqual(owner, other.owner);
	}

	public void shuffle()
	{
		shuffleOrder = identityOrder(size());
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK stays on the current track when a track
	 * ends (AUTOMATIC) but a MANUAL request moves on. Returns false, leaving the index as it is,
	 * past the last track unless the repeat mode is ALL_TRACKS. With no current track, goes to the
	 * first track in play order.
	 */
	public boolean next(AdvanceMode mode)
	{
		if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
		{
			return true;
		}
		return step(1);
	}

	/**
	 * Moves to the previous track in play order; before the first only ALL_TRACKS wraps around.
	 * With no current track, goes to the first track in play order.
	 */
	public boolean previous()
	{
		return step(-1);
	}

	private boolean step(int delta)
	{
		int count = size();
		if (count == 0)
		{
			return false;
		}
		boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
		if (shuffled && !hasValidShuffleOrder())
		{
			shuffle();
		}
		int position = 0;
		if (isValidIndex(currentIndex))
		{
			position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
			if ((position < 0) || (position >= count))
			{
				if (repeatMode != RepeatMode.ALL_TRACKS)
				{
					return false;
				}
				position = (position + count) % count;
			}
		}
		currentIndex = shuffled ? shuffleOrder.get(position) : position;
		return true;
	}

	private boolean hasValidShuffleOrder()
	{
		int count = size();
		if ((shuffleOrder == null) || (shuffleOrder.size() != count))
		{
			return false;
		}
		boolean[] seen = new boolean[count];
		for (Integer index : shuffleOrder)
		{
			if ((index == null) || (index < 0) || (index >= count) || seen[index])
			{
				return false;
			}
			seen[index] = true;
		}
		return true;
	}

	private static ArrayList<Integer> identityOrder(int count)
	{
		ArrayList<Integer> order = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
		{
			order.add(i);
		}
		return order;
	}

	/**
	 * Items from the parallel track arrays; a shorter titles, descriptions or types array leaves
	 * the missing values null (type FILE).
	 */
	private static ArrayList<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		ArrayList<AudioItem> items = new ArrayList<>();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(files[i].trim(), at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i))));
			}
		}
		return items;
	}

	private static String at(String[] array, int i)
	{
		return ((array != null) && (i < array.length)) ? array[i] : null;
	}

	/**
	 * Reads the stream as UTF-8 text; more than maxChars characters is an error.
	 */
	private static String readText(InputStream in, int maxChars) throws IOException
	{
		StringBuilder text = new StringBuilder();
		Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) != -1)
		{
			text.append(buffer, 0, n);
			if (text.length() > maxChars)
			{
				throw new IOException("More than " + maxChars + " characters");
			}
		}
		return text.toString();
	}

	/**
	 * Builds a playlist from the app's track arrays, as they are (no network).
	 */
	public static class Builder
	{
		public enum FileSource { ASSETS }

		public String id, owner;
		public Source source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public FileSource fileSource;
		private ArrayList<AudioItem> items = new ArrayList<>();

		public Builder(Context context)
		{
		}

		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			items = toItems(files, titles, descriptions, types);
			return this;
		}

		/**
		 * The shuffle order is the identity, shuffled when the mode is SHUFFLE.
		 */
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.owner = owner;
			playlist.source = source;
			playlist.fileSource = fileSource;
			if (repeatMode != null)
			{
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null)
			{
				playlist.shuffleMode = shuffleMode;
			}
			playlist.items = new ArrayList<>(items);
			playlist.shuffleOrder = identityOrder(items.size());
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's files directory. Runs on
	 * the caller's thread; the manager cancels it from another thread through state.
	 */
	public static class FileTask
	{
		public enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

		private static final int VERSION = 1;

		/**
		 * The file's last modification time (ms), set by save and load.
		 */
		public long lastModified;
		public volatile State state = State.PENDING;
		private Playlist playlist;

		public FileTask()
		{
		}

		public FileTask(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Writes the playlist given to the constructor. A cancel does not stop a save once
		 * started.
		 */
		public void save(Context context, String filename) throws IOException
		{
			state = State.RUNNING;
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
			{
				writer.write(toJson(playlist).toString());
			}
			catch (IOException | JSONException e)
			{
				state = State.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException("Cannot write " + filename, e);
			}
			lastModified = context.getFileStreamPath(filename).lastModified();
			if (!isCancelled())
			{
				state = State.COMPLETED;
			}
		}

		/**
		 * Reads the file for new Playlist(this, context). Throws FileNotFoundException when it
		 * is absent and IOException when it cannot be read or parsed. A cancelled load returns
		 * with state CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			state = State.RUNNING;
			String text;
			try (InputStream in = context.openFileInput(filename))
			{
				lastModified = context.getFileStreamPath(filename).lastModified();
				text = readText(in, Integer.MAX_VALUE);
			}
			catch (IOException e)
			{
				state = State.FAILED;
				throw e;
			}
			if (isCancelled())
			{
				return;
			}
			try
			{
				playlist = fromJson(new JSONObject(text));
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = State.FAILED;
				throw new IOException("Cannot parse " + filename, e);
			}
			if (!isCancelled())
			{
				state = State.COMPLETED;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items)
			{
				items.put(new JSONObject()
					.put("sourceUri", item.sourceUri)
					.put("title", item.title)
					.put("description", item.description)
					.put("type", item.type.name())
					.put("artist", item.artist)
					.put("album", item.album)
					.put("year", item.year));
			}
			return new JSONObject()
				.put("version", VERSION)
				.put("id", p.id)
				.put("title", p.title)
				.put("name", p.name)
				.put("owner", p.owner)
				.put("folder", p.folder)
				.put("source", nameOf(p.source))
				.put("fileSource", nameOf(p.fileSource))
				.put("repeatMode", nameOf(p.repeatMode))
				.put("shuffleMode", nameOf(p.shuffleMode))
				.put("shuffleOrder", new JSONArray(p.shuffleOrder))
				.put("currentIndex", p.currentIndex)
				.put("playerState", nameOf(p.playerState))
				.put("options", p.options)
				.put("metadata", p.metadata)
				.put("settings", p.settings)
				.put("properties", p.properties)
				.put("items", items);
		}

		/**
		 * Missing keys keep the defaults; unknown enum names throw IllegalArgumentException.
		 */
		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist p = new Playlist();
			p.id = string(json, "id");
			p.title = string(json, "title");
			p.name = string(json, "name");
			p.owner = string(json, "owner");
			p.folder = string(json, "folder");
			p.source = enumOf(json, "source", Source.class, null);
			p.fileSource = enumOf(json, "fileSource", Builder.FileSource.class, null);
			p.repeatMode = enumOf(json, "repeatMode", RepeatMode.class, p.repeatMode);
			p.shuffleMode = enumOf(json, "shuffleMode", ShuffleMode.class, p.shuffleMode);
			p.playerState = enumOf(json, "playerState", AudioService.State.class, p.playerState);
			p.options = string(json, "options");
			p.metadata = string(json, "metadata");
			p.settings = string(json, "settings");
			p.properties = string(json, "properties");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				AudioItem audioItem = new AudioItem(string(item, "sourceUri"), string(item, "title"), string(item, "description"),
					AudioItem.Type.valueOf(item.getString("type")));
				audioItem.artist = string(item, "artist");
				audioItem.album = string(item, "album");
				audioItem.year = string(item, "year");
				p.items.add(audioItem);
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null)
			{
				for (int i = 0; i < order.length(); i++)
				{
					p.shuffleOrder.add(order.getInt(i));
				}
			}
			p.currentIndex = json.optInt("currentIndex", -1);
			return p;
		}

		private static String nameOf(Enum<?> value)
		{
			return (value != null) ? value.name() : null;
		}

		private static <E extends Enum<E>> E enumOf(JSONObject json, String key, Class<E> type, E fallback) throws JSONException
		{
			return json.isNull(key) ? fallback : Enum.valueOf(type, json.getString(key));
		}

		/**
		 * A null value is stored as an absent key.
		 */
		private static String string(JSONObject json, String key)
		{
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * Builds a playlist from the app's track arrays, replacing each "playlist" entry (a .pls or
	 * .m3u URL) by the live streams it lists. Fetches over the network: run off the main thread.
	 */
	public static class Expander
	{
		public enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

		private static final int TIMEOUT_MILLIS = 10000;
		/**
		 * Larger answers are not playlists (for example a stream served under a playlist URL).
		 */
		private static final int MAX_PLAYLIST_CHARS = 256 * 1024;
		private static final Pattern PLS_ENTRY = Pattern.compile("(?i)\\s*(file|title)(\\d{1,9})\\s*=(.*)");

		public String options, metadata, settings, properties;
		public volatile State state = State.PENDING;
		private final String id, name;
		private final ArrayList<AudioItem> entries = new ArrayList<>();

		public Expander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			entries.addAll(toItems(files, titles, descriptions, types));
			return this;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Returns null, with state FAILED, when a playlist entry cannot be fetched or lists no
		 * stream, and null when cancelled. The result has source AUTOMATIC and fileSource ASSETS;
		 * its shuffle order is already shuffled, because the receiver sets shuffleMode without
		 * calling shuffle().
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.source = Source.AUTOMATIC;
			playlist.fileSource = Builder.FileSource.ASSETS;
			playlist.options = options;
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.properties = properties;
			for (AudioItem entry : entries)
			{
				if (isCancelled())
				{
					return null;
				}
				if (entry.type != AudioItem.Type.PLAYLIST)
				{
					playlist.items.add(entry);
					continue;
				}
				try
				{
					playlist.items.addAll(fetchStreams(entry));
				}
				catch (IOException e)
				{
					if (!isCancelled())
					{
						state = State.FAILED;
					}
					Log.w(TAG, "Cannot expand " + entry.sourceUri, e);
					return null;
				}
			}
			if (isCancelled())
			{
				return null;
			}
			playlist.shuffle();
			state = State.COMPLETED;
			return playlist;
		}

		private static ArrayList<AudioItem> fetchStreams(AudioItem entry) throws IOException
		{
			URL url = new URL(entry.sourceUri);
			URLConnection urlConnection = url.openConnection();
			if (!(urlConnection instanceof HttpURLConnection))
			{
				throw new IOException("Not an http(s) URL");
			}
			HttpURLConnection connection = (HttpURLConnection) urlConnection;
			String text;
			try
			{
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				int code = connection.getResponseCode();
				if ((code < 200) || (code > 299))
				{
					throw new IOException("HTTP " + code);
				}
				try (InputStream in = connection.getInputStream())
				{
					text = readText(in, MAX_PLAYLIST_CHARS);
				}
			}
			finally
			{
				connection.disconnect();
			}
			ArrayList<AudioItem> streams = text.trim().regionMatches(true, 0, "[playlist]", 0, 10) ?
				parsePls(url, text, entry) : parseM3u(url, text, entry);
			if (streams.isEmpty())
			{
				throw new IOException("No streams listed");
			}
			return streams;
		}

		/**
		 * FileN=location and TitleN=title lines, in the order of N.
		 */
		private static ArrayList<AudioItem> parsePls(URL base, String text, AudioItem entry) throws IOException
		{
			TreeMap<Integer, String> files = new TreeMap<>();
			Map<Integer, String> titles = new HashMap<>();
			for (String line : text.split("\r?\n|\r"))
			{
				Matcher m = PLS_ENTRY.matcher(line);
				if (m.matches())
				{
					String value = m.group(3).trim();
					if (value.length() > 0)
					{
						Integer number = Integer.valueOf(m.group(2));
						if ("file".equalsIgnoreCase(m.group(1)))
						{
							files.put(number, value);
						}
						else
						{
							titles.put(number, value);
						}
					}
				}
			}
			ArrayList<AudioItem> streams = new ArrayList<>();
			for (Map.Entry<Integer, String> file : files.entrySet())
			{
				String title = titles.get(file.getKey());
				streams.add(stream(base, file.getValue(), (title != null) ? title : entry.title, entry));
			}
			return streams;
		}

		/**
		 * One location a line; lines starting with '#' are comments or extensions.
		 */
		private static ArrayList<AudioItem> parseM3u(URL base, String text, AudioItem entry) throws IOException
		{
			ArrayList<AudioItem> streams = new ArrayList<>();
			for (String line : text.split("\r?\n|\r"))
			{
				line = line.trim();
				if ((line.length() > 0) && !line.startsWith("#"))
				{
					streams.add(stream(base, line, entry.title, entry));
				}
			}
			return streams;
		}

		/**
		 * Relative locations are resolved against the playlist's URL.
		 */
		private static AudioItem stream(URL base, String location, String title, AudioItem entry) throws IOException
		{
			return new AudioItem(new URL(base, location).toString(), title, entry.description, AudioItem.Type.LIVE);
		}
	}
}
