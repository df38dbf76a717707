package com.crashlytics.android.c;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes an NDK crash report as nested length-delimited protobuf sections. Each section is a tree
 * of j nodes, and a parent's length prefix is computed from its children before any byte is
 * written.
 */
final class z {

    /**
     * Header used when the report has no session info, so the header section is still emitted.
     */
    private static final com.crashlytics.android.c.a.a.e a_5 = new com.crashlytics.android.c.a.a.e("", "");
    /**
     * Shared empty arrays replace null inputs, so the loops below run zero times instead of
     * failing.
     */
    private static final j[] b_3 = new j[0];
    private static final m[] c_3 = new m[0];
    private static final g[] d = new g[0];
    private static final b[] e_3 = new b[0];
    private static final c[] f = new c[0];

    /**
     * The array must be non-null. Unlike the frame overload, there is no null fallback here.
     */
    private static k a(com.crashlytics.android.c.a.a.b[] entries) {
        c[] copy = new c[entries.length];
        for (int i = 0; i < copy.length; ++i) {
            copy[i] = new c(entries[i]);
        }
        return new k(copy);
    }

    private static k a(com.crashlytics.android.c.a.a.f.a_2[] frames) {
        // A null frame array gives an empty list, which writes no bytes.
        g[] copy = frames != null ? new g[frames.length] : d;

        for (int i = 0; i < copy.length; ++i) {
            copy[i] = new g(frames[i]);
        }
        return new k(copy);
    }

    /**
     * Builds the whole event tree, then writes it in one pass. Section numbers: event 10, report
     * 3, device 5, installation 6.
     */
    public static void a(com.crashlytics.android.c.a.a.d data, u idProvider,
                         Map<String, String> globalCustomKeys,
                         com.crashlytics.android.c.e writer) throws IOException {
        com.crashlytics.android.c.a.a.e sessionInfo = data.b != null ? data.b : a_5;
        l reportHeader = new l(sessionInfo);

        com.crashlytics.android.c.a.a.f[] threads = data.c;
        m[] threadEntries = threads != null ? new m[threads.length] : c_3;
        for (int i = 0; i < threadEntries.length; ++i) {
            com.crashlytics.android.c.a.a.f thread = threads[i];
            // thread.c may be null. The frame overload turns that into an empty frame list.
            threadEntries[i] = new m(thread, a(thread.c));
        }
        k threadList = new k(threadEntries);

        com.crashlytics.android.c.a.a.a_2[] binaryImages = data.d;
        b[] binaryEntries =
                binaryImages != null ? new b[binaryImages.length] : e_3;
        for (int i = 0; i < binaryEntries.length; ++i) {
            binaryEntries[i] = new b(binaryImages[i]);
        }
        k binaryList = new k(binaryEntries);

        // Children are written in constructor order, so the body goes out as threads, then header,
        // then binary images.
        f reportBody = new f(reportHeader, threadList, binaryList);

        com.crashlytics.android.c.a.a.b[] rawMetadata = data.e;
        // Global keys are copied into a sorted map, so keys come out in ascending order. A report
        // pair with the same key replaces the global value.
        Map<String, String> metadata = new TreeMap<>(globalCustomKeys);
        if (rawMetadata != null) {
            for (com.crashlytics.android.c.a.a.b pair : rawMetadata) {
                metadata.put(pair.a, pair.b);
            }
        }

        Map.Entry<String, String>[] entries = metadata.entrySet().toArray(new Map.Entry[metadata.size()]);
        com.crashlytics.android.c.a.a.b[] pairs = new com.crashlytics.android.c.a.a.b[entries.length];
        for (int i = 0; i < pairs.length; ++i) {
            pairs[i] = new com.crashlytics.android.c.a.a.b(entries[i].getKey(), entries[i].getValue());
        }

        k keys = a(pairs);
        a_2 ndkReport = new a_2(reportBody, keys);

        com.crashlytics.android.c.a.a.c deviceInfo = data.f;

        // Missing device info becomes an empty section, so field 5 is left out. Battery level is
        // scaled, so 85 becomes 0.85f. Each used amount is one field minus another, e.g. b 4000
        // minus d 1500 gives 2500.
        j deviceEntry = deviceInfo == null
                ? new i()
                : new d(
                    deviceInfo.f / 100.0f,
                    deviceInfo.g,
                    deviceInfo.h,
                    deviceInfo.a,
                    deviceInfo.b - deviceInfo.d,
                    deviceInfo.c - deviceInfo.e);

        com.crashlytics.android.c.b installId = idProvider.a();

        if (installId == null) {
            a.a.a.a.c.a();
        }

        idProvider.b();

        // Without an id, section 6 contributes no bytes rather than being written empty.
        j installationEntry = installId != null
                ? new h(installId)
                : new i();

        // Children are written in order: report, device, installation.
        j event = new e(data.a, "ndk-crash",
                ndkReport, deviceEntry, installationEntry);

        // Only the root is written directly. It recursively emits the tag, length and fields of
        // every nested section.
        event.b(writer);
    }

