/*
 * Drives calls that are already established against the test call server's far end. It checks the
 * events the call listener records, the call states, and the media directions the server sees on
 * each side. Each test gets a call through a helper that fills a one-element Session array. It
 * then acts on the call from our side, or through that Session from the far end, and waits with
 * await or expect for the results that the SDK reports. Tests that change SDK config with
 * setConfig put the old value back in a finally block. busyWorker and idleWithoutTime decide when
 * queued SDK work runs, so that messages can be made to cross.
 */
package calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.call.CallState.CallStatus;
import callserver.Session;
import executor.TaskExecutor;
import notification.NotificationData;
import notification.NotificationManager;
import sdk.call.IceMode;

/** What an established call does: hold both ways, mute, DTMF, ends from the far end, audit, re-offers, join. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest extends CallHarness {

    @Test
    public void holdAndUnholdByUsAndByTheFarEnd() throws Exception {
        // The helper writes the far end's session into this one-slot holder, which is how the test
        // gets a second result back alongside the call.
        Session[] session = new Session[1];
        CallWrapperListener call = answered("5552001", session);
        // Unholding a call that is not held is refused with 4005 and adds no state, as the state
        // history checked at the end shows.
        call.unhold();
        expect(call, "unHoldCallFailed 4005");

        call.hold();
        expect(call, "holdCallSucceed");
        assertEquals(CallStatus.ON_HOLD, call.getCallState().getState());
        // After our hold the server sees our side as sendonly and the far side as recvonly; unhold
        // has to bring ours back to sendrecv.
        assertEquals("sendonly", session[0].getSubscriberDirection());
        assertEquals("recvonly", session[0].getFarDirection());
        call.unhold();
        expect(call, "unHoldCallSucceed");
        assertEquals("sendrecv", session[0].getSubscriberDirection());

        // Now the far end holds: the call reports REMOTELY_HELD, and our answer to its offer turns
        // our direction to recvonly.
        session[0].hold();
        expect(call, "callStatusChanged REMOTELY_HELD");
        await(() -> session[0].getSubscriberDirection().equals("recvonly"));
        settle();
        session[0].unhold();
        await(() -> call.getCallState().getState() == CallStatus.IN_CALL);
        // In the full history each hold, whether ours or the far end's, returns to IN_CALL, and
        // neither refused request leaves a trace.
        assertEquals(List.of("DIALING", "IN_CALL", "ON_HOLD", "IN_CALL", "REMOTELY_HELD", "IN_CALL"), states(call));
        await(() -> session[0].getSubscriberDirection().equals("sendrecv"));
    }

    @Test
    public void farEndOfferCrossingTheOneWeAnswerIsRefusedWith491() throws Exception {
        Session[] session = new Session[1];
        CallWrapperListener call = answered("5552002", session);
        // Both far-end offers are sent while the SDK worker is blocked, so the unhold arrives
        // while the hold is still being answered. The server counts that crossing as one glare,
        // and the call stays remotely held.
        busyWorker(() -> {
            session[0].hold();
            session[0].unhold();
        });
        expect(call, "callStatusChanged REMOTELY_HELD");
        await(() -> session[0].getGlares() == 1);
        await(() -> session[0].getSubscriberDirection().equals("recvonly"));
        settle();
        call.hold();
        expect(call, "holdCallSucceed");
        // The far end's unhold was refused, so our hold on top of its hold gives ON_DOUBLE_HOLD
        // rather than ON_HOLD.
        assertEquals(CallStatus.ON_DOUBLE_HOLD, call.getCallState().getState());
    }

    @Test
    public void holdRefusedWith491WhileTheFarEndsOfferIsPendingIsRetried() throws Exception {
        Session[] session = new Session[1];
        CallWrapperListener call = answered("5552008", session);
        // The far end's offer is lost with the channel: it stays pending at the server.
        int port = server.getPort();
        // Stopping the server cuts the channel, so the far end's hold offer is never delivered.
        // Restarting on the same port lets the client reconnect to the same address.
        server.stop();
        session[0].hold();
        server.start(port);
        // The test waits for alice's reconnect so that our hold reaches the server while the far
        // end's offer is still pending there.
        await(() -> server.subscriptions("alice").get(0).isConnected());
        // The clock stands still, so the retry the 491 scheduled waits until the far end's offer
        // (sent again as an unhold) has been answered.
        call.hold();
        idleWithoutTime();
        session[0].unhold();
        idleWithoutTime();
        // With the clock still, no hold success or failure has been reported yet; the retried hold
        // completes only after this point.
        assertEquals(List.of(), events(call).stream().filter(e -> e.startsWith("hold")).collect(Collectors.toList()));
        expect(call, "holdCallSucceed");
        assertEquals("sendonly", session[0].getSubscriberDirection());
    }

    /** Runs the main looper for a second without moving the clock (delayed SDK work waits). */
    private static void idleWithoutTime() throws InterruptedException {
        // Fifty rounds of 20 ms give about a second of wall time for other threads to post work.
        // Each idle() runs only the tasks due at the unchanged clock, so delayed tasks stay
        // queued.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the actions while the SDK worker is kept busy, so what they start meets on it afterwards. */
    private static void busyWorker(Runnable actions) throws InterruptedException {
        // The latch keeps this first task on the SDK executor blocked until countDown, so whatever
        // the actions queue on the executor waits behind it.
        CountDownLatch busy = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        actions.run();
        // The sleep gives the actions' effects time to reach the queue before the worker is
        // released and works through them together.
        Thread.sleep(300);
        busy.countDown();
    }

    @Test
    public void farEndUnholdsThenHangsUpAtOnce() throws Exception {
        Session[] session = new Session[1];
        CallWrapperListener call = answered("5552009", session);
        session[0].hold();
        expect(call, "callStatusChanged REMOTELY_HELD");
        await(() -> session[0].getSubscriberDirection().equals("recvonly"));
        settle();
        // The unhold and the hang-up both arrive while the worker is blocked, so the hang-up is
        // handled right on the heels of the unhold offer.
        busyWorker(() -> {
            session[0].unhold();
            session[0].hangUp("Bye", "200");
        });
        expect(call, "callStatusChanged ENDED");
        settle();
        // A fresh call afterwards shows the ended one left nothing that blocks the next call; the
        // helper overwrites session[0].
        CallWrapperListener next = answered("5552001", session);
        next.end();
        expect(next, "endCallSucceeded");
    }

    @Test
    public void muteUnmuteAndDtmf() throws Exception {
        Session[] session = new Session[1];
        CallWrapperListener call = answered("5552003", session);
        call.mute();
        expect(call, "muteCallSucceed");
        assertTrue(call.isMuted());
        // A second mute while already muted is refused with 4005.
        call.mute();
        expect(call, "muteCallFailed 4005");
        call.unmute();
        expect(call, "unMuteCallSucceed");
        assertFalse(call.isMuted());
        assertTrue(call.sendDtmf('5'));
        // sendDtmf returns true for the key '5' and false for 'x'.
        assertFalse(call.sendDtmf('x'));
        call.end();
        expect(call, "endCallSucceeded");
        // Once the call has ended, mute is refused with the same code.
        call.mute();
        expect(call, "muteCallFailed 4005");
    }

    @Test
    public void farEndCompletesFailsOrForgetsTheSession() throws Exception {
        Session[] session = new Session[1];
        CallWrapperListener completed = answered("5552004", session);
        session[0].complete();
        // Each way the far end ends the session gives its own end code: complete gives 9905, fail
        // gives 9901, and drop gives 9906.
        expect(completed, "callStatusChanged ENDED 9905");

        CallWrapperListener failed = answered("5552004", session);
        session[0].fail();
        expect(failed, "callStatusChanged ENDED 9901");

        // setConfig hands back the previous value, and the finally block restores it even if the
        // expect inside times out.
        Object period = setConfig("packetTime", 1);
        try {
            CallWrapperListener audited = answered("5552004", session);
            session[0].drop();
            expect(audited, "callStatusChanged ENDED 9906");
        } finally {
            setConfig("packetTime", period);
        }
    }

    @Test
    public void trickledCandidatesAndIpChangeReoffer() throws Exception {
        // In trickle mode, candidates are sent apart from the SDP, which is why the test waits on
        // getCandidates rather than on the offer.
        Object mode = setConfig("iceMode", IceMode.ICE_TRICKLE);
        Session[] session = new Session[1];
        try {
            CallWrapperListener call = answered("5552005", session);
            await(() -> !session[0].getCandidates().isEmpty());
            // The test keeps the current offer so that the wait below can see when a new offer
            // replaces it.
            String offer = session[0].getSubscriberSdp();
            // A network-change notification is built in the shape dispatch takes. It is dispatched
            // on the SDK executor, and the client answers it with a new offer.
            NotificationData changed = new NotificationData(new JSONObject()
                    .put("notificationMessage", new JSONObject().put("eventType", "activeNetworkChanged").put("eventId", "n1")));
            TaskExecutor.getInstance().execute(() -> NotificationManager.getSharedInstance().dispatch("spidr_call", changed));
            await(() -> !session[0].getSubscriberSdp().equals(offer));
            // The re-offer is reported as callAdditionalInfoChanged and leaves the call IN_CALL.
            expect(call, "callAdditionalInfoChanged");
            assertEquals(CallStatus.IN_CALL, call.getCallState().getState());

            // An incoming call accepted in the same mode must also trickle its candidates; the
            // helper reuses the session holder.
            IncomingCall answered = ring(server.line("5552009"), session);
            answered.accept(false);
            expect(answered, "acceptCallSucceed");
            await(() -> !session[0].getCandidates().isEmpty());
        } finally {
            setConfig("iceMode", mode);
        }
    }

    @Test
    public void threeWayJoinMergesTwoCallsAtTheServer() throws Exception {
        Session[] first = new Session[1];
        Session[] second = new Session[1];
        CallWrapperListener one = answered("5552006", first);
        CallWrapperListener two = answered("5552007", second);
        // The first call is held before the two calls are joined.
        one.hold();
        expect(one, "holdCallSucceed");
        CallWrapperListener[] joined = new CallWrapperListener[1];
        // makeThreeWayCall gives a new call that is connected from onCreated. onFail does nothing,
        // so a failure shows up only as a timeout in the await below.
        calls().makeThreeWayCall(one.getCallId(), two.getCallId(), new OutgoingCallListener() {
            @Override
            public void onCreated(CallWrapperListener call) {
                joined[0] = call;
                call.connect();
            }

            @Override
            public void onFail(sdk.call.ErrorInfo error) {
            }
        });
        await(() -> joined[0] != null);
        expect(joined[0], "joinSucceeded");
        assertEquals(List.of("JOINING", "IN_CALL"), states(joined[0]));
        // The joined call has its own id and is answered at the server, and both source calls then
        // end with 9905.
        assertNotEquals(one.getCallId(), joined[0].getCallId());
        assertEquals("ANSWERED", server.session(joined[0].getCallId()).getState());
        expect(one, "callStatusChanged ENDED 9905");
        expect(two, "callStatusChanged ENDED 9905");
    }
}
