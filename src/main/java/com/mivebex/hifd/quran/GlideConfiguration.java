package com.mivebex.hifd.quran;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that sets the builder to prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder gb) {
        gb.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
