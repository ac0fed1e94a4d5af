/*
 * An ImageView whose measuring can size the view to match its drawable's aspect ratio. The
 * constructor reads the layout attributes once into final fields: which axes to adjust, the id of
 * an optional ancestor, and a width and height ratio. onMeasure first takes the content limits
 * from the parent's specs minus padding. It then lowers those limits to a fraction of the named
 * ancestor's size. Finally it turns the drawable's intrinsic proportions into EXACTLY specs for
 * ImageView.onMeasure.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int relativeViewId;
	/**
	 * Both ratios default to 1, and the ancestor cap is applied only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is passed as the default style attribute and 0 as the default style resource.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit 1 adjusts the width and bit 2 adjusts the height. A value
		// of 3 sets both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// No ancestor named means the ratio cap below is skipped.
		relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray must be recycled once every attribute has been read, so it comes last.
		a.recycle();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
		int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
		// These limits cover only the content box and ignore the spec mode; for example, a spec
		// size of 400 with 10 px padding on each side gives 380.
		double newMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double newMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		// Limit the available size to a ratio of the ancestor with relativeViewId
		if (this.relativeViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// The walk starts at the parent and stops at the first ancestor with a matching id. If
			// none matches up to the window's root, whose parent is no View, the limits stay as
			// measured.
			View relativeView = this.getParent() instanceof View ? (View) this.getParent() : null;
			while (relativeView != null) {
				if (relativeView.getId() == this.relativeViewId) {
					ViewGroup.LayoutParams layoutParams = relativeView.getLayoutParams();
					if (layoutParams != null) {
						double relativeMaxWidth;
						// A positive value is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the last measured size; for
						// example, a width of 600 with ratio 0.5 and 20 px padding gives a cap of
						// 280.
						if (layoutParams.width > 0) {
							relativeMaxWidth = layoutParams.width * this.widthRatio - widthPadding;
						} else {
							relativeMaxWidth = relativeView.getMeasuredWidth() * this.widthRatio - widthPadding;
						}
						double relativeMaxHeight;
						if (layoutParams.height > 0) {
							relativeMaxHeight = layoutParams.height * this.heightRatio - heightPadding;
						} else {
							relativeMaxHeight = relativeView.getMeasuredHeight() * this.heightRatio - heightPadding;
						}
						// The cap only ever lowers a limit, and a cap of zero or less, such as
						// from a not-yet-measured ancestor, is ignored.
						if (relativeMaxWidth > 0 && newMaxWidth > relativeMaxWidth) {
							newMaxWidth = relativeMaxWidth;
						}
						if (relativeMaxHeight > 0 && newMaxHeight > relativeMaxHeight) {
							newMaxHeight = relativeMaxHeight;
						}
					}
					// The walk ends at the first id match even when its layout params are null.
					break;
				}
				relativeView = relativeView.getParent() instanceof View ? (View) relativeView.getParent() : null;
			}
		}
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale keeps the drawable inside both limits; for example, limits
					// of 380x300 and a 200x100 drawable give 1.9 and 3.0, so 1.9 yields 380x190.
					final double factor = Math.min(Math.abs(newMaxWidth / drawableWidth), Math.abs(newMaxHeight / drawableHeight));
					// Adding 0.5 before the cast rounds to the nearest pixel, and the padding is
					// added back because the spec covers the whole view.
					int fullWidthSpec = MeasureSpec.makeMeasureSpec((int)(drawableWidth * factor + 0.5) + widthPadding, MeasureSpec.EXACTLY);
					int fullHeightSpec = MeasureSpec.makeMeasureSpec((int)(drawableHeight * factor + 0.5) + heightPadding, MeasureSpec.EXACTLY);
					super.onMeasure(fullWidthSpec, fullHeightSpec);
				} else {
					// Without a positive intrinsic size in both axes, no ratio exists, so plain
					// measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					final double drawableHeight = drawable.getIntrinsicHeight();
					// The width spec passes unchanged and only the height is derived; for example,
					// a width limit of 380 with a 200x100 drawable gives 380*100/200 = 190 plus
					// vertical padding.
					int fullHeightSpec = MeasureSpec.makeMeasureSpec((int)(newMaxWidth * drawableHeight / drawableWidth + 0.5) + heightPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, fullHeightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					final double drawableWidth = drawable.getIntrinsicWidth();
					// This mirrors the width case: the height spec is kept, and the width is the
					// height limit times the drawable's width-to-height ratio.
					int fullWidthSpec = MeasureSpec.makeMeasureSpec((int)(newMaxHeight * drawableWidth / drawableHeight + 0.5) + widthPadding, MeasureSpec.EXACTLY);
					super.onMeasure(fullWidthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With neither bit set in adjust, ImageView measures normally.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
