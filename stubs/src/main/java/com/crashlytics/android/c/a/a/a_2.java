// Stand-in for the crash reporter's binary image data (one loaded library of a native crash).
package com.crashlytics.android.c.a.a;

public class a_2 {
    /** Base address. */
    public long a;
    /** Size in bytes. */
    public long b;
    /** Path. */
    public String c;
    /** Build id. */
    public String d;
}
