/*
 * Declares per-call-item support checks and icon lookup for call UI.
 */
package app.ui.call;

import android.graphics.drawable.Drawable;

import model.CallItem;

public interface CallUiProvider {
    boolean isSupported(CallItem callItem);
    Drawable getIcon(CallItem callItem);
}
