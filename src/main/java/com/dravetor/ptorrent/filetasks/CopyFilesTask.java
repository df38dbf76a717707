/*
 * Copies each source into the destination directory on the AsyncTask worker thread, recursing
 * through subdirectories. Progress goes out through the currentName and progress fields it shares
 * with FileOpTask, followed by publishProgress. Each step returns 0 on success or -1 on failure,
 * and the task result is the combined code.
 */
package com.dravetor.ptorrent.filetasks;

import android.content.Context;

import com.dravetor.ptorrent.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Background task to copy files, directories recursively.
 */

class CopyFilesTask extends FileOpTask {



    public CopyFilesTask(Context context, File[] sources, File destDir) {
        super(context, sources, destDir);
    }



    /**
     * Runs on the worker thread and returns the Integer from copyAllFiles as the task result.
     */
    @Override
    protected Object doInBackground(Void... params) {

        return copyAllFiles();
    }

    /**
     * A failed source does not stop the loop; only cancellation does. The result is 0 only if
     * every source attempted copied without error.
     */
    protected Integer copyAllFiles() {

        int result = 0;
        for (File source : sources) {
            // A failed source makes the whole task answer -1.
            if (copyTo(source, this.destination) != 0)
                result = -1;

            // Checked after each whole source, so cancellation between files skips the remaining
            // sources.
            if (isCancelled()) {
                break;
            }
        }

        return result;
    }


    /**
     * A directory copy stops at the first child that fails, leaving the children already copied in
     * place.
     */
    protected final int copyTo(final File source, final File destParentDir) {

        // error if src is null or destination is null
        if (source == null || destParentDir == null)
            return -1;

        // if this source is a file, copy it
        if (source.isFile() && destParentDir.isDirectory()) {

            // A new file resets progress to 0 and publishes its name before any bytes move.
            currentName = source.getName();
            progress = 0;
            publishProgress();

            return copyFile(source, new File(destParentDir.getPath()
                    + File.separator + currentName));

        } else if (source.isDirectory() && destParentDir.isDirectory()) {

            // listFiles returns null on an I/O error or when the path is not a directory, and that
            // case counts as success with nothing copied.
            File[] listOfSrc = source.listFiles();
            if (listOfSrc == null)
                return 0;

            File newDestDir = new File(destParentDir.getPath()
                    + File.separator + source.getName());

            // An existing directory of the same name is reused, so copied files merge into it.
            if (!newDestDir.exists()) {
                if (!FileUtils.makeDirectory(newDestDir, context)) {
                    return -1;
                }
            }

            for (File f : listOfSrc) {
                if (copyTo(f, newDestDir) != 0)
                    return -1;
            }

        } else {
            // Reached when the source exists as neither file nor directory, or when destParentDir
            // is not a directory.
            return -1;
        }

        return 0;
    }


    /**
     * Streams the file in 4096-byte chunks and publishes progress after each one.
     */
    protected final int copyFile(File srcFile, File destFile) {

        OutputStream out = null;
        BufferedInputStream in = null;
        long fileSize = 0;
        byte[] buf = new byte[4096];
        int len;
        long currentPos = 0;

        try {
            // open an output stream for the destination file
            out = FileUtils.openOutputStream(destFile, context);

            // A null stream from FileUtils.openOutputStream means the destination could not be
            // opened, and the method returns -1.
            if (out != null) {

                in = new BufferedInputStream(new FileInputStream(srcFile));

                // For example, with a 10000-byte file the first chunk gives 4096 / 10000 * 100 =
                // 40. A zero-length file never enters the loop, so no division happens.
                fileSize = srcFile.length();
                while ((len = in.read(buf, 0, buf.length)) != -1) {

                    out.write(buf, 0, len);
                    // Adds the bytes read, so the last chunk brings progress to 100.
                    currentPos += len;
                    progress = (int) ((currentPos / (double) fileSize) * 100);
                    publishProgress();

                    // Cancelling between chunks returns -1 and leaves a partly written destination
                    // file.
                    if (isCancelled()) {
                        return -1;
                    }
                }

                in.close();

                out.close();
            } else {
                return -1;
            }

        } catch (FileNotFoundException e) {
            e.getMessage();
            return -1;
        } catch (IOException e) {
            e.getMessage();
            return -1;
        } finally {
            // Both streams are closed on every return, cancellation and errors included; a second
            // close does nothing.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }

        return 0;
    }
}
