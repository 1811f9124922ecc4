package app.call;


/**
 * Passes accept, ignore and reject to the wrapped IncomingCall.
 */
public final class CallDelegate2 extends CallDelegate implements calls.IncomingCall {
	private final IncomingCall call;

	public CallDelegate2(IncomingCall delegate) {
		super(delegate);
		this.call = delegate;
	}

	@Override
	public void accept(boolean z) {
		this.call.accept(z);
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
