package com.dravetor.ptorrent.filetasks;

/**
 * Implemented by the Activity that hosts the progress dialog.
 */
interface ProgressListener {
}
