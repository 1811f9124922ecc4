/*
 * Reports a closed socket's state to the engine's listener, run from the Timer that
 * EngineSocket.onClose schedules.
 */
package notification;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.TimerTask;

import org.java_websocket.framing.CloseFrame;
import sdk.call.LogLevel;

/**
 * Reports the close of an engine socket to its listener.
 */
public final class CloseTask extends TimerTask {

    final WebSocketEngine engine;
    /**
     * Raw close code from onClose; run() turns it into the failed flag.
     */
    final int code;
    final EngineSocket socket;

    CloseTask(WebSocketEngine engine, int code, EngineSocket socket) {
        super();
        this.engine = engine;
        this.code = code;
        this.socket = socket;
    }

    @Override
    public void run() {
        LogManager.log(LogLevel.TRACE, WebSocketEngine.getTag(engine), "WebSocket on close with code:" + this.code);
        // Codes 1000 and 1006 give DISCONNECTED; any other, e.g. 1001, gives FAILED.
        EngineSocket.handleClose(this.socket, this.code != CloseFrame.NORMAL && this.code != CloseFrame.ABNORMAL_CLOSE);
    }
}
