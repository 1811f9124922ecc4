/*
 * Checks that SubscriptionUtil.cancelMatching finds OkHttp calls by request tag, whether still
 * queued in the dispatcher or already running. Only the matching call is cancelled, and the other
 * is left alone. No request ever reaches the network, because the dispatcher's only thread stays
 * blocked.
 */
package app.subscription;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class SubscriptionUtilTest {
    @Test
    public void cancelsTheQueuedOrRunningCallWithTheTag() {
        // The executor's one thread is held, so enqueued calls never reach the network.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch hold = new CountDownLatch(1);
        // Occupies the single thread with a task waiting on a latch that is never counted down, so
        // a call handed to the executor never executes.
        executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Dispatcher dispatcher = new Dispatcher(executor);
        // With at most one request at a time, the first enqueued call counts as running and the
        // second stays queued.
        dispatcher.setMaxRequests(1);
        OkHttpClient client = new OkHttpClient.Builder().dispatcher(dispatcher).build();
        Call running = enqueue(client, "running");
        Call queued = enqueue(client, "queued");

        SubscriptionUtil.cancelMatching(client, "queued");
        assertTrue(queued.isCanceled());
        assertFalse(running.isCanceled());
        SubscriptionUtil.cancelMatching(client, "running");
        assertTrue(running.isCanceled());
        // shutdownNow interrupts the blocked task, which frees the thread.
        executor.shutdownNow();
    }

    private static Call enqueue(OkHttpClient client, String tag) {
        Call call = client.newCall(new Request.Builder().url("http://localhost/").tag(tag).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });
        return call;
    }
}
