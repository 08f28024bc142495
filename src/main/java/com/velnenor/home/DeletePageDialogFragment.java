package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sahaab.home.R;

/**
 * Dialog asking the user to confirm deleting a desktop page.
 */
public class DeletePageDialogFragment extends HomeDialogFragment {

    /**
     * Get an instance of the dialog fragment.
     * @param actionId The action id to verify that proper listener is called upon response.
     * @param pageIndex The index of the page to be deleted.
     * @return A new instance of DeletePageDialogFragment.
     */
    public static DeletePageDialogFragment newInstance(int actionId, int pageIndex) {
        DeletePageDialogFragment fragmentDialog = new DeletePageDialogFragment();

        // The values are passed as fragment arguments so that onCreateDialog can read them again
        // after the fragment is recreated.
        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putInt("pageIndex", pageIndex);
        fragmentDialog.setArguments(args);

        return fragmentDialog;
    }

    /**
     * Create the dialog.
     * @param savedInstanceState The bundle to read from.
     * @return The dialog instance.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 for a missing key; only newInstance sets these arguments.
        final int actionId = getArguments().getInt("actionId");
        final int pageIndex = getArguments().getInt("pageIndex");

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_desktop_delete_pane_content_txt)
                .setPositiveButton(R.string.gui_delete_txt,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissed before notifying, so the listener runs after the
                                // dialog has been closed.
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                // The page index travels back in the bundle, and actionId selects
                                // which listener receives it.
                                bundle.putInt("pageIndex", pageIndex);
                                notifyDialogButtonClicked(actionId, bundle);
                            }
                        })
                .setNegativeButton(R.string.gui_cancel_txt,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel notifies no listener at all; only the delete button
                                // produces a callback.
                                dialog.dismiss();
                            }
                        })
                .create();
    }
}
