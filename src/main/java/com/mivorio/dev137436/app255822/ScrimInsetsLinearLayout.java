/*
 * Gives a LinearLayout the same inset scrim as the frame variant: it reads the drawable from the
 * ScrimInsetsFrameLayout styleable and keeps a copy of the latest system window insets. After the
 * children are drawn, draw paints the drawable into top, bottom, left and right strips of those
 * insets. Drawing is enabled only once insets have arrived and a drawable exists, and the
 * drawable's callback follows window attachment.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect tempBounds;
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		tempBounds = new Rect();
		loadAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		tempBounds = new Rect();
		loadAttributes(context, attrs, defStyleAttr);
	}
	
	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);		
		if(ta != null) {			
			scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			ta.recycle();
			// Starts with drawing disabled, since there are no insets yet; fitSystemWindows
			// re-enables it when the drawable is non-null.
			setWillNotDraw(true);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		if(insets != null && scrimDrawable != null) {
			// The save count lets restoreToCount drop the scroll translation so later drawing
			// isn't shifted.
			int state = canvas.save();
			
			canvas.translate(getScrollX(), getScrollY());
			
			// top
			tempBounds.set(0, 0, width, insets.top);
			// Top and bottom strips take the full width, and the sides fit between them. With
			// width 720, height 1280, top 48, bottom 0, left 0 and right 64, the right strip spans
			// x 656–720 and rows 48–1280.
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			
			// bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			
			// left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			
			// right
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(state);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		
		// Schedules a redraw on the next animation frame so the strips match the new insets.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
				
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(scrimDrawable != null) {
			// While attached, the drawable can invalidate this view through the callback; it is
			// cleared on detach so the drawable stops referencing the view.
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}
	
	public interface OnInsetsCallback {		
	}
}
