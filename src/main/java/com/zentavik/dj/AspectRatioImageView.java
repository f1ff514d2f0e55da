/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, driven by width,
 * height or both as chosen in XML attributes. The constructor reads the attributes once into final
 * fields. onMeasure first may cap the available space at a fraction of a named ancestor's size,
 * then works out exact measure specs from the drawable's intrinsic size and hands them to
 * ImageView's own measuring.
 */
package com.zentavik.dj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean     useWidthRatio,
							  useHeightRatio;
	/**
	 * -1 when no ratioParent attribute is set, which turns off the ancestor cap in onMeasure.
	 */
	private final int 		  ratioParentId;
	/**
	 * Fractions of the ancestor's width and height; leaving both at 1.0 also turns off the cap.
	 */
	private final double	  widthRatio,
							  heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustDimension is a bit set: 0x01 turns on width-driven sizing and 0x02 height-driven;
        // 3 turns on both. The default 0 leaves plain ImageView measuring.
        useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 0x01) == 1);
        useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 0x02) == 2);
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingX = getPaddingLeft()+getPaddingRight(),
            paddingY = getPaddingTop()+getPaddingBottom();
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec)-paddingX,
               measuredHeight = MeasureSpec.getSize(heightMeasureSpec)-paddingY;
        if (ratioParentId != -1 && !(widthRatio == 1.0 && heightRatio == 1.0)) {
        	// Limit the available size to a fraction of the given ancestor's size
        	// The walk stops at the window's root, whose parent is not a View.
        	for(ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
        		View parent = (View)p;
        		if (parent.getId() == ratioParentId) {
        			ViewGroup.LayoutParams params = parent.getLayoutParams();
        			if (params != null) {
        				// A positive layout size is a fixed size and is used directly, while
        				// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
        				// measured size is used instead; e.g. ancestor width 400, widthRatio 0.5
        				// and horizontal padding 20 give 180.
        				double widthMeasure = (params.width > 0 ? params.width : parent.getMeasuredWidth())*widthRatio-paddingX,
        					   heightMeasure = (params.height > 0 ? params.height : parent.getMeasuredHeight())*heightRatio-paddingY;
        				// The cap only ever shrinks the space, and a non-positive result, such as
        				// from an ancestor not yet measured, is ignored.
        				if (widthMeasure > 0 && measuredWidth > widthMeasure) measuredWidth = widthMeasure;
        				if (heightMeasure > 0 && measuredHeight > heightMeasure) measuredHeight = heightMeasure;
        			}
        			break;
        		}
        	}
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
        	if (useWidthRatio && useHeightRatio) {
        		double drawableWidth = drawable.getIntrinsicWidth(),
        			   drawableHeight = drawable.getIntrinsicHeight();
        		if (drawableWidth <= 0 || drawableHeight <= 0) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		else {
            		// The smaller scale fits the drawable inside both bounds: for 300x300
            		// available and a 200x100 drawable, the ratio is min(1.5, 3.0) = 1.5, giving
            		// 300x150 plus padding. Math.abs keeps the scale positive when padding exceeds
            		// the spec size.
            		double ratio = Math.min(Math.abs(measuredWidth / drawableWidth), Math.abs(measuredHeight / drawableHeight));
            		// Adding 0.5 before the int cast rounds to the nearest pixel.
            		super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5+drawableWidth*ratio)+paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(0.5+drawableHeight*ratio)+paddingY, MeasureSpec.EXACTLY));
        		}
        	} else if (useWidthRatio) {
        		double drawableWidth = drawable.getIntrinsicWidth();
        		// Width stays as given and height becomes width times the drawable's
        		// height-to-width ratio, e.g. 300 wide with a 200x100 drawable gives 150 plus
        		// vertical padding. A drawable with no intrinsic width falls back to normal
        		// measuring.
        		if (drawableWidth <= 0) super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
        		else super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5+measuredWidth*drawable.getIntrinsicHeight()/drawableWidth)+paddingY, MeasureSpec.EXACTLY));
        	} else if (useHeightRatio) {
        		double drawableHeight = drawable.getIntrinsicHeight();
        		// Mirror of the width case: height stays as given and width follows the drawable's
        		// ratio.
        		if (drawableHeight <= 0) super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
        		else super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5+measuredHeight*drawable.getIntrinsicWidth()/drawableHeight)+paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
        	} else super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);        
	}
}
