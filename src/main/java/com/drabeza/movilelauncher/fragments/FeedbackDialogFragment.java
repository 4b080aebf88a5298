/*
 * Shows a two-button alert dialog and sends the answer to the fragment set as this dialog's
 * target, which must implement FeedbackDialogListener. The listener is looked up each time the
 * dialog is built, so it is bound again after re-creation. Each button passes this fragment back
 * so the target can tell which dialog answered.
 */
package com.drabeza.movilelauncher.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.themeboxapp.launcher.R;

public class FeedbackDialogFragment extends DialogFragment {

    public interface FeedbackDialogListener {
        void onPositiveFeedback(DialogFragment dialog);
        void onNegativeFeedback(DialogFragment dialog);
    }

    private FeedbackDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A ClassCastException is thrown here if the target fragment does not implement the
        // interface.
        listener = (FeedbackDialogListener) getTargetFragment();

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.feedback_dialog_message)
                .setTitle(R.string.feedback_dialog_title)
                .setPositiveButton(R.string.feedback_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositiveFeedback(FeedbackDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.feedback_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeFeedback(FeedbackDialogFragment.this);
                    }
                })
                .create();
    }
}
