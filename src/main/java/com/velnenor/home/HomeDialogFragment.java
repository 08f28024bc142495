package com.velnenor.home;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A base class for all dialogs in the home application.
 */
public abstract class HomeDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement HomeDialogFragmentEventListener, or this cast
        // throws. getActivity() is null when the fragment is detached.
        HomeDialogFragmentEventListener listener = (HomeDialogFragmentEventListener) getActivity();
        if (listener != null) {
            listener.onDialogFragmentCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is notified before super.onDestroy, while the activity is still reachable.
        HomeDialogFragmentEventListener listener = (HomeDialogFragmentEventListener) getActivity();
        if (listener != null) {
            listener.onDialogFragmentDestroyed(this);
        }
        super.onDestroy();
    }

    /**
     * Calls cancel on the dialog contained in this fragment.
     */
    public void cancelDialog() {
        Dialog dialog = getDialog();
        // getDialog() is null when no dialog has been created, so the cancel is then skipped.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Notifies the hosting activity that the user has clicked on one of the buttons
     * in the dialog.
     */
    protected void notifyDialogButtonClicked(int actionCode, Bundle extras) {
        // When the fragment is detached from its activity, the click is dropped.
        HomeDialogFragmentEventListener listener = (HomeDialogFragmentEventListener) getActivity();
        if (listener != null) {
            listener.onDialogButtonClicked(actionCode, extras);
        }
    }

    /**
     * A listener interface for receiving notifications when a dialog is created or
     * destroyed, or when any of the buttons have been clicked upon.
     */
    public static interface HomeDialogFragmentEventListener {
        /**
         * Called when the user clicks upon one of the dialogs buttons.
         *
         * @param actionCode The code used to represent what action requested.
         * @param extras Any extras.
         */
        public void onDialogButtonClicked(int actionCode, Bundle extras);

        /**
         * Called when a home dialog has been created.
         *
         * @param fragment The HomeDialogFragment created.
         */
        public void onDialogFragmentCreated(HomeDialogFragment fragment);

        /**
         * Called when a home dialog has been destroyed.
         *
         * @param fragment The dialog fragment destroyed.
         */
        public void onDialogFragmentDestroyed(HomeDialogFragment fragment);
    }
}
