/*
 * Shows a waiting layout with two tinted spinners until two things are done: a two-second delay
 * and a background loader that builds the smart folders. It then swaps to a layout that previews
 * one folder with up to three of its apps. The Handler callback run() sets timeElapsed, and
 * onLoadFinished sets dataLoaded; each then calls showContentIfReady, so the switch happens on
 * whichever finishes second. An empty result or the button press finishes the activity through
 * closeFragment. closeFragment sets shouldRemoveFragment, which is saved in the instance state so
 * that a recreated fragment finishes the activity again.
 */
package com.drabeza.movilelauncher.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.loader.IconLoader;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.loader.SmartFolderManager;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.SmartFolder;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.prefs.OnBoardingPreferences;
import com.themeboxapp.launcher.R;

import java.util.List;

/**
 * Shows a waiting screen while the smart folders are created, then previews one of them.
 */
public class FolderOrganizingFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<SmartFolder>>, View.OnClickListener, Runnable {

    /**
     * Bundle key under which shouldRemoveFragment is saved and restored.
     */
    private static final String SHOULD_REMOVE_FRAGMENT = "SHOULD_REMOVE_FRAGMENT";

    /**
     * Set only by closeFragment; once true, onCreateView and onResume finish the activity instead
     * of running the screen.
     */
    private boolean shouldRemoveFragment;

    private View waitMomentLayout;
    private View itsAllHereLayout;
    private RelativeLayout smartFolderLayout;
    private TextView smartFolderNameTextView;

    /**
     * A fresh Handler is made on each onResume that does not finish, and it carries the
     * minimum-delay callback.
     */
    private Handler handler;
    /**
     * The two readiness flags that showContentIfReady requires together; neither is ever reset to
     * false.
     */
    private boolean timeElapsed;
    private boolean dataLoaded;

    public static FolderOrganizingFragment newInstance() {
        return new FolderOrganizingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_organized_folders, container, false);
        waitMomentLayout = view.findViewById(R.id.wait_moment_layout);
        itsAllHereLayout = view.findViewById(R.id.its_all_here_layout);

        // One color is used to tint both spinners below.
        int highlightColor = ContextCompat.getColor(getContext(), R.color.on_boarding_highlight_color);

        ProgressBar progressBar = ((ProgressBar) waitMomentLayout.findViewById(R.id.progress_bar));
        // SRC_IN keeps the drawable's shape but paints it entirely in the highlight color.
        progressBar.getIndeterminateDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        progressBar = ((ProgressBar) waitMomentLayout.findViewById(R.id.secondary_progress_bar));
        progressBar.getIndeterminateDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        smartFolderLayout = (RelativeLayout) itsAllHereLayout.findViewById(R.id.smart_folder_layout);
        smartFolderNameTextView = (TextView) itsAllHereLayout.findViewById(R.id.smart_folder_name_textview);
        itsAllHereLayout.findViewById(R.id.ok_lets_go_button).setOnClickListener(this);

        // Restores the flag after recreation; it defaults to false when the key is absent.
        if (savedInstanceState != null) {
            shouldRemoveFragment = savedInstanceState.getBoolean(SHOULD_REMOVE_FRAGMENT, false);
        }

