/*
 * Tests MoveFilesTask and CopyFilesTask on real files in the app's cache folder. file() stamps
 * each source with the fixed time OLD, so assertMoved can tell a rename, which keeps that time,
 * from a copy, which does not. await() idles the main looper until a task reports FINISHED. Two
 * tests drive CopyFilesTask: one through ProgressDialogFragment with a missing source, and one
 * cancelled mid-copy and checked through /proc/self/fd.
 */
package com.dravetor.ptorrent.filetasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A rename keeps the old mtime; the copy-then-delete path writes new files. Copies report to their progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class MoveFilesTaskTest {

    static final long OLD = 1_000_000_000_000L;
    Context ctx = RuntimeEnvironment.getApplication();
    File src = new File(ctx.getCacheDir(), "src"), dest = new File(ctx.getCacheDir(), "dest");

    File file(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        f.setLastModified(OLD);
        return f;
    }

    void move(File... sources) throws Exception {
        dest.mkdirs();
        MoveFilesTask task = new MoveFilesTask(ctx, sources, dest);
        task.execute();
        await(task);
        assertEquals(0, task.get());
    }

    /**
     * An AsyncTask turns FINISHED only once its result is delivered on the main thread, so the
     * main looper is idled each round. After 500 rounds of about 10 ms the assert fails.
     */
    static void await(AsyncTask<?, ?, ?> task) throws Exception {
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    void assertMoved(File from, File to, String text, boolean renamed) throws Exception {
        assertFalse(from.exists());
        assertEquals(text, new String(Files.readAllBytes(to.toPath())));
        // renamed must be true exactly when the destination still carries OLD.
        assertEquals(renamed, to.lastModified() == OLD);
    }

    @Test
    public void renamesFileAndFolder() throws Exception {
        File f = file(new File(src, "f.bin"), "file"), g = file(new File(src, "dir/sub/g.txt"), "deep");
        move(f, new File(src, "dir"));
        assertMoved(f, new File(dest, "f.bin"), "file", true);
        assertMoved(g, new File(dest, "dir/sub/g.txt"), "deep", true);
        assertFalse(new File(src, "dir").exists());
    }

    @Test
    public void copiesThenDeletesFolderWhenRenameFails() throws Exception {
        File g = file(new File(src, "dir/sub/g.txt"), "deep");
        // a non-empty folder of the same name makes the rename fail, so the folders are merged
        File old = file(new File(dest, "dir/old.txt"), "old");
        move(new File(src, "dir"));
        assertMoved(g, new File(dest, "dir/sub/g.txt"), "deep", false);
        assertFalse(new File(src, "dir").exists());
        // The merge keeps files that were already in the destination folder.
        assertTrue(old.exists());
    }

    @Test
    public void movesASingleFileIntoAFolderBesideIt() throws Exception {
        File f = file(new File(src, "f.bin"), "file");
        // dest now lies inside src, so the file moves into a sibling folder; move() creates it.
        dest = new File(src, "dir");
        move(f);
        assertMoved(f, new File(dest, "f.bin"), "file", true);
    }

    /**
     * An empty activity that is also a ProgressListener, used as the copy task's context while the
     * progress dialog is shown.
     */
    public static class Host extends FragmentActivity implements ProgressListener {
    }

    @Test
    public void theProgressDialogFollowsACopyAndClosesWithItsResult() throws Exception {
        File f = file(new File(src, "f.bin"), "file");
        dest.mkdirs();
        FragmentActivity host = Robolectric.buildActivity(Host.class).setup().get();
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        // The first source does not exist. The test expects a result of -1, yet f.bin is still
        // copied and the dialog ends showing its name at 100.
        CopyFilesTask task = new CopyFilesTask(host, new File[] {new File(src, "missing"), f}, dest);
        dialog.task = task;
        dialog.show(host.getSupportFragmentManager(), "progress");
        await(task);
        assertEquals("a missing source fails the task", -1, task.get());
        assertEquals("file", new String(Files.readAllBytes(new File(dest, "f.bin").toPath())));
        assertEquals("f.bin", dialog.nameText.getText().toString());
        assertEquals(100, dialog.progressBar.getProgress());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("progress"));
    }

    @Test
    public void cancellingACopyClosesBothFiles() throws Exception {
        File big = new File(src, "big.bin"), copy = new File(dest, "big.bin");
        src.mkdirs();
        dest.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength gives a 64 MiB (67108864-byte) file without writing its bytes one by one.
            f.setLength(64 << 20);
        }
        CopyFilesTask task = new CopyFilesTask(ctx, new File[] {big}, dest);
        task.execute();
        // Waits up to 5000 rounds of 1 ms until the copy has bytes, so the cancel lands mid-copy.
        for (int i = 0; i < 5000 && copy.length() == 0; i++)
            Thread.sleep(1);
        // cancel(false) does not interrupt the worker thread, so the copy loop must notice the
        // cancellation itself.
        task.cancel(false);
        await(task);
        assertTrue("cancelled mid-copy", copy.length() < big.length());
        // Each entry in /proc/self/fd is a symbolic link to what that descriptor has open, so
        // neither path may appear once the task is done. This check works only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = "";
            try {
                // A descriptor closed between listing and reading throws, which leaves target
                // empty and passes.
                target = Files.readSymbolicLink(fd.toPath()).toString();
            } catch (Exception closedMeanwhile) {
            }
            assertFalse(target, target.equals(big.getCanonicalPath()) || target.equals(copy.getCanonicalPath()));
        }
    }
}
