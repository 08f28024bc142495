/*
 * Asks the user for a folder name in a text field and sends the entered text back under the
 * caller's action id. newInstance stores the action id, the title resource and the initial text in
 * the fragment arguments, and onCreateDialog builds the dialog from them. onCreateDialog prefers
 * text saved in onSaveInstanceState, so edits survive recreation. The Done button and the
 * keyboard's done action both dismiss the dialog and then call notifyNameChange, which sends the
 * current text under the message key. Cancel only dismisses and sends nothing.
 */
package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.home.HomeDialogFragment;

/**
 * DialogFragment that displays a dialog for setting the name of a folder.
 */
public class FolderNameDialogFragment extends HomeDialogFragment
        implements TextView.OnEditorActionListener {
    /**
     * Created in onCreateDialog and read by onSaveInstanceState and notifyNameChange, so it is
     * null until the dialog has been built.
     */
    private EditText mEditText;

    /**
     * Create a new instance of the folder name dialog.
     *
     * @param actionId         the action/button id
     * @param titleStringResId the title dialog string resource id
     * @param initialText      the initial text, can be null
     * @return a new fragment display this dialog
     */
    public static FolderNameDialogFragment newInstance(int actionId,
                                                       int titleStringResId, String initialText) {
        FolderNameDialogFragment fragment = new FolderNameDialogFragment();

        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putInt("titleId", titleStringResId);
        // May be null; setText then shows an empty field.
        args.putString("message", initialText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleStringId = getArguments()
                .getInt("titleId");

        // Get initial text.
        String initialText = null;
        // On recreation the saved text wins over the argument: an initial text of Work edited to
        // Work stuff comes back as Work stuff.
        if (savedInstanceState != null) {
            initialText = savedInstanceState
                    .getString("message");
        } else {
            initialText = getArguments().getString(
                    "message");
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleStringId)
                .setPositiveButton(R.string.gui_done_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismisses first, then notifies; notifyNameChange still reads the
                                // text from mEditText after the dismissal.
                                dismiss();
                                notifyNameChange();
                            }
                        }
                )
                .setNegativeButton(R.string.gui_cancel_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                            }
                        }
                )
                .create();

        // The field is built in code rather than inflated, as plain text input that starts
        // sentences with a capital letter.
        mEditText = new EditText(getActivity());
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setText(initialText);
        // Selects the whole initial text so that typing replaces it instead of appending to it.
        mEditText.selectAll();
        Resources locRes = getActivity().getResources();
        int pad = locRes.getDimensionPixelSize(R.dimen.folder_dialog_padding);
        // Padding on the left, top and right comes from folder_dialog_padding, with none at the
        // bottom above the buttons.
        dialog.setView(mEditText, pad, pad, pad, 0);
        mEditText.requestFocus();
        // Together with the focus request above, asks for the soft keyboard to show as soon as the
        // dialog window appears.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Lets the keyboard's done action behave like the Done button through onEditorAction.
        mEditText.setOnEditorActionListener(this);

        return dialog;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null if onCreateDialog has not run; the text is saved only once the field exists.
        if (mEditText != null) {
            // Save edit text content.
            outState.putString(
                    "message",
                    mEditText.getText().toString());
        }
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the done action is consumed; for any other action false is returned, leaving it to
        // default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            dismiss();
            notifyNameChange();
            handled = true;
        }
        return handled;
    }

    private void notifyNameChange() {
        // Uses the action id given to newInstance, so the receiver can match this reply to its
        // naming request.
        int actionId = getArguments().getInt(
                "actionId");
        Bundle data = new Bundle();
        data.putString("message",
                mEditText.getText().toString());
        notifyDialogButtonClicked(actionId, data);
    }
}
