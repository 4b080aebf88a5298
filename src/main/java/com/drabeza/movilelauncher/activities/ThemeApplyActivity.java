/*
 * Previews a theme's screenshots in a pager, shows its title and author, and starts installing it
 * when the apply button is pressed, reading every input from intent extras. The apply path either
 * marks a local theme as staged and broadcasts a success result itself, or starts
 * ThemeDownloadService. In both cases the outcome arrives through a local broadcast receiver,
 * registered between onStart and onStop, which hides the progress area and then either returns
 * RESULT_OK or offers a retry. Download progress comes from the ThemeDownloadProgress observable
 * through update(), and the theme name and first screenshot URL are written to
 * ThemeDownloadPreferences.
 */
package com.drabeza.movilelauncher.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.adapters.FragmentListPagerAdapter;
import com.drabeza.movilelauncher.drag.ThemeDownloadProgress;
import com.drabeza.movilelauncher.fragments.ThemePreviewFragment;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.models.db.Theme;
import com.drabeza.movilelauncher.prefs.ThemeDownloadPreferences;
import com.drabeza.movilelauncher.services.ThemeDownloadService;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Detail screen for one theme. A local theme gets STATUS_STAGE and reports success at once. Any
 * other theme gets STATUS_DOWNLOADING and a ThemeDownloadService download, whose progress and
 * result this screen follows.
 */
public class ThemeApplyActivity extends AppCompatActivity implements View.OnClickListener, Observer {

