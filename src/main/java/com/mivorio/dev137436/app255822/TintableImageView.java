/*
 * Tints an ImageView by applying the color from a tint attribute as a color filter, with SRC_IN as
 * the default mode. The constructors read the tint, either by resource ID or inline.
 * drawableStateChanged reapplies it for stateful lists, so the color tracks states such as
 * pressed. setImageTint replaces the tint and mode at run time.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}
	
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		try {
			// A null context skips attribute reading and leaves the view untinted.
			if(context != null) {
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes( context, attrs, R.styleable.TintableImageView, defStyle, 0 );
				// A resource reference is resolved by its ID. Otherwise the tint attribute is read as an
				// inline color state list.
				final int colorResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if(colorResId != 0) {
					tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorResId);
				} else {
					tint = a.getColorStateList(R.styleable.TintableImageView_tint);
				}				
				a.recycle();
				applyTint();
			}
		} catch(Resources.NotFoundException e) {
			// leave the view untinted
		}
	}
	
	private void applyTint() {
		if(tint != null) {
			// getColorForState picks the color for the current drawable state, falling back to 0
			// (transparent) when no entry matches.
			setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
		}
	}
	
	/**
	 * A null tint clears the filter and stops later reapplication; the mode given here is also
	 * used on later state changes.
	 */
	public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
		this.tint = tint;
		tintMode = mode;

		if(tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A non-stateful list has one color for every state, so the filter set earlier is still
		// correct.
		if(tint != null && tint.isStateful()) {
			applyTint();
		}
	}
}
