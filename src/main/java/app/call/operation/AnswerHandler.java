/*
 * Contract for applying a remote answer SDP, reporting through a ResultCallback.
 */
package app.call.operation;

import com.ixroto.mobile.core.webrtc.ResultCallback;

public interface AnswerHandler {

    void setAnswer(String answerSdp, ResultCallback webRTCHandler);
}
