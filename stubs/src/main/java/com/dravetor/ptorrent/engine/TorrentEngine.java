// Stand-in for the app's native torrent library (the libtorrent session). It keeps the session's list of
// torrents and its state file, and hands the BitTorrent work (peers, trackers, magnet metadata, piece
// verification, transfer) to bt-core 1.10: one bt runtime for the session, one bt client per running torrent.
// HTTP trackers are spoken here over java.net (bt-http-tracker-client uses Apache HttpClient 4.5, whose
// org.apache.http classes clash with the old ones inside android-all, so it fails under Robolectric).
package com.dravetor.ptorrent.engine;

import bt.Bt;
import bt.BtClientBuilder;
import bt.data.Bitfield;
import bt.data.DataDescriptor;
import bt.data.LocalBitfield;
import bt.event.EventSink;
import bt.data.Storage;
import bt.data.StorageUnit;
import bt.data.file.FileSystemStorage;
import bt.magnet.MagnetUri;
import bt.magnet.MagnetUriParser;
import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.metainfo.TorrentFile;
import bt.metainfo.TorrentId;
import bt.metainfo.TorrentSource;
import bt.net.ConnectionKey;
import bt.net.IPeerConnectionPool;
import bt.net.Peer;
import bt.net.PeerConnection;
import bt.peer.IPeerRegistry;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import bt.torrent.TorrentDescriptor;
import bt.torrent.TorrentRegistry;
import bt.torrent.TorrentSessionState;
import bt.torrent.fileselector.FilePriority;
import bt.torrent.messaging.ConnectionState;
import bt.torrent.messaging.TorrentWorker;
import bt.tracker.AnnounceKey;
import bt.tracker.ITrackerService;
import bt.tracker.TrackerResponse;
import bt.tracker.Tracker;
import bt.tracker.TrackerRequestBuilder;
import bt.tracker.CompactPeerInfo;
import bt.bencoding.model.BEObject;
import bt.bencoding.serializers.BEParser;
import bt.bencoding.types.BEInteger;
import bt.bencoding.types.BEList;
import bt.bencoding.types.BEMap;
import bt.bencoding.types.BEString;
import bt.module.ServiceModule;
import bt.net.InetPeer;
import bt.service.IdentityService;
import java.net.HttpURLConnection;
import java.net.URL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TorrentEngine {
    private final File stateFile;
    private final File torrentDir;
    private final List<Entry> entries = new ArrayList<>();
    private final Set<TorrentId> subscribed = new HashSet<>();
    private volatile BtRuntime runtime;
    private ScheduledExecutorService worker;
    private boolean networkAllowed = true;

    public TorrentEngine(File stateFile) {
        this.stateFile = stateFile;
        this.torrentDir = new File(stateFile.getPath() + ".torrents");
    }

    public synchronized void start() throws IOException {
        if (runtime != null) return;
        // The acceptor listens only on the loopback address, at a port the system chose as free.
        // So this stub accepts no incoming peer connections from other hosts, unlike a libtorrent
        // session, which by default listens on all interfaces.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, loopback)) {
            port = s.getLocalPort();
        }
        Config config = new Config();
        config.setAcceptorAddress(loopback);
        config.setAcceptorPort(port);
        BtRuntime rt = BtRuntime.builder(config)
                .module(b -> ServiceModule.extend(b).addTrackerFactory(url -> new HttpTracker(url), "http", "https"))
                .disableLocalServiceDiscovery().disablePeerExchange().disableAutomaticShutdown().build();
        rt.startup();
        runtime = rt;
        subscribed.clear();
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "torrent-engine");
            t.setDaemon(true);
            return t;
        });
        load();
        for (Entry e : entries) startClient(e);
    }

    public synchronized void stop() {
        if (runtime == null) return;
        save();
        for (Entry e : entries) stopClient(e);
        worker.shutdownNow();
        runtime.shutdown();
        runtime = null;
    }

    public boolean isStarted() {
        return runtime != null;
    }

    public synchronized String addTorrent(String torrentFile, String savePath, boolean sequential, int priority,
                                          int[] filePriorities) throws IOException {
        File src = new File(torrentFile);
        TorrentMeta meta = TorrentMeta.parse(src);
        Entry old = find(meta.infoHash);
        if (old != null) return old.name;
        byte[] bytes = Files.readAllBytes(src.toPath());
        try {
            new MetadataService().fromByteArray(bytes);
        } catch (RuntimeException ex) {
            throw new IOException("bad torrent file: " + ex.getMessage(), ex);
        }
        torrentDir.mkdirs();
        Entry e = new Entry(meta.infoHash);
        e.copy = new File(torrentDir, meta.infoHash + ".torrent");
        Files.write(e.copy.toPath(), bytes);
        e.meta = meta;
        e.name = e.addedName = meta.name;
        e.torrentFile = src.getAbsolutePath();
        e.savePath = savePath;
        e.sequential = sequential;
        e.priority = priority;
        e.filePrio = new int[meta.paths.length];
        for (int i = 0; i < e.filePrio.length; i++)
            e.filePrio[i] = filePriorities != null && i < filePriorities.length ? filePriorities[i] : 4;
        e.trackers.addAll(Arrays.asList(meta.trackers));
        entries.add(e);
        startClient(e);
        save();
        return e.name;
    }

    public synchronized String addMagnet(String uri, String savePath, boolean sequential) {
        MagnetUri m = MagnetUriParser.lenientParser().parse(uri);
        String hash = hex(m.getTorrentId().getBytes());
        Entry old = find(hash);
        if (old != null) return old.name;
        Entry e = new Entry(hash);
        e.magnet = uri;
        e.name = e.addedName = m.getDisplayName().orElse(hash);
        e.savePath = savePath;
        e.sequential = sequential;
        e.priority = 3;
        e.trackers.addAll(m.getTrackerUrls());
        entries.add(e);
        startClient(e);
        save();
        return e.name;
    }

    public synchronized List<TorrentSnapshot> snapshot(boolean details) {
        List<TorrentSnapshot> list = new ArrayList<>();
        for (Entry e : entries) list.add(snapshot(e, details));
        return list;
    }

    public synchronized TorrentSnapshot snapshot(String name) {
        Entry e = find(name);
        return e == null ? null : snapshot(e, true);
    }

    public synchronized void pause(String name) {
        Entry e = find(name);
        if (e == null || e.paused) return;
        e.paused = true;
        stopClient(e);
        save();
    }

    public synchronized void resume(String name) {
        Entry e = find(name);
        if (e == null) return;
        e.paused = false;
        e.error = "";
        startClient(e);
        save();
    }

    public synchronized void recheck(String name) {
        Entry e = find(name);
        if (e == null) return;
        if (e.client != null) {
            stopClient(e);
            e.have = null;
            startClient(e); // bt verifies the data it finds when a torrent starts
        } else if (e.copy != null && e.copy.isFile() && !e.checking) {
            e.checking = true;
            if (worker != null && !worker.isShutdown()) worker.execute(() -> checkOffline(e));
            else checkOffline(e);
        }
    }

    public synchronized void announce(String name) {
        Entry e = find(name);
        if (e != null && e.client != null) queryTrackers(e, 0);
    }

    public synchronized void remove(String name, boolean deleteTorrentFile, boolean deleteData) {
        Entry e = find(name);
        if (e == null) return;
        stopClient(e);
        entries.remove(e);
        if (e.copy != null) e.copy.delete();
        if (deleteTorrentFile && e.torrentFile != null) new File(e.torrentFile).delete();
        if (deleteData && e.meta != null) {
            File root = new File(e.savePath);
            for (String p : e.meta.paths) {
                File f = new File(root, p);
                f.delete();
                for (File d = f.getParentFile(); d != null && !d.equals(root) && d.delete(); d = d.getParentFile()) { }
            }
        }
        if (deleteData)
            deleteTree(partsDir(e));
        save();
    }

    public synchronized void setSequential(String name, boolean sequential) {
        Entry e = find(name);
        if (e == null || e.sequential == sequential) return;
        e.sequential = sequential;
        restart(e);
        save();
    }

    public synchronized void setPriority(String name, int priority) {
        Entry e = find(name);
        if (e == null) return;
        e.priority = Math.max(0, Math.min(5, priority));
        save();
    }

    public synchronized void setFilePriorities(String name, int[] priorities) {
        Entry e = find(name);
        if (e == null || priorities == null) return;
        if (e.filePrio == null) e.filePrio = priorities.clone();
        else for (int i = 0; i < e.filePrio.length && i < priorities.length; i++) e.filePrio[i] = priorities[i];
        restart(e);
        save();
    }

    public synchronized String magnetUri(String name) {
        Entry e = find(name);
        if (e == null) return null;
        StringBuilder sb = new StringBuilder("magnet:?xt=urn:btih:").append(e.hash);
        sb.append("&dn=").append(URLEncoder.encode(e.name, StandardCharsets.UTF_8));
        for (String t : e.trackers) sb.append("&tr=").append(URLEncoder.encode(t, StandardCharsets.UTF_8));
        return sb.toString();
    }

    public synchronized List<String> trackers(String name) {
        Entry e = find(name);
        return e == null ? new ArrayList<>() : new ArrayList<>(e.trackers);
    }

    public synchronized void setTrackers(String name, List<String> trackers) {
        Entry e = find(name);
        if (e == null) return;
        e.trackers.clear();
        for (String t : trackers) if (t != null && !t.trim().isEmpty() && !e.trackers.contains(t.trim())) e.trackers.add(t.trim());
        e.trackerPeers.keySet().retainAll(e.trackers);
        restart(e);
        save();
    }

    public synchronized void setNetworkAllowed(boolean allowed) {
        if (networkAllowed == allowed) return;
        networkAllowed = allowed;
        for (Entry e : entries) {
            if (allowed) startClient(e);
            else stopClient(e);
        }
    }

    public synchronized void save() {
        Properties p = new Properties();
        p.setProperty("count", String.valueOf(entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            ensureMeta(e);
            liveHave(e);
            String k = "t." + i + ".";
            p.setProperty(k + "hash", e.hash);
            p.setProperty(k + "name", e.name);
            p.setProperty(k + "addedName", e.addedName);
            p.setProperty(k + "savePath", e.savePath);
            if (e.torrentFile != null) p.setProperty(k + "torrentFile", e.torrentFile);
            if (e.magnet != null) p.setProperty(k + "magnet", e.magnet);
            p.setProperty(k + "sequential", String.valueOf(e.sequential));
            p.setProperty(k + "priority", String.valueOf(e.priority));
            p.setProperty(k + "paused", String.valueOf(e.paused));
            p.setProperty(k + "trackers", String.join("\n", e.trackers));
            long[] amounts = amounts(e);
            p.setProperty(k + "downloaded", String.valueOf(amounts[0]));
            p.setProperty(k + "uploaded", String.valueOf(amounts[1]));
            if (e.filePrio != null) {
                StringBuilder sb = new StringBuilder();
                for (int f : e.filePrio) sb.append(sb.length() > 0 ? "," : "").append(f);
                p.setProperty(k + "filePriorities", sb.toString());
            }
            if (e.have != null) p.setProperty(k + "have", hex(e.have.toByteArray()));
        }
        try {
            File dir = stateFile.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            File tmp = new File(stateFile.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "torrent session");
            }
            Files.move(tmp.toPath(), stateFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            System.err.println("TorrentEngine: cannot save " + stateFile + ": " + ex);
        }
    }

    // ---- one torrent of the session ----

    private static final class Entry {
        final String hash;
        final TorrentId id;
        String name, addedName, savePath, torrentFile, magnet;
        File copy;                 // the .torrent bytes kept next to the state file
        TorrentMeta meta;
        boolean sequential, paused;
        int priority;
        int[] filePrio;
        final List<String> trackers = new ArrayList<>();
        BtClient client;
        volatile String error = "";
        volatile byte[] fetchedInfo;          // info dictionary fetched from peers (magnet)
        volatile List<TorrentFile> btFiles;   // bt's file objects, in torrent order
        volatile boolean checking, failed;
        boolean retryScheduled;
        long waitSince;                       // start is waiting for the previous bt client to end
        BitSet have;                          // last known verified pieces
        long baseDown, baseUp;                // from earlier runs of the torrent
        long rateTime, rateDown, rateUp, downRate, upRate;
        final Map<ConnectionKey, long[]> peerRates = new HashMap<>();
        final Map<ConnectionKey, Bitfield> peerBits = new ConcurrentHashMap<>();
        final Set<String> knownPeers = ConcurrentHashMap.newKeySet();
        final Map<String, Integer> trackerPeers = new ConcurrentHashMap<>();

        Entry(String hash) {
            this.hash = hash.toLowerCase();
            this.id = TorrentId.fromBytes(unhex(this.hash));
        }
    }

    private Entry find(String name) {
        if (name == null) return null;
        for (Entry e : entries) if (name.equals(e.name)) return e;
        for (Entry e : entries) if (name.equalsIgnoreCase(e.hash) || name.equals(e.addedName)) return e;
        return null;
    }

    private void startClient(Entry e) {
        BtRuntime rt = runtime;
        if (rt == null || e.paused || !networkAllowed || e.client != null) {
            if (e.client == null) e.waitSince = 0;
            return;
        }
        TorrentRegistry reg = rt.service(TorrentRegistry.class);
        if (reg.getDescriptor(e.id).isPresent()) {
            // the torrent's previous bt client is still winding down (tracker "stopped" announce); a new client
            // now would be dropped from the registry when the old one ends, so start a little later
            if (e.waitSince == 0) e.waitSince = System.nanoTime();
            if (System.nanoTime() - e.waitSince < 30_000_000_000L) {
                if (!e.retryScheduled) {
                    e.retryScheduled = true;
                    worker.schedule(() -> {
                        synchronized (TorrentEngine.this) {
                            e.retryScheduled = false;
                            if (runtime == rt && entries.contains(e)) startClient(e);
                        }
                    }, 100, TimeUnit.MILLISECONDS);
                }
                return;
            }
            rt.service(EventSink.class).fireTorrentStopped(e.id);
        }
        e.waitSince = 0;
        subscribe(rt, e);
        e.peerBits.clear();
        e.peerRates.clear();
        e.error = "";
        e.failed = false;
        try {
            new File(e.savePath).mkdirs();
            BtClientBuilder b = Bt.client(rt).storage(storage(e));
            b = e.sequential ? b.sequentialSelector() : b.rarestSelector();
            b = b.fileSelector(f -> filePriority(e, f));
            List<String> trackers = supportedTrackers(rt, e.trackers);
            if (e.copy != null && e.copy.isFile()) {
                Torrent t = withTrackers(new MetadataService().fromByteArray(Files.readAllBytes(e.copy.toPath())), trackers);
                e.btFiles = t.getFiles();
                b = b.torrent(() -> t);
            } else {
                MagnetUri.Builder mb = MagnetUri.torrentId(e.id).name(e.name);
                for (String t : trackers) mb.tracker(t);
                b = b.magnet(mb.buildUri()).afterTorrentFetched(t -> {
                    e.btFiles = t.getFiles();
                    e.fetchedInfo = t.getSource().getExchangedMetadata();
                });
            }
            BtClient c = b.build();
            e.client = c;
            c.startAsync().whenComplete((r, ex) -> {
                if (ex == null) return;
                e.error = String.valueOf(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
                e.failed = true; // bt stops a client whose work failed
            });
            queryTrackers(e, 3);
        } catch (IOException | RuntimeException ex) {
            e.error = String.valueOf(ex.getMessage());
        }
    }

    private void stopClient(Entry e) {
        if (e.client == null) return;
        liveHave(e);
        TorrentSessionState st = state(e);
        if (st != null) {
            e.baseDown += st.getDownloaded();
            e.baseUp += st.getUploaded();
        }
        try {
            e.client.stop();
        } catch (RuntimeException ex) {
            e.error = String.valueOf(ex.getMessage());
        }
        e.client = null;
        e.peerBits.clear();
        e.downRate = e.upRate = 0;
        // the client's worker ends by itself, dropping the torrent from bt's registry (startClient waits for that)
        runtime.service(TorrentRegistry.class).getDescriptor(e.id).map(TorrentDescriptor::getDataDescriptor)
                .ifPresent(TorrentEngine::releaseWait);
        // bt keeps a stopped torrent's peer connections in its pool, where a new client of it would not see them
        runtime.service(IPeerConnectionPool.class).visitConnections(e.id, PeerConnection::closeQuietly);
    }

    // bt 1.10's worker waits for every piece, skipped ones too, so a torrent with skipped files never lets go
    // of its worker thread when stopped: open that wait so the worker ends
    private static void releaseWait(DataDescriptor d) {
        try {
            if (d == null) return;
            java.lang.reflect.Field f = LocalBitfield.class.getDeclaredField("latch");
            f.setAccessible(true);
            CountDownLatch latch = (CountDownLatch) f.get(d.getBitfield());
            while (latch.getCount() > 0) latch.countDown();
        } catch (Exception | LinkageError ignored) {
        }
    }

    private void restart(Entry e) {
        if (e.client == null) return;
        stopClient(e);
        startClient(e);
    }

    private void subscribe(BtRuntime rt, Entry e) {
        if (!subscribed.add(e.id)) return;
        rt.getEventSource()
                .onPeerDiscovered(e.id, ev -> e.knownPeers.add(address(ev.getPeer(), ev.getPeer().getPort())))
                .onPeerConnected(e.id, ev -> e.knownPeers.add(address(ev.getPeer(), ev.getConnectionKey().getRemotePort())))
                .onPeerBitfieldUpdated(e.id, ev -> e.peerBits.put(ev.getConnectionKey(), ev.getBitfield()))
                .onPeerDisconnected(e.id, ev -> e.peerBits.remove(ev.getConnectionKey()));
    }

    // like libtorrent's part file: what pieces put into skipped files goes to a folder beside them,
    // so that skipped files are never created in the save folder (one that is there already stays in use)
    private Storage storage(Entry e) {
        Storage files = new FileSystemStorage(new File(e.savePath).toPath()), parts = new FileSystemStorage(partsDir(e).toPath());
        return new Storage() {
            public StorageUnit getUnit(Torrent t, TorrentFile f) {
                int i = fileIndex(e, f);
                boolean there = e.meta != null && i >= 0 && new File(e.savePath, e.meta.paths[i]).exists();
                return (filePriority(e, f) == FilePriority.SKIP && !there ? parts : files).getUnit(t, f);
            }

            public void flush() {
                files.flush();
                parts.flush();
            }
        };
    }

    private static File partsDir(Entry e) {
        return new File(e.savePath, "." + e.hash + ".parts");
    }

    private static int fileIndex(Entry e, TorrentFile f) {
        List<TorrentFile> files = e.btFiles;
        int i = -1;
        if (files != null) {
            for (int k = 0; k < files.size() && i < 0; k++) if (files.get(k) == f) i = k;
            for (int k = 0; k < files.size() && i < 0; k++) if (files.get(k).getPathElements().equals(f.getPathElements())) i = k;
        }
        return i;
    }

    private FilePriority filePriority(Entry e, TorrentFile f) {
        int i = fileIndex(e, f);
        int p = e.filePrio != null && i >= 0 && i < e.filePrio.length ? e.filePrio[i] : 4;
        // libtorrent has eight file priority levels: 0 skips the file, 4 is the default and 7 is
        // the top. Here they collapse into three. A value of 0 or less skips, 6 or more is high,
        // and anything from 1 to 5 is normal. So priorities 1 and 5 download alike, and 6 and 7
        // download alike.
        return p <= 0 ? FilePriority.SKIP : p >= 6 ? FilePriority.HIGH_PRIORITY : FilePriority.NORMAL_PRIORITY;
    }

    private static List<String> supportedTrackers(BtRuntime rt, List<String> trackers) {
        ITrackerService ts = rt.service(ITrackerService.class);
        List<String> list = new ArrayList<>();
        for (String t : trackers) {
            try {
                if (ts.isSupportedProtocol(t)) list.add(t);
            } catch (RuntimeException ignored) {
            }
        }
        return list;
    }

    // the torrent as bt sees it, with this session's tracker list
    private static Torrent withTrackers(Torrent t, List<String> trackers) {
        List<List<String>> tiers = new ArrayList<>();
        for (String s : trackers) tiers.add(Collections.singletonList(s));
        Optional<AnnounceKey> key = trackers.isEmpty() ? Optional.empty()
                : Optional.of(trackers.size() == 1 ? new AnnounceKey(trackers.get(0)) : new AnnounceKey(tiers));
        return new Torrent() {
            public TorrentSource getSource() { return t.getSource(); }
            public Optional<AnnounceKey> getAnnounceKey() { return key; }
            public TorrentId getTorrentId() { return t.getTorrentId(); }
            public String getName() { return t.getName(); }
            public long getChunkSize() { return t.getChunkSize(); }
            public Iterable<byte[]> getChunkHashes() { return t.getChunkHashes(); }
            public long getSize() { return t.getSize(); }
            public List<TorrentFile> getFiles() { return t.getFiles(); }
            public boolean isPrivate() { return t.isPrivate(); }
            public Optional<Instant> getCreationDate() { return t.getCreationDate(); }
            public Optional<String> getCreatedBy() { return t.getCreatedBy(); }
        };
    }

    // asks the torrent's trackers for peers (counted per tracker) and hands the peers to bt
    private void queryTrackers(Entry e, int delaySeconds) {
        BtRuntime rt = runtime;
        List<String> urls = supportedTrackers(rt, e.trackers);
        worker.schedule(() -> {
            for (String url : urls) {
                if (runtime != rt || !rt.service(TorrentRegistry.class).isSupportedAndActive(e.id)) return;
                try {
                    TrackerResponse r = rt.service(ITrackerService.class).getTracker(url).request(e.id).query();
                    int n = 0;
                    if (r.isSuccess()) {
                        for (Peer peer : r.getPeers()) {
                            rt.service(IPeerRegistry.class).addPeer(e.id, peer);
                            n++;
                        }
                    }
                    e.trackerPeers.put(url, n);
                } catch (RuntimeException ex) {
                    e.trackerPeers.put(url, 0);
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private TorrentSessionState state(Entry e) {
        BtRuntime rt = runtime;
        if (rt == null || e.client == null) return null;
        return rt.service(TorrentRegistry.class).getDescriptor(e.id).flatMap(TorrentDescriptor::getSessionState).orElse(null);
    }

    private DataDescriptor data(Entry e) {
        BtRuntime rt = runtime;
        if (rt == null || e.client == null) return null;
        return rt.service(TorrentRegistry.class).getDescriptor(e.id).map(TorrentDescriptor::getDataDescriptor).orElse(null);
    }

    private void liveHave(Entry e) {
        DataDescriptor d = data(e);
        if (d != null && state(e) != null) e.have = d.getBitfield().getBitmask();
    }

    private long[] amounts(Entry e) {
        TorrentSessionState st = state(e);
        return new long[]{e.baseDown + (st != null ? st.getDownloaded() : 0), e.baseUp + (st != null ? st.getUploaded() : 0)};
    }

    // a magnet's metadata came from peers: keep it as a .torrent next to the state file
    private void ensureMeta(Entry e) {
        byte[] info = e.fetchedInfo;
        if (e.meta != null || info == null) return;
        try {
            if (!hex(MessageDigest.getInstance("SHA-1").digest(info)).equals(e.hash)) throw new IOException("metadata does not match the info hash");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write('d');
            if (!e.trackers.isEmpty()) {
                out.write("8:announce".getBytes(StandardCharsets.US_ASCII));
                byte[] t = e.trackers.get(0).getBytes(StandardCharsets.UTF_8);
                out.write((t.length + ":").getBytes(StandardCharsets.US_ASCII));
                out.write(t);
            }
            out.write("4:info".getBytes(StandardCharsets.US_ASCII));
            out.write(info);
            out.write('e');
            torrentDir.mkdirs();
            File f = new File(torrentDir, e.hash + ".torrent");
            Files.write(f.toPath(), out.toByteArray());
            e.meta = TorrentMeta.parse(f);
            e.copy = f;
            e.name = e.meta.name;
            if (e.filePrio == null || e.filePrio.length != e.meta.paths.length) {
                e.filePrio = new int[e.meta.paths.length];
                Arrays.fill(e.filePrio, 4);
            }
        } catch (Exception ex) {
            e.error = String.valueOf(ex.getMessage());
            e.fetchedInfo = null;
        }
    }

    private TorrentSnapshot snapshot(Entry e, boolean details) {
        if (e.failed && e.client != null) stopClient(e);
        ensureMeta(e);
        TorrentSnapshot s = new TorrentSnapshot();
        TorrentMeta m = e.meta;
        s.name = e.name;
        s.infoHash = e.hash;
        s.savePath = e.savePath;
        s.comment = m != null ? m.comment : "";
        s.creator = m != null ? m.creator : "";
        s.error = e.error == null ? "" : e.error;
        s.paused = e.paused;
        s.sequential = e.sequential;
        s.priority = e.priority;
        s.eta = -1;
        TorrentSessionState st = state(e);
        liveHave(e);
        long[] amounts = amounts(e);
        s.downloaded = amounts[0];
        s.uploaded = amounts[1];
        long now = System.nanoTime();
        if (e.client == null) {
            e.downRate = e.upRate = 0;
            e.rateTime = 0;
        } else if (e.rateTime == 0 || now - e.rateTime > 3_000_000_000L) {
            e.rateTime = now;
            e.rateDown = s.downloaded;
            e.rateUp = s.uploaded;
        } else if (now - e.rateTime >= 500_000_000L) {
            double dt = (now - e.rateTime) / 1e9;
            e.downRate = Math.max(0, (long) ((s.downloaded - e.rateDown) / dt));
            e.upRate = Math.max(0, (long) ((s.uploaded - e.rateUp) / dt));
            e.rateTime = now;
            e.rateDown = s.downloaded;
            e.rateUp = s.uploaded;
        }
        s.downloadRate = e.downRate;
        s.uploadRate = e.upRate;
        Set<ConnectionKey> connected = st != null ? st.getConnectedPeers() : Collections.emptySet();
        s.connectedPeers = connected.size();
        s.totalPeers = Math.max(connected.size(), e.knownPeers.size());

        if (m == null) {
            s.state = 2;
        } else {
            int n = m.paths.length;
            BitSet have = e.have != null ? e.have : new BitSet();
            long[] offsets = new long[n];
            for (int i = 1; i < n; i++) offsets[i] = offsets[i - 1] + m.sizes[i - 1];
            long wanted = 0, wantedHave = 0;
            boolean skipped = false;
            int[] fileProgress = new int[n];
            for (int i = 0; i < n; i++) {
                long got = 0;
                if (m.sizes[i] > 0) {
                    long start = offsets[i], end = offsets[i] + m.sizes[i];
                    for (int p = (int) (start / m.pieceLength); (long) p * m.pieceLength < end; p++) {
                        if (have.get(p)) got += Math.min(end, (long) (p + 1) * m.pieceLength) - Math.max(start, (long) p * m.pieceLength);
                    }
                }
                fileProgress[i] = m.sizes[i] == 0 ? 1000 : (int) (got * 1000 / m.sizes[i]);
                if (e.filePrio != null && i < e.filePrio.length && e.filePrio[i] <= 0) {
                    skipped = true;
                } else {
                    wanted += m.sizes[i];
                    wantedHave += got;
                }
            }
            s.totalSize = wanted;     // like libtorrent's total_wanted / total_wanted_done
            s.haveBytes = wantedHave;
            s.progressPpm = wanted == 0 ? 1_000_000 : (int) (wantedHave * 1_000_000 / wanted);
            boolean running = e.client != null;
            boolean starting = e.client == null && e.waitSince != 0 && !e.paused && networkAllowed;
            if (e.checking || starting || (running && (st == null || data(e) == null))) s.state = 1;
            else if (wantedHave >= wanted) s.state = skipped ? 4 : 5;
            else s.state = 3;
            if (wantedHave >= wanted) s.eta = 0;
            else if (s.downloadRate > 0) s.eta = (wanted - wantedHave) / s.downloadRate;
            if (details) {
                s.paths = m.paths.clone();
                s.filePriorities = e.filePrio != null ? e.filePrio.clone() : new int[n];
                s.fileProgress = fileProgress;
                s.pieceLength = m.pieceLength;
                s.pieceCount = m.pieceCount;
                s.havePieces = new boolean[m.pieceCount];
                s.pieceAvailability = new int[m.pieceCount];
                for (int p = 0; p < m.pieceCount; p++) s.havePieces[p] = have.get(p);
                for (Bitfield b : e.peerBits.values()) {
                    BitSet bs = b.getBitmask();
                    for (int p = bs.nextSetBit(0); p >= 0 && p < m.pieceCount; p = bs.nextSetBit(p + 1)) s.pieceAvailability[p]++;
                }
            }
        }
        if (details) {
            peers(e, s, st, connected, now);
            s.trackerUrls = e.trackers.toArray(new String[0]);
            s.trackerPeers = new int[s.trackerUrls.length];
            for (int i = 0; i < s.trackerUrls.length; i++) s.trackerPeers[i] = e.trackerPeers.getOrDefault(s.trackerUrls[i], 0);
        }
        return s;
    }

    private void peers(Entry e, TorrentSnapshot s, TorrentSessionState st, Set<ConnectionKey> connected, long now) {
        int n = connected.size();
        s.peerAddresses = new String[n];
        s.peerClients = new String[n];
        s.peerUpRates = new long[n];
        s.peerDownRates = new long[n];
        s.peerUploaded = new long[n];
        s.peerDownloaded = new long[n];
        s.peerProgressPpm = new int[n];
        TorrentWorker tw = null;
        try { // bt keeps the per-peer byte counts in the session's TorrentWorker, which it does not expose
            java.lang.reflect.Field f = st.getClass().getDeclaredField("worker");
            f.setAccessible(true);
            tw = (TorrentWorker) f.get(st);
        } catch (Exception | LinkageError ignored) {
        }
        IPeerConnectionPool pool = runtime != null ? runtime.service(IPeerConnectionPool.class) : null;
        Map<ConnectionKey, long[]> rates = new HashMap<>();
        int i = 0;
        for (ConnectionKey key : connected) {
            if (i >= n) break;
            s.peerAddresses[i] = address(key.getPeer(), key.getRemotePort());
            Peer remote = key.getPeer();
            PeerConnection pc = pool != null ? pool.getConnection(key) : null;
            if (pc != null && pc.getRemotePeer() != null) remote = pc.getRemotePeer();
            s.peerClients[i] = remote.getPeerId().map(id -> clientName(id.getBytes())).orElse("");
            ConnectionState cs = null;
            try {
                cs = tw != null ? tw.getConnectionState(key) : null;
            } catch (RuntimeException ignored) {
            }
            if (cs != null) {
                s.peerDownloaded[i] = cs.getDownloaded();
                s.peerUploaded[i] = cs.getUploaded();
            }
            long[] last = e.peerRates.get(key); // down, up, time, downRate, upRate
            long[] cur = {s.peerDownloaded[i], s.peerUploaded[i], now, 0, 0};
            if (last != null && now - last[2] < 500_000_000L) cur = last;
            else if (last != null) {
                double dt = (now - last[2]) / 1e9;
                cur[3] = Math.max(0, (long) ((cur[0] - last[0]) / dt));
                cur[4] = Math.max(0, (long) ((cur[1] - last[1]) / dt));
            }
            rates.put(key, cur);
            s.peerDownRates[i] = cur[3];
            s.peerUpRates[i] = cur[4];
            Bitfield b = e.peerBits.get(key);
            if (b != null && b.getPiecesTotal() > 0) s.peerProgressPpm[i] = (int) ((long) b.getPiecesComplete() * 1_000_000 / b.getPiecesTotal());
            i++;
        }
        e.peerRates.clear();
        e.peerRates.putAll(rates);
    }

    // recheck of a torrent that is not running: hash its pieces from the files on disk
    private void checkOffline(Entry e) {
        BitSet have = new BitSet();
        try {
            Torrent t = new MetadataService().fromByteArray(Files.readAllBytes(e.copy.toPath()));
            TorrentMeta m = e.meta;
            int pl = (int) t.getChunkSize();
            byte[] buf = new byte[pl];
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            int p = 0;
            for (byte[] hash : t.getChunkHashes()) {
                long off = (long) p * pl;
                int len = (int) Math.min(pl, m.totalSize - off);
                if (readAt(new File(e.savePath), m, off, buf, len)) {
                    sha.reset();
                    sha.update(buf, 0, len);
                    if (Arrays.equals(sha.digest(), hash)) have.set(p);
                }
                p++;
            }
        } catch (Exception ex) {
            e.error = String.valueOf(ex.getMessage());
        }
        synchronized (this) {
            if (e.client == null) e.have = have;
            e.checking = false;
        }
    }

    private static boolean readAt(File root, TorrentMeta m, long off, byte[] buf, int len) throws IOException {
        long fileStart = 0;
        int done = 0;
        for (int i = 0; i < m.paths.length && done < len; i++) {
            long fileEnd = fileStart + m.sizes[i];
            if (off + done < fileEnd) {
                File f = new File(root, m.paths[i]);
                if (!f.isFile() || f.length() < m.sizes[i]) return false;
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(off + done - fileStart);
                    int n = (int) Math.min(len - done, fileEnd - (off + done));
                    raf.readFully(buf, done, n);
                    done += n;
                }
            }
            fileStart = fileEnd;
        }
        return done == len;
    }

    private void load() throws IOException {
        entries.clear();
        if (!stateFile.isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(stateFile)) {
            p.load(in);
        }
        int count = Integer.parseInt(p.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            String k = "t." + i + ".";
            String hash = p.getProperty(k + "hash");
            if (hash == null || find(hash) != null) continue;
            Entry e = new Entry(hash);
            e.name = p.getProperty(k + "name", hash);
            e.addedName = p.getProperty(k + "addedName", e.name);
            e.savePath = p.getProperty(k + "savePath", "");
            e.torrentFile = p.getProperty(k + "torrentFile");
            e.magnet = p.getProperty(k + "magnet");
            e.sequential = Boolean.parseBoolean(p.getProperty(k + "sequential"));
            e.priority = Integer.parseInt(p.getProperty(k + "priority", "3"));
            e.paused = Boolean.parseBoolean(p.getProperty(k + "paused"));
            e.baseDown = Long.parseLong(p.getProperty(k + "downloaded", "0"));
            e.baseUp = Long.parseLong(p.getProperty(k + "uploaded", "0"));
            for (String t : p.getProperty(k + "trackers", "").split("\n")) if (!t.isEmpty()) e.trackers.add(t);
            String fp = p.getProperty(k + "filePriorities");
            if (fp != null && !fp.isEmpty()) e.filePrio = Arrays.stream(fp.split(",")).mapToInt(Integer::parseInt).toArray();
            String have = p.getProperty(k + "have");
            if (have != null) e.have = BitSet.valueOf(unhex(have));
            File copy = new File(torrentDir, e.hash + ".torrent");
            if (copy.isFile()) {
                try {
                    e.meta = TorrentMeta.parse(copy);
                    e.copy = copy;
                } catch (IOException ex) {
                    e.error = String.valueOf(ex.getMessage());
                }
            }
            if (e.copy == null && e.magnet == null) e.error = "torrent file missing: " + copy;
            entries.add(e);
        }
    }

    private static String address(Peer peer, int port) {
        return peer.getInetAddress().getHostAddress() + ":" + port;
    }

    private static String clientName(byte[] id) {
        // Only Azureus-style peer ids get a name: a '-', a two-letter code, four version
        // characters, then '-' at index 7. Any other id gives an empty string, and a code outside
        // the nine listed is shown as the raw two letters. libtorrent's client identification also
        // recognises other id styles, so it names more peers than this stub does.
        if (id.length < 8 || id[0] != '-' || id[7] != '-') return "";
        String code = new String(id, 1, 2, StandardCharsets.US_ASCII);
        String[][] names = {{"LT", "libtorrent"}, {"lt", "libTorrent"}, {"qB", "qBittorrent"}, {"TR", "Transmission"},
                {"UT", "\u00b5Torrent"}, {"AZ", "Vuze"}, {"DE", "Deluge"}, {"BT", "bt"}, {"BC", "BitComet"}};
        String name = code;
        for (String[] n : names) if (n[0].equals(code)) name = n[1];
        StringBuilder v = new StringBuilder();
        for (int i = 3; i < 7; i++) v.append(i > 3 ? "." : "").append((char) id[i]);
        return name + " " + v;
    }

    // an HTTP(S) tracker for bt (BEP 3 announce, compact peer lists)
    private final class HttpTracker implements Tracker {
        private final String url;

        HttpTracker(String url) {
            this.url = url;
        }

        public TrackerRequestBuilder request(TorrentId id) {
            return new TrackerRequestBuilder(id) {
                public TrackerResponse start() { return send(id, "started", getNumWant()); }
                public TrackerResponse stop() { return send(id, "stopped", getNumWant()); }
                public TrackerResponse complete() { return send(id, "completed", getNumWant()); }
                public TrackerResponse query() { return send(id, null, getNumWant()); }
            };
        }

        public void close() {
        }

        private TrackerResponse send(TorrentId id, String event, Integer numWant) {
            BtRuntime rt = runtime;
            if (rt == null) return TrackerResponse.failure("session stopped");
            try {
                TorrentSessionState st = rt.service(TorrentRegistry.class).getDescriptor(id)
                        .flatMap(TorrentDescriptor::getSessionState).orElse(null);
                long left = st != null ? st.getLeft() : -1;
                StringBuilder q = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
                q.append("info_hash=").append(urlBytes(id.getBytes()));
                q.append("&peer_id=").append(urlBytes(rt.service(IdentityService.class).getLocalPeerId().getBytes()));
                q.append("&port=").append(rt.getConfig().getAcceptorPort());
                q.append("&uploaded=").append(st != null ? st.getUploaded() : 0);
                q.append("&downloaded=").append(st != null ? st.getDownloaded() : 0);
                q.append("&left=").append(left >= 0 ? left : 1L << 40);
                q.append("&compact=1&numwant=").append(numWant != null ? numWant : 50);
                if (event != null) q.append("&event=").append(event);
                HttpURLConnection c = (HttpURLConnection) new URL(q.toString()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                byte[] body;
                try (InputStream in = c.getInputStream()) {
                    body = in.readAllBytes();
                } finally {
                    c.disconnect();
                }
                Map<String, BEObject<?>> m;
                try (BEParser parser = new BEParser(body)) {
                    m = parser.readMap().getValue();
                }
                if (m.get("failure reason") instanceof BEString)
                    return TrackerResponse.failure(((BEString) m.get("failure reason")).getValueAsString());
                TrackerResponse r = TrackerResponse.ok();
                if (m.get("interval") instanceof BEInteger) r.setInterval(((BEInteger) m.get("interval")).getValue().intValue());
                if (m.get("min interval") instanceof BEInteger) r.setMinInterval(((BEInteger) m.get("min interval")).getValue().intValue());
                if (m.get("complete") instanceof BEInteger) r.setSeederCount(((BEInteger) m.get("complete")).getValue().intValue());
                if (m.get("incomplete") instanceof BEInteger) r.setLeecherCount(((BEInteger) m.get("incomplete")).getValue().intValue());
                List<Peer> peers = new ArrayList<>();
                Object p = m.get("peers");
                if (p instanceof BEString) {
                    for (Peer peer : new CompactPeerInfo(((BEString) p).getValue(), CompactPeerInfo.AddressType.IPV4)) peers.add(peer);
                } else if (p instanceof BEList) {
                    for (BEObject<?> o : ((BEList) p).getValue()) {
                        if (!(o instanceof BEMap)) continue;
                        Map<String, BEObject<?>> d = ((BEMap) o).getValue();
                        if (d.get("ip") instanceof BEString && d.get("port") instanceof BEInteger)
                            peers.add(InetPeer.build(InetAddress.getByName(((BEString) d.get("ip")).getValueAsString()),
                                    ((BEInteger) d.get("port")).getValue().intValue()));
                    }
                }
                if (m.get("peers6") instanceof BEString) {
                    for (Peer peer : new CompactPeerInfo(((BEString) m.get("peers6")).getValue(), CompactPeerInfo.AddressType.IPV6)) peers.add(peer);
                }
                r.setPeers(peers);
                return r;
            } catch (Exception ex) {
                return TrackerResponse.exceptional(ex);
            }
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    private static String urlBytes(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            char ch = (char) (x & 0xff);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' || ch == '~') sb.append(ch);
            else sb.append(String.format("%%%02X", x & 0xff));
        }
        return sb.toString();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
