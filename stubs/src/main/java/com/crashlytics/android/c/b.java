// Stand-in for the crash reporter's byte string; wraps protobuf-java's ByteString.
package com.crashlytics.android.c;

import com.google.protobuf.ByteString;

public final class b {
    final ByteString bytes;

    b(ByteString bytes) {
        this.bytes = bytes;
    }

    /** The UTF-8 bytes of the text. */
    public static b a(String text) {
        return new b(ByteString.copyFromUtf8(text));
    }
}
