package com.drabeza.movilelauncher.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drabeza.movilelauncher.activities.OnBoardingActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.scenario.OnboardingScenario;
import com.drabeza.movilelauncher.prefs.OnBoardingPreferences;

/**
 * Singleton responsible for maintaining the state during launcher startup.
 */
public final class LauncherStartupState {

    /**
     * Created lazily by getInstance and kept for the life of the process, so a pending theme or
     * bitmap stays set until it is cleared.
     */
    private static LauncherStartupState sInstance;
    private Bitmap mPendingBitmap;
    private String mPendingTheme;

    private LauncherStartupState() {

    }

    /**
     * @return the single instance of this class.
     */
    public synchronized static LauncherStartupState getInstance() {
        if (sInstance == null) {
            sInstance = new LauncherStartupState();
        }

        return sInstance;
    }

    /**
     * Returns bitmap to be shown at splash.
     */
    public Bitmap getPendingBitmap() {
        return mPendingBitmap;
    }

    /**
     * Sets bitmap to be shown at splash.
     */
    public void setPendingBitmap(Bitmap bitmap) {
        mPendingBitmap = bitmap;
    }

    /**
     * Returns the pending theme which should be used after Splash screen.
     */
    public String getPendingTheme() {
        return mPendingTheme;
    }

    /**
     * Sets the pending theme which should be used after Splash screen.
     */
    public void setPendingTheme(String pendingTheme) {
        mPendingTheme = pendingTheme;
    }

    /**
     * Clears Pending theme.
     */
    public void clearPendingTheme() {
        mPendingTheme = null;
    }

    /**
     * Returns TRUE or FALSE for pending theme availability.
     */
    public boolean hasPendingTheme() {
        // An empty string counts the same as null, so it means no pending theme.
        return !TextUtils.isEmpty(getPendingTheme());
    }

    /**
     * TRUE if there is no pending theme and every enabled onboarding step has been viewed.
     */
    public boolean isOnBoardingDone(Context context) {
        // Each step counts as done once it has been viewed or once the scenario turns it off. A
        // pending theme makes the result false whatever the step flags say.
        return !hasPendingTheme() &&
                // First Welcome
                (OnBoardingPreferences.isWelcomeViewed(context) ||
                        !OnboardingScenario.shouldShowWelcome()) &&
                // Second Default Launcher
                (OnBoardingPreferences.isDefaultLauncherViewed(context) ||
                        !OnboardingScenario.shouldSuggestDefaultLauncher()) &&
                // Third and last Organized Folders
                (OnBoardingPreferences.isOrganizedFoldersViewed(context) ||
                        !OnboardingScenario.shouldShowOrganizedFolders());
    }

    /**
     * Routes user to next screen following.
     */
    public void routeToNextScreen(Context context) {
        // The branches run in priority order, so at most one screen starts per call: theme store,
        // then welcome, then default launcher, then organized folders.
        if (hasPendingTheme()) {
            // A theme is pending: skip the welcome screen and open the theme store.
            OnBoardingPreferences.setWelcomeViewed(context);

            // Marking welcome as viewed means a later call with no pending theme moves on past the
            // welcome step.
            context.startActivity(new Intent(context, ThemeStoreActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (!OnBoardingPreferences.isWelcomeViewed(context) &&
                OnboardingScenario.shouldShowWelcome()) {
            // Show Welcome Screen.
            Intent intent = createOnBoardingIntent(context);
            intent.putExtra(
                    "ON_BOARDING_FRAGMENT_KEY",
                    "FRAGMENT_WELCOME"
            );
            // setFlags replaces any flags already on the intent instead of adding to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (!OnBoardingPreferences.isDefaultLauncherViewed(context) &&
                OnboardingScenario.shouldSuggestDefaultLauncher()) {
            // Show Default Launcher suggestion.
            Intent intent = createOnBoardingIntent(context);
            intent.putExtra(
                    "ON_BOARDING_FRAGMENT_KEY",
                    "FRAGMENT_SUGGEST_DEFAULT_LAUNCHER"
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (!OnBoardingPreferences.isOrganizedFoldersViewed(context) &&
                OnboardingScenario.shouldShowOrganizedFolders()) {
            // Show Organized Folders suggestion.
            Intent intent = createOnBoardingIntent(context);
            intent.putExtra(
                    "ON_BOARDING_FRAGMENT_KEY",
                    "FRAGMENT_ORGANIZED_FOLDERS"
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (mPendingBitmap != null) {
            mPendingBitmap = null;
        }
    }

    private Intent createOnBoardingIntent(Context context) {
        return new Intent(context, OnBoardingActivity.class)
                .setAction(Intent.ACTION_VIEW);
    }

}
