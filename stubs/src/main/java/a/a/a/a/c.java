// Stand-in for the crash reporter's framework entry point; only its logger is used.
package a.a.a.a;

import java.util.logging.Logger;

public class c {
    private static final Logger LOGGER = Logger.getLogger("Fabric");

    public static Logger a() {
        return LOGGER;
    }
}
