package com.zentavik.dj;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from themes. Colour attributes that hold a ColorStateList give
 * its default colour.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour the context's theme gives attr, or 0 when unset.
	 */
	static int getAttributeColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return (color);
	}

	/**
	 * The resource id (a style, for instance) the context's theme gives attr, or 0 when unset.
	 */
	static int getAttributeResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return (resId);
	}

	/**
	 * A new theme: the context's theme with the style themeResId applied over it, as a view's
	 * android:theme overlay would be.
	 */
	static Resources.Theme getTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return (theme);
	}

	/**
	 * The theme's android:textColorPrimary, or white when unset.
	 */
	static int getForegroundColor(Resources.Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return (color);
	}

	/**
	 * The theme's android:textColorSecondary, or color at half its alpha when unset.
	 */
	static int getDimmedColor(Resources.Theme theme, int color)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int dimmed = a.hasValue(0) ? a.getColor(0, color) : ((Color.alpha(color) / 2) << 24) | (color & 0x00FFFFFF);
		a.recycle();
		return (dimmed);
	}
}
