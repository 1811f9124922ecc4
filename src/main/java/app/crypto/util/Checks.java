package app.crypto.util;

import java.io.IOException;

public final class Checks {
    private Checks() {
    }

    /**
     * Throws an IOException with the given message when the condition does not hold.
     */
    public static void require(boolean condition, String message) throws IOException {
        if (!condition) {
            throw new IOException(message);
        }
    }
}
