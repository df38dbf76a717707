// Stand-in for the crash reporter's thread data (one thread of a native crash and its frames).
package com.crashlytics.android.c.a.a;

public class f {
    /** Thread name; may be empty or null. */
    public String a;
    public int b;
    /** Frames; may be null. */
    public a_2[] c;

    /** One stack frame: address, symbol, file, offset, importance. */
    public static class a_2 {
        public long a;
        public String b;
        public String c;
        public long d;
        public int e;
    }
}
