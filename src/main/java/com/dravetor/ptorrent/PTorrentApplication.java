/*
 * Wraps a torrent engine and an RSS feed store for the app's screens. It turns engine snapshots
 * into flat parallel arrays that the screens read, and it formats sizes, numbers and times.
 * startSession starts the engine once, applies the saved network-usage setting and schedules a
 * feed refresh every 30 minutes on a single daemon thread; stopSession clears the flags, cancels
 * that refresh and stops the engine. The chosen network usage sets a session-wide pause flag,
 * which refreshTorrents and refreshTorrent fold into each torrent's paused and queued flags.
 * Torrents queued for removal stay out of the list until the engine stops reporting them, and the
 * torrent selection is trimmed to the torrents still present after each refresh.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravetor.ptorrent.engine.FeedStore;
import com.dravetor.ptorrent.engine.TorrentCreator;
import com.dravetor.ptorrent.engine.TorrentEngine;
import com.dravetor.ptorrent.engine.TorrentMeta;
import com.dravetor.ptorrent.engine.TorrentSnapshot;
import com.dravetor.ptorrent.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the torrent session, the RSS feeds and the state that the screens share, and formats the
 * numbers they show.
 */
public class PTorrentApplication extends Application {

    /**
     * Log tag used by every log helper at the bottom of the class.
     */
    static final String TAG = "PTorrent";

    /**
     * ready and serviceBound are set together by startSession and cleared together by stopSession.
     */
    public boolean activityChecked, changeLogShown, debugMode, eulaAccepted, initialized, ready, serviceBound;
    public int currentNavItem = NavItem.eNavTorrentList, currentScreen = 1, layoutMode = LayoutMode.COMPACT, menuFlags;
    /**
     * refreshTorrents writes only backStatus; TorrentSelection.refresh syncs against frontStatus.
     */
    public TorrentStatusList frontStatus = new TorrentStatusList(), backStatus = new TorrentStatusList();
    public TorrentData currentData = new TorrentData(), spareData = new TorrentData();
    public FeedItems currentFeedItems = new FeedItems();
    public final TorrentSelection torrentSelection = new TorrentSelection();
    public final FeedSelection feedSelection = new FeedSelection();
    public final FeedItemSelection feedItemSelection = new FeedItemSelection();
    public final TorrentIndex torrentIndex = new TorrentIndex();
    public final RemovalQueue removalQueue = new RemovalQueue();
    public final UrlList urlList = new UrlList();

