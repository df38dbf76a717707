// Stand-in for the crash reporter's device data (battery, orientation, memory and storage).
package com.crashlytics.android.c.a.a;

public class c {
    /** Orientation. */
    public int a;
    /** Total RAM. */
    public long b;
    /** Total storage. */
    public long c;
    /** Available RAM. */
    public long d;
    /** Available storage. */
    public long e;
    /** Battery level in percent. */
    public int f;
    /** Battery velocity. */
    public int g;
    /** Proximity sensor on. */
    public boolean h;
}
