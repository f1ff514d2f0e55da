/*
 * Reads a remote file's tags with a MediaMetadataRetriever and returns them through MetadataTask's
 * fromRetriever; a retriever failure gives empty().
 */
package com.zentavik.dj;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * execute(url): a remote file's title tag.
 */
public class UrlMetadataTask extends MetadataTask
{
	public UrlMetadataTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(Object... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// This overload takes request headers; an empty map sends none.
			retriever.setDataSource((String)params[0], new HashMap<String, String>());
			return (fromRetriever(retriever));
		}
		catch (RuntimeException e)
		{
			return (StreamMetadata.empty());
		}
		finally
		{
			// Runs on both the success and the failure path, so the retriever is always handed to
			// release.
			release(retriever);
		}
	}
}
