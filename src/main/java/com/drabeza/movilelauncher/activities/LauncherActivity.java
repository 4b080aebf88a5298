/*
 * Runs the launcher home screen: a desktop fragment and a wallpaper fragment form the base,
 * overlay fragments (app list, options, widget list, folder) stack above them, and a loading or
 * applying cover fragment hides everything until both base fragments report loaded. onCreate sets
 * shouldLoadTheme and shouldDestroyTheme. onPostResume calls restoreState, which either reuses the
 * saved theme descriptor or starts loader 10. Once a descriptor exists, addDesktopAndWallpaper
 * adds the base fragments, and their onDesktopLoaded and onWallpaperLoaded callbacks both must
 * arrive before checkFragmentsLoaded removes the cover. The resumed flag gates fragment
 * transactions; work tried while paused is parked in themeApplyDeferred, shouldLoadTheme or an
 * intent extra and retried on the next resume. Local broadcasts for theme download results, long
 * clicks and folder opening, plus DragController drag callbacks, feed into these same methods.
 */
package com.drabeza.movilelauncher.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.drabeza.kiwi.sdk.media.model.MediaInfo;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.tasks.BlurTask;
import com.drabeza.movilelauncher.fragments.BaseBackgroundFragment;
import com.drabeza.movilelauncher.fragments.AppListFragment;
import com.drabeza.movilelauncher.fragments.DesktopFragment;
import com.drabeza.movilelauncher.fragments.FolderFragment;
import com.drabeza.movilelauncher.fragments.OptionsFragment;
import com.drabeza.movilelauncher.fragments.ThemeApplyingFragment;
import com.drabeza.movilelauncher.fragments.ThemeLoadingFragment;
import com.drabeza.movilelauncher.fragments.WallpaperFragment;
import com.drabeza.movilelauncher.fragments.WidgetListFragment;
import com.drabeza.movilelauncher.interfaces.FolderStateListener;
import com.drabeza.movilelauncher.interfaces.PageListener;
import com.drabeza.movilelauncher.interfaces.Refreshable;
import com.drabeza.movilelauncher.interfaces.ScrollListener;
import com.drabeza.movilelauncher.interfaces.SystemDialogListener;
import com.drabeza.movilelauncher.loaders.ThemeDescriptorLoader;
import com.drabeza.movilelauncher.loader.GeolocationManager;
import com.drabeza.movilelauncher.loader.LauncherStartupState;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.prefs.DesktopPreferences;
import com.drabeza.movilelauncher.prefs.OnBoardingPreferences;
import com.drabeza.movilelauncher.prefs.ThemeDownloadPreferences;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.drag.PageScrollState;
import com.drabeza.movilelauncher.drag.ShortcutOptionsState;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.models.json.ThemeDescriptorJson;
import com.drabeza.movilelauncher.receivers.FolderActionReceiver;
import com.drabeza.movilelauncher.services.ThemeDownloadService;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.util2.Tracker;
import com.drabeza.movilelauncher.views.ShortcutOptionsLayout;
import com.drabeza.movilelauncher.listeners.SystemDialogWatcher;
import com.themeboxapp.launcher.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LauncherActivity extends ShortcutActivity implements Refreshable,
        FolderStateListener, PageListener, ScrollListener {
    private DesktopFragment desktopFragment;
    private AppListFragment appListFragment;
    private WallpaperFragment wallpaperFragment;
    private FolderFragment folderFragment;
    private OptionsFragment optionsFragment;
    private WidgetListFragment widgetListFragment;
    private ThemeLoadingFragment themeLoadingFragment;
    private ThemeApplyingFragment themeApplyingFragment;
    /**
     * At most one blur runs at a time: every new blur first goes through cancelBlurTask, and back
     * navigation or destruction cancels the current one.
     */
    private AsyncTask blurTask;
    private ShortcutOptionsLayout shortcutOptionsLayout;
    /**
     * Holds the slide-in animator so animateOptionsOut can end it before starting the slide-out;
     * otherwise both would animate the layout at once.
     */
    private Animator toolAnimator;

    private ThemeLoaderCallbacks themeLoaderCallbacks;
    private ThemeDownloadReceiver themeDownloadReceiver;
    private LongClickReceiver longClickReceiver;
    /**
     * Non-null only between onStart and onStop, so folders can be opened only while the activity
     * is started.
     */
    private FolderActionReceiver folderActionReceiver;

    /**
     * Created in onCreate on the main looper and nulled in onDestroy after all its pending
     * callbacks are removed.
     */
    private Handler handler;
    /**
     * Picks which cover is shown (ThemeApplyingFragment when true, ThemeLoadingFragment otherwise)
     * and which branch applyThemeChanges takes.
     */
    private boolean applyingTheme;
    /**
     * Set by the deferred app link callback; onLoadFinished starts a theme download while it is
     * true, and the download receiver clears it so the download starts once.
     */
    private boolean hasCampaign;
    private String campaignId;

    /**
     * Those values are shared between onSaveInstance and onCreate
     */
    private boolean shouldLoadTheme;
    /**
     * When restoreState sees this true, it calls resetLauncherState, dropping the descriptor and
     * both base fragments before reloading.
     */
    private boolean shouldDestroyTheme;
    /**
     * Set by the home key watcher and cleared in onResume; the delayed check posted in onPause
     * shows the notification only if the flag is still set.
     */
    private boolean showLauncherNotification;

    /**
     * True once a theme descriptor is available; addDesktopAndWallpaper refuses to build fragments
     * without it.
     */
    private boolean themeLoaded;
    /**
     * wallpaperLoaded and desktopLoaded are both cleared whenever the cover is shown, so
     * checkFragmentsLoaded waits for a fresh pair of callbacks.
     */
    private boolean wallpaperLoaded;
    private boolean desktopLoaded;
    /**
     * Acts as a one-shot "show cover" flag: set when the base fragments must be rebuilt and reset
     * right after showThemeLoadingFragment.
     */
    private boolean restoredFragments;
    /**
     * A new tracker is made on each onPostResume and flushed in applyThemeChanges, so it spans one
     * load cycle.
     */
    private Tracker loadingTracker;
    private int folderToolbarHeight;

    /**
     * Records that removing the cover had to wait because the activity was not resumed;
     * restoreState checks it and calls applyThemeChanges.
     */
    private boolean themeApplyDeferred;
    private ThemeDescriptorJson themeDescriptor;
    private SystemDialogWatcher dialogWatcher;

    /**
     * True only from onPostResume until onPause or onSaveInstanceState. Fragment commits after
     * state is saved throw, so every transaction path checks this first.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker tracker = new Tracker("onCreate");
        // Runs on every creation, before the restart check.
        AppUtils.disableLauncherAlias(this);
        Intent intent = getIntent();

        tracker.track("0");
        // A restart request kills the process before any UI is built.
        if (intent != null && intent.getBooleanExtra("KEY_RESTART_INTENT", false)) {
            killProcess();
        }

        themeApplyDeferred = false;
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_launcher);
        themeLoaderCallbacks = new ThemeLoaderCallbacks(this);
        handler = new Handler();

        tracker.track("1");
        // Missing keys default to loading the theme but not destroying it; themeDescriptor stays
        // null when none was saved.
        if (savedInstanceState != null) {
            this.shouldLoadTheme = savedInstanceState.getBoolean("should_load_theme",
                    true);
            this.shouldDestroyTheme = savedInstanceState.getBoolean(
                    "should_destroy_theme", false);
            this.themeDescriptor = savedInstanceState
                    .getParcelable("theme_descriptor_tag");
            this.themeLoaded = savedInstanceState
                    .getBoolean("isThemeLoadedTag", false);
        } else {
            this.shouldLoadTheme = true;
            this.shouldDestroyTheme = false;
        }

        tracker.track("2");
        // A finished theme download overrides the saved flags: the theme is torn down and
        // reloaded, and the applying cover is chosen instead of the loading one.
        if (ThemeDownloadPreferences.isDownloadCompleted(getApplicationContext())) {
            this.shouldLoadTheme = true;
            this.shouldDestroyTheme = true;
            this.applyingTheme = true;
        }

        tracker.track("3");
        // These tags match the ones used in addDesktopAndWallpaper, so only fragments added there
        // are found after recreation.
        desktopFragment = (DesktopFragment) getSupportFragmentManager()
                .findFragmentByTag("desktop_fragment_tag");
        wallpaperFragment = (WallpaperFragment) getSupportFragmentManager()
                .findFragmentByTag("wallpaper_fragment_tag");

        // Both tagged fragments survived recreation. The pending back stack entries are
        // cleared first. The base fragments are then either dropped along with the theme state, or
        // only removed so restoreState adds fresh ones.
        if (desktopFragment != null && wallpaperFragment != null) {
            this.restoredFragments = true;
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }

            if (shouldDestroyTheme) {
                resetLauncherState();
            } else {
                removeFragments();
            }
        } else {
            // A fresh start or a half-restored pair is treated as needing a full load and
            // teardown.
            this.restoredFragments = false;
            this.shouldLoadTheme = true;
            this.shouldDestroyTheme = true;
        }

        // Used as the blur strength for folder backgrounds, while overlays use zero.
        folderToolbarHeight = getResources()
                .getDimensionPixelSize(R.dimen.folder_toolbar_height);
        themeDownloadReceiver = new ThemeDownloadReceiver(this);
        longClickReceiver = new LongClickReceiver(this);

        tracker.track("4");
        setupShortcutOptionsLayout();
        // Removed again by clearListeners in onDestroy.
        ShortcutOptionsState.getInstance().addListener(this);
        IntentFilter themeFilter = new IntentFilter(
                ThemeDownloadService.ACTION_DOWNLOAD_RESULT);
        // These two receivers live from onCreate to onDestroy, unlike the folder receiver, which
        // lives from onStart to onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(themeDownloadReceiver,
                themeFilter);
        IntentFilter longClickFilter = new IntentFilter(
                "com.drabeza.movilelauncher.action_LONG_CLICK");
        LocalBroadcastManager.getInstance(this).registerReceiver(longClickReceiver,
                longClickFilter);

        // From Lollipop on, content is laid out behind the status and navigation bars; setDarkBars
        // and clearBars then only recolour the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        tracker.track("5");
        // A null or empty country code is stored as null, so later readers see a single "unknown"
        // value.
        if (TextUtils.isEmpty(GeolocationManager.getInstance().getCountryCode())) {
            GeolocationManager.getInstance().setCountryCode(null);
        }

        // Each path above leaves either shouldLoadTheme true or both fragment fields null, so the
        // cover is shown on each creation.
        if (shouldLoadTheme || this.desktopFragment == null | this.wallpaperFragment == null) {
            this.restoredFragments = true;
        }

        // The loaded flags are cleared before the cover appears, so checkFragmentsLoaded cannot
        // act on callbacks from fragments that were just removed.
        if (restoredFragments) {
            this.wallpaperLoaded = false;
            this.desktopLoaded = false;
            this.restoredFragments = false;
            showThemeLoadingFragment();
        }

        OnBoardingPreferences.setDefaultLauncherViewed(AppApplication.appContext);
        // isFirstOpen stays true until applyThemeChanges calls markFirstOpenDone, so a process
        // that dies during its first load repeats this event and the app link fetch.
        if (isFirstOpen()) {
            Map<String, String> params = new HashMap<String, String>();
            AppApplication.kiwiSdk.analytics().trackEvent("First Open", params);

            // The campaign id comes from the target URI's campaign_id query parameter. If the
            // theme is already loaded, the download starts here; otherwise hasCampaign makes
            // onLoadFinished start it. Media info is tracked even without a target URI, with empty
            // campaign and raw text.
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData != null) {
                        LauncherActivity.this.campaignId = "";
                        String targetUriText = "";

                        Uri targetUri = appLinkData.getTargetUri();
                        if (targetUri != null) {
                            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(targetUri.toString());
                            LauncherActivity.this.campaignId = sanitizer.getValue("campaign_id");

                            OnBoardingPreferences.setWelcomeViewed(AppApplication.appContext);
                            LauncherActivity.this.hasCampaign = true;

                            if (LauncherActivity.this.themeLoaded) {
                                Log2.logDebug("Start download theme 2: " + LauncherActivity.this
                                        .campaignId);
                                ThemeDownloadService.startDownloadById(LauncherActivity.this,
                                        LauncherActivity.this.campaignId);
                            }
                            targetUriText = targetUri.toString();
                        }

                        MediaInfo mediaInfo = new MediaInfo()
                                .withCampaignId(LauncherActivity.this.campaignId)
                                .withCampaignNetwork("Facebook")
                                .withRawMediaInformation(targetUriText);
                        AppApplication.kiwiSdk.media().track(mediaInfo);

                        Log2.logDebug("AppLinkData: Target URI:" + appLinkData.getTargetUri());
                    }
                }
            });
        } else {
            // Reached on every creation after the first load has completed.
            Analytics.logEvent("Restart launcher");
        }

        tracker.flush();
        // Pressing home only sets a flag here; the notification itself is shown from the runnable
        // posted in onPause.
        dialogWatcher = new SystemDialogWatcher(this);
        dialogWatcher.setListener(new SystemDialogListener() {
            @Override
            public void onHomeKey() {
                showLauncherNotification = true;
            }

            @Override
            public void onRecentAppsKey() {

            }
        });
    }

    /**
     * Builds and posts a heads-up notification whose tap opens the system home settings on
     * Lollipop and later, or fires a home intent on older versions.
     */
    private void showSelectLauncherNotification() {
        int layoutId;
        final int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP;
        // All three flags must be set; for example, an intent with only FLAG_ACTIVITY_NEW_TASK
        // gets the select_launcher layout.
        if ((getIntent().getFlags() & launchFlags) == launchFlags) {
            layoutId = R.layout.default_launcher_notification;
        } else {
            layoutId = R.layout.select_launcher_notification;
        }

        RemoteViews contentView = new RemoteViews(getPackageName(), layoutId);

        NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(getString(R.string.select) + " " + getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setContent(contentView)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent result = new Intent(Settings.ACTION_HOME_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent settingsIntent = PendingIntent.getActivity(this, 0, result, 0);
            builder.setContentIntent(settingsIntent);
        } else {
            Intent result = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            result,
                            0
                    );
            builder.setContentIntent(resultPendingIntent);
        }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 100 is fixed, so repeated calls replace the existing notification
        // instead of stacking new ones.
        notificationManager.notify(100, builder.build());
    }

    private boolean isFirstOpen() {
        SharedPreferences preferences = AppApplication.appContext.getSharedPreferences("ApplicationPreference", MODE_PRIVATE);
        // A missing key counts as a first open.
        return preferences.getBoolean("FIRST_OPEN_KEY", true);
    }

    private void markFirstOpenDone() {
        SharedPreferences preferences = AppApplication.appContext.getSharedPreferences("ApplicationPreference", MODE_PRIVATE);
        // apply writes asynchronously, but the in-memory value is updated at once, so a following
        // isFirstOpen already returns false.
        preferences.edit().putBoolean("FIRST_OPEN_KEY", false).apply();
    }

    private void killProcess() {
        Process.killProcess(Process.myPid());
    }

    /**
     * While a drag hovers over the options bar, the open folder's auto-hide timer is paused;
     * leaving the bar restarts it. Events are ignored when no folder is open or no drag is
     * running.
     */
    private void setupShortcutOptionsLayout() {
        shortcutOptionsLayout = (ShortcutOptionsLayout) findViewById(R.id.shortcut_options_layout);
        shortcutOptionsLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (folderFragment != null) {
                    final boolean dragging = DragController.getInstance().isDragging();

                    if (dragging) {
                        switch (event.getAction()) {
                            case DragEvent.ACTION_DRAG_ENTERED:
                                folderFragment.cancelAutoHideTimer();
                                break;

                            case DragEvent.ACTION_DRAG_EXITED:
                                folderFragment.startAutoHideTimer();
                                break;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; registration is skipped if a receiver is already
        // present.
        registerFolderActionReceiver();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppApplication.kiwiSdk.analytics().startSession(LauncherActivity.this);
            }
        }, 100);

        dialogWatcher.register();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("Launcher Screen");
        // Clears any earlier home-key flag, so only a home press after this resume can trigger the
        // notification.
        showLauncherNotification = false;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppEventsLogger.activateApp(LauncherActivity.this);
            }
        }, 100);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // resumed becomes true only after super.onPostResume, and restoreState runs after that, so
        // its fragment commits see a resumed activity.
        this.resumed = true;
        loadingTracker = new Tracker("Loading");
        DragController.getInstance().addListener(this);
        Intent intent = getIntent();
        // Set by onNewIntent and by dismissFolderFragment when they could not pop; the extra is
        // removed so the pop happens once.
        if (intent != null && intent.getBooleanExtra("CLEAR_BACK_STACK_INTENT", false)) {
            popAllBackStack();
            intent.removeExtra("CLEAR_BACK_STACK_INTENT");
        }

        // A download that finished while paused switches the cover to the applying variant before
        // restoreState shows it.
        if (ThemeDownloadPreferences.isDownloadCompleted(getApplicationContext())) {
            this.applyingTheme = true;
        }

        restoreState();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        // Cleared first so that any transaction triggered below or by pending callbacks is
        // deferred instead of committed.
        resumed = false;
        DragController.getInstance().removeListener(this);
        // A drag that outlives the pause is ended here, so the folder and desktop leave drag mode
        // and the options bar slides out.
        if (DragController.getInstance().isDragging()) {
            onDragEnded();
        }

        // The 100 ms delay lets the home key watcher set showLauncherNotification before the flag
        // is read.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showLauncherNotification) {
                    showSelectLauncherNotification();
                    showLauncherNotification = false;
                }
            }
        }, 100);

        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onWidgetBound(int appWidgetId, AppWidgetProviderInfo appWidgetInfo, WidgetShortcut widgetShortcut) {
        DragController.getInstance().onWidgetBound(appWidgetId, appWidgetInfo, widgetShortcut);
    }

    @Override
    public void onShortcutSelected(Intent actionIntent, ActionWidgetShortcut actionWidgetShortcut) {
        DragController.getInstance().importShortcutFromIntent(actionIntent, actionWidgetShortcut);
    }

    @Override
    public void onWidgetBindFailed() {
        Toast.makeText(this, R.string.toast_message_widget_failed, Toast.LENGTH_LONG).show();
        DragController.getInstance().refreshPageState();
    }


    @Override
    protected void onStop() {
        // Reverses onStart in the same order: analytics session, folder receiver, dialog watcher.
        AppApplication.kiwiSdk.analytics().stopSession(this);
        unregisterFolderActionReceiver();
        dialogWatcher.unregister();
        super.onStop();
    }

    /**
     * Called from both loaded callbacks, so only the second arrival acts. Example: wallpaper first
     * gives true and false, so nothing happens; then desktop arrives, both are true, and the cover
     * is removed now or after the next resume.
     */
    private void checkFragmentsLoaded() {
        if (wallpaperLoaded && desktopLoaded) {
            if (this.resumed) {
                applyThemeChanges();
            } else {
                themeApplyDeferred = true;
            }
        }
    }

    /**
     * Removes whichever cover is showing and routes to the next startup screen. applyingTheme is
     * cleared only when the applying fragment actually existed.
     */
    private void applyThemeChanges() {
        if (loadingTracker != null) {
            loadingTracker.flush();
        }

        if (applyingTheme) {
            if (themeApplyingFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(themeApplyingFragment)
                        .commit();
                themeApplyingFragment = null;
                applyingTheme = false;
                LauncherStartupState.getInstance().routeToNextScreen(this);
                themeApplyDeferred = false;
            }
        } else if (themeLoadingFragment != null) {
            // On the first open, the loading cover is polled every 3 s until its title index
            // reaches 2, then kept for 3 s more. Example: the index reaches 2 at the 3 s check, so
            // removal happens at 6 s.
            if (isFirstOpen()) {
                markFirstOpenDone();
                final Handler delayHandler = handler;
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (themeLoadingFragment != null) {
                            if (themeLoadingFragment.getTitleIndex() == 2) {
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeThemeLoading();
                                    }
                                }, 3000);
                            } else {
                                // this is the polling runnable itself, so it reposts until the
                                // condition holds or the cover is gone.
                                delayHandler.postDelayed(this, 3000);
                            }
                        }
                    }
                }, 0);

            } else {
                removeThemeLoading();
            }
        }
    }

    /**
     * When paused, only the deferred flag is set; restoreState later calls applyThemeChanges, and
     * because isFirstOpen is then false, it reaches this method directly.
     */
    private void removeThemeLoading() {
        if (resumed && themeLoadingFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(themeLoadingFragment)
                    .commit();
            themeLoadingFragment = null;
            LauncherStartupState.getInstance().routeToNextScreen(this);
            themeApplyDeferred = false;
        } else if (themeLoadingFragment != null) {
            themeApplyDeferred = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four values restore onCreate's theme flags; the fragments themselves come back
        // through the fragment manager under their tags.
        outState.putBoolean("should_load_theme", this.shouldLoadTheme);
        outState.putBoolean("should_destroy_theme", this.shouldDestroyTheme);
        outState.putParcelable("theme_descriptor_tag", this.themeDescriptor);
        outState.putBoolean("isThemeLoadedTag", this.themeLoaded);
        // Cleared before super saves state, because later commits would throw.
        this.resumed = false;
        super.onSaveInstanceState(outState);
    }


    /**
     * The work runs on the handler, after the caller returns. It also drops a trailing empty page
     * before counting the desktop as loaded.
     */
    public void onDesktopLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingTracker != null) {
                    loadingTracker.track("Desktop Loaded");
                }
                desktopLoaded = true;
                adjustPageCount();
                checkFragmentsLoaded();
            }
        });
    }

    public void onWallpaperLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingTracker != null) {
                    loadingTracker.track("wallpaper Loaded");
                }
                wallpaperLoaded = true;
                checkFragmentsLoaded();
            }
        });
    }

    /**
     * Adds only the missing base fragments, so calling it twice does not duplicate them. When
     * paused or without a theme, it sets shouldLoadTheme so the next restoreState retries.
     */
    private void addDesktopAndWallpaper() {
        if (resumed && themeLoaded) {
            if (desktopFragment == null) {
                desktopFragment = DesktopFragment.newInstance();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container_desk, desktopFragment,
                                "desktop_fragment_tag")
                        .commit();
            }

            if (wallpaperFragment == null) {
                wallpaperFragment = WallpaperFragment.newInstance();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container_wallpaper, wallpaperFragment,
                                "wallpaper_fragment_tag")
                        .commit();
            }
        } else {
            this.shouldLoadTheme = true;
        }
    }

    public void showAppList() {
        // The app list fragment is never reused; a new one is made each time, and none is made
        // while one is already shown.
        if (appListFragment == null && resumed) {
            appListFragment = AppListFragment.newInstance();
            showOverlayFragment(appListFragment);
        }
    }

    public void showOptions() {
        if (resumed) {
            if (optionsFragment == null) {
                optionsFragment = OptionsFragment.newInstance();
            }
            showOverlayFragment(optionsFragment);
        }
    }

    /**
     * Requires both base fragments. It pauses wallpaper sensors, hides the desktop, puts the
     * overlay in the apps container as a back stack entry, and blurs a snapshot of the wallpaper
     * as its background with strength 0. The back stack entry lets onBackPressed undo all of this
     * when it pops the last entry.
     */
    public void showOverlayFragment(BaseBackgroundFragment targetFragment) {
        if (desktopFragment != null && wallpaperFragment != null && targetFragment != null) {
            pauseWallpaperSensors();
            desktopFragment.startHideAnimation();
            targetFragment.setPresenter(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.BLACK);
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container_apps, targetFragment)
                    .addToBackStack("AllAppList")
                    .commit();

            final View wallpaperView = wallpaperFragment.getScrollView();
            cancelBlurTask();
            blurTask = createBlurTask(wallpaperView, targetFragment, 0)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * onPreExecute runs on the main thread and copies the wallpaper's drawing cache before
     * destroying it. If no cache exists, the back_blur drawable is decoded instead. The result
     * goes to targetFragment only if the task was not cancelled, and the source bitmap reference
     * is dropped either way.
     */
    private BlurTask createBlurTask(final View wallpaperView, final BaseBackgroundFragment targetFragment, final int strength) {
        return new BlurTask() {
            @Override
            protected void onPostExecute(Object result) {
                onBlurred((Bitmap) result);
            }

            @Override
            protected void onPreExecute() {
                this.strength = strength;
                Bitmap drawingCache = wallpaperView.getDrawingCache();
                if (drawingCache != null) {
                    this.sourceBitmap = Bitmap.createBitmap(drawingCache);
                    wallpaperView.destroyDrawingCache();
                } else {
                    this.sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back_blur);
                }
            }

            protected void onBlurred(Bitmap bitmap) {
                if (!isCancelled()) {
                    targetFragment.applyBackground(bitmap);
                }
                this.sourceBitmap = null;
            }
        };
    }

    /**
     * Only pending or running tasks are cancelled, but the field is cleared in every case.
     */
    private void cancelBlurTask() {
        if (this.blurTask != null && (this.blurTask.getStatus() == AsyncTask.Status.PENDING || this.blurTask.getStatus() == AsyncTask.Status.RUNNING)) {
            this.blurTask.cancel(true);
        }
        this.blurTask = null;
    }

    @Override
    protected void onDestroy() {
        // Callbacks are removed before the handler is nulled, so no posted runnable runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (themeDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    themeDownloadReceiver);
        }

        if (longClickReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(longClickReceiver);
        }
        themeDownloadReceiver = null;
        longClickReceiver = null;
        desktopFragment = null;
        folderFragment = null;
        // Presenters are detached before the fields are dropped.
        if (appListFragment != null) {
            appListFragment.setPresenter(null);
        }
        if (optionsFragment != null) {
            optionsFragment.setPresenter(null);
        }
        if (widgetListFragment != null) {
            widgetListFragment.setPresenter(null);
        }
        appListFragment = null;
        optionsFragment = null;
        widgetListFragment = null;
        wallpaperFragment = null;
        cancelBlurTask();
        // Clears all listeners of the shared state, not just this activity.
        ShortcutOptionsState.getInstance().clearListeners();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // An exit request finishes the activity and toggles the launcher alias; System.exit is
            // posted so it runs after the current message finishes.
            if (intent.getBooleanExtra("KEY_RESTART_INTENT", false)) {
                killProcess();
            } else if (intent.getBooleanExtra("KEY_EXIT_APP_INTENT", false)) {
                finish();
                AppUtils.toggleLauncherAlias(this);

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                });
            }
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onNewIntent(intent);

        if (intent != null) {
            // Marks the intent so the next onPostResume pops every overlay and folder.
            intent.putExtra("CLEAR_BACK_STACK_INTENT", true);
            setIntent(intent);
        }
    }

    /**
     * Ignored when the back stack is empty or the activity is paused. When the last entry is
     * popped (count was 1), overlay references and their scroll callbacks are dropped. The
     * wallpaper, system bars and pager are then restored.
     */
    @Override
    public void onBackPressed() {
        int numFragments = getSupportFragmentManager().getBackStackEntryCount();
        if (numFragments > 0 && resumed) {
            // super pops the top back stack entry; cleanup below happens only when that entry was
            // the last one.
            super.onBackPressed();
            if (numFragments == 1) {
                folderFragment = null;
                if (appListFragment != null) {
                    appListFragment.setPresenter(null);
                }
                if (optionsFragment != null) {
                    optionsFragment.setPresenter(null);
                }
                if (widgetListFragment != null) {
                    widgetListFragment.setPresenter(null);
                }
                appListFragment = null;
                optionsFragment = null;
                widgetListFragment = null;
                resumeWallpaperSensors();
                clearBars();
                cancelBlurTask();
                // Shows the pager and dock again and rechecks the selected page, as after a
                // scroll.
                onScrollStarted();
                onScrollEnded();
            }
        }
    }

    /**
     * Counterpart of pauseWallpaperSensors, reached through the wallpaper's onItemsChanged.
     */
    private void resumeWallpaperSensors() {
        if (wallpaperFragment != null) {
            wallpaperFragment.onItemsChanged();
        }
    }

    @Override
    public void onScrollStarted() {
        if (desktopFragment != null) {
            desktopFragment.showPager();
            desktopFragment.showDock();
        }
    }

    @Override
    public void onScrollEnded() {
        if (desktopFragment != null) {
            desktopFragment.onPageSelectedCheck();
        }
    }

    private void pauseWallpaperSensors() {
        if (wallpaperFragment != null) {
            wallpaperFragment.unregisterSensors();
        }
    }

    /**
     * openFolder runs only when both base fragments exist, no folder is open and the activity is
     * resumed. The folder is added on top of the desktop container rather than replacing it, gets
     * its own back stack entry, and gets a blurred background whose strength is
     * folderToolbarHeight.
     */
    private void registerFolderActionReceiver() {
        if (folderActionReceiver == null) {
            IntentFilter actionIntentFilter = new IntentFilter(FolderActionReceiver.ACTION_OPEN_FOLDER);
            folderActionReceiver = new FolderActionReceiver() {
                @Override
                protected void openFolder(int folderId) {
                    synchronized (LauncherActivity.class) {
                        if (desktopFragment != null && wallpaperFragment != null &&
                                folderFragment == null && resumed) {
                            desktopFragment.startHideAnimation();
                            pauseWallpaperSensors();
                            setDarkBars();

                            folderFragment = FolderFragment.newInstance(folderId);
                            folderFragment.setCallback(LauncherActivity.this);
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment_container_desk, folderFragment)
                                    .addToBackStack("FolderFragment")
                                    .commit();

                            final View wallpaperView = wallpaperFragment.getScrollView();
                            cancelBlurTask();
                            blurTask = createBlurTask(wallpaperView, folderFragment, folderToolbarHeight)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    folderActionReceiver, actionIntentFilter);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setDarkBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the navigation and status bar to their local colors
            getWindow().setNavigationBarColor(Color.BLACK);
            // Alpha 55 of 255 is about 22% black over the status bar.
            getWindow().setStatusBarColor(Color.argb(55, 0, 0, 0));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void clearBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Remove the color on the navigation
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void unregisterFolderActionReceiver() {
        if (folderActionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(folderActionReceiver);
            folderActionReceiver = null;
        }
    }

    public void showWidgetList() {
        if (resumed) {
            // Unlike the app list, the widget list and options fragments are reused once created.
            if (widgetListFragment == null) {
                widgetListFragment = WidgetListFragment.newInstance();
            }
            showOverlayFragment(widgetListFragment);
        }
    }

    /**
     * Hides the options that do not fit where the drag began. A drag from the app list hides
     * remove; from a folder it hides uninstall and keeps the folder open, expanded over the pager;
     * from the widget list it hides uninstall and info; from the desktop it hides uninstall. The
     * app list and widget list cases close the overlay through onBackPressed so the desktop takes
     * the drop. The options bar then slides in with these settings.
     */
    @Override
    public void onDragStarted() {
        ShortcutOptionsState state = ShortcutOptionsState.getInstance();
        if (appListFragment != null && appListFragment.isVisible()) {
            state.setRemoveVisible(false);
            onBackPressed();
            desktopFragment.scheduleTransition();
        } else if (folderFragment != null && folderFragment.isVisible()) {
            state.setUninstallVisible(false);
            desktopFragment.showPager();
            folderFragment.expand();
            clearBars();
        } else if (widgetListFragment != null && widgetListFragment.isVisible()) {
            state.setUninstallVisible(false);
            state.setInfoVisible(false);
            onBackPressed();
            desktopFragment.scheduleTransition();
        } else {
            state.setUninstallVisible(false);

            desktopFragment.scheduleTransition();
        }

        animateOptionsIn();
    }

    @Override
    public void onDragEnded() {
        // A folder still open (not hiding) collapses back and gets dark bars again; otherwise the
        // desktop's pending transition is cancelled.
        if (folderFragment != null && !folderFragment.isHiding()) {
            folderFragment.collapse();
            setDarkBars();
        } else if (desktopFragment != null) {
            desktopFragment.cancelTransition();
        }

        animateOptionsOut();
    }

    @Override
    public void refresh() {
        // Called on page changes: a visible folder animates closed and is dismissed when the
        // animation ends. If a drag is still running, the desktop schedules its transition so the
        // drag can continue on it.
        if (folderFragment != null && folderFragment.isVisible()) {
            folderFragment.hideFolder(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (desktopFragment != null) {
                        desktopFragment.onPageSelectedCheck();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dismissFolderFragment();
                }
            });

            if (desktopFragment != null) {
                desktopFragment.onPageSelectedCheck();

                if (DragController.getInstance().isDragging()) {
                    desktopFragment.scheduleTransition();
                }
            }
        }
    }

    /**
     * When paused, the pop cannot run, so the intent is marked. The next onPostResume then pops
     * every entry through onBackPressed, which clears folderFragment when the last entry goes.
     */
    private void dismissFolderFragment() {
        if (folderFragment != null && this.resumed) {
            getSupportFragmentManager().popBackStackImmediate();
            folderFragment = null;
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                intent.putExtra("CLEAR_BACK_STACK_INTENT", true);
            }
        }
    }

    private void animateOptionsIn() {
        // Applies the visibility flags set in onDragStarted to the layout before it appears.
        ShortcutOptionsState.getInstance().bindOptions(shortcutOptionsLayout);

        toolAnimator = AnimatorInflater.loadAnimator(this,
                R.animator.shortcut_tool_container_translate_y_in);
        toolAnimator.setTarget(shortcutOptionsLayout);
        toolAnimator.start();
    }

    private void animateOptionsOut() {
        if (toolAnimator != null) {
            // end jumps the slide-in to its final state so the slide-out starts from a settled
            // position; the slide-out animator itself is not kept.
            toolAnimator.end();
            toolAnimator = null;
        }

        Animator animator = AnimatorInflater.loadAnimator(this,
                R.animator.shortcut_tool_container_translate_y_out);
        animator.setTarget(shortcutOptionsLayout);
        animator.start();
    }

    @Override
    public void onPageShown() {
        refresh();
    }

    @Override
    public void onPageHidden() {
        refresh();
    }

    /**
     * Holds the activity weakly, so a broadcast arriving after the activity is gone does nothing.
     */
    private static class LongClickReceiver extends BroadcastReceiver {
        private final WeakReference<LauncherActivity> activityRef;

        public LongClickReceiver(LauncherActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            LauncherActivity activity = activityRef.get();
            if (activity != null) {
                activity.showOptions();
            }
        }
    }

    /**
     * Tracks the result with the theme name, then updates the activity if it still exists. On
     * success it forces a full reload, right away when resumed or otherwise at the next
     * onPostResume. On failure it only removes the current cover.
     */
    private static class ThemeDownloadReceiver extends BroadcastReceiver {
        private final WeakReference<LauncherActivity> activityRef;

        public ThemeDownloadReceiver(LauncherActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean resultOk = intent.getBooleanExtra(ThemeDownloadService.EXTRA_RESULT,
                    false);
            String themeName = intent.getStringExtra(ThemeDownloadService.EXTRA_THEME_NAME);
            Log2.logDebug("Theme Download finished: " + resultOk);

            String analyticsEvent = "Theme Install " + (resultOk ? "Success" : "Error");
            Map<String, String> params = new HashMap<String, String>();
            params.put("Theme Name", themeName);
            AppApplication.kiwiSdk.analytics().trackEvent(analyticsEvent, params);

            LauncherActivity activity = activityRef.get();
            if (activity != null) {
                Log2.logDebug("onReceive");
                // Cleared so onLoadFinished does not start the same campaign download again.
                activity.hasCampaign = false;
                activity.applyingTheme = resultOk;

                if (resultOk) {
                    activity.requestThemeReload();
                    if (activity.resumed) {
                        activity.restoreState();
                    }
                } else if (activity.resumed) {
                    activity.applyThemeChanges();
                }
            }
        }
    }

    private void requestThemeReload() {
        shouldLoadTheme = true;
        shouldDestroyTheme = true;
        // initLoader reuses an existing loader with the same id and its cached result, so loader
        // 10 is destroyed to force a fresh ThemeDescriptorLoader.
        getSupportLoaderManager().destroyLoader(10);
    }

    /**
     * Runs on each resume and after a successful download. When a rebuild is needed, it optionally
     * tears down the theme, pops all overlays and gets the descriptor, either from the saved one
     * or from loader 10. Otherwise it finishes a deferred cover removal or routes on. After a
     * teardown the descriptor is null, so the loader path is always taken.
     */
    private void restoreState() {
        if (shouldLoadTheme || this.desktopFragment == null || this.wallpaperFragment == null) {
            this.restoredFragments = true;

            if (shouldDestroyTheme) {
                shouldDestroyTheme = false;
                resetLauncherState();
            }

            popAllBackStack();
            shouldLoadTheme = false;
            if (themeDescriptor != null) {
                this.themeLoaded = true;
                // The fragments are added from a later message than the current call.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addDesktopAndWallpaper();
                    }
                }, 1);
            } else {
                this.themeLoaded = false;
                // The result arrives in ThemeLoaderCallbacks.onLoadFinished, which sets
                // themeLoaded and adds the fragments.
                getSupportLoaderManager().initLoader(10, null, themeLoaderCallbacks);
            }
        } else if (themeApplyDeferred) {
            applyThemeChanges();
        } else {
            LauncherStartupState.getInstance().routeToNextScreen(this);
        }
        if (restoredFragments) {
            this.wallpaperLoaded = false;
            this.desktopLoaded = false;
            this.restoredFragments = false;
            showThemeLoadingFragment();
        }
    }

    /**
     * Removes at most one page per call: if the page numbered numPages has no shortcuts and the
     * count is above the default, the count drops by one. Example: 5 pages, default 3, page 5
     * empty gives 4 pages.
     */
    private void adjustPageCount() {
        int numPages = DesktopPreferences.getNumPages();
        if (ShortcutRepository.getInstance()
                .getShortcutsOnPage(numPages)
                .size() < 1) {
            if (numPages > DesktopPreferences.getDefaultNumPages()) {
                numPages--;
                PageScrollState.getInstance().setPageCount(numPages);
                DesktopPreferences.setNumPages(numPages);

                if (desktopFragment != null) {
                    desktopFragment.removeEmptyPage();
                }
            }
        }
    }


    /**
     * Held weakly, so a load that finishes after the activity is gone is ignored, and
     * onCreateLoader returns null in that case.
     */
    private static class ThemeLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<ThemeDescriptorJson> {
        private final WeakReference<LauncherActivity> activityRef;

        public ThemeLoaderCallbacks(LauncherActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Loader<ThemeDescriptorJson> onCreateLoader(int id, Bundle bundle) {
            LauncherActivity activity = activityRef.get();
            if (activity != null) {
                return new ThemeDescriptorLoader(activity);
            }

            return null;
        }

        @Override
        public void onLoadFinished(Loader<ThemeDescriptorJson> loader,
                                      final ThemeDescriptorJson themeDescriptor) {
            Log2.logDebug("Theme Load Finished");
            final LauncherActivity activity = activityRef.get();
            // A null descriptor leaves themeLoaded unchanged, so the cover stays up.
            if (activity != null && themeDescriptor != null) {
                if (activity.loadingTracker != null) {
                    activity.loadingTracker.track("Theme Loaded");
                }

                if (activity.hasCampaign) {
                    Log2.logDebug("Start download theme: " + activity.campaignId);
                    ThemeDownloadService.startDownloadById(activity, activity.campaignId);
                }

                activity.themeLoaded = true;
                // The fragments are added only for a descriptor that differs by equals from the
                // current one, so a repeated delivery of the same result does not rebuild them.
                if (!themeDescriptor.equals(activity.themeDescriptor)) {
                    activity.themeDescriptor = themeDescriptor;
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.addDesktopAndWallpaper();
                        }
                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ThemeDescriptorJson> loader) {
            // Nothing to do
        }

    }

    /**
     * Shows one of two covers in the same container, creating each at most once until
     * applyThemeChanges or removeThemeLoading clears its field.
     */
    private void showThemeLoadingFragment() {
        if (applyingTheme) {
            if (themeApplyingFragment == null) {
                themeApplyingFragment = ThemeApplyingFragment.newInstance();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.theme_loading_layout, themeApplyingFragment)
                        .commit();
            }
        } else if (themeLoadingFragment == null) {
            themeLoadingFragment = ThemeLoadingFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.theme_loading_layout, themeLoadingFragment)
                    .commit();

        }
    }

    /**
     * Uses onBackPressed rather than a plain pop, so popping the last entry runs the overlay
     * cleanup, bar reset and blur cancel.
     */
    private void popAllBackStack() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
        }
    }

    /**
     * Drops the descriptor and both base fragments, clears Glide's memory cache and the shared app
     * list, so the next load starts from nothing.
     */
    private void resetLauncherState() {
        themeDescriptor = null;
        removeFragments();
        Glide.get(this).clearMemory();
        AppApplication.getAppListManager().setApps(null);
    }

    private void removeFragments() {
        if (this.desktopFragment != null) {
            // The desktop is released before its removal is committed.
            this.desktopFragment.release();
            getSupportFragmentManager().beginTransaction()
                    .remove(desktopFragment)
                    .commit();
        }
        // Both fields are nulled even when already null, so addDesktopAndWallpaper always creates
        // new instances afterwards.
        this.desktopFragment = null;

        if (this.wallpaperFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(wallpaperFragment)
                    .commit();
        }
        this.wallpaperFragment = null;
    }
}