        // A fragment recreated after it was closed finishes the activity at once rather than
        // showing the waiting screen again.
        if (shouldRemoveFragment) {
            getActivity().finish();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (shouldRemoveFragment) {
            getActivity().finish();
        } else {
            handler = new Handler();
            // Posts this fragment's run() after 2000 ms, which is the minimum time the waiting
            // layout stays up even if loading is faster.
            handler.postDelayed(this, 2000);
        }

        // Loader id 50; initLoader reuses an existing loader with that id, and any result it
        // already holds is delivered again to onLoadFinished.
        getLoaderManager().initLoader(50, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Cancels a pending delay while paused; the next onResume posts a full 2 seconds
            // again, unless timeElapsed was already set.
            handler.removeCallbacks(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the button wired in onCreateView is handled; other ids do nothing.
        switch (v.getId()) {
            case R.id.ok_lets_go_button:
                closeFragment();
                break;

            default:
                break;
        }
    }

    // Minimum waiting time has elapsed
    @Override
    public void run() {
        timeElapsed = true;
        showContentIfReady();
    }

    @Override
    public Loader<List<SmartFolder>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<List<SmartFolder>>(getContext()) {
            @Override
            public List<SmartFolder> loadInBackground() {
                // loadInBackground runs on a worker thread, so createSmartFolders does not block
                // the UI.
                return SmartFolderManager.getInstance()
                        .createSmartFolders(getContext());
            }

            @Override
            protected void onStartLoading() {
                // The folders are made once. Later starts keep the result the LoaderManager holds
                // and delivers again.
                if (!dataLoaded) {
                    forceLoad();
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<SmartFolder>> loader, List<SmartFolder> data) {
        // Set first, so that showContentIfReady() below finds the data loaded.
        dataLoaded = true;
        // Picks the first folder with at least three apps, otherwise the first folder. For
        // example, counts [2, 4, 5] pick the second folder with the three-app layout; counts [2,
        // 1] pick the first folder with the two-app layout.
        if (!data.isEmpty()) {
            SmartFolder bigSmartFolder = null;
            boolean isThreeAppsFolder = false;
            for (SmartFolder smartFolder : data) {
                if (smartFolder.getAppCount() >= 3) {
                    isThreeAppsFolder = true;
                    bigSmartFolder = smartFolder;
                    break;
                }
            }

            View folderLayout;
            FolderShortcut folderShortcut;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A result delivered again replaces the preview instead of adding another.
            smartFolderLayout.removeAllViews();
            if (isThreeAppsFolder) {
                folderShortcut = bigSmartFolder.getFolderShortcut();
                // With attachToRoot true, inflate returns smartFolderLayout itself, so the lookups
                // below search the container holding the inflated views.
                folderLayout = inflater.inflate(R.layout.smart_folder_three_apps_layout, smartFolderLayout, true);
            } else {
                folderShortcut = data.get(0).getFolderShortcut();
                folderLayout = inflater.inflate(R.layout.smart_folder_two_apps_layout, smartFolderLayout, true);
            }

            setupFolderBackground(folderLayout);

            // Positions 0 and 1 fill the left and right slots; a null shortcut at a position
            // leaves that slot unbound.
            AppShortcut firstApp = ShortcutRepository.getInstance()
                    .findFolderAppAt(folderShortcut.getId(), 0);
            if (firstApp != null) {
                App app = AppApplication.getAppListManager().findApp(firstApp.getPackageName(), firstApp.getActivityName());
                bindLeftApp(folderLayout, app);
            }

            AppShortcut secondApp = ShortcutRepository.getInstance()
                    .findFolderAppAt(folderShortcut.getId(), 1);
            if (secondApp != null) {
                App app = AppApplication.getAppListManager().findApp(secondApp.getPackageName(), secondApp.getActivityName());
                bindRightApp(folderLayout, app);
            }

            if (isThreeAppsFolder) {
                // Position 2 is read only for the three-app layout, which has a middle slot.
                AppShortcut thirdApp = ShortcutRepository.getInstance()
                        .findFolderAppAt(folderShortcut.getId(), 2);
                if (thirdApp != null) {
                    App app = AppApplication.getAppListManager().findApp(thirdApp.getPackageName(), thirdApp.getActivityName());
                    bindMiddleApp(folderLayout, app);
                }
            }
            smartFolderNameTextView.setText(folderShortcut.getName());
            // This may still wait if the 2-second delay has not passed yet.
            showContentIfReady();
        } else {
            // No folders at all: the screen is skipped and the activity finishes.
            closeFragment();
        }

        // Recorded for both empty and non-empty results, and again each time a result is
        // delivered.
        OnBoardingPreferences.setOrganizedFoldersViewed(getContext());
    }

    @Override
    public void onLoaderReset(Loader<List<SmartFolder>> loader) {
    }

    private void setupFolderBackground(View folderLayout) {
        ImageView bgImageView = (ImageView) folderLayout.findViewById(R.id.folder_bg_imageview);
        IconLoader.getInstance().loadFolderBackground(bgImageView);
    }

    /**
     * bindLeftApp, bindRightApp and bindMiddleApp differ only in view ids: each loads a themed
     * icon into one ImageView and the app icon into the other.
     */
    private void bindLeftApp(View folderLayout, App app) {
        View leftAppLayout = folderLayout.findViewById(R.id.left_app_layout);
        ImageView bgImageView = (ImageView) leftAppLayout.findViewById(R.id.left_app_bg_imageview);
        IconLoader.getInstance().loadThemedIcon(app, bgImageView);
        ImageView appIcon = (ImageView) leftAppLayout.findViewById(R.id.left_app_imageview);
        IconLoader.getInstance().loadAppIcon(app, appIcon);
    }

    private void bindRightApp(View folderLayout, App app) {
        View rightAppLayout = folderLayout.findViewById(R.id.right_app_layout);
        ImageView bgImageView = (ImageView) rightAppLayout.findViewById(R.id.right_app_bg_imageview);
        IconLoader.getInstance().loadThemedIcon(app, bgImageView);
        ImageView appIcon = (ImageView) rightAppLayout.findViewById(R.id.right_app_imageview);
        IconLoader.getInstance().loadAppIcon(app, appIcon);
    }

    private void bindMiddleApp(View folderLayout, App app) {
        View middleAppLayout = folderLayout.findViewById(R.id.middle_app_layout);
        ImageView bgImageView = (ImageView) middleAppLayout.findViewById(R.id.middle_app_bg_imageview);
        IconLoader.getInstance().loadThemedIcon(app, bgImageView);
        ImageView appIcon = (ImageView) middleAppLayout.findViewById(R.id.middle_app_imageview);
        IconLoader.getInstance().loadAppIcon(app, appIcon);
    }

    private void closeFragment() {
        // The flag is set before finishing, so state saved during the finish makes a recreated
        // fragment finish too.
        shouldRemoveFragment = true;
        getActivity().finish();
    }

    // Switches to the result only once both the delay and the loading are done
    private void showContentIfReady() {
        // Called from both run() and onLoadFinished. If loading ends at 0.5 s, the switch waits
        // for run() at 2 s; if loading ends at 5 s, run() at 2 s does nothing and the switch
        // happens at 5 s.
        if (timeElapsed && dataLoaded) {
            waitMomentLayout.setVisibility(View.GONE);
            itsAllHereLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView finish the activity after recreation.
        outState.putBoolean(SHOULD_REMOVE_FRAGMENT, shouldRemoveFragment);
    }

}
