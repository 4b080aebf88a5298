/*
 * Settings screen. It shows the applied theme's name, opens the theme store, shares an invite
 * text, toggles the parallax effect, and restarts or exits the launcher after a confirmation
 * dialog. Tapping the parallax row toggles the switch, and the switch's listener stores the
 * setting in ScrollDispatcher and refreshes the label, so row and switch share one path. Request
 * code 1 ties the theme store launch to onActivityResult, which closes this screen when the store
 * returns RESULT_OK.
 */
package com.drabeza.movilelauncher.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeza.movilelauncher.drag.ScrollDispatcher;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.models.db.Theme;
import com.themeboxapp.launcher.R;

public class PreferencesActivity extends AppCompatActivity implements View.OnClickListener, SwitchCompat.OnCheckedChangeListener {

    /**
     * Label naming the action the parallax switch would take next; updateParallaxLabel rewrites
     * it.
     */
    private TextView parallaxStateText;
    /**
     * Kept as a field so a tap on the parallax row can toggle it.
     */
    private SwitchCompat parallaxSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // Null when no theme is applied, which the branch below handles.
        Theme theme = ThemeManager.getInstance().getAppliedTheme();

        TextView themeTextView = (TextView) findViewById(R.id.preferences_text_view_theme_applied);
        if (theme != null) {
            themeTextView.setText(theme.getName());
        } else {
            // With no theme, the name view is hidden and the title view gets alternative text
            // instead.
            themeTextView.setVisibility(View.GONE);
            TextView noThemeTextView =
                    (TextView) findViewById(R.id.preferences_text_view_theme_applied_title);
            noThemeTextView.setText(R.string.preferences_active_theme_title);
        }

        RelativeLayout activeThemeLayout =
                (RelativeLayout) findViewById(R.id.preferences_layout_active_theme);
        activeThemeLayout.setOnClickListener(this);

        TextView inviteFriendsTextView =
                (TextView) findViewById(R.id.preferences_text_view_invite_friends);
        inviteFriendsTextView.setOnClickListener(this);

        RelativeLayout parallaxEffectLayout =
                (RelativeLayout) findViewById(R.id.preferences_layout_parallax_effect);
        parallaxEffectLayout.setOnClickListener(this);

        TextView restartLauncherTextView =
                (TextView) findViewById(R.id.preferences_text_view_restart_launcher);
        restartLauncherTextView.setOnClickListener(this);

        TextView exitLauncherTextView =
                (TextView) findViewById(R.id.preferences_text_view_exit_launcher);
        exitLauncherTextView.setOnClickListener(this);

        parallaxStateText =
                (TextView) findViewById(R.id.preferences_text_view_turn_on_off_parallax_effect);

        // The stored state is read before the listener is attached, so setChecked below does not
        // fire onCheckedChanged or write the value back.
        boolean isParallaxOn = ScrollDispatcher.getInstance().isParallaxEnabled(this);
        updateParallaxLabel(isParallaxOn);

        parallaxSwitch = (SwitchCompat) findViewById(R.id.preferences_parallax_effect_switch);
        parallaxSwitch.setChecked(isParallaxOn);
        parallaxSwitch.setOnCheckedChangeListener(this);

        Analytics.logEvent("Open preferences");
    }
    
    @Override protected void onResume() {
    	super.onResume();
    	Analytics.logScreen("Preferences Screen");
    }

    /**
     * Shows the opposite action: parallax on shows the turn-off label. An off state also logs an
     * analytics event, including the call from onCreate when parallax starts off.
     */
    private void updateParallaxLabel(boolean isParallaxOn) {
        if (isParallaxOn) {
            parallaxStateText.setText(R.string.preferences_parallax_turn_off_label);
        } else {
            Analytics.logEvent("Parallax turn off");
            parallaxStateText.setText(R.string.preferences_parallax_turn_on_label);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call for the theme store.
        if(requestCode == 1) {   // Result from ThemeStoreActivity
            if(resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.preferences_layout_active_theme:
                Intent themeStoreIntent = new Intent(this, ThemeStoreActivity.class);
                // The extra tells the theme store which screen opened it.
                themeStoreIntent.putExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN", "Preferences");
                startActivityForResult(themeStoreIntent, 1);
                break;

            case R.id.preferences_text_view_invite_friends:
                Analytics.logEvent("Invite friends");
                // The invite text is formatted with this app's package name.
                String inviteMessage = getString(R.string.settings_invite_friends_text, getPackageName());
                String title = getString(R.string.settings_invite_friends_chooser_title);
                Intent sharingIntent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, inviteMessage)
                        .setType("text/plain");
                // A chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                Intent chooserIntent = Intent.createChooser(sharingIntent, title);
                startActivity(chooserIntent);
                break;

            case R.id.preferences_layout_parallax_effect:
                // toggle fires onCheckedChanged, so a tap on the row has the same effect as a tap
                // on the switch.
                parallaxSwitch.toggle();
                break;

            case R.id.preferences_text_view_restart_launcher:
                showRestartDialog(this);
                break;

            case R.id.preferences_text_view_exit_launcher:
                Analytics.logEvent("Exit themebox");
                showExitDialog(this);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the new state through ScrollDispatcher, then updates the label to match.
        ScrollDispatcher.getInstance().setParallaxEnabled(this, isChecked);
        updateParallaxLabel(isChecked);
    }

    /**
     * Asks for confirmation; only the positive button relaunches LauncherActivity.
     */
    private void showRestartDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(getString(R.string.preferences_restart_launcher_alert_dialog_title));
        builder.setMessage(getString(R.string.preferences_restart_launcher_alert_dialog_message));

        builder.setPositiveButton(getString(R.string.preferences_restart_launcher_alert_dialog_positive_button_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent restartIntent = new Intent(context, LauncherActivity.class);
                        // With CLEAR_TOP, if LauncherActivity is already in the task, the
                        // activities above it are removed and the intent is delivered to it. The
                        // boolean extra is there for LauncherActivity to read.
                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        restartIntent.putExtra("KEY_RESTART_INTENT", true);
                        startActivity(restartIntent);
                        // This screen finishes after handing control to LauncherActivity.
                        finish();
                    }
                });

        // A null listener makes the negative button simply dismiss the dialog.
        builder.setNegativeButton(getString(R.string.preferences_restart_launcher_alert_dialog_negative_button_label), null);

        builder.show();
    }

    /**
     * Same flow as showRestartDialog, but sends KEY_EXIT_APP_INTENT instead of the restart extra.
     */
    private void showExitDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(getString(R.string.preferences_exit_launcher_alert_dialog_title));
        builder.setMessage(getString(R.string.preferences_exit_launcher_alert_dialog_message));

        builder.setPositiveButton(getString(R.string.preferences_exit_launcher_alert_dialog_positive_button_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent exitIntent = new Intent(context, LauncherActivity.class);
                        exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        exitIntent.putExtra("KEY_EXIT_APP_INTENT", true);
                        startActivity(exitIntent);
                        finish();
                    }
                });

        // A null listener makes the negative button simply dismiss the dialog.
        builder.setNegativeButton(getString(R.string.preferences_exit_launcher_alert_dialog_negative_button_label), null);

        builder.show();
    }
}
