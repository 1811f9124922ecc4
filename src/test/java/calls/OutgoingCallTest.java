/*
 * Places calls from alice to far-end lines and drives the far end through each stage. It checks
 * the states the call listener reports and what the server records. dial fills the one-element
 * Session array with the server's session. Then the far end's ring, earlyMedia, answer and refuse
 * steps are matched on the listener with expect.
 */
package calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import callserver.Session;

/** Outgoing calls through the call API against the replacement server's far end. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends CallHarness {

    @Test
    public void ringsSendsEarlyMediaIsAnsweredAndEndedByUs() throws Exception {
        Session[] session = new Session[1];
        CallWrapperListener call = dial("5550001", session);
        assertEquals("sendrecv", session[0].getSubscriberDirection());
        session[0].ring();
        expect(call, "callStatusChanged RINGING");
        assertEquals("RINGING", session[0].getState());
        // Hold is refused with 4005 while the call is only ringing.
        call.hold();
        expect(call, "holdCallFailed 4005");
        session[0].earlyMedia();
        expect(call, "callStatusChanged SESSION_PROGRESS");
        session[0].answer();
        expect(call, "callStatusChanged IN_CALL");
        assertEquals(List.of("DIALING", "RINGING", "SESSION_PROGRESS", "IN_CALL"), states(call));
        assertEquals(session[0].getId(), call.getCallId());
        assertEquals("5550001@localhost", call.getCalleeAddress());
        assertEquals("alice", call.getCallerAddress());
        assertEquals("ANSWERED", session[0].getState());

        call.end();
        expect(call, "endCallSucceeded");
        // Ending from our side reports endCallSucceeded and also a change to ENDED with 9901.
        assertTrue(events(call).contains("callStatusChanged ENDED 9901"));
        await(() -> session[0].getState().equals("ENDED"));
    }

    @Test
    public void farEndRefusingEndsTheCallWithItsCode() throws Exception {
        Session[] session = new Session[1];
        CallWrapperListener call = dial("5550002", session);
        session[0].ring();
        expect(call, "callStatusChanged RINGING");
        // The refusal ends the call with the code the far end gave, and the server records the end
        // as callEnd.
        session[0].refuse(486, "Busy Here");
        expect(call, "callStatusChanged ENDED 486");
        assertEquals("callEnd", session[0].getEndEvent());
    }
}