    private static final class e extends j {
        private final long a;
        private final String b_4;

        public e(long timestamp, String eventName, j... children) {
            super(10, children);
            this.a = timestamp;
            this.b_4 = eventName;
        }

        @Override
        public int a() {
            int size = 0;
            size += com.crashlytics.android.c.e.b(1, a);
            size += com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(b_4));
            return size;
        }

        @Override
        public void a(com.crashlytics.android.c.e writer) throws IOException {
            writer.a(1, a);
            writer.a(2, com.crashlytics.android.c.b.a(b_4));
        }
    }

    private static final class d extends j {
        private final float a;
        private final int b;
        private final boolean c;
        private final int d;
        private final long e_3;
        private final long f;

        public d(float batteryLevel, int batteryVelocity, boolean charging,
                 int orientation, long ramUsed, long diskUsed) {
            super(5);
            this.a = batteryLevel;
            this.b = batteryVelocity;
            this.c = charging;
            this.d = orientation;
            this.e_3 = ramUsed;
            this.f = diskUsed;
        }

        @Override
        public int a() {
            int size = 0;
            size += com.crashlytics.android.c.e.b(1, a);
            size += com.crashlytics.android.c.e.d(2, b);
            size += com.crashlytics.android.c.e.b(3);
            size += com.crashlytics.android.c.e.c(4, d);
            size += com.crashlytics.android.c.e.b(5, e_3);
            size += com.crashlytics.android.c.e.b(6, f);
            return size;
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
            output.b(2, b);
            output.a(3, c);
            output.a(4, d);
            output.a(5, e_3);
            output.a(6, f);
        }
    }

    private static final class h extends j {
        com.crashlytics.android.c.b a;

        public h(com.crashlytics.android.c.b installationId) {
            super(6);
            this.a = installationId;
        }

        @Override
        public int a() {
            return com.crashlytics.android.c.e.b(1, a);
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
        }
    }

    /**
     * Report section: crash body first, then the repeated custom keys.
     */
    private static final class a_2 extends j {
        public a_2(f body, k keys) {
            super(3, body, keys);
        }
    }

    private static final class f extends j {
        public f(l header, k threads, k binaries) {
            super(1, threads, header, binaries);
        }
    }

    private static final class m extends j {
        private final String a;
        private final int b_4;

        public m(com.crashlytics.android.c.a.a.f thread, k frames) {
            super(1, frames);
            a = thread.a;
            b_4 = thread.b;
        }

        /**
         * The thread name is written only when non-empty. Both a() and a(writer) check this, so
         * the counted size matches the bytes written.
         */
        private boolean c() {
            return a != null && a.length() > 0;
        }

        @Override
        public final int a() {
            int size = 0;
            if (c()) {
                size += com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(a));
            }
            size += com.crashlytics.android.c.e.c(2, b_4);
            return size;
        }

        @Override
        public final void a(com.crashlytics.android.c.e writer) throws IOException {
            if (c()) {
                writer.a(1, com.crashlytics.android.c.b.a(a));
            }
            writer.a(2, b_4);
        }
    }

    private static final class g extends j {
        private final long a;
        private final String b_4;
        private final String c;
        private final long d;
        private final int e_3;

        public g(com.crashlytics.android.c.a.a.f.a_2 frame) {
            super(3);
            a = frame.a;
            b_4 = frame.b;
            c = frame.c;
            d = frame.d;
            e_3 = frame.e;
        }

        @Override
        public int a() {
            int size = 0;
            size += com.crashlytics.android.c.e.b(1, a);
            size += com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(b_4));
            size += com.crashlytics.android.c.e.b(3, com.crashlytics.android.c.b.a(c));
            size += com.crashlytics.android.c.e.b(4, d);
            size += com.crashlytics.android.c.e.c(5, e_3);
            return size;
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
            output.a(2, com.crashlytics.android.c.b.a(b_4));
            output.a(3, com.crashlytics.android.c.b.a(c));
            output.a(4, d);
            output.a(5, e_3);
        }
    }

    private static final class b extends j {
        private final long a;
        private final long b_4;
        private final String c;
        private final String d;

        public b(com.crashlytics.android.c.a.a.a_2 binaryImage) {
            super(4);
            a = binaryImage.a;
            b_4 = binaryImage.b;
            c = binaryImage.c;
            d = binaryImage.d;
        }

        @Override
        public int a() {
            int size = 0;
            size += com.crashlytics.android.c.e.b(1, a);
            size += com.crashlytics.android.c.e.b(2, b_4);
            size += com.crashlytics.android.c.e.b(3, com.crashlytics.android.c.b.a(c));
            size += com.crashlytics.android.c.e.b(4, com.crashlytics.android.c.b.a(d));
            return size;
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
            output.a(2, b_4);
            output.a(3, com.crashlytics.android.c.b.a(c));
            output.a(4, com.crashlytics.android.c.b.a(d));
        }
    }

    private static final class c extends j {
        private final String a;
        private final String b_4;

        public c(com.crashlytics.android.c.a.a.b entry) {
            super(2);
            this.a = entry.a;
            this.b_4 = entry.b;
        }

        @Override
        public int a() {
            int size =
                    com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(a));
            // A null value is written as an empty string and counted the same way in a().
            String keyValue = b_4 == null ? "" : b_4;
            size += com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(keyValue));
            return size;
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, com.crashlytics.android.c.b.a(a));
            String keyValue = b_4 == null ? "" : b_4;
            output.a(2, com.crashlytics.android.c.b.a(keyValue));
        }
    }

    private static final class l extends j {
        private final String a;
        private final String b_4;
        private final long c;

        public l(com.crashlytics.android.c.a.a.e sessionInfo) {
            super(3);
            a = sessionInfo.a;
            b_4 = sessionInfo.b;
            c = sessionInfo.c;
        }

        @Override
        public int a() {
            int size = 0;
            size += com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(a));
            size += com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(b_4));
            size += com.crashlytics.android.c.e.b(3, c);
            return size;
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, com.crashlytics.android.c.b.a(a));
            output.a(2, com.crashlytics.android.c.b.a(b_4));
            output.a(3, c);
        }
    }

    /**
     * Placeholder for an absent optional section. It reports zero size and writes nothing, so the
     * enclosing length leaves it out.
     */
    private static final class i extends j {
        public i() {
            super(0);
        }

        @Override
        public int b() {
            return 0;
        }

        @Override
        public void b(com.crashlytics.android.c.e writer) {
        }
    }

    /**
     * Represents an entry in the Crashlytics protobuf report. Sections have a field number, a
     * content size, and sub-sections that can be nested. This class is responsible for calculating
     * the full size of the section, and for writing out each section to the output stream.
     */
    private abstract static class j {

        private final int a;
        private final j[] b_3;

        public j(int fieldNumber, j... children) {
            this.a = fieldNumber;
            // Null varargs fall back to the shared empty array, so child loops never see null.
            this.b_3 = children != null ? children : z.b_3;
        }

        /**
         * Content length is this section's own fields plus each child's full encoded size. Both
         * b() and the length prefix in b(writer) use it, so they agree as long as a() matches
         * a(writer).
         */
        private int c() {
            int size = a();

            for (j child : b_3) {
                size += child.b();
            }

            return size;
        }

        /**
         * An override of a(writer) must override this to return exactly the bytes it writes. Any
         * mismatch corrupts the length prefix of this section and of every ancestor.
         */
        public int a() {
            return 0;
        }

        public void a(com.crashlytics.android.c.e writer) throws IOException {
        }

        /**
         * Encoded size is content, plus the length prefix, plus the tag. With a one-byte length
         * and a one-byte tag, 20 content bytes give 22.
         */
        public int b() {
            int contentSize = c();
            return contentSize
                    + com.crashlytics.android.c.e.f(contentSize)
                    + com.crashlytics.android.c.e.d(a);
        }

        /**
         * Wire type 2 marks the section as length-delimited. The section's own fields are written
         * before its children.
         */
        public void b(com.crashlytics.android.c.e writer) throws IOException {
            writer.e(a, 2);
            writer.e(c());
            a(writer);
            for (j child : b_3) {
                child.b(writer);
            }
        }
    }

    /**
     * An entry that contains an ordered list of sub-entries. This implements the protobuf idiom for
     * making any type "repeatable".
     */
    private static final class k extends j {

        private final j[] a;

        public k(j... parts) {
            super(0);
            this.a = parts;
        }

        /**
         * No tag or length of its own: the size is just the sum of the parts. Each part writes its
         * own tag, so the parts form a repeated field of the part's number. The 0 passed to super
         * is never used.
         */
        @Override
        public int b() {
            int size = 0;
            for (j part : a) {
                size += part.b();
            }
            return size;
        }

        @Override
        public void b(com.crashlytics.android.c.e writer) throws IOException {
            for (j part : a) {
                part.b(writer);
            }
        }
    }
}