    private Button applyButton;
    private String themeId;
    private String themeTitle;
    private ProgressBar progressBar;
    private TextView progressText;
    private RelativeLayout progressLayout;
    private RelativeLayout buttonContainer;
    private boolean isLocal;
    /**
     * URL of the theme archive; while it is null the apply button does nothing.
     */
    private String fileUrl;
    private BroadcastReceiver downloadReceiver;
    /**
     * Name of the theme applied when the screen opened, or "None", reported in the applied-theme
     * analytics event.
     */
    private String oldThemeName;
    /**
     * Null when the caller passed no origin extra.
     */
    private String origin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_theme_apply);

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressText = (TextView) findViewById(R.id.txt_progress);
        this.progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        this.buttonContainer = (RelativeLayout) findViewById(R.id.button_container);
        this.applyButton = (Button) findViewById(R.id.btn_apply);
        this.applyButton.setOnClickListener(this);

        setupPager();
        setupToolbar();

        this.fileUrl = getIntent().getStringExtra("com.drabeza.launcher.EXTRA_FILE_URL");
        this.themeId = getIntent().getStringExtra("com.drabeza.launcher.EXTRA_ID");
        this.themeTitle = getIntent().getStringExtra("com.drabeza.launcher.EXTRA_TITLE");
        this.isLocal = getIntent().getBooleanExtra("com.drabeza.launcher.EXTRA_IS_LOCAL", false);
        this.origin = getIntent().getStringExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN");
        final Theme appliedTheme = ThemeManager.getInstance().getAppliedTheme();
        this.oldThemeName = appliedTheme != null ? appliedTheme.getName() : "None";

        // A theme that is already applied gets a disabled button labelled as applied.
        if(getIntent().getBooleanExtra("com.drabeza.launcher.EXTRA_IS_APPLIED", false)) {
            this.applyButton.setText(R.string.theme_applied);
            this.applyButton.setEnabled(false);
        }

        Map<String, String> params = new HashMap<>();
        params.put("Theme name", themeTitle);
        params.put("Date and time", Analytics.getCurrentTimestamp());

        Analytics.logEvent("Open theme details", params);

        // Built once here but registered only in onStart, so a LocalBroadcastManager result sent
        // while the screen is stopped does not reach it.
        this.downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String analyticsEvent;
                boolean result = intent.getBooleanExtra(ThemeDownloadService.EXTRA_RESULT, false);
                // Progress is hidden for either result so the button area comes back into view.
                setProgressVisible(false);

                if (result) {
                    finishWithResult();
                    analyticsEvent = "Theme Install Success";
                } else {
                    applyButton.setText(R.string.retry);
                    Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    analyticsEvent = "Theme Install Error";
                }

                Map<String, String> params = new HashMap<>();
                params.put("Theme Name", themeTitle);
                AppApplication.kiwiSdk.analytics().trackEvent(analyticsEvent, params);

                // This event is sent for success and failure alike.
                Map<String, String> data = new HashMap<>();
                data.put("Origen", origin);
                data.put("New theme name", themeTitle);
                data.put("Old theme name", oldThemeName);
                data.put("Date and time", Analytics.getCurrentTimestamp());
                Analytics.logEvent("New theme applied", data);

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("Theme Apply Screen");
    }

    private void setupPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        List<Fragment> fragments = new ArrayList<>();

        Intent intent = getIntent();
        String[] images = intent.getStringArrayExtra("com.drabeza.launcher.EXTRA_IMAGE_URLS");

        // For remote screenshots, only the first URL gets its design-version placeholder filled;
        // it is preloaded at 206 by 366 and stored as the download screenshot, while the pager
        // fragments use every path as given.
        if (images != null) {
            String screenshotUrl = AppUtils.fillPlaceholder(images[0], AppUtils.getDesignVersion());
            Glide.with(this).load(screenshotUrl).preload(206, 366);

            ThemeDownloadPreferences.setDownloadThemeScreenshotUrl(this, screenshotUrl);

            for (String path : images) {
                ThemePreviewFragment fragment = ThemePreviewFragment.newInstanceForPath(path);
                fragments.add(fragment);
            }
        } else {
            // For bundled previews, the stored screenshot URL is cleared, and with no resource
            // array either, the pager gets an empty list.
            int[] imageResIds = intent.getIntArrayExtra("com.drabeza.launcher.EXTRA_IMAGE_RES");
            ThemeDownloadPreferences.setDownloadThemeScreenshotUrl(this, null);

            if (imageResIds != null) {
                for (int res : imageResIds) {
                    ThemePreviewFragment fragment = ThemePreviewFragment.newInstanceForResource(res);
                    fragments.add(fragment);
                }
            }
        }

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    private void setupToolbar() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("com.drabeza.launcher.EXTRA_TITLE");
        // The unknown-author string is used only when the extra is absent altogether.
        String author = intent.hasExtra("com.drabeza.launcher.EXTRA_AUTHOR") ? intent.getStringExtra("com.drabeza.launcher.EXTRA_AUTHOR") : getString(R.string.unknown_author);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this);

        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        // The toolbar title is also stored as the download theme name.
        ThemeDownloadPreferences.setDownloadThemeName(this, title);
        TextView authorView = (TextView) toolbar.findViewById(R.id.theme_info);
        authorView.setText(getString(R.string.theme_author, author));
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observable's argument is a percentage Integer: 42 sets the bar to 42 and the label
        // to "42%", and Locale.US keeps the digits in plain ASCII form.
        int percentage = (Integer) data;
        progressBar.setProgress(percentage);
        progressText.setText(String.format(Locale.US, "%d%%", percentage));
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppApplication.kiwiSdk.analytics().startSession(this);
        // When the screen is recreated while the service is still downloading this same URL, the
        // progress area is shown again in place of the button.
        if(ThemeDownloadService.isDownloading() && this.fileUrl != null && this.fileUrl.equals(ThemeDownloadService.getDownloadUrl())) {
            setProgressVisible(true);
        }
        ThemeDownloadProgress.getInstance().addObserver(this);
        IntentFilter intentFilter = new IntentFilter(ThemeDownloadService.ACTION_DOWNLOAD_RESULT);
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
        }
    }

    /**
     * The button area and the progress area are shown in turn, never both at once.
     */
    private void setProgressVisible(boolean visible) {
        if(visible) {
            buttonContainer.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // Observer and receiver are removed here, mirroring onStart, so progress and results only
        // reach a started screen.
        ThemeDownloadProgress.getInstance().deleteObserver(this);
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
        AppApplication.kiwiSdk.analytics().stopSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (applyButton != null) {
            applyButton.setOnClickListener(null);
        }
        if (downloadReceiver != null) {
            downloadReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The toolbar navigation icon sends its clicks here too, so any view other than the apply
        // button closes the screen.
        switch (v.getId()) {
            case R.id.btn_apply:
                applyTheme();
                break;
            default:
                finish();
        }
    }

    private void applyTheme() {
        // Without a file URL the press does nothing, not even the install analytics.
        if (fileUrl != null) {
            if (isLocal) {
                try {
                    // The local theme moves to the staged status and the applied flag is cleared
                    // before success is reported.
                    ThemeManager.getInstance().setThemeStatus(themeId, Theme.STATUS_STAGE);
                    ThemeManager.getInstance().setThemeApplied(false);

                    // Build a pseudo intent to simulate download success
                    Intent intent = new Intent(ThemeDownloadService.ACTION_DOWNLOAD_RESULT);
                    intent.putExtra(ThemeDownloadService.EXTRA_RESULT, true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    // The download is marked completed for a local theme as well, since no service
                    // runs for it.
                    ThemeDownloadPreferences.setDownloadCompleted(getApplicationContext(), true);

                    finishWithResult();
                } catch (SQLException e) {
                    Log2.logError("Couldn't set theme as applied.", e);
                }
            } else {
                try {
                    // A database failure here is only logged; the download still starts.
                    ThemeManager.getInstance().setThemeStatus(themeId, Theme.STATUS_DOWNLOADING);
                } catch (SQLException e) {
                    Log2.logError("Couldn't set theme as downloading.", e);
                }

                // The bar is reset to zero before the service reports progress for this download.
                progressBar.setProgress(0);
                setProgressVisible(true);
                ThemeDownloadService.startDownload(this, fileUrl, themeId, themeTitle);
            }

            // Tracked for local and remote themes alike once the URL check passes.
            Map<String, String> params = new HashMap<>();
            params.put("Theme Name", themeTitle);
            AppApplication.kiwiSdk.analytics().trackEvent("Theme Install", params);
        }
    }

    private void finishWithResult() {
        // When the theme store started this screen, RESULT_OK also makes that screen finish.
        setResult(RESULT_OK);
        finish();
    }
}
