/*
 * Tests the app's custom views under Robolectric, building each one from a single XML attribute or
 * an inflated layout and then checking what it draws, its state after events, or the nested-scroll
 * calls it makes. A shared recording Canvas collects the rectangles drawn, and each test clears
 * that list before the draw it checks. Reflection reads private fields and swaps in a drawable
 * whose draw records its bounds, so assertions work on plain geometry.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom views, built from their XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    /**
     * Rectangles in the order they were drawn; each test clears this before the draw it checks.
     */
    private final List<RectF> drawn = new ArrayList<>();
    /**
     * Both drawRect overloads are recorded as RectF copies instead of painted, and any other draw
     * call goes to the base Canvas.
     */
    private final Canvas canvas = new Canvas() {
        @Override public void drawRect(Rect r, Paint paint) { drawn.add(new RectF(r)); }
        @Override public void drawRect(RectF r, Paint paint) { drawn.add(new RectF(r)); }
    };

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * getDeclaredField does not search superclasses, so the field must be declared on the view's
     * concrete class, otherwise this throws NoSuchFieldException.
     */
    private static Object field(Object view, String name) throws Exception {
        Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    @Test
    public void scrimLayoutsDrawScrimOverInsets() {
        AttributeSet set = attrs(R.attr.insetForeground, "#80ff0000");
        for (ViewGroup view : new ViewGroup[] { new ScrimInsetsFrameLayout(ctx, set),
                new ScrimInsetsLinearLayout(ctx, set), new ScrimInsetsRelativeLayout(ctx, set) }) {
            drawn.clear();
            // Layout comes first so that the view has a 100x100 size for the scrim strips to span.
            view.layout(0, 0, 100, 100);
            view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            view.draw(canvas);
            // With a top inset of 10 and a bottom inset of 20 on a height of 100, the top strip
            // spans 0..10 and the bottom strip spans 100-20=80..100, drawn in that order.
            assertEquals(new RectF(0, 0, 100, 10), drawn.get(0));
            assertEquals(new RectF(0, 80, 100, 100), drawn.get(1));
        }
    }

    @Test
    public void slidingPanelReadsDurationAndLoadsFade() throws Exception {
        SlidingPanel panel = new SlidingPanel(ctx, attrs(R.attr.animationDuration, "500"));
        // assertEquals boxes 500 as an Integer here, so this passes only if the field holds an int
        // or Integer.
        assertEquals(500, field(panel, "animationDuration"));
        assertTrue(field(panel, "fadeAnimation") instanceof AlphaAnimation);
        // The listener is called directly with a null animation, so no animation has to run for
        // the end callback to hide the panel.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromAttributeAndFollowsState() {
        TintableImageView image = new TintableImageView(ctx,
                attrs(R.attr.tint, "@color/abc_primary_text_material_light"));
        // PorterDuffColorFilter equality compares color and mode, so this checks that the enabled
        // color of the state list is applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(0xde000000, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setEnabled(false);
        // Disabling the view must switch the filter to the state list's disabled color, so the
        // tint follows drawable state and is not set only once.
        assertEquals(new PorterDuffColorFilter(0x39000000, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void trackTitleKeepsMarqueeWhenFocusIsLost() {
        // Inflating the real layout applies the attributes it sets on the title, and the null
        // parent means no layout params come from a root.
        ScrollingTextView title = LayoutInflater.from(ctx).inflate(R.layout.radio_controls, null)
                .findViewById(R.id.track_title);
        // Losing both view focus and window focus must leave the title focused with its marquee
        // running.
        title.onFocusChanged(false, View.FOCUS_DOWN, null);
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
    }

    @Test
    public void pageWebViewHandsVerticalDragToNestedScrollingParent() {
        ViewGroup page = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.webview_main, null);
        NestedScrollWebView web = page.findViewById(R.id.webView1);
        // The web view is taken out of the inflated page so it can be re-added under the recording
        // parent below.
        page.removeView(web);
        // Index 0 sums dy offered before scrolling, index 1 the dy consumed and index 2 the dy
        // left unconsumed.
        final int[] dragged = new int[3];
        new FrameLayout(ctx) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                // Only vertical nested scrolls are accepted, so horizontal drags never reach the
                // callbacks.
                return axes == View.SCROLL_AXIS_VERTICAL;
            }
            @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                dragged[0] += dy;
            }
            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                dragged[1] += dyConsumed;
                dragged[2] += dyUnconsumed;
            }
        }.addView(web);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        // The finger moves from y=100 to y=60, so dy = 100-60 = 40 is offered to the parent first.
        assertEquals(40, dragged[0]);
        // dragging down at the page top: the page takes none of it, the parent is offered all
        web.onTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 10, 110, 0));
        // The second move goes from 60 to 110, giving dy = -50: index 0 becomes 40-50 = -10, all
        // -50 is unconsumed, and the 40 consumed comes from the first move.
        assertArrayEquals(new int[] {-10, 40, -50}, dragged);
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 60, 0));
        // Lifting the finger must end the nested scroll and release the parent.
        assertTrue(!web.hasNestedScrollingParent());
    }

    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Row(View view) { super(view); }
        /**
         * Only the row at layout position 1 allows a divider before it.
         */
        @Override public boolean shouldDivide() { return getLayoutPosition() == 1; }
    }

    @Test
    public void dividerDecorationPadsEndsAndDrawsDividerInRoomBeforeAllowedRow() throws Exception {
        for (int orientation : new int[] { LinearLayout.VERTICAL, LinearLayout.HORIZONTAL }) {
            boolean vertical = orientation == LinearLayout.VERTICAL;
            RecyclerView list = new RecyclerView(ctx);
            LinearLayoutManager layout = new LinearLayoutManager(ctx, orientation, false);
            list.setLayoutManager(layout);
            list.setAdapter(new RecyclerView.Adapter<Row>() {
                @Override public Row onCreateViewHolder(ViewGroup parent, int type) {
                    View row = new View(ctx);
                    // Fixed 50x50 rows make the positions predictable, and all three rows fit in
                    // the 500 pixel list.
                    row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                    return new Row(row);
                }
                @Override public void onBindViewHolder(Row row, int position) {}
                @Override public int getItemCount() { return 3; }
            });
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(ctx, null, orientation);
            // The drawable records its bounds instead of painting, and its intrinsic size of 42x7
            // shows which dimension is used: height 7 when vertical, width 42 when horizontal.
            ShapeDrawable bar = new ShapeDrawable() {
                @Override public void draw(Canvas c) { drawn.add(new RectF(getBounds())); }
            };
            bar.setIntrinsicWidth(42);
            bar.setIntrinsicHeight(7);
            // The private divider is replaced after construction and before the decoration is
            // attached, so drawing and offsets both use the recording drawable.
            Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            divider.setAccessible(true);
            divider.set(decoration, bar);
            list.addItemDecoration(decoration);
            list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 500, 500);
            // Clearing after layout keeps only the rectangles from this draw.
            drawn.clear();
            list.draw(canvas);
            int pad = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            assertEquals(1, drawn.size());
            View row = list.getChildAt(1);
            RectF drawnBar = drawn.get(0);
            // the divider ends where the row starts, inside the room the offsets leave before it
            assertEquals(vertical ? row.getTop() : row.getLeft(), (int) (vertical ? drawnBar.bottom : drawnBar.right));
            assertEquals(vertical ? 7 : 42, (int) (vertical ? drawnBar.height() : drawnBar.width()));
            // The room before row 1 is the divider thickness plus the padding twice, for example
            // 2*pad+7 in the vertical list.
            assertEquals(2 * pad + (vertical ? 7 : 42),
                    vertical ? layout.getTopDecorationHeight(row) : layout.getLeftDecorationWidth(row));
            // The first row gets no leading offset and the last row gets one padding at its
            // trailing end.
            assertEquals(0, vertical ? layout.getTopDecorationHeight(list.getChildAt(0))
                    : layout.getLeftDecorationWidth(list.getChildAt(0)));
            assertEquals(pad, vertical ? layout.getBottomDecorationHeight(list.getChildAt(2))
                    : layout.getRightDecorationWidth(list.getChildAt(2)));
        }
    }
}
