package com.zentavik.dj;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls a toggle every intervalMillis on the main thread. The caller starts it by posting task
 * and setting running; task reposts itself while running is set.
 */
final class Blinker
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable task;
	public long intervalMillis = 500;
	public boolean running;

	Blinker(final Runnable toggle)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				toggle.run();
				if (running)
				{
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(task);
	}
}
