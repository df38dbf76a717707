// Stand-in for the app's native torrent library (libtorrent session), which kept the RSS feeds
// (libtorrent's feed / feed_item / feed_settings). Here the feeds are fetched over HTTP(S) and parsed
// with ROME (com.rometools:rome); the feed list is kept in a java.util.Properties file.
package com.dravetor.ptorrent.engine;

import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class FeedStore {
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;
    static final int MAX_REDIRECTS = 5;

    public static final class Feed {
        public String url, title = "", lastUpdate = "", error = "";
        public boolean autoDownload;
        public List<Item> items = new ArrayList<>();

        Feed copy() {
            Feed f = new Feed();
            f.url = url;
            f.title = title;
            f.lastUpdate = lastUpdate;
            f.error = error;
            f.autoDownload = autoDownload;
            f.items = new ArrayList<>(items.size());
            for (Item i : items)
                f.items.add(i.copy());
            return f;
        }
    }

    public static final class Item {
        public String title = "", uri = "", description = "";
        public long size;

        Item copy() {
            Item i = new Item();
            i.title = title;
            i.uri = uri;
            i.description = description;
            i.size = size;
            return i;
        }
    }

    /** A feed and the item uris already handed out for download. */
    private static final class Entry {
        final Feed feed = new Feed();
        final Set<String> seen = new LinkedHashSet<>();
    }

    private final File stateFile;
    private final List<Entry> entries = new ArrayList<>();

    public FeedStore(File stateFile) {
        this.stateFile = stateFile;
        load();
    }

    public synchronized void add(String url, boolean autoDownload) {
        Entry e = find(url);
        if (e == null) {
            e = new Entry();
            e.feed.url = url;
            entries.add(e);
        }
        e.feed.autoDownload = autoDownload;
        save();
    }

    public synchronized void update(String oldUrl, String newUrl, boolean autoDownload) {
        Entry e = find(oldUrl);
        if (e == null) {
            add(newUrl, autoDownload);
            return;
        }
        if (!oldUrl.equals(newUrl)) {
            Entry other = find(newUrl);
            if (other != null)
                entries.remove(other);
            e.feed.url = newUrl;
            e.feed.title = "";
            e.feed.lastUpdate = "";
            e.feed.error = "";
            e.feed.items = new ArrayList<>();
        }
        e.feed.autoDownload = autoDownload;
        save();
    }

    public synchronized void remove(String url) {
        Entry e = find(url);
        if (e != null) {
            entries.remove(e);
            save();
        }
    }

    public synchronized boolean autoDownload(String url) {
        Entry e = find(url);
        return e != null && e.feed.autoDownload;
    }

    public synchronized List<Feed> feeds() {
        List<Feed> list = new ArrayList<>(entries.size());
        for (Entry e : entries)
            list.add(e.feed.copy());
        return list;
    }

    /**
     * Fetches and parses the feed (without holding the lock while fetching) and stores the result.
     * Returns the uris of items not handed out before when the feed auto-downloads, else an empty list.
     */
    public List<String> refresh(String url) {
        synchronized (this) {
            if (find(url) == null)
                return Collections.emptyList();
        }
        String title = null, error = "";
        List<Item> items = null;
        try {
            SyndFeed parsed = fetch(url);
            title = parsed.getTitle();
            items = new ArrayList<>();
            for (SyndEntry entry : parsed.getEntries()) {
                Item item = toItem(entry);
                if (item != null)
                    items.add(item);
            }
        } catch (Exception | LinkageError ex) {
            error = ex.getMessage();
            if (error == null || error.isEmpty())
                error = ex.getClass().getSimpleName();
        }
        String now = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());

        synchronized (this) {
            Entry e = find(url);
            if (e == null)
                return Collections.emptyList(); // removed or renamed while fetching
            e.feed.lastUpdate = now;
            e.feed.error = error;
            List<String> fresh = new ArrayList<>();
            if (items != null) {
                if (title != null && !title.trim().isEmpty())
                    e.feed.title = title.trim();
                e.feed.items = items;
                if (e.feed.autoDownload) {
                    for (Item i : items) {
                        if (!i.uri.isEmpty() && e.seen.add(i.uri))
                            fresh.add(i.uri);
                    }
                }
            }
            save();
            return fresh;
        }
    }

    static SyndFeed fetch(String url) throws Exception {
        URL u = new URL(url.trim());
        for (int redirects = 0; ; redirects++) {
            String scheme = u.getProtocol();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                throw new IOException("Not an http(s) URL: " + u);
            if (u.getHost() == null || u.getHost().isEmpty())
                throw new IOException("No host in URL: " + u);
            URLConnection c = u.openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "pTorrent");
            c.setRequestProperty("Accept", "application/rss+xml, application/atom+xml, application/xml, text/xml, */*");
            if (c instanceof HttpURLConnection) {
                HttpURLConnection h = (HttpURLConnection) c;
                h.setInstanceFollowRedirects(false);
                int code = h.getResponseCode();
                if (code >= 300 && code < 400 && h.getHeaderField("Location") != null) {
                    h.disconnect();
                    if (redirects >= MAX_REDIRECTS)
                        throw new IOException("Too many redirects");
                    u = new URL(u, h.getHeaderField("Location")); // also across http <-> https
                    continue;
                }
                if (code >= 400) {
                    String msg = h.getResponseMessage();
                    h.disconnect();
                    throw new IOException("HTTP " + code + (msg != null ? " " + msg : ""));
                }
            }
            try (InputStream in = c.getInputStream(); XmlReader reader = new XmlReader(in, true)) {
                SyndFeedInput input = new SyndFeedInput();
                input.setAllowDoctypes(false);
                return input.build(reader);
            } finally {
                if (c instanceof HttpURLConnection)
                    ((HttpURLConnection) c).disconnect();
            }
        }
    }

    static Item toItem(SyndEntry entry) {
        Item item = new Item();
        item.title = entry.getTitle() != null ? entry.getTitle().trim() : "";
        SyndContent d = entry.getDescription();
        item.description = d != null && d.getValue() != null ? d.getValue().trim() : "";
        for (SyndEnclosure enc : entry.getEnclosures()) {
            if (enc.getUrl() != null && !enc.getUrl().trim().isEmpty()) {
                item.uri = enc.getUrl().trim();
                item.size = Math.max(0, enc.getLength());
                break;
            }
        }
        if (item.uri.isEmpty() && entry.getLink() != null)
            item.uri = entry.getLink().trim();
        if (item.uri.isEmpty() && entry.getUri() != null && looksLikeTorrent(entry.getUri()))
            item.uri = entry.getUri().trim();
        return item.uri.isEmpty() ? null : item;
    }

    private static boolean looksLikeTorrent(String s) {
        s = s.trim().toLowerCase(java.util.Locale.ROOT);
        return s.startsWith("magnet:") || s.endsWith(".torrent");
    }

    private Entry find(String url) {
        for (Entry e : entries)
            if (e.feed.url.equals(url))
                return e;
        return null;
    }

    // ---- persistence: feed.<i>.<field>, feed.<i>.item.<j>.<field>, feed.<i>.seen.<k>

    private void load() {
        if (stateFile == null || !stateFile.isFile())
            return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(stateFile)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        int n = parseInt(p.getProperty("feeds"));
        for (int i = 0; i < n; i++) {
            String k = "feed." + i + ".";
            String url = p.getProperty(k + "url");
            if (url == null || find(url) != null)
                continue;
            Entry e = new Entry();
            e.feed.url = url;
            e.feed.autoDownload = Boolean.parseBoolean(p.getProperty(k + "autoDownload"));
            e.feed.title = p.getProperty(k + "title", "");
            e.feed.lastUpdate = p.getProperty(k + "lastUpdate", "");
            e.feed.error = p.getProperty(k + "error", "");
            int m = parseInt(p.getProperty(k + "items"));
            for (int j = 0; j < m; j++) {
                String ik = k + "item." + j + ".";
                Item item = new Item();
                item.uri = p.getProperty(ik + "uri", "");
                item.title = p.getProperty(ik + "title", "");
                item.description = p.getProperty(ik + "description", "");
                item.size = parseLong(p.getProperty(ik + "size"));
                e.feed.items.add(item);
            }
            int s = parseInt(p.getProperty(k + "seen"));
            for (int j = 0; j < s; j++) {
                String uri = p.getProperty(k + "seen." + j);
                if (uri != null)
                    e.seen.add(uri);
            }
            entries.add(e);
        }
    }

    private void save() {
        if (stateFile == null)
            return;
        Properties p = new Properties();
        p.setProperty("feeds", Integer.toString(entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            String k = "feed." + i + ".";
            p.setProperty(k + "url", e.feed.url);
            p.setProperty(k + "autoDownload", Boolean.toString(e.feed.autoDownload));
            p.setProperty(k + "title", nn(e.feed.title));
            p.setProperty(k + "lastUpdate", nn(e.feed.lastUpdate));
            p.setProperty(k + "error", nn(e.feed.error));
            p.setProperty(k + "items", Integer.toString(e.feed.items.size()));
            for (int j = 0; j < e.feed.items.size(); j++) {
                Item item = e.feed.items.get(j);
                String ik = k + "item." + j + ".";
                p.setProperty(ik + "uri", nn(item.uri));
                p.setProperty(ik + "title", nn(item.title));
                p.setProperty(ik + "description", nn(item.description));
                p.setProperty(ik + "size", Long.toString(item.size));
            }
            p.setProperty(k + "seen", Integer.toString(e.seen.size()));
            int j = 0;
            for (String uri : e.seen)
                p.setProperty(k + "seen." + j++, uri);
        }
        File dir = stateFile.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        File tmp = new File(stateFile.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, "pTorrent RSS feeds");
        } catch (IOException ex) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(stateFile)) {
            stateFile.delete();
            tmp.renameTo(stateFile);
        }
    }

    private static String nn(String s) { return s == null ? "" : s; }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
