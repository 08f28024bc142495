package com.velnenor.home;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Progress dialog fragment, used to indicate progress for system operations.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Creates a new instance of the dialog for the specified message.
     *
     * @param message The progress message
     * @param indeterminate The indeterminate flag
     * @param cancelable The cancelable flag
     * @return The {@code ProgressDialogFragment}.
     */
    public static ProgressDialogFragment newInstance(String message, boolean indeterminate,
            boolean cancelable) {
        ProgressDialogFragment fragmentDialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // Values travel in the arguments so a recreated fragment can rebuild the dialog. The keys
        // must match those read in onCreateDialog.
        args.putString("message", message);
        args.putBoolean("indeterminate", indeterminate);
        args.putBoolean("cancelable", cancelable);
        fragmentDialog.setArguments(args);
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        // A missing flag reads as false.
        boolean indeterminate = getArguments().getBoolean("indeterminate");
        boolean cancelable = getArguments().getBoolean("cancelable");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        setCancelable(cancelable);
        return dialog;
    }


}
