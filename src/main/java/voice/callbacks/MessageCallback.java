/*
 * Receives one text message as a plain string.
 */
package voice.callbacks;

public interface MessageCallback {
    void onMessage(String text);
}
