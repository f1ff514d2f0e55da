/*
 * Reads the tags of a bundled file. doInBackground points a MediaMetadataRetriever at the asset's
 * byte range and turns it into StreamMetadata through fromRetriever, and a runtime failure gives
 * StreamMetadata.empty().
 */
package com.zentavik.dj;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * execute(assetFileDescriptor): a bundled file's title tag. The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataTask
{
	public AssetMetadataTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(Object... params)
	{
		AssetFileDescriptor fd = (AssetFileDescriptor)params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset descriptor can cover a region inside a larger file, so the offset and
			// length bound what the retriever reads.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return (fromRetriever(retriever));
		}
		catch (RuntimeException e)
		{
			return (StreamMetadata.empty());
		}
		finally
		{
			// This runs after success and after failure, so the retriever is always released and
			// the descriptor always closed. A close failure is only logged.
			release(retriever);
			try
			{
				fd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
