package app.request;

/**
 * Handles requests that arrive under a name.
 */
public interface RequestHandler {
}
