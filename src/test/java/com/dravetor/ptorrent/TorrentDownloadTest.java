/*
 * Drives the app end to end. share() writes three seeded random files and builds a .torrent for
 * their folder with app.createTorrent. It whitelists the torrent's info hash for an opentracker
 * process on a free loopback port and starts a second TorrentEngine that seeds from the same
 * folder. open() starts MainActivity with an ACTION_VIEW intent for the .torrent or magnet URI,
 * and the tests then click through the dialogs found by their fragment tags. waitFor polls
 * app.frontStatus for completion, and stop() shuts the session, seeder and tracker after each
 * test. The space test skips share() and writes a bencoded torrent larger than the free space
 * instead.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetor.ptorrent.engine.TorrentEngine;
import com.dravetor.ptorrent.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * A .torrent and a magnet link added through their dialogs download from a
 * seeder on loopback, announced to a real tracker (Debian's opentracker).
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentDownloadTest {

    /**
     * Started by share(); it stays null in the space test, so stop() checks it before destroying
     * it.
     */
    Process tracker;

    PTorrentApplication app = (PTorrentApplication) RuntimeEnvironment.getApplication();
    /**
     * down is stored by open() as the default save directory, and the tests read the downloaded
     * files back from down/share.
     */
    File root = new File(app.getCacheDir(), "t"), down = new File(root, "down");
    TorrentEngine seeder;
    /**
     * Holds the contents of f0.bin, f1.bin and f2.bin so the downloaded copies can be compared
     * byte for byte.
     */
    byte[][] data = new byte[3][];

    @After
    public void stop() {
        app.stopSession();
        if (seeder != null)
            seeder.stop();
        if (tracker != null)
            tracker.destroy();
    }

    /**
     * Makes three files, a .torrent of their folder announcing to an opentracker on loopback (which
     * serves only the torrents on its whitelist), and a seeder for it.
     */
    File share() throws Exception {
        File seed = new File(root, "seed"), dir = new File(seed, "share"), torrent = new File(root, "share.torrent");
        int port;
        // Binding port 0 lets the system pick a free port. The socket closes at once so
        // opentracker can bind the same number for both TCP (-p) and UDP (-P).
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Run as root, opentracker drops to an unprivileged user: its whitelist must be readable.
        File whitelist = new File(System.getProperty("java.io.tmpdir"), "opentracker-" + port + ".whitelist");
        whitelist.deleteOnExit();
        String announce = "http://127.0.0.1:" + port + "/announce";
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            // Sizes shrink by 100000 per file: 301234, 201234 and 101234 bytes. Random(i), seeded
            // with the index, gives the same contents on every run.
            data[i] = new byte[100000 * (3 - i) + 1234];
            new Random(i).nextBytes(data[i]);
            Files.write(new File(dir, "f" + i + ".bin").toPath(), data[i]);
        }
        assertEquals(0, app.createTorrent(dir.getPath(), new String[] {announce}, 1, new String[0], 0, "three files", torrent.getPath()));
        // The whitelist holds one line, the new torrent's info hash.
        Files.write(whitelist.toPath(), (com.dravetor.ptorrent.engine.TorrentMeta.parse(torrent).infoHash + "\n").getBytes(StandardCharsets.US_ASCII));
        // setReadable(true, false) grants read access to everyone, not only the owner.
        whitelist.setReadable(true, false);
        tracker = new ProcessBuilder("opentracker", "-i", "127.0.0.1", "-p", "" + port, "-P", "" + port, "-w", whitelist.getAbsolutePath())
                .inheritIO().start();
        // No readiness check is made; the 300 ms pause gives opentracker time to start listening
        // before the seeder announces.
        Thread.sleep(300);
        seeder = new TorrentEngine(new File(root, "seed.state"));
        seeder.start();
        // The seeder's save path is the seed folder, whose share subfolder already holds the
        // complete files the torrent was made from.
        seeder.addTorrent(torrent.getPath(), seed.getPath(), false, 3, null);
        return torrent;
    }

    MainActivity open(Uri uri) throws Exception {
        down.mkdirs();
        // commit() writes synchronously, so the default save directory and both flags are in place
        // before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_", true).putBoolean("changelog_176", true)
                .putString(app.getString(R.string.pref_key_default_save_dir), down.getPath()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Launch.run(app, 1000);
        return activity;
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Runs up to 600 rounds of Launch.run(app, 100). The final assert evaluates done once more
        // and fails with "timed out" if it is still false.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            Launch.run(app, 100);
        assertTrue("timed out", done.getAsBoolean());
    }

    boolean complete() {
        // The tests count a download as done when exactly one torrent is listed and its progress
        // value has reached 1000000.
        return app.frontStatus.count == 1 && app.frontStatus.progress[0] == 1000000;
    }

    @Test
    public void downloadsTheCheckedFilesAndRestoresThemAfterARestart() throws Exception {
        MainActivity activity = open(Uri.fromFile(share()));
        DialogFragment add = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("op");
        assertEquals(down.getPath(), ((TextView) add.getView().findViewById(R.id.textTorrentSaveDirectoryPath)).getText().toString());
        add.getView().findViewById(R.id.dialogButtonSelectFiles).performClick();
        Launch.run(app, 200);
        DialogFragment select = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sn");
        ListView list = (ListView) select.getView().findViewById(R.id.MXMNode_list);
        // After a click on row 0 and then on the checkbox in row 1, the test expects f1.bin to be
        // the unchecked file. The dialog should show "2 out of 3" and the saved priorities should
        // be {1, 0, 1}.
        list.performItemClick(null, 0, 0);
        list.getAdapter().getView(1, null, list).findViewById(R.id.file_chk).performClick();
        select.getView().findViewById(R.id.dialogButtonOK).performClick();
        waitFor(() -> add.getView().findViewById(R.id.dialogButtonDownload).isEnabled());
        assertEquals("2 out of 3", ((TextView) add.getView().findViewById(R.id.textTorrentFileNo)).getText().toString());
        add.getView().findViewById(R.id.dialogButtonDownload).performClick();
        waitFor(this::complete);

        assertEquals("share", app.frontStatus.names[0]);
        assertArrayEquals(data[0], Files.readAllBytes(new File(down, "share/f0.bin").toPath()));
        assertArrayEquals(data[2], Files.readAllBytes(new File(down, "share/f2.bin").toPath()));
        assertFalse(new File(down, "share/f1.bin").exists());

        // The session is stopped and MyService is created anew. The torrent must then come back
        // complete, with its save path and file priorities, from saved state.
        app.stopSession();
        Robolectric.buildService(MyService.class).create();
        Launch.run(app, 1500);
        assertTrue(complete());
        app.refreshTorrent("share", app.spareData);
        assertEquals(down.getPath(), app.spareData.savePath);
        assertArrayEquals(new int[] {1, 0, 1}, app.spareData.filePriorities);
    }

    @Test
    public void downloadsAMagnetLinkThroughTheMagnetDialog() throws Exception {
        share();
        // The magnet URI comes from the seeder, so it names the whitelisted info hash. Because no
        // file is deselected in dialog "kn", all three files must arrive.
        MainActivity activity = open(Uri.parse(seeder.magnetUri("share")));
        DialogFragment magnet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("kn");
        assertNotNull(magnet);
        magnet.getView().findViewById(R.id.dialogButtonDownload).performClick();
        waitFor(this::complete);
        for (int i = 0; i < 3; i++)
            assertArrayEquals(data[i], Files.readAllBytes(new File(down, "share/f" + i + ".bin").toPath()));
    }

    @Test
    public void spaceCheckRefusesAFolderThatLacksRoom() throws Exception {
        down.mkdirs();
        // size is the usable space plus 1 GiB. piece is twice the highest power of two in size /
        // 1000, so it exceeds size / 1000 and there are at most 1000 pieces. For example, with 10
        // GiB free: size 11811160064, size / 1000 = 11811160, piece = 2 * 8388608 = 16777216, and
        // 704 pieces.
        long size = down.getUsableSpace() + (1L << 30), piece = Long.highestOneBit(size / 1000) * 2;
        int pieces = (int) ((size + piece - 1) / piece);
        File torrent = new File(root, "huge.torrent");
        // The keys appear in sorted order, as bencoding requires, and pieces is a byte string of
        // 20 bytes per piece.
        String info = "d6:lengthi" + size + "e4:name4:huge12:piece lengthi" + piece + "e6:pieces" + 20 * pieces + ":";
        // The piece hashes are all NUL characters. ISO-8859-1 maps each char to one byte, so the
        // declared length 20 * pieces matches the bytes written.
        Files.write(torrent.toPath(), (info + new String(new char[20 * pieces]) + "ee").getBytes(StandardCharsets.ISO_8859_1));
        // The dictionary just written is read back and wrapped under the key info of an outer
        // dictionary.
        Files.write(torrent.toPath(), ("d4:info" + new String(Files.readAllBytes(torrent.toPath()), StandardCharsets.ISO_8859_1) + "e")
                .getBytes(StandardCharsets.ISO_8859_1));
        MainActivity activity = open(Uri.fromFile(torrent));
        DialogFragment add = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("op");
        TextView sizeText = (TextView) add.getView().findViewById(R.id.textTorrentSize);
        waitFor(() -> sizeText.getCurrentTextColor() == Color.RED);
        assertTrue(sizeText.getText().toString().contains(app.getString(R.string.error_space)));
        assertFalse(add.getView().findViewById(R.id.dialogButtonDownload).isEnabled());
    }
}
