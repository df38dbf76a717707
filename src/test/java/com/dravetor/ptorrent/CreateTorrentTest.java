/*
 * Drives torrent creation under Robolectric. start sets the default save folder and brings up
 * MainActivity and its service. open shows the dialog and fills in its source through a real
 * FileBrowserActivity. Each test then presses Create and polls with waitFor. The first test
 * decodes the written file with the small bencode reader at the bottom and checks every field and
 * piece hash; the others cancel a long creation or finish one while the activity is stopped.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.*;

import com.dravetor.ptorrent.base.RetainedHandlerFragment;
import com.dravetor.ptorrent.engine.TorrentSnapshot;
import com.dravetor.ptorrent.pro.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The create-torrent dialog, its source picked in the file browser, cancel and seeding. */
@RunWith(RobolectricTestRunner.class)
public class CreateTorrentTest {

    PTorrentApplication app = (PTorrentApplication) RuntimeEnvironment.getApplication();
    File dir = new File(app.getCacheDir(), "out");
    org.robolectric.android.controller.ActivityController<MainActivity> controller;

    @After
    public void stop() { app.stopSession(); }

    /** Opens the dialog from MainActivity (message 14) and picks data through the browser ("ap", request 10). */
    DialogFragment open(MainActivity main, String data) {
        RetainedHandlerFragment db = (RetainedHandlerFragment) main.getSupportFragmentManager().findFragmentByTag("db");
        // Message 14 to the retained handler opens the dialog tagged ku; it is queued, so the
        // looper must idle before the lookup.
        db.dialogHandler.sendMessage(db.dialogHandler.obtainMessage(14));
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ku");
        dialog.getView().findViewById(R.id.dialogButtonSelect).performClick();
        // The select button starts the browser for a result. The browser is built here from that
        // intent, the named folder is tapped and confirmed, and its result intent is fed back to
        // MainActivity.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick.intent).setup().get();
        ListView list = browser.findViewById(R.id.folder_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(data + "/"))
                list.performItemClick(null, i, i);
        browser.findViewById(R.id.btn_select).performClick();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        idle();
        return dialog;
    }

    MainActivity start() throws Exception {
        dir.mkdirs();
        // The default save folder is dir, which is why the created file is expected at
        // dir/data.torrent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_", true).putBoolean("changelog_176", true)
                .putString(app.getString(R.string.pref_key_default_save_dir), dir.getPath()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Robolectric records the service MainActivity asks to start without running it, so it is
        // created here by hand.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MyService.class, service).create();
        idle();
        return main;
    }

    @Test
    public void createsTorrentFromFolderAndSeedsIt() throws Exception {
        MainActivity main = start();
        byte[] a = new byte[70000], b = new byte[12345];
        new Random(1).nextBytes(a);
        new Random(2).nextBytes(b);
        new File(dir, "data/sub").mkdirs();
        Files.write(new File(dir, "data/sub/b.bin").toPath(), b);
        Files.write(new File(dir, "data/a.bin").toPath(), a);
        View v = open(main, "data").getView();
        ((TextView) v.findViewById(R.id.edTxtTracker)).setText("http://127.0.0.1:1/announce\n\nudp://127.0.0.1:2");
        ((TextView) v.findViewById(R.id.edTxtWebSeeds)).setText("http://127.0.0.1:3/files/\n");
        ((TextView) v.findViewById(R.id.edTxtComment)).setText("made by a test");
        v.findViewById(R.id.checkboxStartSeeding).performClick();
        v.findViewById(R.id.dialogButtonCreate).performClick();
        File out = new File(dir, "data.torrent");
        waitFor(() -> app.getString(R.string.torrent_created, out.getPath()).equals(ShadowToast.getTextOfLatestToast()));

        Map<?, ?> t = (Map<?, ?>) decode(ByteBuffer.wrap(Files.readAllBytes(out.toPath())));
        assertEquals("[[http://127.0.0.1:1/announce], [udp://127.0.0.1:2]]", str(t.get("announce-list")));
        assertEquals("[http://127.0.0.1:3/files/]", str(t.get("url-list")));
        assertEquals("made by a test", str(t.get("comment")));
        Map<?, ?> info = (Map<?, ?>) t.get("info");
        // a.bin is listed first, and the nested file's path is split into its parts, sub then
        // b.bin.
        assertEquals("[{length=70000, path=[a.bin]}, {length=12345, path=[sub, b.bin]}]", str(info.get("files")));
        byte[] all = new byte[a.length + b.length], pieces = (byte[]) info.get("pieces");
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        // n rounds up: with a piece length of 16384, the 82345 bytes would need 6 pieces, the last
        // holding 425 bytes.
        int len = ((Long) info.get("piece length")).intValue(), n = (all.length + len - 1) / len;
        assertEquals(20 * n, pieces.length);
        // Pieces run across file boundaries, so each hash covers a slice of a followed by b, with
        // the last slice cut short by Math.min.
        for (int i = 0; i < n; i++)
            assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(all, i * len, Math.min(all.length, (i + 1) * len))),
                    Arrays.copyOfRange(pieces, 20 * i, 20 * i + 20));

