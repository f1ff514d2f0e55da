/*
 * Fetches a SHOUTcast server's statistics page for a stream URL and turns its body into a
 * StreamMetadata in the background. doInBackground derives the page URL from the stream's
 * protocol, host and port, reads the body with read, and hands it to parse. Any non-200 answer,
 * I/O failure or malformed body gives the shared StreamMetadata.empty() instance, not null.
 */
package com.zentavik.dj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * execute(streamUrl): reads the SHOUTcast statistics page /7.html on the stream's host and port.
 * Its body reads "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title"; the song title may itself contain commas.
 */
public class ShoutcastMetadataTask extends MetadataTask
{
	private static final int TIMEOUT_MILLIS = 10000;

	public ShoutcastMetadataTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(Object... params)
	{
		HttpURLConnection connection = null;
		try
		{
			URL streamUrl = new URL((String)params[0]);
			// If the stream URL has no port, getPort() gives -1, and the URL constructor then uses
			// the protocol's default port; the stream's own path and query are dropped.
			URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection)statsUrl.openConnection();
			// SHOUTcast servers answer other agents with the stream itself instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return (StreamMetadata.empty());
			}
			// A NumberFormatException thrown by parse is a RuntimeException, so the catch below
			// turns it into empty().
			return (parse(read(connection.getInputStream())));
		}
		catch (IOException | RuntimeException e)
		{
			return (StreamMetadata.empty());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static StreamMetadata parse(String page)
	{
		// HTML tags are stripped before splitting, and a limit of 7 keeps commas in the title. For
		// example, "<body>12,1,40,100,30,128,A - B, Live</body>" gives fields[6] = "A - B, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, as with an empty or non-statistics page, means no usable data.
		if (fields.length < 7)
		{
			return (StreamMetadata.empty());
		}
		StreamMetadata metadata = new StreamMetadata(fields[6].trim());
		metadata.currentListeners = Integer.parseInt(fields[0].trim());
		metadata.status = Integer.parseInt(fields[1].trim());
		metadata.peakListeners = Integer.parseInt(fields[2].trim());
		metadata.maxListeners = Integer.parseInt(fields[3].trim());
		metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
		metadata.bitrate = Integer.parseInt(fields[5].trim());
		return (metadata);
	}

	private static String read(InputStream in) throws IOException
	{
		// The try-with-resources closes the connection's stream even when a read fails.
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return (out.toString("UTF-8"));
		}
	}
}
