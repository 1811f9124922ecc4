/*
 * Reads an HTTP header block from an okio source, one line at a time until an empty line, and
 * hands each line to okhttp's lenient header parser. A single budget of 262144 (256 KiB) is shared
 * by every readLine call over the reader's life. Each read is capped by what is left, and the
 * budget then shrinks.
 */
package app.http.headers;

import okio.BufferedSource;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.internal.Internal;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Reads header lines from a source, with at most 256 KiB read in total.
 */
public final class HeaderReader {
    public static final Companion Companion = new Companion(null);
    private final BufferedSource source;
    private long remaining;

    public HeaderReader(BufferedSource source) {
        Intrinsics.checkNotNullParameter(source, "source");
        this.source = source;
        this.remaining = 262144L;
    }

    public final Headers readHeaders() throws IOException {
        Headers.Builder builder = new Headers.Builder();
        while (true) {
            String line = this.readLine();
            if (line.length() == 0) {
                return builder.build();
            }
            // okhttp keeps addLenient internal and offers it to Java through Internal.
            Internal.addHeaderLenient(builder, line);
        }
    }

    public final String readLine() throws IOException {
        // readUtf8LineStrict throws an EOFException when no newline is found within the remaining
        // limit, which ends readHeaders as well.
        String line = this.source.readUtf8LineStrict(this.remaining);
        // Subtracts the returned line's length in chars; the newline itself is not counted.
        this.remaining -= line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

}
