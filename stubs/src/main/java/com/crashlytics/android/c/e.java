// Stand-in for the crash reporter's protobuf writer; hands the encoding on to protobuf-java's
// CodedOutputStream.
package com.crashlytics.android.c;

import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class e {
    private final CodedOutputStream out;

    public e(OutputStream stream) {
        this.out = CodedOutputStream.newInstance(stream);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void a(int field, float value) throws IOException {
        out.writeFloat(field, value);
    }

    /** A sint32 field. */
    public void b(int field, int value) throws IOException {
        out.writeSInt32(field, value);
    }

    public void a(int field, boolean value) throws IOException {
        out.writeBool(field, value);
    }

    public void a(int field, b value) throws IOException {
        out.writeBytes(field, value.bytes);
    }

    public void a(int field, int value) throws IOException {
        out.writeUInt32(field, value);
    }

    public void a(int field, long value) throws IOException {
        out.writeUInt64(field, value);
    }

    public void e(int value) throws IOException {
        out.writeUInt32NoTag(value);
    }

    public void e(int field, int wireType) throws IOException {
        out.writeTag(field, wireType);
    }

    public static int b(int field, float value) {
        return CodedOutputStream.computeFloatSize(field, value);
    }

    /** Size of a bool field with this number. */
    public static int b(int field) {
        return CodedOutputStream.computeBoolSize(field, false);
    }

    public static int b(int field, b value) {
        return CodedOutputStream.computeBytesSize(field, value.bytes);
    }

    public static int b(int field, long value) {
        return CodedOutputStream.computeUInt64Size(field, value);
    }

    /** Size of a sint32 field. */
    public static int d(int field, int value) {
        return CodedOutputStream.computeSInt32Size(field, value);
    }

    public static int c(int field, int value) {
        return CodedOutputStream.computeUInt32Size(field, value);
    }

    public static int d(int field) {
        return CodedOutputStream.computeTagSize(field);
    }

    public static int f(int value) {
        return CodedOutputStream.computeUInt32SizeNoTag(value);
    }
}
