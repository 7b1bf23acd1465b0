package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	/*
	TextUtils.TruncateAt.MARQUEE will not scroll unless the TV has focus.
	This view always reports itself as focused and ignores focus loss,
	so the MARQUEE text keeps scrolling.
	*/

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// A loss of focus is dropped so the marquee never stops. Gaining focus still reaches
		// TextView.
		if(focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// The same rule applies to window focus. Only gains are passed on.
		if(focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
