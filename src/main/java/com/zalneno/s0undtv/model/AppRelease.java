package com.zalneno.s0undtv.model;

import java.io.Serializable;

/**
 * One release entry of update.json. The field names are the JSON keys, so Gson fills them
 * directly; the object travels to UpdateActivity as the "version" extra.
 */
public class AppRelease implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 0 stable, 1 beta, 2 experimental, 3 new. */
    public int ReleaseType;
    public String VersionName;
    public int VersionCode;
    /** File name of the APK in the release. */
    public String APK;
    public boolean hasChangeLog;
    /** ISO date of the release. */
    public String ReleaseDate;
}
