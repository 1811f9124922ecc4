package sdk;

/** Call information from WebRTC; nothing fills it yet. */
public class CallInfo {
}
