/*
 * Shared base for the file tasks. It holds the source list, the destination, the context and the
 * progress fields that subclasses write on the worker thread. On the UI thread it copies those
 * fields into the attached ProgressDialogFragment and dismisses the dialog when the task ends.
 */
package com.dravetor.ptorrent.filetasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

abstract class FileOpTask extends AsyncTask<Void, Void, Object> {



    /**
     * Stays null until ProgressDialogFragment.onCreate attaches itself, and both callbacks return
     * early while it is null.
     */
    ProgressDialogFragment dialog = null;

    protected final File[] sources;
    protected final File destination;
    protected Context context;
    protected String currentName;
    protected int progress;

    public FileOpTask(Context context, File[] sources, File destDir) {
        this.context = context;
        this.sources = sources;
        this.destination = destDir;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (dialog == null)
            return;

        // A dialog that is not resumed is left open, but task is cleared so that its onResume
        // dismisses it later.
        if (dialog.isResumed())
            dialog.dismiss();
        dialog.task = null;
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        super.onProgressUpdate(values);

        if (dialog == null)
            return;

        // Runs on the UI thread after each publishProgress and shows the latest name and
        // percentage.
        dialog.nameText.setText(currentName);
        dialog.progressBar.setProgress(progress);
    }

}
