/*
 * Shows the onboarding welcome screen with a skip button and a button that opens the theme store.
 * Skipping finishes the host activity and logs an analytics event. Opening the store sets a flag
 * that makes the host activity finish when this fragment resumes or is recreated, and the flag
 * survives saved state.
 */
package com.drabeza.movilelauncher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.prefs.OnBoardingPreferences;
import com.themeboxapp.launcher.R;

import java.util.HashMap;
import java.util.Map;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

  /**
   * Set once the theme store is opened. It is checked in onCreateView and onResume to close the
   * welcome activity on return.
   */
  private boolean shouldRemoveFragment;

  public static WelcomeFragment newInstance() {
    return new WelcomeFragment();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_welcome, container, false);
    view.findViewById(R.id.see_later_button).setOnClickListener(this);
    view.findViewById(R.id.see_themes_button).setOnClickListener(this);
    if (savedInstanceState != null) {
      shouldRemoveFragment = savedInstanceState.getBoolean("SHOULD_REMOVE_FRAGMENT", false);
    }
    if (shouldRemoveFragment) {
      getActivity().finish();
    }
    return view;
  }

  @Override public void onResume() {
    super.onResume();
    // The event fires only on the first view, because the preference is written right after this
    // check every time.
    if (!OnBoardingPreferences.isWelcomeViewed(getContext())) {
      Map<String, String> properties = new HashMap<>();
      AppApplication.kiwiSdk.analytics().trackEvent("Welcome Screen", properties);
    }
    OnBoardingPreferences.setWelcomeViewed(getContext());
    if (shouldRemoveFragment) {
      getActivity().finish();
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.see_later_button:
        getActivity().finish();
        Map<String, String> properties = new HashMap<>();
        properties.put("screen", "Welcome screen");
        AppApplication.kiwiSdk.analytics().trackEvent("Onboarding Skip", properties);
        break;
      case R.id.see_themes_button:
        shouldRemoveFragment = true;
        // The extra records which screen the store was opened from.
        Intent intent = new Intent(getContext(), ThemeStoreActivity.class).setAction(Intent.ACTION_VIEW);
        intent.putExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN", "Welcome Screen");
        startActivity(intent);
        break;
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("SHOULD_REMOVE_FRAGMENT", shouldRemoveFragment);
  }
}
