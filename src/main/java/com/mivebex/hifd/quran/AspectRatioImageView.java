/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads the
 * mode bits, an optional ancestor id and two ratios from XML attributes. onMeasure first narrows
 * the available content box to a fraction of that ancestor's size. It then either fixes one side
 * and derives the other from the drawable's proportions, or scales the drawable to fit inside both
 * limits. With no drawable, an unusable intrinsic size or no limit, it falls back to ImageView's
 * own measuring.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchHeightToWidth, matchWidthToHeight;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMode is a bit set: 1 fits height to width, 2 fits width to height, 3 fits inside
		// both.
		matchHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		// Both flags come from the same attribute, so mode 0 or a missing attribute leaves both
		// false and onMeasure measures as a plain ImageView.
		matchWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1, and when both are 1 the ancestor search is skipped even if
		// parentId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// These limits exclude padding, which is added back when the EXACTLY specs are built, so
		// the content area keeps the ratio.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit the available size to a fraction of the referenced ancestor's size
		if (parentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			View p = (View) getParent();
			while (p != null) {
				if (p.getId() == parentId) {
					ViewGroup.LayoutParams parentLp = p.getLayoutParams();
					if (parentLp != null) {
						// Layout params count only as fixed pixel sizes; MATCH_PARENT (-1) and
						// WRAP_CONTENT (-2) fall back to the last measured size. For example, a
						// width of 600 with widthRatio 0.5 and 20 padding gives a limit of 280.
						double parentWidth = parentLp.width > 0 ? parentLp.width : p.getMeasuredWidth();
						double parentMaxWidth = parentWidth * widthRatio - hPadding;
						double parentHeight = parentLp.height > 0 ? parentLp.height : p.getMeasuredHeight();
						double parentMaxHeight = parentHeight * heightRatio - vPadding;
						// A non-positive derived limit, as from an ancestor not yet measured, is
						// ignored, and a limit can only shrink the space, never enlarge it.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				p = (View) p.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (matchHeightToWidth && matchWidthToHeight) {
			double w = drawable.getIntrinsicWidth();
			double h = drawable.getIntrinsicHeight();
			// With neither side limited there is nothing to scale toward.
			if (w <= 0 || h <= 0 || (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// E.g. a 300x400 limit with a 100x200 drawable gives scale min(3, 2) = 2, so
				// 200x400; +0.5 rounds. A side measured UNSPECIFIED (size 0, as in a scrolling
				// parent) sets no limit.
				double scale = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxWidth / w),
						heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxHeight / h));
				super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (w * scale + 0.5)) + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(((int) (h * scale + 0.5)) + vPadding, MeasureSpec.EXACTLY));
			}
		} else if (matchHeightToWidth) {
			double w = drawable.getIntrinsicWidth();
			// Drawables with no intrinsic size report -1, so this falls back to normal measuring, as
			// does a width with no limit.
			if (w <= 0 || widthMode == MeasureSpec.UNSPECIFIED) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				double h = drawable.getIntrinsicHeight();
				// For example, a 300 width limit with a 100x200 drawable gives a height of 600,
				// while the width spec passes through unchanged.
				double maxH = maxWidth * h / w;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (maxH + 0.5)) + vPadding, MeasureSpec.EXACTLY));
			}
		} else if (matchWidthToHeight) {
			double h = drawable.getIntrinsicHeight();
			if (h <= 0 || heightMode == MeasureSpec.UNSPECIFIED) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				double w = drawable.getIntrinsicWidth();
				// Mirrors the branch above: a 400 height limit with a 100x200 drawable gives a
				// width of 200, and the height spec is kept.
				double maxW = maxHeight * w / h;
				super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (maxW + 0.5)) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		} else {
			// No mode bits set, so the view measures as a plain ImageView.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
