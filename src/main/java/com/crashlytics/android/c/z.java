/*
 * Serializes one native crash record into a single length-delimited protobuf event written to the
 * given CodedOutputStream. The static method a gathers the record's session info, threads with
 * their frames, binary images, merged custom keys, device figures and an installation id into a
 * tree of Section objects, then asks the root to write itself. Each Section writes its tag, then a
 * length computed by walking its own fields and all descendants, then its fields and its children
 * in order. The bytes parse only if every subclass's fieldsSize() matches what its
 * writeFields(writer) emits. RepeatedSection adds no tag of its own, so its parts appear as
 * repeated fields of the enclosing section.
 */
package com.crashlytics.android.c;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes an NDK crash report as nested length-delimited protobuf sections. Each section is a tree
 * of Section nodes, and a parent's length prefix is computed from its children before any byte is
 * written.
 */
final class z {

    /**
     * Used when the record has no session info, so HeaderSection always has an object to read
     * from.
     */
    private static final com.crashlytics.android.c.a.a.e NO_SESSION_INFO = new com.crashlytics.android.c.a.a.e("", "");
    /**
     * Shared empty arrays replace null inputs, so the loops over them run zero times and the
     * resulting lists write nothing.
     */
    private static final Section[] NO_SECTIONS = new Section[0];
    private static final ThreadSection[] NO_THREADS = new ThreadSection[0];
    private static final FrameSection[] NO_FRAMES = new FrameSection[0];
    private static final BinaryImageSection[] NO_BINARY_IMAGES = new BinaryImageSection[0];
    private static final CustomKeySection[] NO_KEYS = new CustomKeySection[0];

    /**
     * The array must be non-null. Unlike frameList, there is no null fallback here.
     */
    private static RepeatedSection keyList(com.crashlytics.android.c.a.a.b[] entries) {
        // Entries keep their array order, and the caller passes them sorted by key, so keys reach
        // the wire in ascending order.
        CustomKeySection[] copy = new CustomKeySection[entries.length];
        for (int i = 0; i < copy.length; ++i) {
            copy[i] = new CustomKeySection(entries[i]);
        }
        return new RepeatedSection(copy);
    }

    private static RepeatedSection frameList(com.crashlytics.android.c.a.a.f.a_2[] frames) {
        // The loop bound comes from copy rather than frames, so a null frame array is never
        // dereferenced and yields a zero-length list.
        FrameSection[] copy = frames != null ? new FrameSection[frames.length] : NO_FRAMES;

        for (int i = 0; i < copy.length; ++i) {
            copy[i] = new FrameSection(frames[i]);
        }
        return new RepeatedSection(copy);
    }

