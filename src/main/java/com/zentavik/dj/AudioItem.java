package com.zentavik.dj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Parcelable, because it travels in intents and in saved instance state.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of R.array.Audio162725_track_types: "file" (bundled asset), "url" (remote file),
	 * "live" (live stream, SHOUTcast) and "playlist" (a .pls or .m3u URL listing live streams).
	 */
	public enum Type
	{
		FILE, URL, LIVE, PLAYLIST;

		public boolean isLive()
		{
			return (this == LIVE) || (this == PLAYLIST);
		}

		/**
		 * Unknown or missing strings give FILE.
		 */
		public static Type fromString(String s)
		{
			if (s != null)
			{
				switch (s.trim().toLowerCase(Locale.US))
				{
					case "url":
						return URL;
					case "live":
						return LIVE;
					case "playlist":
						return PLAYLIST;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String title, description, sourceUri, artist, album, year;
	public Type type;

	public AudioItem(String sourceUri, String title, String description, Type type)
	{
		this.sourceUri = sourceUri;
		this.title = title;
		this.description = description;
		this.type = (type != null) ? type : Type.FILE;
	}

	/**
	 * One shared item with no source, which matches no real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static String normalizeUri(String uri)
	{
		return (uri == null) ? "" : uri.trim().toLowerCase(Locale.US);
	}

	/**
	 * True when both are null, or both play the same source.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		if ((a == null) || (b == null))
		{
			return a == b;
		}
		return normalizeUri(a.sourceUri).equals(normalizeUri(b.sourceUri));
	}

	public boolean isAsset()
	{
		return type == Type.FILE;
	}

	public boolean isCacheable()
	{
		return type == Type.URL;
	}

	public boolean isLiveStream()
	{
		return type.isLive();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(sourceUri, other.sourceUri) && Objects.equals(title, other.title) &&
			Objects.equals(description, other.description) && Objects.equals(artist, other.artist) &&
			Objects.equals(album, other.album) && Objects.equals(year, other.year) && (type == other.type);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(sourceUri, title, description, artist, album, year, type);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(sourceUri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
