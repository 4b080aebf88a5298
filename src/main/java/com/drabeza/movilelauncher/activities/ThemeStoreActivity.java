/*
 * Lists themes in a RecyclerView fed by a ThemeListLoader with id 1, whose start may wait for
 * GeolocationManager to find a country code, and adds the bundled default theme at the end of
 * every loaded list. Tapping a theme marks it selected, logs the tap and opens ThemeApplyActivity
 * with request code 1, passing the theme's data as extras; a RESULT_OK from that screen closes the
 * store with RESULT_OK too. An overlay can show either a first-open hint or, when
 * LauncherStartupState holds a pending theme, a wait message while the list loads, after which
 * that theme is opened automatically. Analytics sessions follow onStart and onStop.
 */
package com.drabeza.movilelauncher.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.adapters.ThemeListAdapter;
import com.drabeza.movilelauncher.loaders.ThemeListLoader;
import com.drabeza.movilelauncher.interfaces.PackageStateListener;
import com.drabeza.movilelauncher.interfaces.ThemeListener;
import com.drabeza.movilelauncher.loader.GeolocationManager;
import com.drabeza.movilelauncher.loader.LauncherStartupState;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.models.db.Theme;
import com.drabeza.movilelauncher.scenario.OnboardingScenario;
import com.drabeza.movilelauncher.prefs.StorePreferences;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeStoreActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Theme>> {

    private ThemeListAdapter adapter;
    private ProgressBar progressBar;
    private Button reloadButton;
    private RecyclerView recyclerView;
    /**
     * True only between onPostResume and the next onPause or onSaveInstanceState; back presses are
     * ignored while it is false.
     */
    private boolean resumed;
    private LinearLayout onboardingLayout;
    /**
     * Id of a pending theme to open once the list loads; null or empty means there is none.
     */
    private String selectedThemeId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the theme detail screen; an applied theme closes the store and passes
        // RESULT_OK on.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String origin = getIntent().getStringExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN");

        setContentView(R.layout.activity_theme_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        onboardingLayout = (LinearLayout) findViewById(R.id.theme_onboarding_layout);

        Button button = (Button) findViewById(R.id.ok_lets_go_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOnboarding();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        reloadButton = (Button) findViewById(R.id.btn_reload);

        // While no country code is known, the loader starts only when discovery reports back
        // through the listener, whose arguments are ignored.
        if (TextUtils.isEmpty(GeolocationManager.getInstance().getCountryCode())) {
            GeolocationManager.getInstance().discoverCountry(new PackageStateListener() {
                @Override
                public void onPackageStateChanged(String packageName, boolean installed) {
                    getSupportLoaderManager().initLoader(1, null, ThemeStoreActivity.this);
                }
            });
        } else {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        boolean hasPendingTheme = LauncherStartupState.getInstance().hasPendingTheme();
        // The first-open hint is shown once: for the instant step when the origin is the welcome
        // screen, or for the first-open step when there is no origin, each also gated by its
        // onboarding scenario flag.
        boolean shouldShowInstantStep = !StorePreferences.isStoreOnboardingShown(this) && OnboardingScenario.shouldShowStoreStepFromOnboarding() && origin != null && origin.equals("Welcome Screen");
        boolean shouldShowOnboarding = !StorePreferences.isStoreOnboardingShown(this) && OnboardingScenario.shouldShowStoreFirstOpenStep() && origin == null;

        if(hasPendingTheme || shouldShowInstantStep || shouldShowOnboarding) {
            onboardingLayout.setVisibility(View.VISIBLE);
            // A pending theme shows the wait layout, otherwise the first-time layout; either way
            // the onboarding is recorded as shown.
            findViewById(R.id.wait_moment_layout).setVisibility(hasPendingTheme ? View.VISIBLE : View.GONE);
            findViewById(R.id.first_time_layout).setVisibility(hasPendingTheme ? View.GONE : View.VISIBLE);
            StorePreferences.setStoreOnboardingShown(this, true);

            if (hasPendingTheme) {
                // The pending theme is taken and cleared so this screen opens it only once.
                selectedThemeId = LauncherStartupState.getInstance().getPendingTheme();
                LauncherStartupState.getInstance().clearPendingTheme();
            }
        }


        setupRecyclerView();

        // From Lollipop on, content is laid out behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Analytics use "Home" when no origin extra was given; the onboarding checks above already
        // ran with the null value.
        if(origin == null) {
            origin = "Home";
        }

        Map<String, String> params = new HashMap<>();
        params.put("origin", origin);
        AppApplication.kiwiSdk.analytics().trackEvent("Theme Store Open", params);

        Map<String, String> data = new HashMap<>();
        data.put("Origen", origin);
        data.put("Date and time", Analytics.getCurrentTimestamp());
        boolean firstTime = StorePreferences.isStoreFirstTime(ThemeStoreActivity.this);
        data.put("First time", String.valueOf(firstTime));
        Analytics.logEvent("Open Theme Store", data);
        // The first-time flag is read for the event before it is cleared, so only the very first
        // open reports true.
        if (firstTime) {
            StorePreferences.markStoreFirstTimeDone(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed=true;
        Analytics.logScreen("Theme Store Screen");
    }

    @Override
    protected void onPause() {
        resumed=false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Cleared before state is saved, so a back press from this point on does not reach the
        // framework's back handling.
        resumed=false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A visible onboarding overlay is dismissed first and consumes the back press.
        if(hideOnboarding()) {
            return;
        }
        if(resumed) {
            super.onBackPressed();
        }
    }

    private boolean hideOnboarding() {
        boolean handled = false;
        if (onboardingLayout != null && onboardingLayout.getVisibility() == View.VISIBLE) {
            onboardingLayout.setVisibility(View.GONE);
            handled = true;
        }
        return handled;
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.theme_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.VISIBLE);

        adapter = new ThemeListAdapter();
        adapter.setListener(themeClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shared by the adapter and by onLoadFinished, which calls it directly to open the pending
     * theme.
     */
    private final ThemeListener themeClickListener = new ThemeListener() {
        @Override
        public void onThemeSelected(Theme theme) {
            Intent intent = new Intent(ThemeStoreActivity.this, ThemeApplyActivity.class);
            intent.putExtra("com.drabeza.launcher.EXTRA_ID", theme.getId());
            intent.putExtra("com.drabeza.launcher.EXTRA_TITLE", theme.getName());

            // The author extra is left out when empty, so the detail screen falls back to its
            // unknown-author text.
            if (!TextUtils.isEmpty(theme.getAuthor())) {
                intent.putExtra("com.drabeza.launcher.EXTRA_AUTHOR", theme.getAuthor());
            }

            intent.putExtra("com.drabeza.launcher.EXTRA_DOWNLOADS", theme.getDownloads());
            // The detail screen disables its button for the applied theme.
            intent.putExtra("com.drabeza.launcher.EXTRA_IS_APPLIED", theme.getStatus() == Theme.STATUS_APPLIED);
            intent.putExtra("com.drabeza.launcher.EXTRA_IS_LOCAL", theme.isLocal());

            // The file URL's placeholder is filled with the design version before the URL is
            // passed on.
            String fileUrl = AppUtils.fillPlaceholder(theme.getFileUrl(), AppUtils.getDesignVersion());
            intent.putExtra("com.drabeza.launcher.EXTRA_FILE_URL", fileUrl);

            // Local themes preview three bundled banner resources; remote themes pass their
            // screenshot URLs, which the detail screen preloads.
            if (theme.isLocal()) {
                intent.putExtra("com.drabeza.launcher.EXTRA_IMAGE_RES", new int[]{R.raw.banner_1, R.raw.banner_2, R.raw.banner_3});
            } else {
                intent.putExtra("com.drabeza.launcher.EXTRA_IMAGE_URLS", theme.getScreenshotsUrl());
            }

            try {
                // STATUS_SELECTED is written only for themes not already applied, so opening
                // details never changes the applied theme's status.
                if (theme.getStatus() != Theme.STATUS_APPLIED)  {
                    theme.setStatus(Theme.STATUS_SELECTED);
                    ThemeManager.getInstance().saveTheme(theme);
                }
            } catch (SQLException e) {
                Log2.logError("Couldn't set theme as selected.", e);
            }

            Map<String, String> params = new HashMap<>();
            params.put("Theme Name", theme.getName());
            AppApplication.kiwiSdk.analytics().trackEvent("Theme Details Open", params);

            intent.putExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN", "Theme store");
            // Request code 1 matches the check in onActivityResult.
            startActivityForResult(intent, 1);
        }
    };

    @Override
    public Loader<List<Theme>> onCreateLoader(int id, Bundle args) {
        // Only loader id 1 is ever started here, and the id and args are ignored.
        return new ThemeListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Theme>> loader, List<Theme> data) {
        // The default theme is appended to a copy on every load, so a list delivered again gets it
        // once. It is marked applied when its id matches the applied theme.
        data = new ArrayList<>(data);
        Theme defaultTheme = ThemeManager.getInstance().loadDefaultTheme(this);
        final Theme appliedTheme = ThemeManager.getInstance().getAppliedTheme();
        // A null applied theme leaves the default theme's status as loaded.
        if (appliedTheme != null && appliedTheme.getId().equals(defaultTheme.getId())) {
            defaultTheme.setStatus(Theme.STATUS_APPLIED);
        }

        data.add(defaultTheme);

        adapter.setThemes(data);
        progressBar.setVisibility(View.GONE);
        // Fewer than two items means the loader gave no themes besides the default one, so the
        // reload button appears.
        if (data.size() < 2) {
            reloadButton.setVisibility(View.VISIBLE);
        }

        // The pending theme's detail screen opens once the theme is found in the list, and the
        // wait overlay is hidden whether or not it was found.
        if (!TextUtils.isEmpty(selectedThemeId)) {
            for (Theme theme : data) {
                if (selectedThemeId.equals(theme.getId())) {
                    themeClickListener.onThemeSelected(theme);
                    break;
                }
            }

            onboardingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Theme>> loader) {
        // The adapter drops its themes once the loader's data is no longer valid.
        adapter.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppApplication.kiwiSdk.analytics().startSession(this);
    }

    @Override
    protected void onStop() {
        AppApplication.kiwiSdk.analytics().stopSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached from the list as the screen is destroyed.
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    public void onClickReload(View view) {
        // restartLoader discards the previous load so a fresh list is fetched, with the spinner
        // shown and the button hidden meanwhile.
        progressBar.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);
        getSupportLoaderManager().restartLoader(1, null, ThemeStoreActivity.this);
    }


}
