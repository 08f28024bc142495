/*
 * Shows a confirm dialog for deleting a folder and turns the user's choice into one onOk or
 * onCancel call on a DialogListener. newInstance registers the fragment with a DialogHandler for
 * the DELETE_FOLDER action code. The buttons and onDestroy send a bundle holding a cancel flag
 * through notifyDialogButtonClicked. onDialogActionPerformed reads that flag back when the same
 * action code arrives. mIsListenerNotified stops onDestroy from reporting again after a button
 * already has.
 */
package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sahaab.home.R;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.HomeDialogFragment;

/**
 * Dialog fragment that displays a "delete folder" dialog.
 */
public class FolderDeleteDialogFragment extends HomeDialogFragment
        implements DialogActionResultHandler.DialogActionListener {
    /**
     * Set only in newInstance and not kept in the fragment arguments; while it is null, results
     * are dropped.
     */
    private DialogListener mFolderDeleteDialogListener;
    /**
     * Becomes true on the first report, from a button or from onDestroy, so that onDestroy never
     * adds a cancel after a button has reported.
     */
    private boolean mIsListenerNotified = false;

    /**
     * Creates and returns a new FolderDeleteDialogFragment.
     * @param folderDeleteDialogListener The dialog listener.
     * @param dialogHandler The dialog handler.
     * @return The new FolderDeleteDialogFragment.
     */
    public static FolderDeleteDialogFragment newInstance(DialogListener folderDeleteDialogListener,
                                                         DialogHandler dialogHandler) {
        FolderDeleteDialogFragment folderDeleteDialogFragment = new FolderDeleteDialogFragment();
        folderDeleteDialogFragment.mFolderDeleteDialogListener = folderDeleteDialogListener;
        // Registers this fragment for the DELETE_FOLDER action code, so onDialogActionPerformed is
        // called with the result bundle.
        dialogHandler.addDialogActionListener(
                DialogFactory.Action.DELETE_FOLDER.getActionCode(),
                folderDeleteDialogFragment);
        return folderDeleteDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_folder_confirm_delete_txt)
                .setPositiveButton(R.string.gui_delete_txt,
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Set before dismiss so that the fragment's later destruction
                                    // finds the result already reported.
                                    mIsListenerNotified = true;
                                    dialog.dismiss();
                                    // false means not canceled, so onDialogActionPerformed ends in
                                    // onOk.
                                    notifyDialogButtonClicked(false);
                                }
                        }
                )
                .setNegativeButton(R.string.gui_cancel_txt,
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mIsListenerNotified = true;
                                    dialog.dismiss();
                                    notifyDialogButtonClicked(true);
                                }
                        }
                )
                .create();
    }

    @Override
    public void onDestroy() {
        // The fragment is going away with no button clicked, for example after the back key, so
        // the result is reported as a cancel.
        if (!mIsListenerNotified) {
            notifyDialogButtonClicked(true);
            mIsListenerNotified = true;
        }
        super.onDestroy();
    }

    @Override
    public void onDialogActionPerformed(int actionCode, Bundle data) {
        if (actionCode == DialogFactory.Action.DELETE_FOLDER.getActionCode()) {
            // Defaults to cancel: a null bundle, or one without the cancel key, leads to onCancel
            // and never to onOk.
            boolean cancel = true;

            if (data != null) {
                cancel = data.getBoolean("cancel",
                        true);
            }

            if (mFolderDeleteDialogListener != null) {
                if (cancel) {
                    mFolderDeleteDialogListener.onCancel();
                } else {
                    mFolderDeleteDialogListener.onOk();
                }
            }
        }
    }

    /**
     * Wraps the flag under the cancel key that onDialogActionPerformed reads, always tagged with
     * the DELETE_FOLDER action code.
     */
    private void notifyDialogButtonClicked(boolean canceled) {
        Bundle data = new Bundle();
        data.putBoolean("cancel", canceled);
        notifyDialogButtonClicked(DialogFactory.Action.DELETE_FOLDER.getActionCode(), data);
    }

    /**
     * Listener for getting notifications about dialog actions.
     */
    public interface DialogListener {

        /**
         * Called when the action is canceled.
         */
        void onCancel();

        /**
         * Called when the action is not canceled.
         */
        void onOk();
    }
}
