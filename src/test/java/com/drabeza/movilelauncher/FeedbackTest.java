/*
 * Tests the feedback form end to end against a FeedbackServer built with port 0 and a temporary
 * file, whose URL reaches the SDK through a system property set before the launcher starts. Setup
 * opens the support screen from the desktop. openForm then taps its feedback label, builds a
 * FeedbackActivity, fills both ratings, the email and the comment. send presses the button, and
 * await polls the main looper until a new toast or a tagged dialog shows. Teardown stops the
 * server, clears the property and deletes the file.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.drabeza.kiwi.sdk.api.KiwiFeedback;
import com.drabeza.kiwi.server.FeedbackServer;
import com.drabeza.movilelauncher.activities.FeedbackActivity;
import com.drabeza.movilelauncher.activities.SupportFeedbackActivity;
import com.themeboxapp.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * The feedback form, reached from the desktop's Help shortcut, sending to the feedback server's
 * replacement on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * A fresh server per test; the first test also stops it midway, so a second stop in teardown
     * must be harmless.
     */
    private FeedbackServer server;
    /**
     * The server appends what it receives to this file; the first test reads it back to find the
     * stored email.
     */
    private File kept;
    /**
     * Kept so openForm can tap its feedback label again, letting one test open several forms.
     */
    private SupportFeedbackActivity support;

    @Before
    public void startServerAndLauncher() throws Exception {
        kept = File.createTempFile("feedback", ".jsonl");
        server = new FeedbackServer(0, kept);
        server.start();
        // getUrl is read only after start(), so the URL carries the port actually bound for port
        // 0.
        System.setProperty(KiwiFeedback.URL_PROPERTY, server.getUrl());
        LauncherHost.installApps();
        support = PreferencesTest.openFromDesktop(LauncherHost.start().get(), "Help", SupportFeedbackActivity.class);
    }

    @After
    public void stopServerAndProcess() throws Exception {
        server.stop();
        // Without this, a later test in the same JVM would inherit the URL of a stopped server.
        System.clearProperty(KiwiFeedback.URL_PROPERTY);
        kept.delete();
    }

    /**
     * about and recommend are star counts from 1 to 5; 0 leaves that group unchecked.
     */
    private FeedbackActivity openForm(int about, int recommend, String email) {
        support.findViewById(R.id.label_feedback).performClick();
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class,
                PreferencesTest.started(support, FeedbackActivity.class)).setup().get();
        rate(form, R.id.feedback_about_group, about);
        rate(form, R.id.feedback_recommend_group, recommend);
        ((EditText) form.findViewById(R.id.feedback_email)).setText(email);
        ((EditText) form.findViewById(R.id.feedback_comment)).setText("Nice icons");
        return form;
    }

    /**
     * clearCheck first lets a later call with 0 undo an earlier rating; stars 3 checks child 2,
     * the third button, assuming the buttons sit in star order.
     */
    private static void rate(FeedbackActivity form, int group, int stars) {
        RadioGroup radioGroup = form.findViewById(group);
        radioGroup.clearCheck();
        if (stars > 0) {
            ((RadioButton) radioGroup.getChildAt(stars - 1)).setChecked(true);
        }
    }

    /** Presses send and waits until the form answers with a toast or a dialog. */
    private static String send(FeedbackActivity form) throws InterruptedException {
        // The toast count only grows across the test, so it is taken before the click to tell a
        // new toast from older ones.
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.feedback_send_button).performClick();
        return await(form, toasts);
    }

    private static String await(FeedbackActivity form, int toasts) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // At most 500 rounds, each moving the looper clock 50 ms and sleeping 20 ms of real time
        // so the sending thread can answer: up to 25 s of device time and about 10 s of real
        // sleep.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts && dialog(form, "dialog") == null
                && dialog(form, "dialogReview") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // null means a dialog ended the wait (or it timed out), so assertNull(send(form)) shows a
        // dialog opened instead of a toast.
        return ShadowToast.shownToastCount() == toasts ? null : ShadowToast.getTextOfLatestToast();
    }

    /** The dialog the form shows under that tag, if it shows one. */
    private static AlertDialog dialog(FeedbackActivity form, String tag) {
        DialogFragment dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag(tag);
        // A dismissed dialog counts as absent, which lets the tests assert it closed.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()
                ? null : (AlertDialog) dialog.getDialog();
    }

    @Test
    public void aCompleteFormReachesTheServerAndTheServerDownShowsTheError() throws Exception {
        FeedbackActivity form = openForm(3, 4, "ana@example.com");
        // extraInfo SEND_BUTTON marks feedback sent straight from the button, as opposed to
        // NEGATIVE_CLICK from the email dialog.
        assertEquals(form.getString(R.string.feedback_sent_message), send(form));
        assertTrue(form.isFinishing());
        Map<String, Object> received = server.received().get(0);
        assertEquals("ana@example.com", received.get("email"));
        assertEquals("Nice icons", received.get("comment"));
        assertEquals(3, received.get("like"));
        assertEquals(4, received.get("recommend"));
        assertEquals("SEND_BUTTON", received.get("extraInfo"));
        assertEquals(form.getPackageName(), received.get("packageName"));
        assertTrue(new String(Files.readAllBytes(kept.toPath()), "UTF-8").contains("\"email\":\"ana@example.com\""));

        // With the server gone, the same form content ends in the error toast instead.
        server.stop();
        form = openForm(3, 4, "ana@example.com");
        assertEquals(form.getString(R.string.feedback_error_sent_message), send(form));
    }

    @Test
    public void aMissingRatingShowsItsToastAndABadEmailAsks() throws Exception {
        FeedbackActivity form = openForm(0, 0, "ana@example.com");
        // The missing ratings are reported before the email is checked, one toast per case.
        assertEquals(form.getString(R.string.feedback_both_missing), send(form));
        rate(form, R.id.feedback_about_group, 3);
        assertEquals(form.getString(R.string.feedback_recommend_missing), send(form));
        rate(form, R.id.feedback_about_group, 0);
        rate(form, R.id.feedback_recommend_group, 3);
        assertEquals(form.getString(R.string.feedback_about_missing), send(form));

        rate(form, R.id.feedback_about_group, 3);
        EditText email = form.findViewById(R.id.feedback_email);
        email.setText("ana at example");
        // Focus is moved away so that the isFocused check proves the positive button put it back
        // on the email.
        form.findViewById(R.id.feedback_comment).requestFocus();
        assertNull(send(form));
        dialog(form, "dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(form, "dialog"));
        assertTrue(email.isFocused());
        assertTrue(server.received().isEmpty());

        assertNull(send(form));
        // The send starts from the dialog button, not from send(), so the toast count is taken
        // here by hand.
        int toasts = ShadowToast.shownToastCount();
        dialog(form, "dialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(form.getString(R.string.feedback_sent_message), await(form, toasts));
        assertEquals("NEGATIVE_CLICK", server.received().get(0).get("extraInfo"));
        assertEquals("ana at example", server.received().get(0).get("email"));
    }

    @Test
    public void highRatingsOpenTheReviewPromptWhoseButtonOpensTheStore() throws Exception {
        // Ratings 5 and 4 answer with the review dialog instead of a toast, yet the feedback still
        // reaches the server once.
        FeedbackActivity form = openForm(5, 4, "ana@example.com");
        assertNull(send(form));
        dialog(form, "dialogReview").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + form.getPackageName(), store.getDataString());
        assertEquals("com.drabeza.android.feedback_controller_android.FEEDBACK_COMPLETED",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(1, server.received().size());
    }

    @Test
    public void theUserInfoKeyOpensTheEmailChooserWithTheDeviceInfo() {
        // This key in the email field, even with no ratings, starts an email chooser during the
        // click itself and sends nothing to the server.
        FeedbackActivity form = openForm(0, 0, "#GoUserInfo#");
        form.findViewById(R.id.feedback_send_button).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String info = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(info, info.contains("DeviceModel:\t\t\t" + Build.MODEL + "\n"));
        assertTrue(info, info.matches("(?s)AppInstallId:\t\t\t[0-9a-f-]{36}\n.*AppVersion:\t\t\t1.0\n.*"));
        assertTrue(server.received().isEmpty());
    }
}
