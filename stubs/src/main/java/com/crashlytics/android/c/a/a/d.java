// Stand-in for the crash reporter's crash event data (one native crash, as read by z).
package com.crashlytics.android.c.a.a;

public class d {
    /** Time of the crash. */
    public long a;
    /** Signal that ended the process; null means none. */
    public e b;
    /** Threads with their frames; may be null. */
    public f[] c;
    /** Loaded binary images; may be null. */
    public a_2[] d;
    /** Custom key/value pairs of this report; may be null. */
    public b[] e;
    /** Device state at the crash; may be null. */
    public c f;
}
