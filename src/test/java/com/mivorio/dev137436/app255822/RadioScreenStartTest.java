/*
 * Starts the radio activity from a launcher intent and lays its window out at a fixed 720 by 1280
 * pixels. It then collects the toolbar title, the text of each station row, the labels of the
 * visible controls and the time label. It prints all of these before asserting, so a run shows the
 * screen even when a later assertion fails. In native graphics mode it also draws the laid-out
 * decor view into a bitmap and saves it as a PNG. The assertions compare the rows with the title
 * array and check the initial buttons, the zero time and an empty ad container.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The launcher intent opens the radio screen. Also the README's start command: it prints what
 * the screen shows and, with -Drobolectric.graphicsMode=NATIVE, writes target/radio-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenStartTest {

    @Test
    public void launcherOpensRadioScreenWithStationsAndControls() throws Exception {
        // Registered before the activity is built, as in the other tests that open this screen.
        BoundServices.register();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mivorio.dev137436.app255822", Radio28112.class.getName());
        ActivityController<Radio28112> controller = Robolectric.buildActivity(Radio28112.class, launch).setup();
        Radio28112 activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Exact measure specs give the recycler a fixed height, so only rows that fit in 1280
        // pixels become children; the later check that rows equal titles needs every station to
        // fit.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        String[] titles = activity.getResources().getStringArray(R.array.Radio28112_track_titles);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(texts(recycler.getChildAt(i)));
        }
        List<String> buttons = new ArrayList<>();
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                // Image controls are reported by content description and others by text; a visible
                // control with neither a description nor TextView type fails on the cast.
                buttons.add(button.getContentDescription() != null ? button.getContentDescription().toString() : ((TextView) button).getText().toString());
            }
        }
        String time = ((TextView) activity.findViewById(R.id.time_current)).getText().toString();

        System.out.println("Title:   " + toolbar.getTitle());
        for (String row : rows) {
            System.out.println("Station: " + row);
        }
        System.out.println("Buttons: " + buttons);
        System.out.println("Time:    " + time);
        // Only native graphics mode draws real pixels, so the screenshot is skipped in any other
        // mode.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/radio-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        assertEquals(activity.getString(R.string.Radio28112_activity_title), toolbar.getTitle().toString());
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            // The check uses contains rather than equals because a row may join more texts with "
            // | "; the row text doubles as the failure message.
            assertTrue(rows.get(i), rows.get(i).contains(titles[i]));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());
        assertEquals("0:00", time);
        // The ad container must have no children.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    /**
     * Flattens a view tree depth-first. A TextView gives its text, a group joins its children's
     * non-empty results with " | ", and any other view gives "". For example, a row holding texts
     * "A", "" and "B" gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
