package app.playservices;

import android.content.Context;

/**
 * Prepares the certificate lookup. The known certificates are all held in {@link u_2}, so there is
 * nothing to look up through the context.
 */
final class v_2 {
    private v_2() {
    }

    static void a(Context context) {
    }
}
