/*
 * Asks the user to review now or later and reports the choice to the target fragment through
 * RatingDialogListener, which that fragment must implement. The Activity captured in onAttach
 * serves as the builder's context. Dismissing the dialog with back or an outside touch calls
 * neither listener method.
 */
package com.drabeza.movilelauncher.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.themeboxapp.launcher.R;

public class RatingDialogFragment extends DialogFragment {

    public interface RatingDialogListener {
        void onReviewRequested(DialogFragment dialog);
        void onReviewLater(DialogFragment dialog);
    }

    private RatingDialogListener listener;
    private Context context;

    @Override
    public void onAttach(Activity activity) {
        if (activity != null) {
            this.context = activity;
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A ClassCastException is thrown here if the target fragment does not implement
        // RatingDialogListener.
        listener = (RatingDialogListener) getTargetFragment();

        return new AlertDialog.Builder(context)
                .setMessage(R.string.feedback_rating_dialog_message)
                .setTitle(R.string.feedback_rating_dialog_title)
                .setPositiveButton(R.string.feedback_go_to_review_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onReviewRequested(RatingDialogFragment.this);
                    }
                })
                .setNeutralButton(R.string.feedback_go_to_review_later_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onReviewLater(RatingDialogFragment.this);
                    }
                })
                .create();
    }
}
