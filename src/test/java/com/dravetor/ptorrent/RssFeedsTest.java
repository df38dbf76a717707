/*
 * Drives MainActivity's RSS feed screens under Robolectric against an HttpServer on a loopback
 * port, covering adding, editing, refreshing and deleting feeds, listing and starting items,
 * auto-download and error display. Every path starting with /feed returns an RSS 2.0 channel
 * titled "Loop " plus the path, holding a magnet item, an item with a .torrent enclosure and the
 * current `extra`. /beta.torrent returns a small single-file torrent, and any other path gets 404.
 * Tests change `extra` between refreshes to add an item, while idle() and await() let services,
 * the main looper and worker threads make progress. row(), text() and feedPos() read rows by
 * asking the list adapters for fresh views.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.*;

import com.dravetor.ptorrent.engine.TorrentSnapshot;
import com.dravetor.ptorrent.pro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The RSS screens, driven through MainActivity against a feed served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedsTest {
    HttpServer server;
    String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread assigns it;
     * whatever it holds is appended to every feed response.
     */
    volatile String extra = "";
    MainActivity activity;
    PTorrentApplication app;

    /**
     * Builds an RSS item whose magnet link repeats the hash character 40 times as the btih value,
     * e.g. '3' gives forty 3s, and names it with dn; the ampersand is written as &amp; so the XML
     * stays valid.
     */
    static String item(char hash, String name) {
        return "<item><title>" + name + "</title><link>magnet:?xt=urn:btih:" + String.valueOf(hash).repeat(40) + "&amp;dn=" + name + "</link></item>";
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Chooses the body by path: a feed for /feed*, a bencoded torrent named beta.txt for
            // /beta.torrent, otherwise null, which becomes a 404.
            byte[] body = path.startsWith("/feed") ? ("<rss version=\"2.0\"><channel><title>Loop " + path + "</title><link>http://x/</link>"
                    + "<description>d</description>" + item('1', "alpha") + "<item><title>beta</title><link>http://x/beta</link><enclosure url=\""
                    + base + "/beta.torrent\" length=\"4321\" type=\"application/x-bittorrent\"/></item>" + extra + "</channel></rss>").getBytes()
                    : path.equals("/beta.torrent") ? ("d4:infod6:lengthi5e4:name8:beta.txt12:piece lengthi16384e6:pieces20:"
                    + "\0".repeat(20) + "ee").getBytes() : null;
            // A length of -1 sends no body; the 404 is what aFailingFeedShowsItsErrorInItsRow
            // expects to see in the feed's row.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The handler reads base only when a request arrives, so setting it after start() still
        // gives the enclosure URL the right port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = (PTorrentApplication) RuntimeEnvironment.getApplication();
        // Preferences are committed before the activity is built so they are already in place when
        // it starts; downloads go to files/dl.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_", true).putBoolean("changelog_176", true)
                .putString("pref_key_default_save_dir", new File(app.getFilesDir(), "dl").getPath()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for app.ready before using the drawer.
        await(() -> app.ready);
        ((ListView) activity.findViewById(R.id.listview_drawer_fragment)).performItemClick(null, 1, 1); // drawer: RSS feeds
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        app.stopSession();
    }

    void idle() throws InterruptedException {
        // Robolectric only records started services; each queued intent is replayed into a fresh
        // MyService so its work actually begins.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService(MyService.class, i).create().startCommand(0, 1);
        // Advances the paused main looper by 250 ms to run posted and delayed tasks, then sleeps
        // briefly so worker threads can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Thread.sleep(20);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds, idling between checks, and fails with "timed out" otherwise.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); idle())
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    void action(int id) throws InterruptedException {
        idle();
        // Asserting visibility first makes a wrong menu state fail here rather than invoking a
        // hidden action.
        assertTrue(activity.toolbar.getMenu().findItem(id).isVisible());
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Fills in and confirms the add or edit dialog; returns its button's label. */
    String dialog(String tag, String url, boolean auto) throws InterruptedException {
        // The dialog appears asynchronously, so this waits for its tag and idles once more so its
        // view exists.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        idle();
        View v = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        ((EditText) v.findViewById(R.id.edTxtRssFeedUrl)).setText(url);
        ((CheckBox) v.findViewById(R.id.download_automatically)).setChecked(auto);
        Button ok = (Button) v.findViewById(R.id.dialogBtnAddOrUpdate);
        // The label is read before the click because it tells which mode the dialog was in ("Add"
        // or "Update").
        String label = ok.getText().toString();
        ok.performClick();
        idle();
        return label;
    }

    void addFeed(String url, boolean auto) throws InterruptedException {
        action(R.id.action_add_feed);
        assertEquals("Add", dialog("sy", url, auto));
        // The feed counts as added once its row shows a non-empty update text.
        await(() -> text(url, R.id.txtRssFeedUpdate).length() > 0);
    }

    View row(int listId, int pos) {
        ListView l = (ListView) activity.findViewById(listId);
        // Returns null for a negative position, a missing list or a position past the end, so
        // feedPos stops there and text() yields "".
        return pos < 0 || l == null || pos >= l.getAdapter().getCount() ? null : l.getAdapter().getView(pos, null, l);
    }

    String text(View row, int textId) {
        return row == null ? "" : ((TextView) row.findViewById(textId)).getText().toString();
    }

    int feedPos(String url) {
        // Linear scan over adapter rows; -1 when no row carries the URL.
        for (int i = 0; row(R.id.rss_feed_list, i) != null; i++)
            if (text(row(R.id.rss_feed_list, i), R.id.txtRssFeedUrl).equals(url))
                return i;
        return -1;
    }

    String text(String url, int textId) {
        return text(row(R.id.rss_feed_list, feedPos(url)), textId);
    }

    void check(int listId, int pos, int boxId) throws InterruptedException {
        row(listId, pos).findViewById(boxId).performClick(); // the row's checkbox
        idle();
    }

    String torrents() {
        // A TreeSet sorts the names so the string is independent of engine order, e.g. "[alpha,
        // beta.txt]".
        Set<String> names = new TreeSet<>();
        for (TorrentSnapshot s : app.engine.snapshot(false))
            names.add(s.name);
        return names.toString();
    }

    @Test
    public void addEditUpdateDelete() throws Exception {
        // feed2.xml also matches the /feed route, so its title becomes "Loop /feed2.xml".
        String url = base + "/feed.xml", other = base + "/feed2.xml";
        addFeed(url, false);
        assertEquals("Loop /feed.xml", text(url, R.id.txtRssFeedTitle));
        check(R.id.rss_feed_list, feedPos(url), R.id.chkboxRSSFeedMain);
        action(R.id.action_edit_feed);
        assertEquals("Update", dialog("oe", other, false)); // RssDialogMode.UPDATE
        await(() -> text(other, R.id.txtRssFeedTitle).equals("Loop /feed2.xml"));
        // The edit replaced the first URL instead of adding a second feed.
        assertEquals(-1, feedPos(url));
        // Set before the refresh so the next fetch carries a third item.
        extra = item('3', "gamma");
        check(R.id.rss_feed_list, feedPos(other), R.id.chkboxRSSFeedMain);
        action(R.id.action_update_feeds);
        // Three items: alpha, beta and gamma.
        await(() -> app.getFeedItems(other).itemCount == 3);
        action(R.id.action_delete_feeds);
        await(() -> feedPos(other) < 0);
        assertTrue(activity.toolbar.getMenu().findItem(R.id.action_add_feed).isVisible());
        assertEquals("nothing auto-downloaded", "[]", torrents());
    }

    @Test
    public void leavingTheFeedsWhileTheFeedToEditIsReadIsHarmless() throws Exception {
        String url = base + "/feed.xml";
        addFeed(url, false);
        check(R.id.rss_feed_list, feedPos(url), R.id.chkboxRSSFeedMain);
        // A Vector because the handler adds from whichever thread crashes.
        List<Throwable> crashes = new Vector<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on other threads so they fail the test instead of vanishing.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Snapshot of existing threads, so the ones started by the edit action can be told apart
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        app.getSessionLock().lock(); // the query waits
        try {
            action(R.id.action_edit_feed);
            ((ListView) activity.findViewById(R.id.listview_drawer_fragment)).performItemClick(null, 0, 0); // drawer: torrents
            idle();
        } finally {
            app.getSessionLock().unlock();
        }
        try {
            // Joins each new thread whose class name starts with RssFeedListFragment's name, so
            // any late crash is recorded before the asserts.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.getClass().getName().startsWith(RssFeedListFragment.class.getName()))
                    t.join(10000);
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals("[]", crashes.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("oe"));
    }

    @Test
    public void itemsAreListedAndCheckedOnesStart() throws Exception {
        addFeed(base + "/feed.xml", false);
        ((ListView) activity.findViewById(R.id.rss_feed_list)).performItemClick(null, 0, 0); // MainActivity.onFeedClick
        await(() -> row(R.id.rss_feed_items_list, 1) != null);
        assertTrue(text(row(R.id.rss_feed_items_list, 1), R.id.txtRssFeedsListTitle).endsWith("beta"));
        check(R.id.rss_feed_items_list, 0, R.id.chkboxRSSFeedList);
        check(R.id.rss_feed_items_list, 1, R.id.chkboxRSSFeedList);
        action(R.id.action_start_rss_feed_items);
        // alpha comes from the magnet's dn, beta.txt from the enclosure torrent's info name.
        await(() -> torrents().equals("[alpha, beta.txt]"));
    }

    @Test
    public void autoDownloadAddsNewItemsOnly() throws Exception {
        String url = base + "/feed.xml";
        // With auto-download on, both existing items start as soon as the feed is added.
        addFeed(url, true);
        await(() -> torrents().equals("[alpha, beta.txt]"));
        app.engine.remove("alpha", true, false); // handed out already: must not come back
        extra = item('3', "gamma");
        check(R.id.rss_feed_list, feedPos(url), R.id.chkboxRSSFeedMain);
        action(R.id.action_update_feeds);
        await(() -> torrents().contains("gamma"));
        // alpha stays removed after the refresh and only the new gamma is added.
        assertEquals("[beta.txt, gamma]", torrents());
    }

    @Test
    public void aFailingFeedShowsItsErrorInItsRow() throws Exception {
        addFeed(base + "/missing.xml", false);
        assertTrue(text(base + "/missing.xml", R.id.txtFeedErrorMessage).contains("404"));
    }
}
