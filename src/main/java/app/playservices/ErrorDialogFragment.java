/*
 * Shows a supplied Dialog inside a framework DialogFragment and forwards cancel events to an
 * optional listener. newInstance must be used to set the dialog, and onCreateDialog returns it
 * whenever the fragment still holds it.
 */
package app.playservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog;

    private Dialog defaultDialog;

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * The dialog's own cancel and dismiss listeners are cleared, so cancellation reaches the
     * caller only through this fragment's onCancel. A null cancelListener leaves the field null.
     */
    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            return dialog;
        }
        // The dialog field is set only in newInstance and is not written to the bundle, so a
        // recreated fragment lacks it. In that case it stops showing a dialog and returns a blank
        // AlertDialog built once.
        setShowsDialog(false);
        if (this.defaultDialog == null) {
            this.defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity())).create();
        }
        return this.defaultDialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

}
