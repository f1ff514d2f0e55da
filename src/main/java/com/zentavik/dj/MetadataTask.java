package com.zentavik.dj;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to the callback on the main thread.
 * A fetch that fails gives StreamMetadata.empty(). A cancelled task does not call back.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, StreamMetadata>
{
	public interface Callback
	{
		void onMetadataReceived(StreamMetadata metadata);
	}

	private final Callback callback;

	public MetadataTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		callback.onMetadataReceived(metadata);
	}

	/**
	 * Reads the title tag (and the bitrate, in kbps) of the retriever's data source. Without a
	 * title the result is StreamMetadata.empty(), so the track info shows no stream block for it.
	 */
	static StreamMetadata fromRetriever(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if ((title == null) || (title.trim().length() == 0))
		{
			return (StreamMetadata.empty());
		}
		StreamMetadata metadata = new StreamMetadata(title.trim());
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null)
		{
			try
			{
				metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			}
			catch (NumberFormatException e)
			{
				// The title alone is still worth showing.
			}
		}
		return (metadata);
	}

	/**
	 * release() declares IOException from API 29 on.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
