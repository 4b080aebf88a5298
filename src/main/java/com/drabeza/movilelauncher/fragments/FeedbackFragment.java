/*
 * Collects a feedback form of two radio-button ratings, an email and a comment, and sends it
 * through the Kiwi SDK. submitFeedback chooses between an invalid-email dialog, a missing-rating
 * toast and sendFeedback. sendFeedback shows a cancelable progress dialog, starts the send, and
 * waits on a background thread for its Future before reporting back on the UI thread. A high
 * combined rating opens a review prompt instead of the result toast; the dialog callbacks then
 * leave the screen through onBackPressed. Two fixed keywords in the email field instead open a
 * debug activity or share the stored user information.
 */
package com.drabeza.movilelauncher.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.kiwi.sdk.api.model.Feedback;
import com.drabeza.kiwi.sdk.api.model.UserInfo;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

import java.util.concurrent.Future;

/**
 * Feedback form. It hosts the invalid-email dialog (request code 1) and the review prompt (request
 * code 2) as target-fragment dialogs in its own fragment manager (a target must share it) and
 * handles their callbacks.
 */
public class FeedbackFragment extends Fragment implements
        FeedbackDialogFragment.FeedbackDialogListener,
        RatingDialogFragment.RatingDialogListener {

    /**
     * Cached in onActivityCreated and used by the worker thread, the toasts and the dialog
     * callbacks.
     */
    private Activity activity;
    private EditText emailField;
    private EditText commentField;
    private RadioGroup aboutGroup;
    private RadioGroup recommendGroup;
    /**
     * Built in onActivityCreated; the send button and trackFeedback rely on that having run.
     */
    private KiwiSDK kiwiSdk;

    /**
     * Set when the user cancels the progress dialog and read on the UI thread, so a late result
     * shows nothing.
     */
    private boolean cancelled = false;

    public FeedbackFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields, the SDK and the cancelled flag across configuration
        // changes, while onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.feedback_fragment, container, false);
        aboutGroup = (RadioGroup) view.findViewById(R.id.feedback_about_group);
        recommendGroup = (RadioGroup) view.findViewById(R.id.feedback_recommend_group);
        emailField = (EditText) view.findViewById(R.id.feedback_email);
        commentField = (EditText) view.findViewById(R.id.feedback_comment);

        final TextWatcher completionListener = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = s.toString();

                // Typing exactly this text opens the debug activity by class name; if that class
                // cannot be loaded, nothing happens.
                if (email.equals("#GoDebugInfo#")) {
                    try {
                        Class clazz = Class.forName("com.drabeza.standards.view.debuginfo.DebugInfoActivity");
                        Intent intent = new Intent(getActivity(), clazz);
                        getActivity().startActivity(intent);
                    } catch (ClassNotFoundException e) {

                    }
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        };

        emailField.addTextChangedListener(completionListener);

        Button sendButton = (Button) view.findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userKey = "#GoUserInfo#";
                // With this keyword in the email field, the button shares the locally stored user
                // information as plain text through a chooser instead of sending feedback.
                if (emailField.getText().toString().equals(userKey)) {

                    try {
                        // get() waits on the UI thread for the SDK's local lookup; any exception
                        // skips the share.
                        UserInfo userInfo = kiwiSdk.user().retrieveLocalInformation().get();
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User Data");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "AppInstallId:\t\t\t" + userInfo.getAppInstallId() + "\nAdvertisingId:\t\t\t" +
                                userInfo.getAdvertisingId() + "\nAndroidId:\t\t\t" + userInfo.getAndroidId() + "\nAppSdkVersion:\t\t\t" + userInfo.getAppSdkVersion() +
                                "\nAppVersion:\t\t\t" + userInfo.getAppVersion() + "\nDeviceCountry:\t\t\t" + userInfo.getDeviceCountry() + "\nDeviceLanguage:\t\t\t"
                                + userInfo.getDeviceLanguage() + "\nDeviceManufacturer:\t\t\t" + userInfo.getDeviceManufacturer() + "\nDeviceModel:\t\t\t" + userInfo.getDeviceModel() +
                                "\nDeviceSystemName:\t\t\t" + userInfo.getDeviceSystemName() + "\nDeviceSystemVersion:\t\t\t" + userInfo.getDeviceSystemVersion() +
                                "\nDeviceTimezone:\t\t\t" + userInfo.getDeviceTimezone() +
                                "\nImei:\t\t\t" + userInfo.getImei() + "\nPlatformAccountEmail:\t\t\t" + userInfo.getPlatformAccountEmail() +
                                "\nScenarioId:\t\t\t" + userInfo.getScenarioId()
                                + "\nAppInstalledAt:\t\t\t" + userInfo.getAppInstalledAt() + "\n");

                        startActivity(Intent.createChooser(emailIntent, ""));
                    } catch (Exception e) {
                    }


                } else {
                    submitFeedback();
                }


            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        kiwiSdk = KiwiSDKBuilder.create().withContext(getActivity()).build();
    }

    private boolean isValidEmail(String target) {
        // Empty or null text is rejected before AppUtils checks the format.
        return !TextUtils.isEmpty(target) && AppUtils.isValidEmail(target);
    }

    private void submitFeedback() {
        // Checks run in order: any input, then a valid email, then both ratings, then each rating.
        // A valid email with only the about rating set shows the recommend-missing toast.
        if (hasFeedbackInput()) {
            if (!isValidEmail(emailField.getText().toString()) && emailField != null) {
                FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
                // The dialog's buttons come back through onPositiveFeedback, which returns to the
                // email field, and onNegativeFeedback, which sends anyway.
                feedbackDialogFragment.setTargetFragment(this, 1);
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    feedbackDialogFragment.show(fm, "dialog");
                }
            } else if (getRatingValue(aboutGroup) == 0 && getRatingValue(recommendGroup) == 0) {
                Toast.makeText(activity, R.string.feedback_both_missing, Toast.LENGTH_LONG).show();
            } else if (getRatingValue(aboutGroup) == 0) {
                Toast.makeText(activity, R.string.feedback_about_missing, Toast.LENGTH_LONG).show();
            } else if (getRatingValue(recommendGroup) == 0) {
                Toast.makeText(activity, R.string.feedback_recommend_missing, Toast.LENGTH_LONG).show();
            } else {
                sendFeedback(SubmitAction.SEND_BUTTON);
            }
        } else {
            Toast.makeText(activity, R.string.feedback_both_missing, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasFeedbackInput() {
        // True if any one field has content: a rating, a well-formed email or a non-empty comment.
        // A malformed email alone does not count.
        return getRatingValue(aboutGroup) != 0 ||
                getRatingValue(recommendGroup) != 0 ||
                isValidEmail(emailField.getText().toString()) ||
                !"".equals(commentField.getText().toString());
    }

    private void sendFeedback(SubmitAction action) {
        // The progress dialog is cancelable, and cancelling it sets cancelled so the result is not
        // shown.
        final ProgressDialog progress = ProgressDialog.show(activity, null,
                activity.getString(R.string.feedback_sending_progress), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        FeedbackFragment.this.cancelled = true;
                    }
                });
        if (activity != null) {
            // The server's answer is awaited off the UI thread; the message then tells whether
            // the feedback arrived.
            final Future<Integer> sending = trackFeedback(action.name());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int messageResId = isSent(sending) ? R.string.feedback_sent_message
                            : R.string.feedback_error_sent_message;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the UI thread after the wait, so a cancel during sending
                            // hides both the result toast and the review prompt.
                            if (!cancelled) {
                                showResultDialog(progress, messageResId);
                            }
                        }
                    });
                }
            }).start();
        } else {
            showResultDialog(progress, R.string.feedback_error_sent_message);
        }
    }

    /**
     * Builds the Feedback from the current form values, always asks for a response, and tags it
     * with the action name. Returns null if starting the send throws, which isSent counts as a
     * failure.
     */
    private Future<Integer> trackFeedback(String extraInfo) {
        final String email = emailField.getText().toString();
        final String comment = commentField.getText().toString();
        final int recommendRating = getRatingValue(recommendGroup);
        final int aboutRating = getRatingValue(aboutGroup);

        final Feedback feedback = new Feedback()
                .withEmail(email)
                .withComment(comment)
                .withRecommend(recommendRating)
                .withLike(aboutRating)
                .withNeedResponse(true)
                .withExtraInfo(extraInfo);

        try {
            final Future<Integer> sending = kiwiSdk.feedback().track(feedback);
            // Both ratings are broadcast locally as soon as the send starts, before its outcome is
            // known.
            broadcastFeedback();
            return sending;
        } catch (Exception e) {
            Log.e("FeedbackFragment", "Error sending feedback", e);
            return null;
        }
    }

    /**
     * Blocks in get() until the SDK answers. A null Future, a null result or any exception counts
     * as not sent.
     */
    private static boolean isSent(Future<Integer> sending) {
        try {
            return sending != null && sending.get() != null;
        } catch (Exception e) {
            Log.e("FeedbackFragment", "Error sending feedback", e);
            return false;
        }
    }

    private void broadcastFeedback() {
        // Local receivers get both ratings under RECOMMEND_KEY and ABOUT_KEY; 0 means the group
        // was left unrated.
        final Intent intent = new Intent("SEND_FEEDBACK_INTENT_FILTER");
        intent.putExtra("RECOMMEND_KEY", getRatingValue(recommendGroup));
        intent.putExtra("ABOUT_KEY", getRatingValue(aboutGroup));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

    }

    private void showResultDialog(ProgressDialog progress, int messageResId) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // The review prompt takes the place of the result toast. Without a fragment manager, the
        // toast is shown instead.
        if (shouldPromptReview()) {
            RatingDialogFragment ratingDialogFragment = new RatingDialogFragment();
            ratingDialogFragment.setTargetFragment(this, 2);
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                ratingDialogFragment.show(fm, "dialogReview");
            } else {
                showMessageAndClose(messageResId);
            }
        } else {
            showMessageAndClose(messageResId);
        }
    }

    private void showMessageAndClose(final int messageResId) {
        // Skipped once detached; otherwise it posts the toast and backs out of the screen. Going
        // through runOnUiThread lets it be called from any thread.
        if (activity != null && !isDetached()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show();
                    activity.onBackPressed();
                }
            });
        }
    }

    private boolean shouldPromptReview() {
        // A combined score of 9 or more opens the prompt. About 5 with recommend 4 gives 9 and
        // prompts; 4 and 4 gives 8 and does not. An unset group adds 0.
        if ((getRatingValue(aboutGroup) + getRatingValue(recommendGroup)) < 9) {
            return false;
        }

        return true;
    }

    private int getRatingValue(RadioGroup radioGroup) {
        // The rating is the checked button's 1-based position among the group's children, so the
        // third child gives 3. With nothing checked, no view is found, indexOfChild yields -1 and
        // the rating is 0.
        return radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())) + 1;
    }

    @Override
    public void onPositiveFeedback(DialogFragment dialog) {
        // Closes the invalid-email dialog and moves focus to the email field for correction.
        if (dialog.getDialog() != null) {
            dialog.getDialog().cancel();
        }
        emailField.requestFocus();
    }

    @Override
    public void onNegativeFeedback(DialogFragment dialog) {
        // Sends despite the invalid email, tagged NEGATIVE_CLICK.
        sendFeedback(SubmitAction.NEGATIVE_CLICK);
    }

    @Override
    public void onReviewRequested(DialogFragment dialog) {
        // The market: scheme opens this package's store page, where a store app is installed.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Log.e("FeedbackFragment", "No store app to review in", e);
        }
        // Announces completion with a broadcast outside LocalBroadcastManager, then leaves the
        // screen whether or not the store opened.
        activity.sendBroadcast(new Intent("com.drabeza.android.feedback_controller_android.FEEDBACK_COMPLETED"));
        activity.onBackPressed();
    }

    @Override
    public void onReviewLater(DialogFragment dialog) {
        if (dialog.getDialog() != null) {
            dialog.getDialog().cancel();
        }
        // Closes the prompt, shows the sent message and leaves the screen.
        showMessageAndClose(R.string.feedback_sent_message);
    }

    /**
     * The name is sent as the feedback's extra info and tells which button caused the send.
     */
    public enum SubmitAction {
        SEND_BUTTON,
        NEGATIVE_CLICK
    }
}
