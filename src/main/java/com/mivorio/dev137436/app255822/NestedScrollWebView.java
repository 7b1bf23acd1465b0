/*
 * Makes a WebView take part in nested scrolling as a child, so an enclosing scrolling parent can
 * share vertical drags with the page. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper built in init. onTouchEvent drives the protocol: a down starts a
 * vertical nested scroll, and each move offers the drag to the parent both before and after the
 * web view's own share. An up, a cancel or a pointer change stops it. Shifts the parent causes by
 * moving the view are tracked so the WebView's own gesture handling sees steady coordinates.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Passed as the consumed array to dispatchNestedPreScroll, so index 1 holds how much of the
     * vertical drag the parent took first.
     */
    private final int scrollOffset[] = new int[2];
    /**
     * Receives the view's offset in its window from both dispatch calls; index 1 is the vertical
     * shift caused by the parent moving this view.
     */
    private final int scrollConsumed[] = new int[2];
    /**
     * Total vertical shift the parent applied during the current gesture; reset on each down.
     */
    private int nestedOffsetY;
    /**
     * Y of the last handled touch, adjusted for parent shifts so the next delta is measured in the
     * same frame.
     */
    private int lastTouchY;
    private NestedScrollingChildHelper nestedScrollHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each constructor calls this, and the helper must exist before setNestedScrollingEnabled
     * runs, because that method forwards to it.
     */
    private void init() {
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy,
                                           int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy that the move case shifts and hands to the WebView; it is recycled before
        // returning.
        MotionEvent trackedEv = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) ev.getY();
        // y is read before this shift, so deltas use the unshifted position.
        ev.offsetLocation(0, nestedOffsetY);
        boolean returnValue = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: last 500 and now 480 give 20; if the
                // parent consumes 8 first, 12 is left for the page.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    trackedEv.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                int oldY = getScrollY();
                lastTouchY = y - scrollConsumed[1];
                // The page cannot scroll above 0. Example: scrollY 10 and deltaY -30 give
                // newScrollY 0, so -10 is reported as consumed and -20 is passed to the parent as
                // unconsumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyUnconsumed = deltaY - (newScrollY - oldY);
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, scrollConsumed)) {
                    lastTouchY -= scrollConsumed[1];
                    trackedEv.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                returnValue = super.onTouchEvent(trackedEv);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Extra pointers going down or up and the end of a gesture all stop the nested
                // scroll.
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
        }
        trackedEv.recycle();
        // Actions not listed in the switch return false and skip the WebView's own handling.
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }
}
