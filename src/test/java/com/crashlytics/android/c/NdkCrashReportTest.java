/*
 * Fills the crash objects with known values and has z.a write them, along with a temporary log
 * file and a global key map, through a CodedOutputStream. It then walks the bytes with a
 * CodedInputStream kept in the field in. open enters a length-delimited section and returns the
 * limit to restore. close checks that the section was read to its exact end. fields checks
 * consecutive fields numbered from 1. Every open must be closed in nesting order, or later limits
 * are wrong.
 */
package com.crashlytics.android.c;

import static org.junit.Assert.*;

import com.crashlytics.android.c.a.a.a_2;
import com.crashlytics.android.c.a.a.b;
import com.crashlytics.android.c.a.a.c;
import com.crashlytics.android.c.a.a.d;
import com.crashlytics.android.c.a.a.f;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;

/** z.a writes an NDK crash event; parse it back field by field, every section length exact. */
public class NdkCrashReportTest {

    CodedInputStream in;

    int open(int field) throws IOException {
        // A length-delimited field has tag field << 3 | 2, so open(10) expects tag 82; pushLimit
        // bounds later reads to the varint length just read.
        assertEquals("section " + field, field << 3 | 2, in.readTag());
        return in.pushLimit(in.readRawVarint32());
    }

    void close(int oldLimit) throws IOException {
        // isAtEnd is true here only when every byte up to the pushed limit was consumed, so a
        // length prefix that is too long or too short fails.
        assertTrue("section length matches its content", in.isAtEnd());
        in.popLimit(oldLimit);
    }

    /** Fields 1..n in order: a String is a bytes field, a Long a varint. */
    void fields(Object... expected) throws IOException {
        for (int i = 0; i < expected.length; i++) {
            boolean text = expected[i] instanceof String;
            assertEquals((i + 1) << 3 | (text ? 2 : 0), in.readTag());
            // Numbers must be passed as Long, such as 4L: readUInt64 boxes to Long, and an Integer
            // never equals it.
            assertEquals(expected[i], text ? in.readBytes().toStringUtf8() : (Object) in.readUInt64());
        }
    }

    @Test
    public void writesEventThatParsesBack() throws Exception {
        d data = new d();
        data.a = 1_700_000_000_123L;
        data.b = new com.crashlytics.android.c.a.a.e("SIGSEGV", "SEGV_MAPERR");
        data.b.c = 0xdead;
        f main = new f(), unnamed = new f();
        main.a = "main"; main.b = 4;
        f.a_2 frame = new f.a_2();
        frame.a = 0x7f001234L; frame.b = "crash_here"; frame.c = "libnative.so"; frame.d = 52; frame.e = 2;
        main.c = new f.a_2[] {frame};
        unnamed.a = ""; unnamed.b = 1;
        data.c = new f[] {main, unnamed};
        a_2 image = new a_2();
        image.a = 0x7f000000L; image.b = 4096; image.c = "/data/lib/libnative.so"; image.d = "build-id";
        data.d = new a_2[] {image};
        // The expected key sequence below shows three things: this report value for b replaces the
        // global one, the null value is written as an empty string, and the keys come in sorted
        // order.
        data.e = new b[] {new b("b", "report"), new b("c", null)};
        c device = new c();
        device.a = 1; device.b = 4000; device.d = 1500; device.c = 90000; device.e = 10000;
        device.f = 85; device.g = -3; device.h = true;
        data.f = device;
        File log = File.createTempFile("crashlog", ".txt");
        byte[] logBytes = new byte[300]; // over 127 bytes: two-byte length prefixes
        Arrays.fill(logBytes, (byte) 'x');
        Files.write(log.toPath(), logBytes);
        Map<String, String> global = new HashMap<>(Map.of("b", "global", "a", "1"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream writer = CodedOutputStream.newInstance(bytes);
        z.a(data, new u(log), global, writer);
        writer.flush();

        in = CodedInputStream.newInstance(bytes.toByteArray());
        int event = open(10);
        fields(data.a, "ndk-crash");
        int report = open(3), body = open(1), thread = open(1);
        fields("main", 4L);
        int fr = open(3);
        fields(0x7f001234L, "crash_here", "libnative.so", 52L, 2L);
        close(fr);
        close(thread);
        thread = open(1);
        // Field 1 is absent, so the first tag read is field 2 as a varint.
        assertEquals("empty name is left out", 2 << 3, in.readTag());
        assertEquals(1, in.readUInt32());
        close(thread);
        int signal = open(3);
        fields("SIGSEGV", "SEGV_MAPERR", 0xdeadL);
        close(signal);
        int bin = open(4);
        fields(0x7f000000L, 4096L, "/data/lib/libnative.so", "build-id");
        close(bin);
        close(body);
        for (String[] kv : new String[][] {{"a", "1"}, {"b", "report"}, {"c", ""}}) {
            int key = open(2);
            fields((Object[]) kv);
            close(key);
        }
        close(report);
        int dev = open(5);
        // Tag 13 is field 1 with wire type 5, a fixed 32-bit float; the 85 set in device.f is
        // expected back as 0.85.
        assertEquals(1 << 3 | 5, in.readTag());
        assertEquals(0.85f, in.readFloat(), 0f);
        assertEquals(2 << 3, in.readTag());
        // readSInt32 undoes zigzag encoding, so the -3 set in device.g comes back intact.
        assertEquals(-3, in.readSInt32());
        assertEquals(3 << 3, in.readTag());
        assertTrue(in.readBool());
        // The expected 2500 and 80000 equal 4000 minus 1500 and 90000 minus 10000, taken from
        // device.b, device.d, device.c and device.e.
        for (long[] field : new long[][] {{4, 1}, {5, 2500}, {6, 80000}}) {
            assertEquals(field[0] << 3, in.readTag());
            assertEquals(field[1], in.readUInt64());
        }
        close(dev);
        int logSection = open(6);
        assertEquals(1 << 3 | 2, in.readTag());
        assertArrayEquals(logBytes, in.readByteArray());
        close(logSection);
        close(event);
        assertTrue(in.isAtEnd());
        assertFalse("log is cleared once written", log.exists());
    }
}
