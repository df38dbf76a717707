// Stand-in for the app's native torrent library (libtorrent session); the BitTorrent work goes to bt-core.
// This part is libtorrent's torrent_info: a parsed .torrent file. bt-core's parser does not give the
// comment, so a small bencode reader does it all here.
package com.dravetor.ptorrent.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the whole file, decodes its bencode into Longs, byte arrays, lists and maps, and records
 * the raw byte span of the top-level info value as it goes. It takes the lowercase hex SHA-1 of
 * that span as the info hash, then copies the name, comment, creator, piece length and count, and
 * the file paths and sizes into public fields. It also builds a tracker list with no duplicates,
 * with announce first.
 */
public final class TorrentMeta {
    public String name, comment, creator, infoHash;
    public long totalSize;
    public String[] paths;
    public long[] sizes;
    public String[] trackers;
    public int pieceLength, pieceCount;

    public static TorrentMeta parse(File torrentFile) throws IOException {
        byte[] data = Files.readAllBytes(torrentFile.toPath());
        int[] pos = {0};
        int[] info = {-1, -1};
        Object root;
        try {
            root = read(data, pos, info, 0);
        } catch (RuntimeException e) {
            throw new IOException("not a torrent file: " + torrentFile, e);
        }
        if (!(root instanceof Map) || info[0] < 0) throw new IOException("not a torrent file: " + torrentFile);
        Map<?, ?> top = (Map<?, ?>) root;
        Map<?, ?> inf = (Map<?, ?>) top.get("info");
        TorrentMeta m = new TorrentMeta();
        m.name = str(inf.get("name.utf-8"), str(inf.get("name"), ""));
        m.comment = str(top.get("comment.utf-8"), str(top.get("comment"), ""));
        m.creator = str(top.get("created by"), "");
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOfRange(data, info[0], info[1]));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            m.infoHash = sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // A missing or non-integer piece length gives 0 here and parsing carries on, whereas
        // libtorrent rejects such a torrent with a missing-piece-length error.
        m.pieceLength = (int) num(inf.get("piece length"));
        Object pieces = inf.get("pieces");
        m.pieceCount = pieces instanceof byte[] ? ((byte[]) pieces).length / 20 : 0;
        List<String> paths = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        if (inf.get("files") instanceof List) {
            for (Object o : (List<?>) inf.get("files")) {
                Map<?, ?> f = (Map<?, ?>) o;
                Object p = f.get("path.utf-8") instanceof List ? f.get("path.utf-8") : f.get("path");
                StringBuilder sb = new StringBuilder(m.name);
                for (Object el : (List<?>) p) sb.append('/').append(str(el, ""));
                paths.add(sb.toString());
                sizes.add(num(f.get("length")));
            }
        } else {
            paths.add(m.name);
            sizes.add(num(inf.get("length")));
        }
        m.paths = paths.toArray(new String[0]);
        m.sizes = new long[sizes.size()];
        for (int i = 0; i < m.sizes.length; i++) {
            m.sizes[i] = sizes.get(i);
            m.totalSize += m.sizes[i];
        }
        List<String> tr = new ArrayList<>();
        if (top.get("announce-list") instanceof List) {
            for (Object tier : (List<?>) top.get("announce-list")) {
                if (!(tier instanceof List)) continue;
                for (Object u : (List<?>) tier) {
                    String s = str(u, "");
                    if (!s.isEmpty() && !tr.contains(s)) tr.add(s);
                }
            }
        }
        String announce = str(top.get("announce"), "");
        if (!announce.isEmpty() && !tr.contains(announce)) tr.add(0, announce);
        m.trackers = tr.toArray(new String[0]);
        return m;
    }

    private static String str(Object o, String dflt) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : dflt;
    }

    private static long num(Object o) {
        return o instanceof Long ? (Long) o : 0;
    }

    // bencode: Long, byte[], List, Map<String,Object>; info[] gets the span of the top-level "info" value
    private static Object read(byte[] d, int[] pos, int[] info, int depth) {
        byte c = d[pos[0]];
        if (c == 'i') {
            int end = indexOf(d, (byte) 'e', pos[0]);
            long v = Long.parseLong(new String(d, pos[0] + 1, end - pos[0] - 1, StandardCharsets.US_ASCII));
            pos[0] = end + 1;
            return v;
        }
        if (c == 'l') {
            pos[0]++;
            List<Object> list = new ArrayList<>();
            while (d[pos[0]] != 'e') list.add(read(d, pos, info, depth + 1));
            pos[0]++;
            return list;
        }
        if (c == 'd') {
            pos[0]++;
            Map<String, Object> map = new LinkedHashMap<>();
            while (d[pos[0]] != 'e') {
                String key = new String((byte[]) read(d, pos, info, depth + 1), StandardCharsets.UTF_8);
                int start = pos[0];
                map.put(key, read(d, pos, info, depth + 1));
                if (depth == 0 && key.equals("info")) {
                    info[0] = start;
                    info[1] = pos[0];
                }
            }
            pos[0]++;
            return map;
        }
        int colon = indexOf(d, (byte) ':', pos[0]);
        int len = Integer.parseInt(new String(d, pos[0], colon - pos[0], StandardCharsets.US_ASCII));
        byte[] s = java.util.Arrays.copyOfRange(d, colon + 1, colon + 1 + len);
        if (s.length != len) throw new IllegalArgumentException("truncated string");
        pos[0] = colon + 1 + len;
        return s;
    }

    private static int indexOf(byte[] d, byte b, int from) {
        for (int i = from; i < d.length; i++) if (d[i] == b) return i;
        throw new IllegalArgumentException("truncated bencode");
    }
}
