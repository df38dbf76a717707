package com.dravetor.ptorrent.engine;

// Stand-in (part of the replacement for the app's native torrent library, which is not available):
// builds a .torrent file (BitTorrent v1 metainfo with announce-list, url-list and comment, which
// bt-core cannot write) from a file or folder, in plain Java, with progress and cancel.

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class TorrentCreator {

    private volatile int pieceCount;
    private volatile int piecesDone;
    private volatile boolean cancelled;

    /**
     * Blocking. Returns 0 when the .torrent was written, non-zero on failure or cancel (the
     * partial output is then deleted). A cancel() that arrives while the caller is about to call
     * this (e.g. waiting for a lock) still counts; the flag is cleared when this returns.
     */
    public int create(String source, String[] trackers, String[] webSeeds, String comment, String output) {
        pieceCount = 0;
        piecesDone = 0;
        try {
            return build(source, trackers, webSeeds, comment, output == null ? null : new File(output));
        } catch (IOException | RuntimeException e) {
            return 5;
        } finally {
            cancelled = false;
        }
    }

    private int build(String source, String[] trackers, String[] webSeeds, String comment, File out)
            throws IOException {
        if (source == null || out == null) return 1;
        File root = new File(source);
        if (!root.exists()) return 2;
        List<File> files = new ArrayList<>();
        List<List<Object>> paths = new ArrayList<>();
        collect(root, new ArrayList<Object>(), out.getCanonicalFile(), new HashSet<String>(), files, paths);
        long total = 0;
        for (File f : files) total += f.length();
        if (total == 0) return 3;
        int pieceLength = pieceLength(total);
        pieceCount = (int) ((total + pieceLength - 1) / pieceLength);
        byte[] pieces = hash(files, pieceLength);
        if (pieces == null) return 4;

        Map<String, Object> info = new TreeMap<>();
        info.put("name", root.getName());
        info.put("piece length", (long) pieceLength);
        info.put("pieces", pieces);
        if (root.isDirectory()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                Map<String, Object> entry = new TreeMap<>();
                entry.put("length", files.get(i).length());
                entry.put("path", paths.get(i));
                list.add(entry);
            }
            info.put("files", list);
        } else {
            info.put("length", total);
        }

        Map<String, Object> torrent = new TreeMap<>();
        List<Object> tiers = new ArrayList<>();
        for (String t : nonEmpty(trackers)) tiers.add(Collections.singletonList(t));
        if (!tiers.isEmpty()) {
            torrent.put("announce", ((List<?>) tiers.get(0)).get(0));
            torrent.put("announce-list", tiers);
        }
        List<Object> seeds = new ArrayList<Object>(nonEmpty(webSeeds));
        if (!seeds.isEmpty()) torrent.put("url-list", seeds);
        if (comment != null && comment.trim().length() > 0) torrent.put("comment", comment);
        torrent.put("created by", "pTorrent");
        torrent.put("creation date", System.currentTimeMillis() / 1000);
        torrent.put("info", info);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        encode(torrent, buf);
        if (cancelled) return 4;
        // The output is touched only here; a failed or cancelled write leaves no partial file.
        try (OutputStream os = new FileOutputStream(out)) {
            buf.writeTo(os);
        } catch (IOException e) {
            out.delete();
            throw e;
        }
        if (cancelled) {
            out.delete();
            return 4;
        }
        return 0;
    }

    public int pieceCount() { return pieceCount; }

    public int piecesDone() { return piecesDone; }

    public void cancel() { cancelled = true; }

    /** Smallest power of two from 16 KiB to 4 MiB that keeps the count at about 2000 pieces or less. */
    static int pieceLength(long total) {
        int length = 16 * 1024;
        while (length < 4 * 1024 * 1024 && total / length > 2000) length *= 2;
        return length;
    }

    /**
     * Adds the files under f in sorted path order with their paths below the source; skips the
     * output file itself and directories already visited (symlink loops).
     */
    private static void collect(File f, List<Object> path, File output, Set<String> visited,
            List<File> files, List<List<Object>> paths) throws IOException {
        if (f.isDirectory()) {
            if (!visited.add(f.getCanonicalPath())) return;
            String[] names = f.list();
            if (names == null) return;
            Arrays.sort(names);
            for (String name : names) {
                List<Object> childPath = new ArrayList<>(path);
                childPath.add(name);
                collect(new File(f, name), childPath, output, visited, files, paths);
            }
        } else if (f.isFile() && !f.getCanonicalFile().equals(output)) {
            files.add(f);
            paths.add(path);
        }
    }

    private static List<String> nonEmpty(String[] values) {
        List<String> out = new ArrayList<>();
        if (values != null)
            for (String v : values)
                if (v != null && v.trim().length() > 0) out.add(v.trim());
        return out;
    }

    /** Hashes the files as one stream; null when cancelled. */
    private byte[] hash(List<File> files, int pieceLength) throws IOException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        byte[] buf = new byte[pieceLength];
        int filled = 0;
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf, filled, pieceLength - filled)) > 0) {
                    if (cancelled) return null;
                    filled += n;
                    if (filled == pieceLength) {
                        sha1.update(buf, 0, filled);
                        pieces.write(sha1.digest());
                        piecesDone++;
                        filled = 0;
                    }
                }
            }
        }
        if (filled > 0) {
            sha1.update(buf, 0, filled);
            pieces.write(sha1.digest());
            piecesDone++;
        }
        return cancelled ? null : pieces.toByteArray();
    }

    private static void encode(Object o, OutputStream out) throws IOException {
        if (o instanceof String) {
            encode(((String) o).getBytes(StandardCharsets.UTF_8), out);
        } else if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            out.write((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.write(b);
        } else if (o instanceof Number) {
            out.write(("i" + ((Number) o).longValue() + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (o instanceof List) {
            out.write('l');
            for (Object item : (List<?>) o) encode(item, out);
            out.write('e');
        } else if (o instanceof Map) {
            // Keys sorted as raw bytes, as bencode requires.
            Map<String, Object> sorted = new TreeMap<>((a, b) -> compareBytes(
                    a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)));
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sorted.put((String) e.getKey(), e.getValue());
            out.write('d');
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                encode(e.getKey(), out);
                encode(e.getValue(), out);
            }
            out.write('e');
        } else {
            throw new IOException("cannot bencode " + o);
        }
    }

    private static int compareBytes(byte[] a, byte[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) return d;
        }
        return a.length - b.length;
    }
}
