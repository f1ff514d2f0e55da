/*
 * Launches the real player screen as the launcher would, lets Host settle it, then prints the
 * toolbar title, each track row, the now-playing title and the time labels as one block.
 */
package com.zentavik.dj;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches Audio162725 as the launcher does, lets it settle and prints what the
 * screen shows. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Host host = new Host();
		Audio162725 screen = Robolectric.buildActivity(Audio162725.class).setup().get();
		host.settle();
		StringBuilder out = new StringBuilder("\n");
		out.append("[toolbar] ").append(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()).append('\n');
		RecyclerView list = screen.findViewById(R.id.recycler);
		// getChildCount counts only the rows laid out on screen, so rows scrolled out of view are
		// not printed.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			out.append("[track ").append(i + 1).append("] ")
				.append(((TextView) row.findViewById(R.id.title)).getText()).append(" - ")
				.append(((TextView) row.findViewById(R.id.description)).getText()).append('\n');
		}
		out.append("[now playing] ").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append('\n');
		out.append("[time] ").append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(" / ")
			.append(((TextView) screen.findViewById(R.id.time_total)).getText()).append('\n');
		// One println for the whole block keeps the screen's output together in the test log.
		System.out.println(out);
	}
}
