package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sahaab.home.R;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;

/**
 * Dialog fragment used in the app tray uninstall mode to ask the user to confirm removal of a
 * folder. The applications in the folder are kept and moved to the app tray.
 */
public class FolderUninstallDialogFragment extends HomeDialogFragment {

    /**
     * Creates a new instance of the dialog.
     * @return The {@code FolderUninstallDialogFragment}.
     */
    public static FolderUninstallDialogFragment newInstance() {
        // No arguments are set. The positive button sends an empty bundle, because the listener
        // works on the open folder view.
        return new FolderUninstallDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The dialog is built anew from the current activity each time onCreateDialog runs.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_app_tray_delete_folder_confirm)
                .setPositiveButton(R.string.gui_delete_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The dialog is dismissed before the listener is told. The
                                // listener removes the folder of the open folder view, so no
                                // data is needed.
                                dialog.dismiss();
                                notifyDialogButtonClicked(
                                        DialogFactory.Action.UNINSTALL_FOLDER.getActionCode(),
                                        new Bundle());
                            }
                        })
                .setNegativeButton(R.string.gui_cancel_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel only dismisses, and no button callback is sent.
                                dialog.dismiss();
                            }
                        })
                .create();
    }
}
