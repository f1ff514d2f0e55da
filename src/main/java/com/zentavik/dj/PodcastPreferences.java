package com.zentavik.dj;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The PlayerType named under "player_type" in the default shared preferences; STREAM when
	 * unset or unknown.
	 */
	static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
		for (PlayerType type : PlayerType.values())
		{
			if (type.name().equals(name))
			{
				return (type);
			}
		}
		return (PlayerType.STREAM);
	}
}
