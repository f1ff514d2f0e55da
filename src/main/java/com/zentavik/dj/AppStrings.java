package com.zentavik.dj;

import android.content.Context;
import android.content.res.Resources;

final class AppStrings
{
	private AppStrings()
	{
	}

	/**
	 * The string named after the activity class at classIndex of R.array.activity_000_classes plus
	 * "_activity_title"; R.string.app_name when the index is out of range or the string is missing.
	 */
	static String getActivityTitle(Context context, int classIndex)
	{
		Resources res = context.getResources();
		String[] classNames = res.getStringArray(R.array.activity_000_classes);
		if ((classIndex >= 0) && (classIndex < classNames.length))
		{
			int resId = res.getIdentifier(classNames[classIndex] + "_activity_title", "string", context.getPackageName());
			if (resId != 0)
			{
				return (res.getString(resId));
			}
		}
		return (res.getString(R.string.app_name));
	}
}
