package com.zalneno.s0undtv.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Declares no members; everything comes from AppGlideModule. Glide's annotation processor generates
 * the app's API (GlideApp, GlideRequests, GlideRequest) from it.
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule {
}
