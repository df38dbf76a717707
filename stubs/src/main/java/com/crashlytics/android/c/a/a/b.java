// Stand-in for the crash reporter's custom attribute (one key/value pair of a report).
package com.crashlytics.android.c.a.a;

public class b {
    public final String a;
    public final String b;

    public b(String key, String value) {
        this.a = key;
        this.b = value;
    }
}
