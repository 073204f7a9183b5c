package com.zalneno.s0undtv.utils;

import f3.a_2;

/**
 * Declares no members; everything comes from a_2.
 */
public class MyAppGlideModule extends a_2 {
}
