package com.dravetor.ptorrent.filetasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A rename keeps the old mtime; the copy-then-delete path writes new files. */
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
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    void assertMoved(File from, File to, String text, boolean renamed) throws Exception {
        assertFalse(from.exists());
        assertEquals(text, new String(Files.readAllBytes(to.toPath())));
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
        assertTrue(old.exists());
    }
}
