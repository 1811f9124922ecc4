package com.ixroto.mobile.core.webrtc;

/**
 * Callback invoked when an operation has completed.
 */
public interface CompletionHandler {

    /**
     * Called once the operation is done. It carries no result or error.
     */
    void onComplete();

}
