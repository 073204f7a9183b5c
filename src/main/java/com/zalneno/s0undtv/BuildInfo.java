/*
 * Holds build constants; isDebug gates MainApp's default update-channel setup.
 */
package com.zalneno.s0undtv;

import java.util.Date;

public final class BuildInfo {

    public final static boolean isDebug = false;

    public final static Date buildDate = new Date(1699717284169L);
}
