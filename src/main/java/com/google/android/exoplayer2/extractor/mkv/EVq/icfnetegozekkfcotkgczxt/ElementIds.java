/*
 * Holds six public int constants and no other code; being static final, they are compile-time
 * values that other code may inline.
 */
package com.google.android.exoplayer2.extractor.mkv.EVq.icfnetegozekkfcotkgczxt;

public final class ElementIds {
    public static final int ID_1 = 4119491;
    public static final int ID_2 = 314968027;
    public static final int ID_3 = 1097076831;
    public static final int ID_4 = 1014155126;
    public static final int ID_5 = -273754279;
    public static final int ID_6 = -1502473706;
}
