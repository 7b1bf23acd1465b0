/*
 * Draws a divider drawable between RecyclerView items in a vertical or horizontal list, and each
 * ViewHolder decides through DividerFilter whether it gets a divider in front of it.
 * getItemOffsets reserves room for the divider and a start padding ahead of each divided item,
 * plus extra padding at the list ends. onDraw paints the divider into the last part of that room,
 * against the item's margin edge. Both use shouldDrawDivider and skip position 0, so the reserved
 * space and the painted dividers agree.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	public interface DividerFilter {
		boolean shouldDivide();
	}

	private Drawable divider;
	/**
	 * Applies to holders that don't implement DividerFilter; it is false unless assigned.
	 */
	private boolean drawByDefault;
	private int orientation;
	private boolean skipFirstItem;
	private int paddingStart;
	private int paddingEnd;

	public SelectiveDividerItemDecoration(Context ctx, AttributeSet attributes, int orientation) {
		final Resources res = ctx.getResources();
		// Reads the theme's listDivider as index 0 of the one-entry attribute array.
		final TypedArray a = ctx.obtainStyledAttributes(attributes, new int[] { android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();

		// Any other orientation throws, because both drawing and offsets branch on only these two.
		if(orientation == LinearLayout.HORIZONTAL || orientation == LinearLayout.VERTICAL) {
			this.orientation = orientation;
		} else {
			throw new IllegalArgumentException("invalid orientation");
		}

		// With this set, the extra leading padding goes on position 1 rather than position 0.
		skipFirstItem = true;

		paddingStart = res.getDimensionPixelOffset(R.dimen.material_padding);
		paddingEnd = paddingStart;
	}

	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if(holder instanceof DividerFilter) {
			return ((DividerFilter) holder).shouldDivide();
		} else {
			return drawByDefault;
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int padTop = 0;
		int padBottom = 0;
		final int pos = parent.getChildLayoutPosition(view);
		// An adapter must be set on the RecyclerView, since the item count comes from it.
		final int count = parent.getAdapter().getItemCount();
		// If the list has two items and skipFirstItem is on, position 1 matches this first test,
		// so the else-if gives it no trailing padding.
		if(pos == (skipFirstItem ? 1 : 0)) {
			padTop = paddingEnd;
		} else if(pos == count - 1) {
			padBottom = paddingEnd;
		}
		if(pos > 0 && shouldDrawDivider(view, parent)) {
			// Leave room for the divider in front of the item
			if(orientation == LinearLayout.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				// In a vertical list of ten items with a 16px padding and a 1px divider, position
				// 3 gets a top offset of 0 + 16 + 1 = 17 and a bottom offset of 0.
				outRect.set(0, padTop + paddingStart + divider.getIntrinsicHeight(), 0, padBottom);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				// Horizontal lists reuse padTop and padBottom as the left and right offsets.
				outRect.set(padTop + paddingStart + divider.getIntrinsicWidth(), 0, padBottom, 0);
			}
		} else {
			if(orientation == LinearLayout.VERTICAL) {
				outRect.set(0, padTop, 0, padBottom);
			} else {
				outRect.set(padTop, 0, padBottom, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if(orientation == LinearLayout.VERTICAL) {
			final int left = parent.getPaddingLeft();
			// The divider spans the parent's width inside its padding; paddingStart and paddingEnd
			// only shape the offsets.
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int height = divider.getIntrinsicHeight();

			// Index 0 is the first attached child, not adapter position 0. As in getItemOffsets,
			// only position 0 never gets a divider.
			for(int i = 0; i < childCount; ++i) {
				final View child = parent.getChildAt(i);
				if(parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adding 0.5 before the int cast rounds translationY, so the divider follows
					// an animated child. For example, with top 120, topMargin 4, translationY 2.6
					// and height 1: 3 + 120 - 4 - 1 = 118, so the divider fills rows 118–119, just
					// above the margin.
					final int top = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin - height;

					divider.setBounds(left, top, right, top + height);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int width = divider.getIntrinsicWidth();

			for(int i = 0; i < childCount; ++i) {
				final View child = parent.getChildAt(i);
				if(parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Same placement along x: the divider ends at the child's left edge, less its
					// left margin.
					final int left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin - width;

					divider.setBounds(left, top, left + width, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