    /**
     * The whole tree is built before any byte is written, so a failure while reading data, such as
     * a null element in one of its arrays, happens before writer is touched. An IOException from
     * writer propagates to the caller. Field numbers: event 10, with report 3, device 5 and
     * installation 6 as its children.
     */
    public static void a(com.crashlytics.android.c.a.a.d data, u idProvider,
                         Map<String, String> globalCustomKeys,
                         CodedOutputStream writer) throws IOException {
        com.crashlytics.android.c.a.a.e sessionInfo = data.b != null ? data.b : NO_SESSION_INFO;
        HeaderSection reportHeader = new HeaderSection(sessionInfo);

        com.crashlytics.android.c.a.a.f[] threads = data.c;
        // A null thread array gives an empty thread list, in the same way as frames.
        ThreadSection[] threadEntries = threads != null ? new ThreadSection[threads.length] : NO_THREADS;
        for (int i = 0; i < threadEntries.length; ++i) {
            com.crashlytics.android.c.a.a.f thread = threads[i];
            // thread.c may be null. frameList turns that into an empty frame list.
            threadEntries[i] = new ThreadSection(thread, frameList(thread.c));
        }
        // Each ThreadSection is written as its own field-1 entry inside the body.
        RepeatedSection threadList = new RepeatedSection(threadEntries);

        com.crashlytics.android.c.a.a.a_2[] binaryImages = data.d;
        BinaryImageSection[] binaryEntries =
                binaryImages != null ? new BinaryImageSection[binaryImages.length] : NO_BINARY_IMAGES;
        for (int i = 0; i < binaryEntries.length; ++i) {
            binaryEntries[i] = new BinaryImageSection(binaryImages[i]);
        }
        RepeatedSection binaryList = new RepeatedSection(binaryEntries);

        BodySection reportBody = new BodySection(reportHeader, threadList, binaryList);

        com.crashlytics.android.c.a.a.b[] rawMetadata = data.e;
        // TreeMap sorts keys ascending. Entries from data.e are put after the global keys, so on a
        // duplicate key the record's value wins, and within data.e the last duplicate wins. A null
        // key throws NullPointerException under natural ordering.
        Map<String, String> metadata = new TreeMap<>(globalCustomKeys);
        if (rawMetadata != null) {
            for (com.crashlytics.android.c.a.a.b pair : rawMetadata) {
                metadata.put(pair.a, pair.b);
            }
        }

        // Turns the sorted entries back into pair objects in iteration order. For example, global
        // {b=1} with record [b=3, a=2] becomes [a=2, b=3].
        Map.Entry<String, String>[] entries = metadata.entrySet().toArray(new Map.Entry[metadata.size()]);
        com.crashlytics.android.c.a.a.b[] pairs = new com.crashlytics.android.c.a.a.b[entries.length];
        for (int i = 0; i < pairs.length; ++i) {
            pairs[i] = new com.crashlytics.android.c.a.a.b(entries[i].getKey(), entries[i].getValue());
        }

        RepeatedSection keys = keyList(pairs);
        ReportSection ndkReport = new ReportSection(reportBody, keys);

        com.crashlytics.android.c.a.a.c deviceInfo = data.f;

        // A missing device block becomes an EmptySection, which writes nothing, so field 5 is
        // simply absent. Otherwise f is divided by 100, so 85 becomes 0.85f, and the two used
        // amounts are differences: b = 4000 and d = 1500 give ramUsed 2500.
        Section deviceEntry = deviceInfo == null
                ? new EmptySection()
                : new DeviceSection(
                    deviceInfo.f / 100.0f,
                    deviceInfo.g,
                    deviceInfo.h,
                    deviceInfo.a,
                    deviceInfo.b - deviceInfo.d,
                    deviceInfo.c - deviceInfo.e);

        ByteString installId = idProvider.a();

        if (installId == null) {
            a.a.a.a.c.a();
        }

        // Called on both paths, after the id has been read.
        idProvider.b();

        // Without an id, field 6 is left out of the event.
        Section installationEntry = installId != null
                ? new InstallationSection(installId)
                : new EmptySection();

        // The record's a value becomes the event's timestamp field, with a fixed event name.
        // Children are written in the order report, device, installation.
        Section event = new EventSection(data.a, "ndk-crash",
                ndkReport, deviceEntry, installationEntry);

        // Length prefixes are computed recursively inside this call, one per section as it is
        // reached.
        event.write(writer);
    }

    /**
     * Top-level section with field 10. Its own fields, timestamp (1) and event name (2), come
     * ahead of its child sections.
     */
    private static final class EventSection extends Section {
        private final long timestamp;
        private final String eventName;

        public EventSection(long timestamp, String eventName, Section... children) {
            super(10, children);
            this.timestamp = timestamp;
            this.eventName = eventName;
        }

        @Override
        public int fieldsSize() {
            int size = 0;
            size += CodedOutputStream.computeUInt64Size(1, timestamp);
            // The name is encoded to UTF-8 here and again in writeFields, so both passes count the
            // same byte length.
            size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(eventName));
            return size;
        }

