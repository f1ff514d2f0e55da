package com.zentavik.dj;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure. The edit fields are left untouched.
 */
final class Audio162725$19 implements Runnable
{
	final Audio162725 this$0;

	Audio162725$19(Audio162725 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
