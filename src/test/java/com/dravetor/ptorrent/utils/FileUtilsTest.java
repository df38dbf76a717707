/*
 * Checks that isDirectoryWritable returns true for a writable folder and, once its probe is
 * deleted, leaves only the file already there. It must return false for a missing folder and for a
 * regular file.
 */
package com.dravetor.ptorrent.utils;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    Context ctx = RuntimeEnvironment.getApplication();
    File root = new File(ctx.getCacheDir(), "fu");

    @Test
    public void writableProbeLeavesNothingBehind() throws Exception {
        root.mkdirs();
        File taken = new File(root, "ptorrent_dummy_file1");
        // The name ptorrent_dummy_file1 is taken before the probe runs.
        assertTrue(taken.createNewFile());
        assertTrue(FileUtils.isDirectoryWritable(root, ctx));
        // the probe (dummy_file2, as 1 is taken) is deleted in the background
        for (int i = 0; i < 100 && root.list().length > 1; i++) Thread.sleep(20);
        assertEquals("[ptorrent_dummy_file1]", Arrays.toString(root.list()));
        assertFalse(FileUtils.isDirectoryWritable(new File(root, "missing"), ctx));
        assertFalse(FileUtils.isDirectoryWritable(taken, ctx));
    }
}
