// Stand-in for the native file size helper: bytes a file holds on disk.
package filesize;

import java.io.File;

public final class FileSizes {
    private FileSizes() {
    }

    /** Bytes already on disk for the file; 0 when it is missing or not a regular file. */
    public static long sizeOf(File file) {
        return file.isFile() ? file.length() : 0;
    }
}
