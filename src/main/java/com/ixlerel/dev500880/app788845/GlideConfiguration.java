package com.ixlerel.dev500880.app788845;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets the bitmap decode format used by Glide.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 asks for 32-bit colour, trading memory for image quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
