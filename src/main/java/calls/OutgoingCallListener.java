package calls;

import sdk.call.ErrorInfo;

public interface OutgoingCallListener {
    void onCreated(OutgoingCall call);

    void onFail(ErrorInfo error);
}
