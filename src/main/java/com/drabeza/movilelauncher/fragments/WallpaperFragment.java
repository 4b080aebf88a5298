/*
 * Shows the theme wallpaper as a horizontally scrollable stack of image layers and moves it with
 * tilt and page state. A loader with id 3 delivers the theme description. Each result sets the
 * system wallpaper once, rebuilds the layers, centres the scroll view and computes a per-page
 * scroll step from the page count in PageScrollState. Glide loads every layer, and when the last
 * one arrives the hosting LauncherActivity is told, either directly or, before onboarding is done,
 * after a blurred snapshot of the view is stored. The ScrollDispatcher accelerometer listener is
 * registered 700 ms after each resume and removed on pause.
 */
package com.drabeza.movilelauncher.fragments;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.drag.PageScrollState;
import com.drabeza.movilelauncher.drag.ScrollDispatcher;
import com.drabeza.movilelauncher.interfaces.ItemsListener;
import com.drabeza.movilelauncher.loader.LauncherStartupState;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.loaders.WallpaperLoader;
import com.drabeza.movilelauncher.models.json.WallpaperBackgroundJson;
import com.drabeza.movilelauncher.models.json.WallpaperImageJson;
import com.drabeza.movilelauncher.models.json.WallpaperJson;
import com.drabeza.movilelauncher.prefs.WallpaperPreferences;
import com.drabeza.movilelauncher.tasks.BlurTask;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.BitmapUtils;
import com.drabeza.movilelauncher.views.WallpaperImageView;
import com.themeboxapp.launcher.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public class WallpaperFragment extends Fragment implements ItemsListener, Observer {

    // Consumes every touch so the user can't scroll the wallpaper by hand.
    private static final View.OnTouchListener TOUCH_CONSUMER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Also the source of the blur snapshot and the view that the launcher-notify runnables are
     * posted to.
     */
    private HorizontalScrollView scrollView;
    /**
     * Latest loader result. It is null until the first load finishes, and buildWallpaperViews and
     * refreshScrollOffset do nothing while it is null.
     */
    private WallpaperJson wallpaper;
    /**
     * Holds the background ImageView first, then one WallpaperImageView per image layer. It is
     * emptied and refilled on each rebuild.
     */
    private ViewGroup container;
    private SensorManager sensorManager;
    private Handler handler;
    /**
     * Kept as a field so onPause can remove this same instance from the handler if the 700 ms
     * delay has not yet passed.
     */
    private final Runnable sensorStartRunnable = new Runnable() {
        @Override
        public void run() {
            registerSensors();
        }
    };
    /**
     * Counts layers still waiting for Glide. It is replaced with a new counter on every rebuild
     * and drops by one per successful load.
     */
    private AtomicInteger pendingRequests;
    /**
     * Per-page scroll step in pixels. It is zero with no background or at most one page, and only
     * updateScrollOffset sets it.
     */
    private double scrollOffset;
    /**
     * The blur started when the last layer loads before onboarding is done. It is held so that
     * pause, destroy or a newer blur can cancel it.
     */
    private AsyncTask blurTask;

    public static WallpaperFragment newInstance() {
        return new WallpaperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log2.logDebug("Wallpaper - onCreateView");
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.wallpaper_scrollview_fragment,
                container, false);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.background_scroll_view);

        this.container = (ViewGroup) view.findViewById(R.id.background_view);
        // The drawing cache must be on because createBlurTask snapshots this view for blurring.
        scrollView.setDrawingCacheEnabled(true);
        scrollView.setOnTouchListener(TOUCH_CONSUMER);

        // Taken from the application context, so the service handle does not hold on to the
        // activity.
        sensorManager = (SensorManager) getContext().getApplicationContext().getSystemService
                (Context.SENSOR_SERVICE);
        // Created on the main thread in onCreateView, so the delayed sensor start runs on that
        // thread.
        handler = new Handler();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Page count changes reach update(), which refreshes the offset. onDestroyView removes
        // this observer.
        PageScrollState.getInstance().addObserver(this);
        DragController.getInstance().setDropCallback(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WallpaperLoaderCallbacks callbacks = new WallpaperLoaderCallbacks(this);
        // WallpaperLoaderCallbacks holds only a weak reference, so a result that arrives after the
        // fragment has been collected is dropped.
        getLoaderManager().initLoader(3, null, callbacks);
    }

    /**
     * Registers the ScrollDispatcher tilt sensor listener for accelerometer events at game rate.
     * It does nothing unless a fragment manager is found and its getBackStackEntryCount() is 0,
     * parallax is enabled, and the device has an accelerometer.
     */
    private void registerSensors() {
        FragmentManager fragmentManager = resolveFragmentManager();
        // While any back stack entry exists, no listener is registered.
        if (fragmentManager == null || fragmentManager.getBackStackEntryCount() != 0) {
            return;
        }
        ScrollDispatcher scrollDispatcher = ScrollDispatcher.getInstance();
        if (sensorManager != null && scrollDispatcher.isParallaxEnabled(getContext())) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorManager.registerListener(scrollDispatcher.getTiltSensorListener(), sensor,
                        SensorManager
                                .SENSOR_DELAY_GAME);
            }
        }
    }

    private FragmentManager resolveFragmentManager() {
        FragmentManager fragmentManager = getFragmentManager();
        // Falls back to the activity's support manager only while the fragment is added, so
        // getActivity is non-null at that point.
        if (fragmentManager == null && isAdded()) {
            fragmentManager = getActivity().getSupportFragmentManager();
        }
        return fragmentManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null) {
            // Sensors start 700 ms after resume rather than at once. A pause inside that window
            // cancels the start in onPause.
            handler.postDelayed(sensorStartRunnable, 700);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // The pending start is removed before unregistering, so a delayed registration cannot
            // run after the listener is taken off.
            handler.removeCallbacks(sensorStartRunnable);
        }
        unregisterSensors();
        cancelBlurTask();
    }

    @Override
    public void onItemsChanged() {
        // Only a resumed fragment re-registers, so a drop while paused cannot turn the sensor back
        // on after onPause.
        if (isResumed()) {
            registerSensors();
        }
    }

    /**
     * Uses the same parallax guard as registration, so it only unregisters the listener that
     * could have been registered.
     */
    public void unregisterSensors() {
        ScrollDispatcher scrollDispatcher = ScrollDispatcher.getInstance();
        if (sensorManager != null && scrollDispatcher.isParallaxEnabled(getContext())) {
            sensorManager.unregisterListener(scrollDispatcher.getTiltSensorListener());
        }
    }

    /**
     * Runs for each loader result. It applies the fixed system wallpaper once, then replaces the
     * scaled background and image layers, centres the view and computes the scroll offset.
     */
    private void buildWallpaperViews() {
        // Also reached when a result arrives after the fragment has been removed. In that case
        // nothing is built.
        if (wallpaper == null || !isAdded()) {
            return;
        }

        int fullHeight;
        int fullWidth;

        String rootFolderPath = ThemeManager.getInstance().getThemeDirPath(getContext());
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size without subtracting system decorations. Older
        // versions use the size getMetrics reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            fullHeight = metrics.heightPixels;
            fullWidth = metrics.widthPixels;
        } else {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            fullHeight = metrics.heightPixels;
            fullWidth = metrics.widthPixels;
        }

        // The preference is set even when no file is named, the file is missing, decoding returns
        // null or setBitmap throws. So the system wallpaper is tried at most once while the
        // preference stays set.
        if (!WallpaperPreferences.isFixedWallpaperSet(getContext())) {
            String fixedWallpaper = wallpaper.getFixedWallpaper();

            if (!TextUtils.isEmpty(fixedWallpaper)) {
                try {
                    File fixedFile = new File(rootFolderPath, fixedWallpaper);
                    if (fixedFile.exists()) {
                        // Decoded scaled against the screen width and height before it goes to
                        // WallpaperManager.
                        Bitmap bitmap = BitmapUtils.decodeScaledFile(fixedFile.getAbsolutePath(),
                                fullWidth,
                                fullHeight);
                        if (bitmap != null) {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(
                                    getContext());
                            wallpaperManager.setBitmap(bitmap);
                        }
                    }
                } catch (IOException exception) {
                    Log2.logError("Error on set fixed Wallpaper.", exception);
                }
            }
            WallpaperPreferences.setFixedWallpaperSet(getContext(), true);
        }

        WallpaperBackgroundJson backgroundJson = wallpaper.getBackground();
        // Scales the background so its height matches the screen and keeps its aspect ratio.
        // Example: 3000x1500 on a 1080x1920 screen gives factor 0.78125, so 3840x1920. Without a
        // background the layers keep their size over one the size of the screen.
        float factor = backgroundJson != null ? (float) backgroundJson.getHeight() / fullHeight : 1;
        int backHeight = backgroundJson != null ? (int) (backgroundJson.getHeight() / factor) : fullHeight;
        int backWidth = backgroundJson != null ? (int) (backgroundJson.getWidth() / factor) : fullWidth;
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(backWidth, backHeight);
        ImageView back = new ImageView(getContext());
        // The layers of an earlier result go, with their parallax listeners and pending loads.
        releaseLayers();
        container.removeAllViews();
        container.addView(back, backLayoutParams);
        // The counter is sized from the image list. With an empty list no load reports in, so
        // onImageLoaded never signals readiness for this result.
        pendingRequests = new AtomicInteger(wallpaper.getImageList().size());
        Log2.logDebug("mGlideRequestCount: " + pendingRequests);
        for (WallpaperImageJson wallpaperImageJson : wallpaper.getImageList()) {
            // Each layer's measured size and position are scaled by the same factor as the
            // background and worked out against the background's size.
            wallpaperImageJson.calculateSizes(factor, backHeight, backWidth);
            WallpaperImageView imageView = new WallpaperImageView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(wallpaperImageJson
                    .getMeasuredWidth(),
                    wallpaperImageJson.getMeasuredHeight());
            imageView.setWallpaperImage(wallpaperImageJson);
            container.addView(imageView, layoutParams);
            // Positioned by translation from the container's top-left corner, with the layout
            // params carrying only the size.
            imageView.setTranslationX(wallpaperImageJson.getMeasuredX());
            imageView.setTranslationY(wallpaperImageJson.getMeasuredY());
            // Only layers with parallax parameters are added as ScrollDispatcher listeners.
            if (wallpaperImageJson.getParallaxParam().hasParallax()) {
                ScrollDispatcher.getInstance().addListener(imageView);
            }

            // Glide.with(this) ties the loads to the fragment's lifecycle. RESULT caches the
            // decoded, resized bitmap rather than the source file, and dontAnimate shows it
            // without a transition.
            Glide.with(this)
                    .load(new File(rootFolderPath, wallpaperImageJson.getFileName()))
                    .asBitmap()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                GlideAnimation<? super Bitmap> glideAnimation) {
                            // super puts the bitmap into the layer before the count drops. Only
                            // successful loads reach this override.
                            super.onResourceReady(resource, glideAnimation);
                            onImageLoaded();
                        }
                    });
        }
        // Centring and the offset are set right away because they depend on the computed sizes,
        // not on the bitmaps.
        scrollToCenter(backWidth);
        refreshScrollOffset();
    }

    /**
     * The last layer to load triggers readiness. When onboarding is done, the launcher is notified
     * directly. Otherwise a blurred snapshot is stored in LauncherStartupState first.
     */
    private void onImageLoaded() {
        Log2.logDebug("mGlideRequestCount: " + pendingRequests);
        // decrementAndGet lets exactly one callback see zero for a given counter.
        boolean isAllLoaded = pendingRequests.decrementAndGet() == 0;
        if (isAllLoaded) {
            if (LauncherStartupState.getInstance().isOnBoardingDone
                    (AppApplication.appContext)) {
                // Both branches post to the scroll view, so the work runs after this callback
                // returns and the last bitmap has been set.
                getScrollView().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyLauncher();
                    }
                });
            } else {
                Log2.logDebug("mGlideRequestCount: " + pendingRequests);
                getScrollView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Any earlier blur is cancelled first, so only the newest snapshot gets
                        // stored.
                        cancelBlurTask();
                        // THREAD_POOL_EXECUTOR runs the blur in parallel instead of queueing it
                        // behind other AsyncTasks on the serial default executor.
                        blurTask = createBlurTask(getScrollView()).executeOnExecutor
                                (AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

            }
        }
    }

    private BlurTask createBlurTask(final View view) {
        return new BlurTask() {
            @Override
            protected void onPostExecute(Object bitmap) {
                onBlurred((Bitmap) bitmap);
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before the background work. The drawing
                // cache is copied into a new bitmap there for the blur to use.
                if (view.getDrawingCache() != null)
                    sourceBitmap = Bitmap.createBitmap(view.getDrawingCache());
            }

            protected void onBlurred(Bitmap bitmap) {
                // A cancelled task neither stores the bitmap nor notifies. sourceBitmap is cleared
                // either way so the snapshot can be freed.
                if (!this.isCancelled()) {
                    LauncherStartupState.getInstance().setPendingBitmap(bitmap);
                    notifyLauncher();
                }
                sourceBitmap = null;
            }
        };
    }

    private void cancelBlurTask() {
        // Only pending or running tasks are cancelled. The reference is cleared in every case, so
        // a finished task is simply dropped.
        if (blurTask != null && (blurTask.getStatus() == AsyncTask.Status.PENDING || blurTask
                .getStatus() == AsyncTask.Status
                .RUNNING)) {
            blurTask.cancel(true);
        }
        blurTask = null;
    }

    private void notifyLauncher() {
        // getActivity is null once the fragment is detached, and then no signal is sent. The cast
        // assumes the host is a LauncherActivity.
        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null) {
            activity.onWallpaperLoaded();
        }
    }

    private void scrollToCenter(int width) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        // Example: a 3840 px background on a 1080 px screen scrolls to 1380, its middle. A
        // background no wider than the screen gives 0 or less, and no scroll happens.
        final int offset = (width - metrics.widthPixels) / 2;
        if (offset > 0) {
            // HorizontalScrollView clamps scrollTo to its child's measured width, so the call is
            // posted to run after the newly added layers have been laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(offset, 0);
                }
            });
        }
    }

    private void releaseLayers() {
        int childCount = container.getChildCount();
        // Only image layers are released. The plain background ImageView is skipped.
        for (int i = 0; i < childCount; i++) {
            View v = container.getChildAt(i);
            if (v instanceof WallpaperImageView) {
                ((WallpaperImageView) v).release();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // container stays null if onCreateView never ran.
        if (container != null) {
            releaseLayers();
        }
        // Undoes the registrations from onViewCreated, so neither singleton calls back into this
        // fragment after its view is gone.
        PageScrollState.getInstance().deleteObserver(this);
        DragController.getInstance().setDropCallback(null);
        cancelBlurTask();
        super.onDestroyView();
    }

    /**
     * Only event 2, a page count change, recomputes the offset. arg must be a non-null Integer,
     * or the cast throws.
     */
    @Override
    public void update(Observable o, Object arg) {
        switch ((Integer) arg) {
            case 2:
                refreshScrollOffset();
                break;
            default:
                break;
        }
    }

    private void refreshScrollOffset() {
        if (wallpaper != null) {
            // The page count is read from the shared PageScrollState, so this also works right
            // after a rebuild, not only when the page count changes.
            updateScrollOffset(wallpaper.getBackground(), PageScrollState.getInstance().getPageCount());
        }
    }

    private void updateScrollOffset(WallpaperBackgroundJson backgroundJson, int pages) {
        if (backgroundJson != null && pages > 1) {
            DisplayMetrics metrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            } else {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // Recomputes the same scaled background width that buildWallpaperViews uses for the
            // layers.
            float factor = (float) backgroundJson.getHeight() / screenHeight;
            int desiredWidth = (int) (backgroundJson.getWidth() / factor);

            // Example: 3000x1500 on a 1080x1920 screen gives desiredWidth 3840 and scrollWidth
            // 2760. With 3 pages, pageCount is 2, extraWidth is 0 and desired is 1380. The cap
            // below then lowers it to 360, a third of the screen width.
            int scrollWidth = (desiredWidth - screenWidth);
            int pageCount = pages - 1;

            // Taking off the remainder makes the division exact, so the ceil on the next line
            // leaves the value unchanged.
            int extraWidth = scrollWidth % pageCount;
            int desired = (scrollWidth - extraWidth) / pageCount;
            int scrollOffset = (int) Math.ceil((float) desired);
            // A background narrower than the screen gives a negative width, which is clamped to no
            // scroll.
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            int parallaxScrollOffset = (screenWidth / 3);
            // The local scrollOffset shadows the field, so the field is set through this. In the
            // else branch, the bare name refers to the field.
            this.scrollOffset = (scrollOffset > parallaxScrollOffset) ? parallaxScrollOffset :
                    scrollOffset;
        } else {
            scrollOffset = 0;
        }
    }

    public View getScrollView() {
        return scrollView;
    }

    /**
     * Static, with only a weak reference, so the LoaderManager does not keep a destroyed fragment
     * alive through these callbacks.
     */
    private static class WallpaperLoaderCallbacks implements LoaderManager.LoaderCallbacks<WallpaperJson> {

        private final WeakReference<WallpaperFragment> fragmentRef;

        public WallpaperLoaderCallbacks(WallpaperFragment fragment) {
            fragmentRef = new WeakReference<WallpaperFragment>(fragment);
        }

        @Override
        public Loader<WallpaperJson> onCreateLoader(int id, Bundle args) {
            WallpaperFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return new WallpaperLoader(fragment.getActivity());
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<WallpaperJson> loader, WallpaperJson data) {
            WallpaperFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Each delivered result replaces the wallpaper and rebuilds all layers from
                // scratch.
                fragment.wallpaper = data;
                fragment.buildWallpaperViews();
            }
        }

        @Override
        public void onLoaderReset(Loader<WallpaperJson> loader) {
        }
    }
}
