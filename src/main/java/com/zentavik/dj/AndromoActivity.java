package com.zentavik.dj;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the subclass out, sets the toolbar up as the action bar
 * (with an Up button when the screen is a detail screen or a parent screen can be reached) and then
 * reports the toolbar colours through onToolbarSwatchReady; -1 means no custom colour is known.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		NetworkChecker.setContext(getApplicationContext());
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar(findViewById(R.id.toolbar));
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Shows the title in the action bar (and as the activity title).
	 */
	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == android.R.id.home)
		{
			finish();
			return (true);
		}
		return (super.onOptionsItemSelected(menuItem));
	}

	/**
	 * Ends the subclass's menu set-up; the base adds no items of its own, so the inflater and the
	 * flag are not used here.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag)
	{
		return (super.onCreateOptionsMenu(menu));
	}

	/**
	 * Called when ads may be loaded; the base has none to load.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Sets the subclass's layout; it must hold a Toolbar with id R.id.toolbar when
	 * isToolbarEnabled() returns true.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Colours are ARGB values, or -1 when no custom colour is known.
	 */
	protected abstract void onToolbarSwatchReady(int customPrimaryColor, int customPrimaryDarkColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Activity class names, relative to the package, that may act as this screen's parent.
	 */
	public abstract String[] getParentClassNamesArray();

	static class ParentHelper
	{
		/**
		 * True when getParentClassNamesArray() names an existing activity class other than the
		 * caller's own. Every style reaches its parents the same way here.
		 */
		boolean isReachable(AndromoActivity activity, String style)
		{
			String ownClassName = activity.getClass().getName();
			String prefix = activity.getPackageName() + ".";
			for (String name : activity.getParentClassNamesArray())
			{
				String className = prefix + name;
				if (!className.equals(ownClassName) && isActivityClass(className))
				{
					return (true);
				}
			}
			return (false);
		}

		private static boolean isActivityClass(String className)
		{
			try
			{
				return (Activity.class.isAssignableFrom(Class.forName(className)));
			}
			catch (ClassNotFoundException e)
			{
				return (false);
			}
		}
	}
}