        @Override
        public void writeFields(CodedOutputStream writer) throws IOException {
            writer.writeUInt64(1, timestamp);
            writer.writeBytes(2, ByteString.copyFromUtf8(eventName));
        }
    }

    /**
     * Leaf section with six scalar fields and no children.
     */
    private static final class DeviceSection extends Section {
        private final float batteryLevel;
        private final int batteryVelocity;
        private final boolean charging;
        private final int orientation;
        private final long ramUsed;
        private final long diskUsed;

        public DeviceSection(float batteryLevel, int batteryVelocity, boolean charging,
                 int orientation, long ramUsed, long diskUsed) {
            super(5);
            this.batteryLevel = batteryLevel;
            this.batteryVelocity = batteryVelocity;
            this.charging = charging;
            this.orientation = orientation;
            this.ramUsed = ramUsed;
            this.diskUsed = diskUsed;
        }

        @Override
        public int fieldsSize() {
            int size = 0;
            size += CodedOutputStream.computeFloatSize(1, batteryLevel);
            // sint32 uses zigzag encoding, so a small negative velocity such as -1 takes one byte
            // rather than the ten that a negative plain int32 needs.
            size += CodedOutputStream.computeSInt32Size(2, batteryVelocity);
            size += CodedOutputStream.computeBoolSize(3, charging);
            size += CodedOutputStream.computeUInt32Size(4, orientation);
            size += CodedOutputStream.computeUInt64Size(5, ramUsed);
            size += CodedOutputStream.computeUInt64Size(6, diskUsed);
            return size;
        }

        @Override
        public void writeFields(CodedOutputStream output) throws IOException {
            output.writeFloat(1, batteryLevel);
            output.writeSInt32(2, batteryVelocity);
            output.writeBool(3, charging);
            output.writeUInt32(4, orientation);
            output.writeUInt64(5, ramUsed);
            output.writeUInt64(6, diskUsed);
        }
    }

    /**
     * Field 6, holding the raw id bytes as its only field.
     */
    private static final class InstallationSection extends Section {
        ByteString installationId;

        public InstallationSection(ByteString installationId) {
            super(6);
            this.installationId = installationId;
        }

        @Override
        public int fieldsSize() {
            return CodedOutputStream.computeBytesSize(1, installationId);
        }

        @Override
        public void writeFields(CodedOutputStream output) throws IOException {
            output.writeBytes(1, installationId);
        }
    }

    /**
     * Field 3 with no fields of its own: the body comes first, then one field-2 entry per custom
     * key.
     */
    private static final class ReportSection extends Section {
        public ReportSection(BodySection body, RepeatedSection keys) {
            super(3, body, keys);
        }
    }

    private static final class BodySection extends Section {
        public BodySection(HeaderSection header, RepeatedSection threads, RepeatedSection binaries) {
            // Children go out as threads, header, binaries, which differs from the parameter
            // order.
            super(1, threads, header, binaries);
        }
    }

    /**
     * Field 1 inside the body: optional name (1), importance (2), then each frame as field 3.
     */
    private static final class ThreadSection extends Section {
        private final String name;
        private final int importance;

        public ThreadSection(com.crashlytics.android.c.a.a.f thread, RepeatedSection frames) {
            super(1, frames);
            name = thread.a;
            importance = thread.b;
        }

        /**
         * The thread name is written only when non-empty. Both fieldsSize() and
         * writeFields(writer) check this, so the counted size matches the bytes written.
         */
        private boolean hasName() {
            return name != null && name.length() > 0;
        }

        @Override
        public final int fieldsSize() {
            int size = 0;
            if (hasName()) {
                size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(name));
            }
            size += CodedOutputStream.computeUInt32Size(2, importance);
            return size;
        }

        @Override
        public final void writeFields(CodedOutputStream writer) throws IOException {
            if (hasName()) {
                writer.writeBytes(1, ByteString.copyFromUtf8(name));
            }
            writer.writeUInt32(2, importance);
        }
    }

    /**
     * Field 3 inside a thread, with five fields. symbol and file are passed to
     * ByteString.copyFromUtf8 in both passes, so each must be non-null or a NullPointerException
     * follows.
     */
    private static final class FrameSection extends Section {
        private final long address;
        private final String symbol;
        private final String file;
        private final long offset;
        private final int importance;

        public FrameSection(com.crashlytics.android.c.a.a.f.a_2 frame) {
            super(3);
            address = frame.a;
            symbol = frame.b;
            file = frame.c;
            offset = frame.d;
            importance = frame.e;
        }

        @Override
        public int fieldsSize() {
            int size = 0;
            size += CodedOutputStream.computeUInt64Size(1, address);
            size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(symbol));
            size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(file));
            size += CodedOutputStream.computeUInt64Size(4, offset);
            size += CodedOutputStream.computeUInt32Size(5, importance);
            return size;
        }

        @Override
        public void writeFields(CodedOutputStream output) throws IOException {
            output.writeUInt64(1, address);
            output.writeBytes(2, ByteString.copyFromUtf8(symbol));
            output.writeBytes(3, ByteString.copyFromUtf8(file));
            output.writeUInt64(4, offset);
            output.writeUInt32(5, importance);
        }
    }

    /**
     * Field 4 inside the body, one per binary image. path and buildId carry the same non-null
     * requirement as frame strings.
     */
    private static final class BinaryImageSection extends Section {
        private final long baseAddress;
        private final long imageSize;
        private final String path;
        private final String buildId;

        public BinaryImageSection(com.crashlytics.android.c.a.a.a_2 binaryImage) {
            super(4);
            baseAddress = binaryImage.a;
            imageSize = binaryImage.b;
            path = binaryImage.c;
            buildId = binaryImage.d;
        }

        @Override
        public int fieldsSize() {
            int size = 0;
            size += CodedOutputStream.computeUInt64Size(1, baseAddress);
            size += CodedOutputStream.computeUInt64Size(2, imageSize);
            size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(path));
            size += CodedOutputStream.computeBytesSize(4, ByteString.copyFromUtf8(buildId));
            return size;
        }

        @Override
        public void writeFields(CodedOutputStream output) throws IOException {
            output.writeUInt64(1, baseAddress);
            output.writeUInt64(2, imageSize);
            output.writeBytes(3, ByteString.copyFromUtf8(path));
            output.writeBytes(4, ByteString.copyFromUtf8(buildId));
        }
    }

    /**
     * Field 2 inside the report. Unlike the value, the key is encoded as-is and must be non-null.
     */
    private static final class CustomKeySection extends Section {
        private final String key;
        private final String value;

        public CustomKeySection(com.crashlytics.android.c.a.a.b entry) {
            super(2);
            this.key = entry.a;
            this.value = entry.b;
        }

        @Override
        public int fieldsSize() {
            int size =
                    CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(key));
            // A null value is written as an empty string and counted the same way here.
            String keyValue = value == null ? "" : value;
            size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(keyValue));
            return size;
        }

        @Override
        public void writeFields(CodedOutputStream output) throws IOException {
            output.writeBytes(1, ByteString.copyFromUtf8(key));
            String keyValue = value == null ? "" : value;
            output.writeBytes(2, ByteString.copyFromUtf8(keyValue));
        }
    }

    /**
     * Field 3 inside the body, with two strings and one address read from the session info.
     */
    private static final class HeaderSection extends Section {
        private final String name;
        private final String code;
        private final long address;

        public HeaderSection(com.crashlytics.android.c.a.a.e sessionInfo) {
            super(3);
            name = sessionInfo.a;
            code = sessionInfo.b;
            address = sessionInfo.c;
        }

        @Override
        public int fieldsSize() {
            int size = 0;
            size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(name));
            size += CodedOutputStream.computeBytesSize(2, ByteString.copyFromUtf8(code));
            size += CodedOutputStream.computeUInt64Size(3, address);
            return size;
        }

        @Override
        public void writeFields(CodedOutputStream output) throws IOException {
            output.writeBytes(1, ByteString.copyFromUtf8(name));
            output.writeBytes(2, ByteString.copyFromUtf8(code));
            output.writeUInt64(3, address);
        }
    }

    /**
     * Overrides both size() and write(writer), so its field number 0 is never emitted and it adds
     * zero bytes to its parent's length.
     */
    private static final class EmptySection extends Section {
        public EmptySection() {
            super(0);
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public void write(CodedOutputStream writer) {
        }
    }

    /**
     * Represents an entry in the Crashlytics protobuf report. Sections have a field number, a
     * content size, and sub-sections that can be nested. This class is responsible for calculating
     * the full size of the section, and for writing out each section to the output stream.
     */
    private abstract static class Section {

        /**
         * Tag number written before this section's length. Value 0 is used only by the two
         * subclasses that override both write(writer) and size().
         */
        private final int fieldNumber;
        private final Section[] children;

        /**
         * A null varargs array becomes the shared empty array, so contentSize and write can loop
         * without a null check.
         */
        public Section(int fieldNumber, Section... children) {
            this.fieldNumber = fieldNumber;
            this.children = children != null ? children : NO_SECTIONS;
        }

        /**
         * Content length is this section's own fields plus each child's full encoded size. Both
         * size() and the length prefix in write(writer) use it, so they agree as long as
         * fieldsSize() matches writeFields(writer).
         */
        private int contentSize() {
            int size = fieldsSize();

            for (Section child : children) {
                size += child.size();
            }

            return size;
        }

        /**
         * An override of writeFields(writer) must override this to return exactly the bytes it
         * writes. Any mismatch corrupts the length prefix of this section and of every ancestor.
         */
        public int fieldsSize() {
            return 0;
        }

        public void writeFields(CodedOutputStream writer) throws IOException {
        }

        /**
         * Full encoded size as seen by a parent: tag bytes, length-varint bytes and content. For
         * example, field 3 with 5 content bytes gives 1 + 1 + 5 = 7; at 200 content bytes the
         * length needs two varint bytes, giving 203.
         */
        public int size() {
            int contentSize = contentSize();
            return contentSize
                    + CodedOutputStream.computeUInt32SizeNoTag(contentSize)
                    + CodedOutputStream.computeTagSize(fieldNumber);
        }

        /**
         * The section goes out length-delimited: tag, content length, then its own fields before
         * its children.
         */
        public void write(CodedOutputStream writer) throws IOException {
            writer.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            writer.writeUInt32NoTag(contentSize());
            // For a thread, this puts name and importance ahead of its frames.
            writeFields(writer);
            for (Section child : children) {
                child.write(writer);
            }
        }
    }

    /**
     * An entry that contains an ordered list of sub-entries. This implements the protobuf idiom for
     * making any type "repeatable".
     */
    private static final class RepeatedSection extends Section {

        /**
         * Parts are kept here because none are passed to super, so the inherited children array
         * stays empty.
         */
        private final Section[] parts;

        public RepeatedSection(Section... parts) {
            // Field number 0 is never written, because size() and write(writer) below skip the tag
            // and length.
            super(0);
            this.parts = parts;
        }

        @Override
        public int size() {
            int size = 0;
            for (Section part : parts) {
                size += part.size();
            }
            return size;
        }

        @Override
        public void write(CodedOutputStream writer) throws IOException {
            // Each part writes its own tag and length, which gives the repeated-field layout
            // directly under the parent.
            for (Section part : parts) {
                part.write(writer);
            }
        }
    }
}
