/*
 * Glide module that makes Glide prefer decoding images as full 32-bit ARGB_8888 and registers no
 * extra components.
 */
package com.mivebex.hifd.quran;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay as they are.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
