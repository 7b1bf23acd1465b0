/*
 * Holds what a hideable linear panel needs: a fade animation loaded from resources, a duration
 * read from layout attributes, and a listener that removes the panel from layout when an animation
 * ends. SavedState carries one int through a Parcel, written after the base state and read back in
 * the same order.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Linear layout whose animationDuration comes from its XML attribute and falls back to 300.
 */
public class SlidingPanel extends LinearLayout {
	private int animationDuration = 300;
	private boolean isAnimating = false;
	private Animation fadeAnimation = null;
	Animation.AnimationListener hideListener;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		

		hideListener = new HideAnimationListener();

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = ta.getInt(R.styleable.SlidingPanel_animationDuration, animationDuration);
		ta.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	final class HideAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE frees the panel's space in the layout once the animation
			// using this listener finishes.
			setVisibility(GONE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
    }

	static class SavedState extends View.BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			// The read must follow super(in) and match the order in writeToParcel, or the int
			// comes from the wrong place in the parcel.
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		/**
		 * Parcelable looks up this static CREATOR to rebuild SavedState instances and arrays from
		 * a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}
}
