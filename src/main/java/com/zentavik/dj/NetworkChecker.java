package com.zentavik.dj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's connectivity. AndromoActivity.onCreate hands it the application context;
 * before that both checks return false.
 */
final class NetworkChecker
{
	private static volatile Context context;

	private NetworkChecker()
	{
	}

	static void setContext(Context appContext)
	{
		context = appContext;
	}

	/**
	 * True when the active network is connected.
	 */
	static boolean isConnected()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return ((info != null) && info.isConnected());
	}

	/**
	 * True when the active network is connected or connecting.
	 */
	static boolean isAvailable()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return ((info != null) && info.isConnectedOrConnecting());
	}

	private static NetworkInfo getActiveNetworkInfo()
	{
		Context c = context;
		if (c == null)
		{
			return (null);
		}
		ConnectivityManager manager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return ((manager != null) ? manager.getActiveNetworkInfo() : null);
	}
}
