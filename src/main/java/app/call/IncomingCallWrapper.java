/*
 * Adapts the internal IncomingCall to the app-facing calls.IncomingCall: it hands the delegate to
 * CallDelegate and forwards accept, ignore and reject unchanged to that same object.
 */
package app.call;


/**
 * Passes accept, ignore and reject to the wrapped IncomingCall.
 */
public final class IncomingCallWrapper extends CallDelegate implements calls.IncomingCall {
	private final IncomingCall call;

	public IncomingCallWrapper(IncomingCall delegate) {
		super(delegate);
		this.call = delegate;
	}

	@Override
	public void accept(boolean withVideo) {
		this.call.accept(withVideo);
	}

	@Override
	public void ignore() {
		this.call.ignore();
	}

	@Override
	public void reject() {
		this.call.reject();
	}
}