        // With Start seeding ticked, the torrent is expected in the engine with all 82345 bytes
        // already present.
        waitFor(() -> {
            for (TorrentSnapshot s : app.engine.snapshot(false))
                if (s.name.equals("data") && s.totalSize == all.length && s.haveBytes == all.length) return true;
            return false;
        });
    }

    @Test
    public void cancelStopsCreation() throws Exception {
        MainActivity main = start();
        new File(dir, "big").mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big/zeros"), "rw")) {
            // setLength gives a file of 2^30 bytes, large enough that hashing is still running
            // when the progress dialog is cancelled.
            f.setLength(1L << 30);
        }
        open(main, "big").getView().findViewById(R.id.dialogButtonCreate).performClick();
        waitFor(() -> app.creationPiecesDone() > 0);
        ShadowDialog.getLatestDialog().cancel(); // the progress dialog
        waitFor(() -> app.getString(R.string.creating_torrent_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        // Waits until the lock is free, so the creation work has let go of it before its counters
        // are read.
        waitFor(() -> { if (!app.getLock().tryLock()) return false; app.getLock().unlock(); return true; });
        assertTrue(app.creationPiecesDone() < app.creationPieceCount());
        assertFalse(new File(dir, "big.torrent").exists());
    }

    @Test
    public void creationThatEndsWhileTheAppIsAwayClosesTheDialog() throws Exception {
        MainActivity main = start();
        new File(dir, "small").mkdirs();
        Files.write(new File(dir, "small/a.bin").toPath(), new byte[5000]);
        DialogFragment dialog = open(main, "small");
        // Creation cannot finish before the unlock, so its result arrives only after the activity
        // is paused, has saved its state and is stopped.
        app.getLock().lock(); // the engine is busy until the app has gone to the background
        try {
            dialog.getView().findViewById(R.id.dialogButtonCreate).performClick();
            controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        } finally {
            app.getLock().unlock();
        }
        // The ku dialog must still go away once that late result arrives.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ku") == null);
        assertTrue(new File(dir, "small.torrent").exists());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Polls for up to 60 s and idles the main looper between tries so that posted work such as
     * toasts runs; past the deadline the test fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** Bencode strings come back as byte[], shown as text by str(). */
    static Object decode(ByteBuffer in) {
        // Peeks without moving: integers, lists and dictionaries start with a letter, strings with
        // their length digits.
        char c = (char) in.get(in.position());
        if (c == 'i' || c == 'l' || c == 'd') in.get();
        if (c == 'i') return Long.parseLong(until(in, 'e'));
        if (c == 'l' || c == 'd') {
            List<Object> items = new ArrayList<>();
            while (in.get(in.position()) != 'e') items.add(decode(in));
            in.get();
            if (c == 'l') return items;
            Map<String, Object> map = new TreeMap<>();
            // A dictionary is read as a flat list of alternating keys and values; keys become
            // text, and a TreeMap sorts them.
            for (int i = 0; i < items.size(); i += 2) map.put(str(items.get(i)), items.get(i + 1));
            return map;
        }
        // A string such as 4:spam reads 4 up to the colon, then exactly 4 raw bytes.
        byte[] s = new byte[Integer.parseInt(until(in, ':'))];
        in.get(s);
        return s;
    }

    static String until(ByteBuffer in, char end) {
        StringBuilder sb = new StringBuilder();
        for (char c; (c = (char) in.get()) != end; ) sb.append(c);
        return sb.toString();
    }

    static String str(Object o) {
        if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
        if (o instanceof List) { List<String> l = new ArrayList<>(); for (Object x : (List<?>) o) l.add(str(x)); return l.toString(); }
        // TreeMap gives a fixed key order, so expected strings can be written literally; numbers
        // fall through to String.valueOf.
        if (o instanceof Map) { Map<Object, String> m = new TreeMap<>(); ((Map<?, ?>) o).forEach((k, x) -> m.put(k, str(x))); return m.toString(); }
        return String.valueOf(o);
    }
}
