package com.velnenor.home;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.sahaab.home.R;

/**
 * Utility class for showing dialogs.
 */
public class DialogFactory {

    /**
     * The enum keeping track of actions that a dialog fragment is related to.
     */
    public static enum Action {

        /** For the dialog used for delete or keep/edit/editInPane. */
        DELETE_FOLDER("folderDeleteDialog", R.id.dialog_delete_folder_action),
        /** For the dialog used for delete page. */
        DELETE_PAGE("deletePageDialog", R.id.dialog_delete_page_action),
        /** For the dialog used for Editing a folder name. */
        FOLDER_NAME("folderNameDialog", R.id.dialog_folder_name_action),
        /** For the dialog used for uninstall an application. */
        UNINSTALL_APPLICATION("uninstallApplicationDialog", R.id.dialog_uninstall_action),
        /** For the dialog used for uninstall or keep/edit/editInPane. */
        UNINSTALL_FOLDER("folderUninstallDialog", R.id.dialog_uninstall_folder_action),
        /**
         * The semicolon ends the constant list, so new constants go above it.
         */
        ;

        /**
         * Used as the fragment tag in showDialog, so each action needs a distinct tag to avoid
         * blocking another dialog.
         */
        final String mDialogTag;

        /**
         * Taken from resource ids so that each action gets a distinct code.
         */
        final int mDialogActionCode;

        /**
         * Constructor accepting a tag and an action code for the dialog.
         * @param tag the tag to identify the dialog.
         * @param actionCode The action code to identify the action.
         */
        Action(String tag, int actionCode) {
            mDialogTag = tag;
            mDialogActionCode = actionCode;
        }

        /**
         * Get the tag to determine the dialog fragment with.
         * @return The dialog tag.
         */
        public String getTag() {
            return mDialogTag;
        }

        /**
         * Get the action code to pair with.
         * @return The dialog action code.
         */
        public int getActionCode() {
            return mDialogActionCode;
        }
    }

    /**
     * Show the dialog with the given tag, unless a fragment with that tag is already shown.
     * @param tag The tag of the dialog fragment.
     * @param dialogFragment The dialog fragment to attach.
     */
    public static void showDialog(String tag, DialogFragment dialogFragment) {
        // Show dialog
        HomeFragment homeFragment = HomeFragment.getActiveInstance();
        // Nothing is shown and nothing is reported when there is no active, attached HomeFragment
        // or when it cannot show dialogs.
        if (homeFragment != null && homeFragment.isAdded() && homeFragment.canShowDialogs()) {
            FragmentManager fm = homeFragment.getFragmentManager();
            // If a fragment with this tag already exists, the new instance is discarded, which
            // keeps two copies of a dialog from stacking.
            if (fm.findFragmentByTag(tag) == null) {
                dialogFragment.show(fm, tag);
            }
        }
    }
}
