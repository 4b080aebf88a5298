/*
 * Offers two buttons: one leads the user to choose a default home app, the other finishes the
 * activity. Choosing the first sets shouldRemoveFragment, which is saved across recreation, so the
 * activity finishes when the user comes back and the fragment resumes. Every onResume records in
 * preferences that the suggestion was viewed.
 */
package com.drabeza.movilelauncher.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.prefs.OnBoardingPreferences;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

/**
 * Suggests setting the launcher as the default home app
 */
public class SuggestDefaultLauncherFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for shouldRemoveFragment.
     */
    private static final String SHOULD_REMOVE_FRAGMENT = "SHOULD_REMOVE_FRAGMENT";

    /**
     * Set true only by the ok button and checked in onCreateView and onResume.
     */
    private boolean shouldRemoveFragment;

    public static SuggestDefaultLauncherFragment newInstance() {
        return new SuggestDefaultLauncherFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.suggest_default_launcher_fragment, container, false);
        view.findViewById(R.id.ok_lets_go_button).setOnClickListener(this);
        view.findViewById(R.id.see_later_button).setOnClickListener(this);

        if (savedInstanceState != null) {
            // Defaults to false when the key is absent.
            shouldRemoveFragment = savedInstanceState.getBoolean(SHOULD_REMOVE_FRAGMENT, false);
        }

        if (shouldRemoveFragment) {
            getActivity().finish();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recorded on every resume, before the finish check, so it is recorded even when the
        // activity is about to finish.
        OnBoardingPreferences.setDefaultLauncherViewed(getContext());

        // Coming back from the settings screen resumes the fragment, and the flag set on click
        // makes the activity finish here.
        if (shouldRemoveFragment) {
            getActivity().finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_lets_go_button:
                // Set before leaving, so the return lands in onResume with the flag already true.
                shouldRemoveFragment = true;
                // API 21 and later open the system home settings screen; older versions go through
                // AppUtils.toggleLauncherAlias.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    openHomeSettings();
                } else {
                    openLauncherChooser();
                }
                break;

            case R.id.see_later_button:
                // Leaves without setting the flag.
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    private void openLauncherChooser() {
        // Delegates entirely to AppUtils.toggleLauncherAlias with the fragment's context.
        AppUtils.toggleLauncherAlias(getContext());
    }

    /**
     * ACTION_HOME_SETTINGS exists from API 21, hence this annotation and the SDK check at the
     * click site.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openHomeSettings() {
        startActivity(new Intent(Settings.ACTION_HOME_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOULD_REMOVE_FRAGMENT, shouldRemoveFragment);
    }
}
