/*
 * Exercises calls that the test server's far-end lines place to the registered user alice. Each
 * test rings through ring(line, session) or a server notification and then accepts, rejects,
 * ignores or ends the call. It checks both the events the listener recorded and the session state
 * the server keeps. The incoming field is cleared before the tests that wait on it, so a call left
 * over from an earlier step is not taken for the new one. Lines can be set to send their SDP in
 * another encoding and to offer a chosen list of call options.
 */
package calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import callserver.Line;
import callserver.Session;
import notification.ServiceProvider;
import push.PushRegistrationCallback;
import push.PushService;
import sdk.call.ErrorInfo;

/** Calls from the far end to the registered user: accept, reject, ignore, cancel. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends CallHarness {

    @Test
    public void acceptedCallGoesInCallAndEndsWhenTheFarEndHangsUp() throws Exception {
        Line line = server.line("5551001");
        // The offer goes out url-encoded, so the accept path has to read a url-encoded offer.
        line.setSdpEncoding("url");
        Session[] session = new Session[1];
        IncomingCall call = ring(line, session);
        // The client confirms ringing before anything is accepted; by then the server session is
        // RINGING and its id is the call id.
        expect(call, "ringingFeedbackSucceeded");
        assertEquals("RINGING", session[0].getState());
        assertEquals("5551001", call.getCallerAddress());
        assertEquals(session[0].getId(), call.getCallId());

        call.accept(false);
        expect(call, "acceptCallSucceed");
        expect(call, "callStatusChanged IN_CALL");
        assertEquals("ANSWERED", session[0].getState());
        assertEquals("sendrecv", session[0].getSubscriberDirection());

        session[0].hangUp("Bye", "200");
        // The far end's hang-up ends the call with the code the far end sent, here 200.
        expect(call, "callStatusChanged ENDED 200");
    }

    @Test
    public void callWithoutOfferIsAcceptedWithOurOffer() throws Exception {
        Line line = server.line("5551002");
        line.setSdpEncoding("compressed");
        incoming = null;
        // This call carries no offer, so accepting makes the client send its own offer, which the
        // far end then holds as sendrecv.
        Session session = line.callWithoutOffer("alice");
        await(() -> incoming != null);
        incoming.accept(false);
        expect(incoming, "callStatusChanged IN_CALL");
        assertEquals("ANSWERED", session.getState());
        assertEquals("sendrecv", session.getFarDirection());
        // Ending from our side reaches the server, and the server marks the session ENDED.
        incoming.end();
        expect(incoming, "endCallSucceeded");
        await(() -> session.getState().equals("ENDED"));
    }

    @Test
    public void rejectIgnoreAndCancelBeforeAnswer() throws Exception {
        Line line = server.line("5551003");
        Session[] session = new Session[1];
        IncomingCall rejected = ring(line, session);
        rejected.reject();
        expect(rejected, "rejectCallSuccedded");
        await(() -> session[0].getState().equals("ENDED"));

        IncomingCall ignored = ring(line, session);
        // Ignore ends the call locally with 9903 but leaves the server session RINGING. A second
        // ignore is refused with 4005, and the far end's cancel clears the session before the next
        // ring.
        ignored.ignore();
        expect(ignored, "ignoreSucceed");
        assertTrue(events(ignored).contains("callStatusChanged ENDED 9903"));
        assertEquals("RINGING", session[0].getState());
        ignored.ignore();
        expect(ignored, "ignoreFailed 4005");
        session[0].cancel();

        IncomingCall cancelled = ring(line, session);
        expect(cancelled, "callStatusChanged RINGING");
        // A far-end cancel while the call is ringing ends it with 9904.
        session[0].cancel();
        expect(cancelled, "callStatusChanged ENDED 9904");

        // Reject is refused when the server does not offer it.
        line.setCallOptions("forward");
        IncomingCall notRejectable = ring(line, session);
        // With only forward in the options, reject is refused with 4005; the cancel then clears
        // the session.
        notRejectable.reject();
        expect(notRejectable, "rejectCallFailed 4005");
        session[0].cancel();
    }

    @Test
    public void rejectIsOfferedWhereverItStandsInTheOptions() throws Exception {
        Line line = server.line("5551006");
        // Reject comes second in this list and still counts, so reject is found anywhere in the
        // comma-separated options.
        line.setCallOptions("forward,reject");
        Session[] session = new Session[1];
        IncomingCall call = ring(line, session);
        call.reject();
        expect(call, "rejectCallSuccedded");
    }

    @Test
    public void callWhoseSessionIsGoneIsReportedEnded() throws Exception {
        incoming = null;
        // The notification names a call id the server has no session for. The nanoTime suffix
        // keeps the id new on each run, and the client reports the call as ended with 9900.
        server.sendNotification("alice", new JSONObject().put("eventType", "call")
                .put("sessionParams", new JSONObject().put("callId", "gone-" + System.nanoTime()).put("sdp", "")));
        await(() -> incoming != null);
        expect(incoming, "callStatusChanged ENDED 9900");
    }

    @Test
    public void registerEventWithNoCallLeavesIncomingCallsWorking() throws Exception {
        // registerSuccess carries no call; the ring after it checks that incoming calls still
        // reach the listener.
        server.sendNotification("alice", new JSONObject().put("eventType", "registerSuccess"));
        Session[] session = new Session[1];
        IncomingCall call = ring(server.line("5551007"), session);
        call.reject();
        expect(call, "rejectCallSuccedded");
    }

    @Test
    public void acceptOfACallTheServerNoLongerKnowsFails() throws Exception {
        Session[] session = new Session[1];
        IncomingCall call = ring(server.line("5551004"), session);
        expect(call, "ringingFeedbackSucceeded");
        // The server forgets the session after ringing, so accept fails with 42 and the call ends
        // with 9906.
        session[0].drop();
        call.accept(false);
        expect(call, "acceptCallFailed 42");
        expect(call, "callStatusChanged ENDED 9906");
    }

    @Test
    public void callPushedWhileSignedOutIsAccepted() throws Exception {
        PushService push = ServiceProvider.getInstance(RuntimeEnvironment.getApplication()).getPushService();
        String[] id = new String[1];
        // The callback stores either the subscription id or "failed CODE", so the await below
        // stops whichever way the subscription goes.
        push.subscribe("com.jaldalia.voiceapp", "device-6", "realm", new PushRegistrationCallback() {
            @Override
            public void onSuccess(String subscriptionId) {
                id[0] = subscriptionId;
            }

            @Override
            public void onFail(ErrorInfo error) {
                id[0] = "failed " + error.getCode();
            }
        });
        await(() -> id[0] != null);
        // Once alice is unregistered, the server keeps the call for device-6 as a single push
        // instead of sending it over the channel.
        unregister();
        Session session = server.line("5551005").call("alice");
        List<String> pushes = server.takePushes("device-6");
        assertEquals(1, pushes.size());
        // Only the push's notificationMessage is injected, as a string under the same key, in the
        // shape the push service takes.
        push.injectPush(Map.of("notificationMessage", new JSONObject(pushes.get(0)).getJSONObject("notificationMessage").toString()));
        await(() -> incoming != null);
        incoming.accept(false);
        expect(incoming, "acceptCallSucceed");
        assertEquals("ANSWERED", session.getState());
    }
}
