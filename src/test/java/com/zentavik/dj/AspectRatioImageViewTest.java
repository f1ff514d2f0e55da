/*
 * Robolectric tests of how AspectRatioImageView measures itself around a 200x100 drawable, given
 * which dimension it adjusts and an optional size cap. The cap is taken as a fraction of a
 * music_controls ancestor. Each case builds a view, measures it with given specs, and compares the
 * "WxH" result.
 */
package com.zentavik.dj;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private AspectRatioImageView view(String adjust, String... ratios)
	{
		// The ratio attributes, and the music_controls ancestor they refer to, are set only when
		// two ratios are passed; ratios[0] is the width fraction and ratios[1] the height
		// fraction.
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimension, adjust);
		if (ratios.length > 0)
		{
			attrs.addAttribute(R.attr.ratioParent, "@id/music_controls")
				.addAttribute(R.attr.widthRatio, ratios[0]).addAttribute(R.attr.heightRatio, ratios[1]);
		}
		AspectRatioImageView v = new AspectRatioImageView(app, attrs.build());
		ShapeDrawable d = new ShapeDrawable();
		// The 200x100 drawable fixes a 2:1 ratio for every case.
		d.setIntrinsicWidth(200);
		d.setIntrinsicHeight(100);
		v.setImageDrawable(d);
		return v;
	}

	private static void measure(AspectRatioImageView v, int w, int wMode, int h, int hMode, int expectW, int expectH)
	{
		v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
		// Comparing one "WxH" string reports both dimensions on failure.
		assertEquals(expectW + "x" + expectH, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
	}

	/** Width-driven, height-driven, and both inside a ratio of a fixed-size ancestor. */
	@Test
	public void measuresByDrawableRatio()
	{
		// An exact width of 300 gives 300 / 2 = 150 for the height; the AT_MOST 1000 height does
		// not bind.
		measure(view("width"), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, 300, 150);
		// An exact height of 60 gives 60 × 2 = 120 for the width.
		measure(view("height"), 1000, MeasureSpec.AT_MOST, 60, MeasureSpec.EXACTLY, 120, 60);

		AspectRatioImageView both = view("width|height", "0.5", "0.2");
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.music_controls);
		// The ancestor is sized only through its LayoutParams and is never measured, so the cap
		// rests on these 400x400 values.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(app);
		ancestor.addView(inner);
		inner.addView(both);
		// cap 200x80 of the ancestor's 400x400: the 2:1 drawable fits as 160x80
		measure(both, 1000, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY, 160, 80);
		inner.removeView(both);
		// no such ancestor: no cap, fits 1000x1000
		measure(both, 1000, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY, 1000, 500);
		// in a window without such an ancestor: the walk ends at the window's root, no cap
		Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(both);
		measure(both, 1000, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY, 1000, 500);
	}
}
