package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sahaab.home.R;

/**
 * Uninstall application dialog fragment, used to ask the user to confirm uninstallation of
 * applications.
 */
public class UninstallApplicationDialogFragment extends HomeDialogFragment {

    /**
     * Creates a new instance of the dialog for showing uninstall application.
     * @param actionId The id of the action this dialog represents.
     * @param appLabel The application label to display for the dialog.
     * @param applicationPackageName The application package name of selected app.
     * @param appName The application name of selected app.
     * @return The {@code UninstallApplicationDialogFragment}.
     */
    public static UninstallApplicationDialogFragment newInstance(final int actionId,
            String appLabel, String applicationPackageName, String appName) {
        UninstallApplicationDialogFragment fragmentDialog = new UninstallApplicationDialogFragment();
        Bundle args = new Bundle();
        // Stored as arguments so a recreated fragment keeps them. appLabel is only displayed;
        // actionId, the package name and the app name are handed back on confirm.
        args.putInt("actionId", actionId);
        args.putString("appLabel", appLabel);
        args.putString("applicationPackageName", applicationPackageName);
        args.putString("appName", appName);
        fragmentDialog.setArguments(args);
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        String appLabel = getArguments().getString("appLabel");
        final String packageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");
        // savedInstanceState is not used. Everything comes from the arguments set in newInstance.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_app_tray_uninstall_dialog_title_txt)
                .setMessage(
                        getResources().getString(
                                R.string.home_app_tray_uninstall_dialog_content_txt, appLabel))
                .setPositiveButton(R.string.home_apptray_uninstall_dialog_ok_button_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The dialog is dismissed before the listener is told. The result
                                // bundle uses the same keys as the arguments for the package and
                                // app name.
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putString("applicationPackageName", packageName);
                                bundle.putString("appName", appName);
                                notifyDialogButtonClicked(actionId, bundle);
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
