package com.zentavik.dj;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it loads and refreshes nothing, and the
 * ad layout stays empty.
 */
final class AdManager
{
	private AdManager()
	{
	}

	static void loadContentAd(Activity activity, LinearLayout contentAdLayout)
	{
	}

	static void refresh()
	{
	}
}
