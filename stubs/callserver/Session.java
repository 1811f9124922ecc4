package callserver;

public final class Session {
}
