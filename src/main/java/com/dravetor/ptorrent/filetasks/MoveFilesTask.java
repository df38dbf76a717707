package com.dravetor.ptorrent.filetasks;

import android.content.Context;

import com.dravetor.ptorrent.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/*
 * Background task to move files, directories recursively.
 * It first tries File.renameTo().
 * If renaming fails (ex. across internal and external storage),
 * it copies the files and deletes the originals after a successful copy.
 */

public final class MoveFilesTask extends CopyFilesTask {

    public MoveFilesTask(Context context, File[] sources, File destDir) {
        super(context, sources, destDir);
    }

    // just override this method
    @Override
    protected final Integer copyAllFiles() {
        return moveFiles();
    }

    /**
     * Returns 0 on success and -1 on the first failure or on cancellation. It tries a rename
     * first; when that fails it copies and then deletes the source.
     */
    public final int moveFiles() {

        boolean renamed;
        int retCode = 0;
        int len = sources.length;

        for (int i = 0; i < len; i++) {
            try {
                // Special case: one file whose destination, not a directory, shares its parent
                // directory is treated as a rename to the exact destination path.
                if (len == 1 && sources[0].isFile() && !destination.isDirectory()
                        && destination.getParentFile().getCanonicalPath()
                        .equals(sources[0].getParentFile().getCanonicalPath())) {

                    if (sources[0].renameTo(destination)) {
                        currentName = sources[0].getName();
                        progress = 100;
                        publishProgress();
                        retCode = 0;
                    } else {

                        if (copyFile(sources[0], destination) != 0) {
                            retCode = -1;
                        } else {
                            // Deletes only after a copy that fully succeeded.
                            FileUtils.deleteFile(sources[0], context);
                            retCode = 0;
                        }
                    }

                } else {

                    renamed = sources[i].renameTo(new File(destination.getPath() + File.separator
                            + sources[i].getName()));

                    if (renamed) {
                        currentName = sources[i].getName();
                        progress = 100;
                        publishProgress();
                        retCode = 0;
                    } else {
                        if (copyTo(sources[i], destination) != 0) {
                            retCode = -1;
                        } else {
                            // The whole source tree is deleted only after copyTo returned 0 for
                            // it.
                            FileUtils.deleteRecursively(sources[i], context);
                            retCode = 0;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                retCode = -1;
            }

            if (retCode == -1 || isCancelled()) {
                return -1;
            }
        }
        return retCode;
    }


    @Override
    protected final Object doInBackground(Void... params) {
        return moveFiles();
    }
}
