/*
 * Builds Glide for the application, using the module the manifest registers, and checks the Bitmap
 * config it decodes to by pre-filling its bitmap pool.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.prefill.PreFillType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glide builds itself with the manifest's module. */
@RunWith(RobolectricTestRunner.class)
public class GlideTest {

    @Test
    public void glideDecodesToArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Bitmaps pre-filled without a config take the decode format's config.
        glide.preFillBitmapPool(new PreFillType.Builder(8));
        // Idling lets the pre-fill work queued on the main looper run.
        shadowOf(Looper.getMainLooper()).idle();
        // The pool holds an 8 by 8 ARGB_8888 bitmap but no RGB_565 one, so the pre-fill used
        // ARGB_8888.
        assertNull(glide.getBitmapPool().get(8, 8, Bitmap.Config.RGB_565));
        assertNotNull(glide.getBitmapPool().get(8, 8, Bitmap.Config.ARGB_8888));
    }
}
