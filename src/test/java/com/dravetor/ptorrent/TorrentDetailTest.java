/*
 * Tests the torrent details screen, its six tabs, its menu actions and the torrent list's toolbar
 * through MainActivity under Robolectric, using a real TorrentEngine session. write() builds a
 * three-file, 63000-byte torrent with four 16384-byte pieces and copies every file except c.txt
 * into the download dir, so the torrent starts with pieces 0 to 2 and shows 78%. open() commits
 * preferences, builds the activity, runs the started MyService, adds the torrents and opens the
 * first one's details. The tab, list, menu, touch and swipe helpers drive the UI, and waitFor()
 * polls for up to 60 seconds while advancing the main looper. benc() and map() produce the
 * bencoded metainfo with keys in sorted order.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.*;
import android.widget.*;

import com.dravetor.ptorrent.engine.*;
import com.dravetor.ptorrent.pro.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The torrent details, their six tabs and their actions. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1000dp")
public class TorrentDetailTest {

    /**
     * A new instance per test, so each test gets fresh fields; the tracker points at port 1 unless
     * a test replaces it before write().
     */
    PTorrentApplication app = (PTorrentApplication) RuntimeEnvironment.getApplication();
    File dir = new File(app.getCacheDir(), "dl"), src = new File(app.getCacheDir(), "src");
    String[] paths = {"a.bin", "sub/b.bin", "c.txt"};
    int[] sizes = {40000, 20000, 3000};
    org.robolectric.android.controller.ActivityController<MainActivity> controller;
    MainActivity main;
    TorrentDetailFragment detail;
    String tracker = "http://127.0.0.1:1/announce";

    @After
    public void stop() { app.stopSession(); }

    /** Writes NAME/{a.bin,sub/b.bin,c.txt} to src (all) and dir (all but c.txt), and dir/NAME.torrent. */
    File write(String name) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<Object> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            byte[] b = new byte[sizes[i]];
            // Seeded with the file index, so every call writes identical bytes and the piece
            // hashes match both copies.
            new Random(i).nextBytes(b);
            all.write(b);
            // c.txt (i == 2) goes to src only, which leaves the last piece missing in dir.
            for (File root : i < 2 ? new File[]{src, dir} : new File[]{src}) {
                File f = new File(root, name + "/" + paths[i]);
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), b);
            }
            files.add(map("length", sizes[i], "path", Arrays.asList(paths[i].split("/"))));
        }
        byte[] data = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // One SHA-1 per 16384-byte piece over the files joined in order; 63000 bytes give pieces
        // at 0, 16384, 32768 and 49152, the last 13848 bytes long.
        for (int p = 0; p < data.length; p += 16384)
            pieces.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, p, Math.min(data.length, p + 16384))));
        File t = new File(dir, name + ".torrent");
        // map() returns a TreeMap so dictionary keys come out sorted; the pieces byte array is
        // written raw as a byte string.
        Files.write(t.toPath(), benc(map("announce", tracker, "comment", "three files", "created by", "DetailTest",
                "info", map("files", files, "name", name, "piece length", 16384, "pieces", pieces.toByteArray()))));
        return t;
    }

    /** Starts the app, adds the torrents and opens the first one's details. */
    void open(String... names) throws Exception {
        dir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_", true).putBoolean("changelog_176", true)
                .putString(app.getString(R.string.pref_key_default_save_dir), dir.getPath()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Robolectric only queues started services, so the intent queued during setup is run by
        // hand.
        Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        add(names.length == 0 ? new String[]{"set"} : names);
    }

    void add(String... names) throws Exception {
        for (String name : names)
            app.addTorrent(write(name).getPath(), false, dir.getPath(), 3, 3, null);
        ListView list = (ListView) main.findViewById(R.id.list);
        // Waits until the list holds as many rows as torrents were added, then opens the first.
        waitFor(() -> list.getCount() == names.length);
        list.performItemClick(list.getChildAt(0), 0, 0);
        detail = main.detailFragment;
        // The status gains a percent sign once engine data has reached the details.
        waitFor(() -> status().contains("%"));
    }

    String status() { return ((TextView) detail.getView().findViewById(R.id.detail_torrent_progressbar_status)).getText().toString(); }

    /**
     * The removal tests wait for this to become null after "set" is dropped.
     */
    TorrentSnapshot engine() { return app.engine.snapshot("set"); }

    void menu(int id) throws Exception {
        // Menu items appear only after the screen updates, and performIdentifierAction returns
        // true only if the item was handled.
        waitFor(() -> main.toolbar.getMenu().findItem(id) != null && main.toolbar.getMenu().findItem(id).isVisible());
        assertTrue(main.toolbar.getMenu().performIdentifierAction(id, 0));
    }

    /** Taps the tab in the tab strip and waits for the page to show data. */
    com.example.android.detail.TorrentDetailFragment tab(int position) throws Exception {
        ((ViewGroup) detail.slidingTabs.getChildAt(0)).getChildAt(position).performClick();
        // Waits until the pager shows the tab and its page fragment holds torrent data before the
        // page is read.
        waitFor(() -> detail.viewPager.getCurrentItem() == position && detail.tabs.get(position).fragment != null
                && ((com.example.android.detail.TorrentDetailFragment) detail.tabs.get(position).fragment).torrent != null);
        return (com.example.android.detail.TorrentDetailFragment) detail.tabs.get(position).fragment;
    }

    ListView list(int tab, int id) throws Exception { return (ListView) tab(tab).getView().findViewById(id); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test
    public void tabsShowTheTorrentAndItsPeer() throws Exception {
        int port = freePort();
        tracker = "http://127.0.0.1:" + port + "/announce";
        File whitelist = File.createTempFile("whitelist", ".txt"); // opentracker (Debian) serves listed torrents only
        whitelist.deleteOnExit();
        // The whitelist holds the info hash of the torrent write() produces, so the tracker serves
        // exactly this torrent.
        Files.write(whitelist.toPath(), TorrentMeta.parse(write("set")).infoHash.getBytes());
        whitelist.setReadable(true, false);
        Process ot = new ProcessBuilder("opentracker", "-i", "127.0.0.1", "-p", "" + port, "-P", "" + port, "-w", whitelist.getPath()).start();
        try {
            open();
            View page = tab(0).getView();
            assertEquals(dir.getPath(), text(page, R.id.txtSavePath));
            // 63000 bytes / 1024 = 61.5 KB.
            assertEquals("61.5 KB", text(page, R.id.txtTotalSize));
            assertEquals(engine().infoHash, text(page, R.id.txtHash));
            // Four pieces, three of which lie entirely within a.bin and sub/b.bin.
            assertEquals("4 x 16 KB, (have: 3)", text(page, R.id.txtPieces));
            assertEquals("three files", text(page, R.id.txtComment));
            assertEquals("DetailTest", text(page, R.id.txtCreator));
            ListView pieces = list(5, R.id.pieces_list);
            waitFor(() -> pieces.getChildCount() == 1);
            android.graphics.Bitmap row = ((DrawPiecesView) pieces.getChildAt(0).findViewById(R.id.drawview)).bitmap;
            assertEquals(0xFF00A000, row.getPixel(2, 0)); // have
            assertEquals(0xFFE0E0E0, row.getPixel(3, 7)); // missing
            PTorrentApplication.TorrentData d = tab(4).torrent; // its surface gives no canvas under Robolectric
            assertArrayEquals(new int[]{0xFF00A000, 0xFF00A000, 0xFF00A000, 0xFFC00000}, Arrays.copyOf(d.availabilityPixels, d.availabilityWidth));

            // Separate session directory; it seeds from src, which holds all three files.
            TorrentEngine peer = new TorrentEngine(new File(src, "session")); // a second session seeds all three files
            peer.start();
            peer.addTorrent(new File(dir, "set.torrent").getPath(), src.getPath(), false, 3, null);
            ListView peers = list(2, R.id.peers_list);
            waitFor(() -> peers.getCount() == 1 && text(peers.getChildAt(0), R.id.peer_ip_details).startsWith("127.0.0.1:")
                    && text(peers.getChildAt(0), R.id.peer_progress_ppm).equals("100%"));
            waitFor(() -> status().equals("Seeding 100%"));
            // The peer supplies only piece 3: 63000 - 49152 = 13848 bytes, about 13.5 KB.
            assertTrue(text(peers.getChildAt(0), R.id.peer_downloaded).startsWith("Downloaded:13.5 KB"));
            menu(R.id.action_detail_torrent_update_tracker);
            ListView trackers = list(3, R.id.trackers_list);
            waitFor(() -> trackers.getCount() == 1 && !text(trackers.getChildAt(0), R.id.trackersPeers).equals("Peers:0"));
            assertEquals(tracker, text(trackers.getChildAt(0), R.id.trackersUrl));
            peer.stop();
        } finally {
            ot.destroy();
        }
    }

    @Test
    public void menuActions() throws Exception {
        open();
        menu(R.id.action_detail_torrent_pause);
        waitFor(() -> engine().paused && status().startsWith("Downloading: Paused"));
        menu(R.id.action_detail_torrent_play);
        // With pieces 0 to 2 held, 49152 of 63000 bytes gives 78%.
        waitFor(() -> !engine().paused && status().startsWith("Downloading 78"));
        // Copying c.txt into place lets the recheck find the last piece, turning the torrent into
        // a seed.
        Files.write(new File(dir, "set/c.txt").toPath(), Files.readAllBytes(new File(src, "set/c.txt").toPath()));
        menu(R.id.action_detail_torrent_recheck);
        waitFor(() -> status().equals("Seeding 100%"));

        menu(R.id.action_detail_torrent_action_share);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("magnet:?xt=urn:btih:" + engine().infoHash + "&dn=set&tr="));

        menu(R.id.action_detail_torrent_edit_tracker);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ap") != null);
        View v = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ap")).getView();
        // The dialog lists the current trackers, one per line.
        assertEquals(tracker + "\n", text(v, R.id.edTxtTracker));
        ((TextView) v.findViewById(R.id.edTxtTracker)).setText("http://127.0.0.1:2/a\nhttp://127.0.0.1:3/b");
        v.findViewById(R.id.btnTrackerOk).performClick();
        waitFor(() -> Arrays.asList(engine().trackerUrls).equals(Arrays.asList("http://127.0.0.1:2/a", "http://127.0.0.1:3/b"))
                && main.getSupportFragmentManager().findFragmentByTag("ap") == null);
    }

    /** OK is tapped while the engine is busy, and the screen goes away before the edit is done. */
    @Test
    public void trackersEditedAsTheScreenGoesAwayAreApplied() throws Exception {
        open();
        menu(R.id.action_detail_torrent_edit_tracker);
        confirmTrackers("http://127.0.0.1:2/a", () -> { controller.recreate(); main = controller.get(); }); // rotated
        waitFor(() -> Arrays.asList(engine().trackerUrls).equals(Arrays.asList("http://127.0.0.1:2/a")));
        confirmTrackers("http://127.0.0.1:3/b", () -> controller.pause().saveInstanceState(new android.os.Bundle()).stop()); // sent away
        waitFor(() -> Arrays.asList(engine().trackerUrls).equals(Arrays.asList("http://127.0.0.1:3/b"))
                && main.getSupportFragmentManager().findFragmentByTag("ap") == null);
    }

    void confirmTrackers(String trackers, Runnable meanwhile) throws Exception {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ap") != null);
        View v = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ap")).getView();
        ((TextView) v.findViewById(R.id.edTxtTracker)).setText(trackers);
        // Holding the lock while OK is pressed and the activity changes keeps the edit from
        // finishing first; the waits below check that it is still applied afterwards.
        app.getLock().lock();
        try {
            v.findViewById(R.id.btnTrackerOk).performClick();
            meanwhile.run();
        } finally {
            app.getLock().unlock();
        }
    }

    @Test
    public void removals() throws Exception {
        open();
        int[] items = {R.id.action_detail_remove_torrent, R.id.action_detail_delete_torrent_file, R.id.action_detail_delete_data_only,
                R.id.action_detail_delete_torrent_file_and_data};
        // k picks remove, delete torrent file, delete data, delete both; after removal the torrent
        // file survives for even k and the data for k below 2.
        for (int k = 0; k < 4; k++) {
            if (k > 0)
                add("set");
            menu(items[k]);
            waitFor(() -> engine() == null && app.removalQueue.keys.isEmpty() && app.currentScreen == 1);
            assertEquals(k % 2 == 0, new File(dir, "set.torrent").exists());
            assertEquals(k < 2, new File(dir, "set/a.bin").exists());
        }
    }

    @Test
    public void theListShowsTheTorrentAndItsToolbarActsOnTheCheckedOnes() throws Exception {
        open();
        main.onBackPressed();
        ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.torrent_progressbar_status).startsWith("Downloading 78"));
        assertEquals("set", text(list.getChildAt(0), R.id.torrent_name));
        // The pause action is absent until a row is checked.
        assertEquals(null, main.toolbar.getMenu().findItem(R.id.action_detail_torrent_pause));
        list.getChildAt(0).findViewById(R.id.chk_box).performClick();
        menu(R.id.action_detail_torrent_pause);
        waitFor(() -> engine().paused);
        menu(R.id.action_detail_torrent_play);
        waitFor(() -> !engine().paused);
        menu(R.id.action_detail_remove_torrent);
        waitFor(() -> engine() == null && list.getCount() == 0);
        // A plain remove leaves downloaded data on disk.
        assertTrue(new File(dir, "set/a.bin").exists());
    }

    @Test
    public void detailsSurviveTheActivityBeingRecreated() throws Exception {
        open();
        // A second activity, built over the running session, is the one that gets recreated.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        add("set");
        controller.recreate();
        main = controller.get();
        detail = main.detailFragment;
        waitFor(() -> status().startsWith("Downloading 78"));
        assertEquals("set", name());
    }

    @Test
    public void mainAndFilesTabs() throws Exception {
        open();
        View page = tab(0).getView();
        page.findViewById(R.id.chk_seq).performClick();
        waitFor(() -> engine().sequential);
        touch(page.findViewById(R.id.ratingBarTorrentPriority), 2);
        waitFor(() -> engine().priority == 2);

        ListView files = list(1, R.id.file_list);
        waitFor(() -> files.getChildCount() == 5);
        // Folders come before files at each level, so sub/ and its b.bin precede a.bin.
        String[] names = {"set/", "sub/", "b.bin", "a.bin", "c.txt"};
        for (int i = 0; i < 5; i++)
            assertEquals(names[i], text(files.getChildAt(i), R.id.file_name));
        assertEquals(457000, ((ProgressBar) files.getChildAt(2).findViewById(R.id.data_file_progressbar)).getProgress());
        touch(files.getChildAt(4).findViewById(R.id.ratingBarFilePriority), 6);
        // Touching the sixth star sets c.txt's priority to 6; the other two keep 4.
        waitFor(() -> Arrays.equals(engine().filePriorities, new int[]{4, 4, 6}));
        files.getChildAt(4).findViewById(R.id.chk_file).performClick(); // c.txt
        waitFor(() -> Arrays.equals(engine().filePriorities, new int[]{4, 4, 0}));
        files.getChildAt(1).findViewById(R.id.chk_file).performClick(); // sub/
        // With c.txt and b.bin unwanted, only a.bin remains, and it is complete, so the torrent
        // seeds.
        waitFor(() -> Arrays.equals(engine().filePriorities, new int[]{4, 0, 0}) && status().equals("Seeding 100%"));
        files.getChildAt(0).findViewById(R.id.chk_file).performClick(); // set/
        waitFor(() -> Arrays.equals(engine().filePriorities, new int[]{1, 1, 1}));
        files.getChildAt(3).findViewById(R.id.file_name).performClick(); // a.bin
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is handed out through a content URI with a read grant, not a file path.
        assertEquals("com.dravetor.ptorrent.pro.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/dl/set/a.bin"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void swipeOnTheStatsMovesBetweenTorrents() throws Exception {
        open("set", "two");
        View stats = detail.getView().findViewById(R.id.detail_torrent_stats_layout);
        // The finger moves from x 300 to 20, i.e. leftwards.
        swipe(stats, 300, 20); // to the left: the next torrent
        waitFor(() -> name().equals("two"));
        assertEquals(app.engine.snapshot("two").infoHash, text(tab(0).getView(), R.id.txtHash));
        // A further left swipe on the last torrent changes nothing, so the right swipe after it
        // returns to "set".
        swipe(stats, 300, 20); // "two" is the last
        swipe(stats, 20, 300);
        waitFor(() -> name().equals("set"));
        assertEquals(engine().infoHash, text(tab(0).getView(), R.id.txtHash));
    }

    public static class SwipeHost extends android.app.Activity implements SwipeListener.SwipeCallback {
        /**
         * Directions in the order onSwipe reported them.
         */
        List<Integer> seen = new ArrayList<>();

        public void onSwipe(int direction) { seen.add(direction); }
    }

    @Test
    public void aSwipeIsReportedTheWayTheFingerMoved() {
        SwipeHost host = new SwipeHost();
        SwipeListener listener = new SwipeListener(host, 50);
        // Each row is start x, start y, end x, end y; each move is 200 px along a single axis.
        for (float[] m : new float[][] {{100, 5, 300, 5}, {300, 5, 100, 5}, {5, 100, 5, 300}, {5, 300, 5, 100}}) {
            listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, m[0], m[1], 0));
            listener.onTouch(null, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, m[2], m[3], 0));
        }
        assertEquals(Arrays.asList(SwipeListener.Direction.RIGHT, SwipeListener.Direction.LEFT, SwipeListener.Direction.DOWN,
                SwipeListener.Direction.UP), host.seen);
    }

    String name() { return text(detail.getView(), R.id.detail_torrent_name); }

    static void swipe(View v, float from, float to) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 5, 0));
        // A negative target ends at the start x, so down and up form a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to < 0 ? from : to, 5, 0));
    }

    /** Taps a rating bar of 7 stars at the given star. */
    static void touch(View bar, int stars) {
        int left = bar.getPaddingLeft();
        // Aims at (stars - 0.2) sevenths of the inner width, e.g. stars 2 lands at 1.8/7, inside
        // the second star rather than on its edge.
        swipe(bar, left + (bar.getWidth() - left - bar.getPaddingRight()) * (stars - 0.2f) / 7, -1);
    }

    static int freePort() throws IOException {
        // Binds port 0, closes the socket and returns the number it got.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    /**
     * Each round advances the looper 100 ms and sleeps 50 ms; fails after 60 seconds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new TreeMap<>();
        // Reads alternating key and value arguments; keys must be Strings.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Bencode of Integer, String, byte[], List and (sorted) Map. */
    static byte[] benc(Object o) throws IOException {
        // Integer 5 gives "i5e", a String is written as its UTF-8 bytes, "spam" as "4:spam", a
        // List as l...e, a Map as d key value ... e in iteration order; other types give no bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (o instanceof Integer) out.write(("i" + o + "e").getBytes());
        if (o instanceof String) o = ((String) o).getBytes(StandardCharsets.UTF_8);
        if (o instanceof byte[]) out.write((((byte[]) o).length + ":").getBytes());
        if (o instanceof byte[]) out.write((byte[]) o);
        if (o instanceof List || o instanceof Map) out.write(o instanceof List ? 'l' : 'd');
        if (o instanceof List) for (Object x : (List<?>) o) out.write(benc(x));
        if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { out.write(benc(e.getKey())); out.write(benc(e.getValue())); }
        if (o instanceof List || o instanceof Map) out.write('e');
        return out.toByteArray();
    }
}