    TorrentEngine engine;
    FeedStore feeds;
    final TorrentCreator creator = new TorrentCreator();
    /**
     * lock guards startSession and stopSession, sessionLock is held for the whole of each feed
     * fetch, and dataLock is only handed out through dataLock().
     */
    final Lock lock = new ReentrantLock(), dataLock = new ReentrantLock(), sessionLock = new ReentrantLock();
    /**
     * 4 means any connection, which is also the preference default that startSession reads.
     */
    int networkUsage = 4;
    /**
     * Set only by setNetworkUsage; the refresh methods turn it into each torrent's paused and
     * queued flags.
     */
    boolean sessionPaused;
    /**
     * One daemon thread runs both the periodic refresh and the fetchFeedLater jobs, so feed
     * fetches never overlap, and the thread does not keep the process alive.
     */
    final ScheduledExecutorService feedWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "feeds");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Non-null while the periodic refresh is scheduled; startSession checks it so that each start
     * schedules the refresh at most once.
     */
    ScheduledFuture<?> feedTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both stores live under the app's private files directory, in "session" and "feeds".
        engine = new TorrentEngine(new File(getFilesDir(), "session"));
        feeds = new FeedStore(new File(getFilesDir(), "feeds"));
    }

    /**
     * Starts the torrent session; MyService calls this when it is created.
     */
    public void startSession() throws IOException {
        lock.lock();
        try {
            // A call while the engine already runs skips the start and does not reapply the
            // network preference, but it still sets the flags and schedules feeds if needed.
            if (!engine.isStarted()) {
                engine.start();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // A stored value that is not a number throws NumberFormatException out of this
                // method after the engine has started; the finally block still releases the lock.
                setNetworkUsage(Integer.parseInt(prefs.getString(getString(R.string.pref_key_networkUsage), "4")));
            }
            serviceBound = true;
            ready = true;
            if (feedTimer == null) {
                // The first run comes 30 minutes after scheduling, not at once; each run fetches
                // every stored feed in turn.
                feedTimer = feedWorker.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        for (FeedStore.Feed feed : feeds.feeds())
                            fetchFeed(feed.url);
                    }
                }, 30, 30, TimeUnit.MINUTES);
            }
        } finally {
            lock.unlock();
        }
    }

    public void stopSession() {
        lock.lock();
        try {
            ready = false;
            serviceBound = false;
            // cancel(false) lets a fetch that is already running finish; nulling the future lets
            // the next startSession schedule a fresh timer.
            if (feedTimer != null)
                feedTimer.cancel(false);
            feedTimer = null;
            engine.stop();
        } finally {
            lock.unlock();
        }
    }

    public Lock getLock() { return lock; }
    public Lock dataLock() { return dataLock; }
    public Lock getSessionLock() { return sessionLock; }

    // ---- torrents

    public void addTorrent(String path, boolean sequential, String savePath, int priority, int fileCount, int[] priorities) {
        // An IOException from adding or saving is logged and not rethrown, so the caller gets no
        // sign of failure.
        try {
            engine.addTorrent(path, savePath, sequential, priority, priorities);
            engine.save();
        } catch (IOException e) {
            logException(e);
        }
    }

    public String addMagnet(String uri, boolean sequential, boolean complete) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the default save path resource when no folder has been stored.
        return addMagnetToDir(uri, sequential, complete,
                prefs.getString(getString(R.string.pref_key_default_save_dir), getString(R.string.pref_default_save_dir_path)));
    }

    /**
     * Adds a magnet link, or fetches a .torrent URL into the save folder and adds that, and
     * returns the torrent's name or the error.
     */
    public String addMagnetToDir(String uri, boolean sequential, boolean complete, String saveDir) {
        try {
            // Creates the folder if needed; when it already exists, mkdirs returns false and
            // nothing changes.
            new File(saveDir).mkdirs();
            String name;
            // Only the "magnet:" prefix goes straight to the engine; anything else is treated as a
            // URL whose content is downloaded as a torrent file.
            if (uri.startsWith("magnet:")) {
                name = engine.addMagnet(uri, saveDir, sequential);
            } else {
                // The file name is the hex of the URI's hash code plus the extension, so fetching
                // the same URL again writes over the same file; a hash of -1 gives "ffffffff".
                File torrentFile = new File(saveDir, Integer.toHexString(uri.hashCode()) + getString(R.string.dotTorrentExtension));
                URLConnection connection = new URL(uri).openConnection();
                // 15 seconds to connect and 30 seconds between reads; a timeout throws and ends in
                // the catch below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                copy(connection.getInputStream(), torrentFile);
                // Torrents fetched this way get priority 3 and no per-file priorities.
                name = engine.addTorrent(torrentFile.getPath(), saveDir, sequential, 3, null);
            }
            engine.save();
            return name;
        } catch (Exception e) {
            logException(e);
            return e.toString();
        }
    }

    /**
     * Copies the stream into the file, and closes it.
     */
    static void copy(InputStream in, File file) throws IOException {
        // Both streams are closed even when a read or write throws, and FileOutputStream truncates
        // any existing file first.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    /**
     * Fills backStatus with the list of torrents and the index that finds them by name.
     */
    public void refreshTorrents() {
        List<TorrentSnapshot> all = engine.snapshot(false);
        List<TorrentSnapshot> list = new ArrayList<>();
        // Leaves out torrents whose info hash is queued for removal.
        for (TorrentSnapshot s : all)
            if (!removalQueue.keys.contains(s.infoHash))
                list.add(s);
        // Drops queued keys that the engine no longer reports, so a queued key hides its torrent
        // until the engine has removed it.
        removalQueue.retain(all);
        TorrentStatusList t = backStatus;
        // resize keeps the old arrays when the count is unchanged, which is why the loop
        // overwrites every slot below count.
        t.resize(list.size());
        for (int i = 0; i < t.count; i++) {
            TorrentSnapshot s = list.get(i);
            t.ids[i] = s.infoHash;
            t.names[i] = s.name;
            t.states[i] = s.state;
            // While the session is paused, a torrent the user did not pause shows as paused and
            // queued; one the user paused shows as paused only.
            t.paused[i] = s.paused || sessionPaused;
            t.queued[i] = sessionPaused && !s.paused;
            t.progress[i] = s.progressPpm;
            t.sizes[i] = s.totalSize;
            t.connectedPeers[i] = s.connectedPeers;
            t.totalPeers[i] = s.totalPeers;
            t.downloadRates[i] = s.downloadRate;
            t.uploadRates[i] = s.uploadRate;
            t.eta[i] = s.eta;
            t.totalDownloaded[i] = s.downloaded;
            t.totalUploaded[i] = s.uploaded;
            t.errors[i] = s.error;
        }
        // categoryCounts has a single slot, and ALL is 1, so index 0 holds the total.
        t.categoryCounts[TorrentCategory.ALL - 1] = t.count;
        // Index entry ids are positions in this filtered list, so they match the rows of
        // backStatus.
        torrentIndex.fill(list);
        // Drops selected ids that left the list and rebuilds the checked flags for the new rows.
        torrentSelection.sync(t);
    }

    /**
     * Fills data with the details of the named torrent; found stays 0 when there is no such torrent.
     */
    public void refreshTorrent(String name, TorrentData data) {
        TorrentSnapshot s = engine.snapshot(name);
        // Reset before the lookup; when the torrent is missing, every other field keeps whatever
        // an earlier call stored.
        data.found = 0;
        if (s == null)
            return;
        data.found = 1;
        data.name = s.name;
        data.infoHash = s.infoHash;
        data.savePath = s.savePath;
        data.comment = s.comment;
        data.creator = s.creator;
        data.state = s.state;
        data.paused = s.paused || sessionPaused;
        data.queued = sessionPaused && !s.paused;
        data.sequential = s.sequential;
        data.priority = s.priority;
        data.progress = s.progressPpm;
        data.totalSize = s.totalSize;
        data.haveBytes = s.haveBytes;
        data.downloaded = s.downloaded;
        data.uploaded = s.uploaded;
        data.downloadRate = s.downloadRate;
        data.uploadRate = s.uploadRate;
        data.eta = s.eta;
        data.connectedPeers = s.connectedPeers;
        data.totalPeers = s.totalPeers;
        data.filePaths = s.paths;
        // Counts are derived from array lengths and are 0 when the engine supplies null.
        data.fileCount = s.paths == null ? 0 : s.paths.length;
        data.filePriorities = s.filePriorities;
        data.fileProgress = s.fileProgress;
        data.pieceLength = s.pieceLength;
        data.pieceCount = s.pieceCount;
        data.peerCount = s.peerAddresses == null ? 0 : s.peerAddresses.length;
        data.peerAddresses = s.peerAddresses;
        data.peerClients = s.peerClients;
        data.peerUpRates = s.peerUpRates;
        data.peerDownRates = s.peerDownRates;
        data.peerUploaded = s.peerUploaded;
        data.peerDownloaded = s.peerDownloaded;
        data.peerProgress = s.peerProgressPpm;
        // Country, transport and flags get the fixed placeholders "-", "TCP" and "" for every
        // peer, sized to peerCount.
        data.peerCountries = new String[data.peerCount];
        data.peerTransports = new String[data.peerCount];
        data.peerFlags = new String[data.peerCount];
        Arrays.fill(data.peerCountries, "-");
        Arrays.fill(data.peerTransports, "TCP");
        Arrays.fill(data.peerFlags, "");
        data.trackerCount = s.trackerUrls == null ? 0 : s.trackerUrls.length;
        data.trackerUrls = s.trackerUrls;
        data.trackerPeers = s.trackerPeers;
        fillPieces(data, s.havePieces, s.pieceAvailability);
    }

    /**
     * Colours one pixel per piece: have pieces green, missing ones shaded by how many peers have
     * them. Pieces rows are 64 pieces wide and 8 pixels high; the availability bitmap has one
     * column per piece.
     */
    static void fillPieces(TorrentData data, boolean[] have, int[] availability) {
        // A null have array counts as zero pieces, so both bitmaps come out empty.
        int n = have == null ? 0 : have.length;
        int haveCount = 0, available = 0;
        data.piecesPerRow = 64;
        data.pieceRowHeight = 8;
        // Rounds up: 130 pieces give (130 + 63) / 64 = 3 rows, the last holding only 2 pieces.
        data.pieceRows = (n + data.piecesPerRow - 1) / data.piecesPerRow;
        data.rowFirstPieces = new int[data.pieceRows];
        // Row-major and 64 pixels wide; 3 rows give 3 × 8 × 64 = 1536 pixels, and those past the
        // last piece stay 0.
        data.piecePixels = new int[data.pieceRows * data.pieceRowHeight * data.piecesPerRow];
        data.availabilityWidth = n;
        data.availabilityRows = n == 0 ? 0 : 1;
        data.availabilityRowHeight = 16;
        // The availability bitmap is n wide and 16 high; with no pieces it still gets one pixel,
        // so the array is never empty.
        data.availabilityPixels = new int[Math.max(1, n * data.availabilityRows * data.availabilityRowHeight)];
        for (int row = 0; row < data.pieceRows; row++)
            data.rowFirstPieces[row] = row * data.piecesPerRow;
        for (int i = 0; i < n; i++) {
            // A null availability array counts every piece as held by no peer.
            int peers = availability == null ? 0 : availability[i];
            if (have[i])
                haveCount++;
            if (have[i] || peers > 0)
                available++;
            int pieceColor = have[i] ? 0xFF00A000 : 0xFFE0E0E0;
            // Piece 70 lands in row 1, column 6 and paints indices (8 + y) × 64 + 6, that is 518
            // up to 966 in steps of 64.
            int row = i / data.piecesPerRow, column = i % data.piecesPerRow;
            for (int y = 0; y < data.pieceRowHeight; y++)
                data.piecePixels[(row * data.pieceRowHeight + y) * data.piecesPerRow + column] = pieceColor;
            // A missing piece is red when no peer has it, and otherwise blue darkened by 0x10 per
            // peer up to 8: 3 peers give 0xFF0000CF, and 8 or more give 0xFF00007F.
            int shade = have[i] ? 0xFF00A000 : peers == 0 ? 0xFFC00000 : 0xFF0000FF - Math.min(peers, 8) * 0x10;
            for (int y = 0; y < data.availabilityRowHeight; y++)
                data.availabilityPixels[y * n + i] = shade;
        }
        data.havePieces = haveCount;
        // Scaled so that 10000 means every piece is held locally or by a peer; 117 of 130 gives
        // 1170000 / 130 = 9000, and integer division truncates.
        data.availability = n == 0 ? 0 : available * 10000 / n;
        data.availabilityPieces = n;
        data.availabilityHave = haveCount;
    }

    public void save() { engine.save(); }

    public void sendCommand(String name, int action) {
        // action is zero-based while TorrentAction is one-based, so action 0 resumes and action 1
        // pauses.
        switch (action + 1) {
            case TorrentAction.START: engine.resume(name); break;
            case TorrentAction.PAUSE: engine.pause(name); break;
            case TorrentAction.RECHECK: engine.recheck(name); break;
            case TorrentAction.UPDATE_TRACKER: engine.announce(name); break;
            // Every other value removes: action 4 (REMOVE) keeps both, 5 deletes the torrent file,
            // 6 the data and 7 both; values beyond these also remove with both flags false.
            default:
                engine.remove(name, action + 1 == TorrentAction.DELETE_TORRENT_FILE || action + 1 == TorrentAction.DELETE_TORRENT_FILE_AND_DATA,
                        action + 1 == TorrentAction.DELETE_DATA || action + 1 == TorrentAction.DELETE_TORRENT_FILE_AND_DATA);
        }
        // The session is saved after every command, including resume and pause.
        engine.save();
    }

    public void setSequential(String name, boolean sequential) { engine.setSequential(name, sequential); }
    public void setPriority(String name, int priority) { engine.setPriority(name, priority); }
    public void setFilePriorities(String name, int[] priorities, int count) {
        // copyOf keeps the first count entries, or pads with zeros when count exceeds the array.
        engine.setFilePriorities(name, Arrays.copyOf(priorities, count));
        engine.save();
    }
    public String magnetUri(String name) { return engine.magnetUri(name); }

    /**
     * Copies the named torrent's trackers into trackers, null after the last one.
     */
    public void getTrackers(String name, String[] trackers) {
        List<String> list = engine.trackers(name);
        // Fills the whole array: slots past the end of the list become null, and trackers beyond
        // the array's length are dropped.
        for (int i = 0; i < trackers.length; i++)
            trackers[i] = i < list.size() ? list.get(i) : null;
    }

    public void setTrackers(String name, String[] trackers, int count) {
        List<String> list = new ArrayList<>();
        // Reads only the first count entries, trims each one and skips any that are blank.
        for (int i = 0; i < count; i++)
            if (trackers[i].trim().length() > 0)
                list.add(trackers[i].trim());
        engine.setTrackers(name, list);
        engine.save();
    }

    /**
     * Network usage 0 = Wi-Fi only, 1 = Wi-Fi and WiMAX, 2 = mobile only, 3 = Ethernet only,
     * 4 = any connection; the session pauses while the active connection is not allowed, and its
     * running torrents show as queued.
     */
    public void setNetworkUsage(int usage) {
        networkUsage = usage;
        // Worked out only when this is called; sessionPaused changes nowhere else in this class.
        sessionPaused = !networkAllowed();
        engine.setNetworkAllowed(!sessionPaused);
    }

    boolean networkAllowed() {
        // Any connection is allowed without asking the system, even when the device is offline.
        if (networkUsage == 4)
            return true;
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active or no connected network, every setting but 4 refuses.
        if (info == null || !info.isConnected())
            return false;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return networkUsage == 0 || networkUsage == 1;
            case ConnectivityManager.TYPE_WIMAX: return networkUsage == 1;
            case ConnectivityManager.TYPE_MOBILE: return networkUsage == 2;
            case ConnectivityManager.TYPE_ETHERNET: return networkUsage == 3;
            // Other connection types pass only under setting 4, which returned above.
            default: return false;
        }
    }

    /**
     * Tells whether the file system of the path refuses files over 4 GB, by trying to reserve one.
     */
    public boolean reserveDummyFile(String path) {
        File file = new File(path);
        // Mode "rw" creates the file when it is missing.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(4294967296L);
            return false;
        } catch (IOException e) {
            // Returns true when the file system refused the 4 GB length.
            return true;
        } finally {
            // Deleted whether the reservation succeeded or failed.
            file.delete();
        }
    }

    public static void prepareDummyFile(String path) {
        new File(path).delete();
    }

    // ---- creating torrents

    public int createTorrent(String source, String[] trackers, int trackerCount, String[] webSeeds, int webSeedCount, String comment, String output) {
        // copyOf takes the first count entries, and pads with nulls when a count exceeds its
        // array.
        return creator.create(source, Arrays.copyOf(trackers, trackerCount), Arrays.copyOf(webSeeds, webSeedCount), comment, output);
    }

    public int creationPieceCount() { return creator.pieceCount(); }
    public int creationPiecesDone() { return creator.piecesDone(); }
    public void cancelCreation() { creator.cancel(); }

    public void addTorrent(TorrentParams params) {
        // Goes through the first overload with no per-file priorities.
        addTorrent(params.path, params.sequential, params.savePath, params.priority, 0, null);
    }

    // ---- RSS feeds

    public void addUrl(String url, boolean autoDownload) {
        feeds.add(url, autoDownload);
        // The fetch is queued on the feed thread rather than run by the caller.
        fetchFeedLater(url);
    }

    public void updateUrl(String oldUrl, String newUrl, boolean autoDownload) {
        feeds.update(oldUrl, newUrl, autoDownload);
        // The new URL is the one fetched after the update.
        fetchFeedLater(newUrl);
    }

    /**
     * Fetches the feed on the feed thread, so that callers holding the application lock do not
     * wait for the network; the session refreshes every feed this way every 30 minutes.
     */
    void fetchFeedLater(final String url) {
        // Jobs run in submission order, after any fetch already queued or a periodic refresh that
        // is running.
        feedWorker.execute(new Runnable() {
            @Override
            public void run() {
                fetchFeed(url);
            }
        });
    }

    void fetchFeed(String url) {
        // Held for the whole fetch, including any torrents the refresh adds.
        sessionLock.lock();
        try {
            updateFeed(url);
        } catch (RuntimeException e) {
            logException(e);
        } finally {
            sessionLock.unlock();
        }
    }

    public void deleteFeed(String url) { feeds.remove(url); }

    /**
     * Fetches the feed again; with auto-download its new items are added.
     */
    public void updateFeed(String url) {
        // Every URI that refresh returns goes through addMagnet, so magnet links and torrent URLs
        // are both handled, saved into the default folder.
        for (String uri : feeds.refresh(url))
            addMagnet(uri, false, false);
    }

    /**
     * feedOk reports the feed's auto-download flag.
     */
    public void queryFeed(FeedQuery query) { query.feedOk = feeds.autoDownload(query.uri); }

    public String getNewFeedUri() { return "http://"; }

    public Feeds getFeeds() {
        Feeds f = new Feeds();
        List<FeedStore.Feed> list = feeds.feeds();
        f.feedCount = list.size();
        f.feedUrls = new String[f.feedCount];
        f.feedTitles = new String[f.feedCount];
        f.feedUpdates = new String[f.feedCount];
        f.feedErrors = new String[f.feedCount];
        for (int i = 0; i < f.feedCount; i++) {
            FeedStore.Feed feed = list.get(i);
            f.feedUrls[i] = feed.url;
            f.feedTitles[i] = feed.title;
            f.feedUpdates[i] = feed.lastUpdate;
            f.feedErrors[i] = feed.error;
        }
        return f;
    }

    public FeedItems getFeedItems(String url) {
        FeedItems items = new FeedItems();
        for (FeedStore.Feed feed : feeds.feeds()) {
            // Only the feed whose URL matches exactly; with no match the result keeps zero items
            // and empty arrays.
            if (!feed.url.equals(url))
                continue;
            items.itemCount = feed.items.size();
            items.itemTitles = new String[items.itemCount];
            items.itemDescriptions = new String[items.itemCount];
            items.itemUris = new String[items.itemCount];
            items.itemSizes = new long[items.itemCount];
            for (int i = 0; i < items.itemCount; i++) {
                FeedStore.Item item = feed.items.get(i);
                items.itemTitles[i] = item.title;
                items.itemDescriptions[i] = item.description;
                items.itemUris[i] = item.uri;
                items.itemSizes[i] = item.size;
            }
        }
        return items;
    }

    // ---- first start

    public void onEulaAccepted() {
        log("EULA accepted");
    }

    public void onEulaDeclined() {
        log("EULA declined");
        // Declining stops the background service.
        stopService(new android.content.Intent(this, MyService.class));
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names of the running services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(info.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Sets the default save folder to the device's download folder when none was chosen yet.
     */
    public static void initialize(Activity activity) {
        PTorrentApplication app = (PTorrentApplication) activity.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String key = app.getString(R.string.pref_key_default_save_dir);
        // Writes only when the key is absent, so a chosen folder is never overwritten; apply
        // writes in the background.
        if (!prefs.contains(key))
            prefs.edit().putString(key, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()).apply();
        app.initialized = true;
    }

    /**
     * Picks the layout mode from the screen width.
     */
    public static void checkActivity(Activity activity) {
        PTorrentApplication app = (PTorrentApplication) activity.getApplication();
        // A width of 720 dp or more selects WIDE.
        app.layoutMode = activity.getResources().getConfiguration().screenWidthDp >= 720 ? LayoutMode.WIDE : LayoutMode.COMPACT;
        app.activityChecked = true;
    }

    // ---- formatting and logging

    public static String capitalize(String s) {
        // null and empty strings come back unchanged.
        if (s == null || s.length() == 0)
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String formatSize(double bytes, String suffix) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        // Divides by 1024 until below 1024 or TB is reached: 1536 gives 1.5 and KB, so "1.5 KB"
        // with 3 digits; plain bytes get 4 digits, so 1000 prints "1000 B".
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return formatNumber(bytes, unit == 0 ? 4 : 3) + " " + units[unit] + suffix;
    }

    /**
     * Shows value with at most digits significant digits.
     */
    public static String formatNumber(double value, int digits) {
        // Counts digits before the point: 123.4 gives 3, so with 3 digits the pattern stays "0"
        // and prints "123"; values below 1 count as one digit.
        int integerDigits = value < 1 ? 1 : (int) Math.floor(Math.log10(value)) + 1;
        StringBuilder pattern = new StringBuilder("0");
        if (digits > integerDigits) {
            pattern.append('.');
            // 1.5 with 3 digits builds "0.##" and prints "1.5"; '#' drops trailing zeros.
            for (int i = integerDigits; i < digits; i++)
                pattern.append('#');
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }

    public static String formatEta(long seconds) {
        // A negative ETA is shown as the infinity sign.
        if (seconds < 0)
            return "\u221e";
        // Shows only the two largest units: 90061 gives "1d 1h" and 3725 gives "1h 2m".
        if (seconds >= 86400)
            return (seconds / 86400) + "d " + (seconds % 86400 / 3600) + "h";
        if (seconds >= 3600)
            return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m";
        if (seconds >= 60)
            return (seconds / 60) + "m " + (seconds % 60) + "s";
        return seconds + "s";
    }

    public static String getFileExtension(String url) {
        int slash = url.lastIndexOf('/'), dot = url.lastIndexOf('.');
        // The dot must come after the last slash: "a/b.torrent" gives "torrent", and
        // "host.org/feed" gives "".
        return dot > slash ? url.substring(dot + 1).toLowerCase() : "";
    }

    public static void log(String message) { Log.i(TAG, message); }
    public static void logDebug(String message) { Log.d(TAG, message); }
    public static void logMessage(String message) { Log.i(TAG, message); }
    public static void logError(Throwable e) { Log.e(TAG, "error", e); }
    public static void logException(Throwable e) { Log.w(TAG, "exception", e); }

    // ---- types shared with the screens

    public enum TorrentState {
        unused_enum_for_backwards_compatibility, checking_files, downloading_metadata, downloading, finished, seeding, allocating, checking_resume_data
    }

    public static final class TorrentAction {
        /**
         * One-based; sendCommand adds one to its zero-based action.
         */
        public static final int START = 1, PAUSE = 2, RECHECK = 3, UPDATE_TRACKER = 4, REMOVE = 5, DELETE_TORRENT_FILE = 6, DELETE_DATA = 7, DELETE_TORRENT_FILE_AND_DATA = 8;
    }

    public static final class TorrentCategory {
        public static final int ALL = 1;
    }

    public static final class RssDialogMode {
        /**
         * DEFAULT equals ADD, and values() lists both modes.
         */
        public static final int ADD = 0, UPDATE = 1, DEFAULT = ADD;

        public static int[] values() { return new int[] {ADD, UPDATE}; }
    }

    public static final class UrlMode {
        public static final int ADD = RssDialogMode.ADD;
    }

    public static final class FeedDialogMode {
        public static final int eAdd = 1, eEdit = 2;
    }

    public static final class FeedAction {
        public static final int eUpdate = 1, eDelete = 2;
    }

    public static final class NavItem {
        public static final int eNavTorrentList = 1, eNavFeedList = 2, eNavFeedItems = 3;
    }

    public static final class LayoutMode {
        public static final int COMPACT = 1, WIDE = 2;
    }

    public static final class TorrentStatusList {
        public int count;
        public String[] ids = {}, names = {}, errors = {};
        public int[] states = {}, progress = {}, connectedPeers = {}, totalPeers = {}, categoryCounts = new int[1];
        public boolean[] paused = {}, queued = {};
        public long[] sizes = {}, downloadRates = {}, uploadRates = {}, eta = {}, totalDownloaded = {}, totalUploaded = {};

        /**
         * count is always updated, but the arrays are reallocated only when the length changes;
         * otherwise their old contents stay for the caller to overwrite.
         */
        void resize(int n) {
            count = n;
            if (ids.length == n)
                return;
            ids = new String[n]; names = new String[n]; errors = new String[n];
            states = new int[n]; progress = new int[n]; connectedPeers = new int[n]; totalPeers = new int[n];
            paused = new boolean[n]; queued = new boolean[n];
            sizes = new long[n]; downloadRates = new long[n]; uploadRates = new long[n]; eta = new long[n];
            totalDownloaded = new long[n]; totalUploaded = new long[n];
        }
    }

    public static final class TorrentData {
        public String name, infoHash, savePath, comment, creator;
        public String[] filePaths, peerAddresses, peerClients, peerTransports, peerFlags, peerCountries, trackerUrls;
        public int found, state, progress, priority, connectedPeers, totalPeers, fileCount, pieceLength, pieceCount, havePieces, availability, peerCount, trackerCount, pieceRows, pieceRowHeight, piecesPerRow, availabilityWidth, availabilityRows, availabilityRowHeight, availabilityPieces, availabilityHave;
        public boolean paused, queued, sequential;
        public long totalSize, haveBytes, downloaded, uploaded, downloadRate, uploadRate, eta;
        public int[] filePriorities, fileProgress, peerProgress, trackerPeers, rowFirstPieces, piecePixels, availabilityPixels;
        public long[] peerUpRates, peerDownRates, peerUploaded, peerDownloaded;
    }

    /**
     * An inner class, so refresh can read the application's frontStatus.
     */
    public final class TorrentSelection {
        public final Set<String> selectedIds = new HashSet<>();
        public boolean[] checkedPositions = {};

        public void refresh() { sync(frontStatus); }

        void sync(TorrentStatusList list) {
            // Only the first count ids are live.
            Set<String> present = new HashSet<>(Arrays.asList(list.ids).subList(0, list.count));
            selectedIds.retainAll(present);
            checkedPositions = new boolean[list.count];
            for (int i = 0; i < list.count; i++)
                checkedPositions[i] = selectedIds.contains(list.ids[i]);
        }

        public void deselect(String id, int position) {
            selectedIds.remove(id);
            // Ignores positions that are past the end of the current checked flags.
            if (position < checkedPositions.length)
                checkedPositions[position] = false;
        }
    }

    public static final class TorrentIndex {
        final List<Entry> entries = new ArrayList<>();

        public static final class Entry {
            public int id;
            public String key, name;
        }

        /**
         * fill and find are synchronized on the index, so a lookup never sees a half-built list.
         */
        synchronized void fill(List<TorrentSnapshot> list) {
            entries.clear();
            for (int i = 0; i < list.size(); i++) {
                Entry e = new Entry();
                e.id = i;
                e.key = list.get(i).infoHash;
                e.name = list.get(i).name;
                entries.add(e);
            }
        }

        /**
         * Linear search by name: with duplicate names the first match wins, and the result is null
         * when none matches.
         */
        public synchronized Entry find(String name) {
            for (Entry e : entries)
                if (e.name.equals(name))
                    return e;
            return null;
        }
    }

    /**
     * Torrents being removed; the list leaves them out until the engine no longer has them.
     */
    public static final class RemovalQueue {
        final Set<String> keys = new HashSet<>();

        /**
         * Only the key is stored; id is not used.
         */
        public synchronized void add(int id, String key) { keys.add(key); }

        synchronized void retain(List<TorrentSnapshot> all) {
            Set<String> present = new HashSet<>();
            for (TorrentSnapshot s : all)
                present.add(s.infoHash);
            keys.retainAll(present);
        }
    }

    public final class UrlList {
        /**
         * Refreshing the URL list clears the feed selection.
         */
        public void refresh() { feedSelection.selectedFeeds.clear(); }
    }

    public static final class TorrentDialogData {
        public TorrentInfo torrent;
        public String source, savePath;
        public boolean finishOnAdd;
    }

    public static final class MagnetDialogData {
        public String magnet;
        public boolean finishOnDownload;
    }

    public static final class DialogParams {
        public String text, torrentName;
    }

    public static final class TorrentInfo {
        public String name, comment;
        public long totalSize;
        public int fileCount;
        public String[] paths;
        public long[] sizes;
        public int[] priorities;

        public static TorrentInfo parse(File file) throws IOException {
            TorrentMeta meta = TorrentMeta.parse(file);
            TorrentInfo info = new TorrentInfo();
            info.name = meta.name;
            info.comment = meta.comment;
            info.totalSize = meta.totalSize;
            info.paths = meta.paths;
            info.sizes = meta.sizes;
            info.fileCount = meta.paths.length;
            info.priorities = new int[info.fileCount];
            // Every file starts at priority 1.
            Arrays.fill(info.priorities, 1);
            return info;
        }
    }

    public static final class TorrentParams {
        public String path, savePath;
        public boolean sequential;
        public int priority;
        public long size;
    }

    public static final class FeedSelection {
        public final Set<String> selectedFeeds = new HashSet<>();

        public int selectedFeedCount() { return selectedFeeds.size(); }

        public void clearSelectedFeeds() { selectedFeeds.clear(); }

        public SelectedFeeds getSelectedFeeds() {
            SelectedFeeds s = new SelectedFeeds();
            // The order follows HashSet iteration and is unspecified.
            s.uris = selectedFeeds.toArray(new String[0]);
            s.count = s.uris.length;
            return s;
        }

        public static final class SelectedFeeds {
            public int count;
            public String[] uris;
        }
    }

    public static final class FeedItemSelection {
        public final Set<String> selectedItems = new HashSet<>();

        public int selectedItemCount() { return selectedItems.size(); }
    }

    public static final class Feeds {
        public int feedCount;
        public String[] feedUrls, feedTitles, feedUpdates, feedErrors;
    }

    public static final class FeedItems {
        public int itemCount;
        public String[] itemTitles = {}, itemDescriptions = {}, itemUris = {};
        public long[] itemSizes = {};
    }

    public static final class FeedQuery {
        public String uri;
        public boolean feedOk;
    }
}
