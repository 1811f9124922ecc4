package app.playservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportErrorDialogFragment extends DialogFragment {

    private Dialog dialog;

    private Dialog defaultDialog;

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Creates an instance of the dialog fragment to display the error dialog.
     *
     * @param dialog         An error dialog to show.
     * @param cancelListener An optional cancel listener.
     * @return A new instance of the dialog fragment.
     */
    public static SupportErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        // Clears the dialog's own listeners, so cancellation reaches the caller only through
        // cancelListener, which onCancel below forwards.
        SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
        Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }
        return fragment;
    }

    /**
     * Returns the supplied dialog when there is one. The field is not kept in the bundle, so it
     * can be missing; then setShowsDialog(false) is called and a blank AlertDialog is returned,
     * built once and reused.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            return dialog;
        } else {
            setShowsDialog(false);
            if (defaultDialog == null) {
                defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getContext())).create();
            }
            return defaultDialog;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DialogInterface.OnCancelListener listener = this.cancelListener;
        if (listener != null) {
            listener.onCancel(dialog);
        }
    }
}
