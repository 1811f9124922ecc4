package app.messaging;

import java.util.ArrayList;
import java.util.List;

/** Makes the call-event receiver for the given topics. */
public class NameFilterFactory {
    public static CallMessageReceiver create(List<String> topics) {
        return new CallMessageReceiver(new ArrayList<>(topics));
    }
}
