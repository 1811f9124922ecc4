/*
 * Checks that DiscardingBuffer keeps only its newest CAPACITY items. It also checks that
 * ExceptionFormatter prints a throwable, then its cause, folding the cause's frames that it shares
 * with the outer trace.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DiagnosticsTest {
    @Test
    public void bufferDiscardsTheOldestPastItsBound() {
        DiscardingBuffer<Integer> buffer = new DiscardingBuffer<>();
        // Adds CAPACITY + 1 values (0 to CAPACITY), so exactly one is evicted, namely 0, leaving 1
        // at the head.
        for (int i = 0; i <= DiscardingBuffer.CAPACITY; i++) {
            buffer.add(i);
        }
        List<Integer> kept = buffer.toList();
        assertEquals(DiscardingBuffer.CAPACITY, kept.size());
        assertEquals(1, (int) kept.get(0));
    }

    @Test
    public void formatterPrintsTheCauseChain() {
        Exception cause = new IllegalStateException("inner");
        Exception top = new RuntimeException("outer", cause);

        List<String> lines = Arrays.asList(ExceptionFormatter.formatThrowable(top));
        assertEquals("java.lang.RuntimeException: outer", lines.get(0));
        assertTrue(lines.get(1).startsWith("\tat app.diagnostics.DiagnosticsTest.formatterPrintsTheCauseChain"));
        // The cause was made in the same method, so its section is the header, one unique frame,
        // and a "common frames omitted" line; nothing follows.
        int caused = lines.indexOf("Caused by: java.lang.IllegalStateException: inner");
        assertTrue(lines.get(caused + 1).startsWith("\tat app.diagnostics.DiagnosticsTest."));
        assertTrue(lines.get(caused + 2).matches("\t\\.\\.\\. [1-9][0-9]* common frames omitted"));
        assertEquals(caused + 3, lines.size());
    }
}
