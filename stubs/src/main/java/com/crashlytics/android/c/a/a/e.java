// Stand-in for the crash reporter's signal data (signal name, code and fault address).
package com.crashlytics.android.c.a.a;

public class e {
    public String a;
    public String b;
    public long c;

    public e(String name, String code) {
        this.a = name;
        this.b = code;
    }
}
