package callserver;

public final class Line {
}
