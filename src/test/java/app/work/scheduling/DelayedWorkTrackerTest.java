/*
 * Checks that DelayedWorkTracker passes a WorkSpec to its start callback only after the spec's
 * initial delay has elapsed on the Robolectric main looper's clock. It also checks that cancelling
 * by id keeps a scheduled spec from starting.
 */
package app.work.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.impl.DefaultRunnableScheduler;
import androidx.work.impl.model.WorkSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DelayedWorkTrackerTest {
    @Test
    public void startsWorkAtItsTimeAndNotAfterCancel() {
        List<WorkSpec> started = new ArrayList<>();
        DelayedWorkTracker tracker = new DelayedWorkTracker(started::add, new DefaultRunnableScheduler());
        WorkSpec due = spec("due");
        tracker.schedule(due);
        tracker.schedule(spec("cancelled"));
        tracker.cancel("cancelled");

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Half a second is short of the 1000 ms delay, so nothing has started yet; the next five
        // seconds carry the clock past it.
        looper.idleFor(Duration.ofMillis(500));
        assertTrue(started.isEmpty());
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(due), started);
    }

    private static WorkSpec spec(String id) {
        WorkSpec spec = new WorkSpec(id, "Worker");
        // A WorkSpec's next run time is its enqueue time plus its initial delay, here now + 1000
        // ms.
        spec.lastEnqueueTime = System.currentTimeMillis();
        spec.initialDelay = 1000;
        return spec;
    }
}
