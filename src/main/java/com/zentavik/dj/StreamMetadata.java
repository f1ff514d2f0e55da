package com.zentavik.dj;

/**
 * A track's metadata: a SHOUTcast server's statistics or a file's title tag. Only the shared
 * empty() instance means "no metadata"; callers compare it by reference.
 */
public class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final String songTitle;

	StreamMetadata(String songTitle)
	{
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	/**
	 * Never null; "" when unknown.
	 */
	public String getSongTitle()
	{
		return (songTitle);
	}

	public static StreamMetadata empty()
	{
		return (EMPTY);
	}
}
