/*
 * Checks that HeaderReader reads header lines up to the blank CRLF line, accepts "X-Id:7" with no
 * space after the colon, and leaves the body unread in the source.
 */
package app.http.headers;

import static org.junit.Assert.assertEquals;

import okhttp3.Headers;
import okio.Buffer;

import org.junit.Test;

public class HeaderReaderTest {
    @Test
    public void readsHeadersUpToTheBlankLine() throws Exception {
        Buffer source = new Buffer().writeUtf8("Content-Type: text/plain\r\nX-Id:7\r\n\r\nbody");

        Headers headers = new HeaderReader(source).readHeaders();

        assertEquals(2, headers.size());
        assertEquals("text/plain", headers.get("Content-Type"));
        assertEquals("7", headers.get("X-Id"));
        assertEquals("body", source.readUtf8());
    }
}
