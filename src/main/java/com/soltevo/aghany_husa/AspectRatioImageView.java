/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio and can also cap the space it may
 * use at a fraction of a chosen ancestor's size. The constructor reads the styled attributes once
 * into final fields. onMeasure first works out the largest content area, which is the incoming
 * spec size minus padding, shrunk if a matching ancestor gives a smaller positive bound. It then
 * turns that area into EXACTLY specs for the adjusted sides and hands them to ImageView.onMeasure.
 */
package com.soltevo.aghany_husa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio. The adjust attribute is a flag set: bit 1
 * adjusts the width, bit 2 adjusts the height, and 3 adjusts both.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Holds NO_ID when relativeTo is unset, which turns off the ancestor search.
	 */
	private final int relativeToId;
	/**
	 * Both ratios default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		adjustWidth = (((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)) & 1) == 1);
		adjustHeight = (((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)) & 2) == 2);
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// The ancestor is only consulted when at least one ratio differs from 1.0, so relativeTo
		// with both ratios left at 1.0 has no effect.
		if (relativeToId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = this.getParent() instanceof View? (View)this.getParent(): null;
			while (v != null) {
				if (v.getId() == relativeToId) {
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout width wins; otherwise the ancestor's last measured width
						// is used. Example: measured width 400, widthRatio 0.5 and padding 20 give
						// a bound of 180.
						final double parentMaxWidth = (layoutParams.width > 0? layoutParams.width: v.getMeasuredWidth()) * widthRatio - horizontalPadding;
						final double parentMaxHeight = (layoutParams.height > 0? layoutParams.height * heightRatio - verticalPadding: v.getMeasuredHeight() * heightRatio - verticalPadding);
						// The bound can only shrink the area. A result of zero or less is ignored,
						// for instance an ancestor not yet measured, where 0 * ratio - padding <=
						// 0.
						if (parentMaxWidth > 0.0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0.0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
					}
					// Only the nearest ancestor with the matching id is used, whether or not it
					// has layout params.
					break;
				}
				v = v.getParent() instanceof View? (View)v.getParent(): null;
			}
		}
		Drawable d = this.getDrawable();
		double intrinsicWidth, intrinsicHeight;
		if (d != null) {
			// adjust both the width and the height? (will not exceed parent restraints unless widthRatio and/or heightRatio are set with a relativeTo view)
			if (adjustWidth && adjustHeight) {
		        intrinsicWidth = d.getIntrinsicWidth();
		        intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					// One uniform scale lets both sides fit. Example: a 100x50 drawable in 300x300
					// gives min(3, 6) = 3, so the content is 300x150. An UNSPECIFIED side sets no bound,
					// so the other side alone decides.
					final double scaleFactor = heightMode == MeasureSpec.UNSPECIFIED? Math.abs(maxWidth / intrinsicWidth): widthMode == MeasureSpec.UNSPECIFIED? Math.abs(maxHeight / intrinsicHeight): Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because the maxima had it taken out. Example: 100x50 at scale 3
					// with 10px padding on each side gives 320x170.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * scaleFactor) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * scaleFactor) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables with no positive intrinsic size fall back to ImageView's own
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// adjust just the width?
			else if (adjustWidth) {
		        intrinsicWidth = d.getIntrinsicWidth();
		        if (intrinsicWidth > 0.0) {
					// The width keeps its incoming spec and the height is derived from it.
					// Example: a 200x100 drawable with maxWidth 400 gives factor 2, so the height
					// is 200 plus padding, exactly.
					final double widthScaleFactor = maxWidth / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicHeight() * widthScaleFactor) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
		        }
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// adjust just the height?
		    else if (adjustHeight) {
		        intrinsicHeight = d.getIntrinsicHeight();
		        if (intrinsicHeight > 0.0) {
					// This mirrors the width-only case: a 50x100 drawable with maxHeight 300 gives
					// factor 3, so the width is 150 plus padding.
					final double heightScaleFactor = maxHeight / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicWidth() * heightScaleFactor) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
		        }
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		    else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
