/*
 * Shows a desktop options menu with three entries. A click first pops this fragment off the back
 * stack, then opens the widget list, the theme store or the preferences screen. Clicks act only
 * while resumed is true.
 */
package com.drabeza.movilelauncher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.PreferencesActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.themeboxapp.launcher.R;

public class OptionsFragment extends BaseBackgroundFragment implements View.OnClickListener {

    public OptionsFragment() {}

    private View backgroundView;
    private boolean resumed;

    public static OptionsFragment newInstance() {
        return new OptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_desktop_options, container, false);
        backgroundView = rootLayout.findViewById(R.id.background_view);
        rootLayout.findViewById(R.id.opt_preferences).setOnClickListener(this);
        rootLayout.findViewById(R.id.opt_theme_store).setOnClickListener(this);
        rootLayout.findViewById(R.id.opt_widgets).setOnClickListener(this);
        // A clickable root takes the touches, so taps on empty space do not reach the views
        // beneath it.
        rootLayout.setClickable(true);
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cleared here too, because popBackStack after the state has been saved would throw
        // IllegalStateException.
        resumed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {

        if (resumed) {
            // The pop runs before the switch, and the view id is still read afterwards.
            this.getFragmentManager().popBackStack();
            switch (view.getId()) {

                case R.id.opt_widgets:
                    ((LauncherActivity) getActivity()).showWidgetList();
                    break;

                case R.id.opt_theme_store:
                    Intent themeStoreIntent = new Intent(getContext(), ThemeStoreActivity.class);
                    // Marks where the theme store was opened from.
                    themeStoreIntent.putExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN", "Desktop Options");
                    startActivity(themeStoreIntent);
                    break;

                case R.id.opt_preferences:
                    startActivity(new Intent(getContext(), PreferencesActivity.class));
                    break;
            }
        }
    }

    /**
     * Returns the view for the base class. It is null before onCreateView.
     */
    @Override
    protected View getBackgroundView() {
        return backgroundView;
    }
}
