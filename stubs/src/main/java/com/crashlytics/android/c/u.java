// Stand-in for the crash reporter's log file manager: holds the session's log file, hands out its
// bytes for a crash report and clears it afterwards.
package com.crashlytics.android.c;

import com.google.protobuf.ByteString;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class u {
    private final File logFile;

    public u(File logFile) {
        this.logFile = logFile;
    }

    /** The log's bytes, or null when there is no log or it is empty. */
    public ByteString a() throws IOException {
        if (!logFile.isFile() || logFile.length() == 0) {
            return null;
        }
        return ByteString.copyFrom(Files.readAllBytes(logFile.toPath()));
    }

    /** Clears the log. */
    public void b() {
        logFile.delete();
    }
}
