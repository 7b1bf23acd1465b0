package com.mivorio.dev137436.app255822;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder paramGlideBuilder) {
        // Prefer 32-bit ARGB_8888 bitmaps, trading more memory for better image quality.
        paramGlideBuilder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
