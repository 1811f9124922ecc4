/*
 * Builds a CallLifecycle from an Android Context.
 */
package voice.callbacks;

import android.content.Context;

public interface CallbackFactory {
    CallLifecycle create(Context context);
}
