/*
 * Runs the memory-cleaning screen. A loader lists running apps, and their count and first icons
 * fill the view; then a falling-icons layout animation starts and a CleanTask runs. Available
 * memory in MB is sampled before the task and again when the task posts MSG_CLEAN_FINISHED to
 * mHandler, and the difference is shown as freed space. When the icon animation ends, a delayed
 * runnable plays a flip result animation, which shrinks the container and reveals the close button
 * and banner. mIsResumed, mIsAnimationFinished and mIsBannerLoaded decide which of these steps may
 * touch the UI at a given moment.
 */
package com.drabeza.movilelauncher.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.drabeza.movilelauncher.loaders.RunningAppsLoader;
import com.drabeza.movilelauncher.interfaces.CheckListener;
import com.drabeza.movilelauncher.loader.AdsManager;
import com.drabeza.movilelauncher.loader.IconLoader;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.models.AdsApp;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.tasks.CleanTask;
import com.drabeza.movilelauncher.views.ClosingIconHolder;
import com.themeboxapp.launcher.R;

import java.util.List;

/**
 * Shows a view that cleans the memory and reports the results.
 */
public class MemoryCleanerActivity extends AppCompatActivity
        implements Handler.Callback, LoaderManager.LoaderCallbacks<List<App>>, View.OnClickListener, RequestListener, CheckListener {

    /**
     * Loader ID used by initLoader and checked in onCreateLoader, which returns null for any other
     * ID.
     */
    private static final int LOADER_RUNNING_APPS = 1;

    /**
     * Message code handled in handleMessage, sent by CleanTask when it has finished. The Messenger
     * given to CleanTask targets mHandler, so messages sent through it arrive there.
     */
    public static final int MSG_CLEAN_FINISHED = 1000;

    /**
     * Ad passed to AdsManager.reportClick when the banner is tapped.
     */
    private AdsApp mAdsApp;
    /**
     * Available memory in whole megabytes, captured just before the clean task starts;
     * handleMessage subtracts it from a second reading to get the freed amount.
     */
    private long mInitialFreeMemory;
    /**
     * Kept so onDestroy can cancel the task if it is still running.
     */
    private CleanTask mCleanTask;

    private ProgressBar mProgressBar;
    private ImageView mImageViewBanner;
    private TextView mTextViewAppsConsuming;
    private TextView mTextViewFreeingUpSpace;
    private ImageView mLoadingRing;
    private View mAnimationContainer;

    /**
     * Loading dialog shown while an ad click is reported. It is set to null after dismissal, so
     * later dismiss calls find nothing to close.
     */
    private ProgressDialog mProgressDialog;
    /**
     * One holder per inflated icon slot, in the same order the slots are added to the container;
     * onLoadFinished fills them by index.
     */
    private ClosingIconHolder[] mIconHolders;
    /**
     * Drives the staggered falling animation over the container's children; it is started from
     * onLoadFinished.
     */
    private LayoutAnimationController mLayoutAni;
    private FrameLayout mIconsContainer;
    /**
     * Handler with this activity as its callback. It receives the CleanTask messages through a
     * Messenger and runs the delayed finish runnable. It is nulled in onDestroy after everything
     * queued on it is removed.
     */
    private Handler mHandler;

    /**
     * Set once Glide reports the banner image ready. Until then setProgressVisible leaves both
     * views untouched, so the progress bar keeps showing.
     */
    private boolean mIsBannerLoaded;
    /**
     * True from onPostResume until onPause. The delayed runnable and setChecked check it, so
     * result animations and dialog dismissal only happen while the screen is in the foreground.
     */
    private boolean mIsResumed;
    /**
     * Set when the icon layout animation ends and cleared when the flip-out finishes. If the
     * screen was paused when the delayed runnable fired, the flag is still true and onPostResume
     * plays the result animation instead.
     */
    private boolean mIsAnimationFinished;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_cleaner);
        mProgressBar = (ProgressBar) findViewById(R.id.memory_cleaner_progressBar);
        mImageViewBanner = (ImageView) findViewById(R.id.memory_cleaner_imageview_banner);
        mImageViewBanner.setOnClickListener(this);
        findViewById(R.id.memory_cleaner_button)
                .setOnClickListener(this);
        mTextViewAppsConsuming = (TextView) findViewById(R.id.memory_cleaner_textview_number_apps_consuming);
        mTextViewFreeingUpSpace = (TextView) findViewById(R.id.memory_cleaner_textview_number_freeing_up_space);
        mAnimationContainer = findViewById(R.id.memory_cleaner_animation_container);
        // The loader result starts the icon animation and the memory scan. mIconHolders and
        // mLayoutAni must therefore exist before that result is delivered.
        getSupportLoaderManager().initLoader(LOADER_RUNNING_APPS, null, this);
        // startMemoryScan wraps this handler in a Messenger, so it has to exist before the loader
        // result reaches onLoadFinished.
        mHandler = new Handler(this);
        mIsAnimationFinished = false;

        setupIconViews();

        // The banner starts as unloaded, so the progress bar stays until onResourceReady fires.
        mIsBannerLoaded = false;

        // Tint the indeterminate progress drawable.
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                0x87ffffff, PorterDuff.Mode.MULTIPLY);

        mLoadingRing = (ImageView) findViewById(R.id.loading_ring);
        // The spinning ring runs while the icons fall and memory is cleaned; playResultAnimation
        // clears the animation and hides the ring.
        mLoadingRing.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
    }

    /**
     * Sets all the needs to perform the icons animation. Inflates the views, sets margins
     * to give a "faster at bottom" illusion, creates the ClosingIconHolders and the
     * LayoutAnimationController.
     *
     */
    private void setupIconViews() {
        // Container that receives the inflated icon wrappers and runs the layout animation on
        // them.
        mIconsContainer = (FrameLayout) findViewById(R.id.icons_container);

        // Inflate and add the icon views
        final LayoutInflater inflater = getLayoutInflater();
        // Must match the Math.min(10, ...) bound in the loader callback, or icon loading indexes
        // past mIconHolders.
        final int iconQty = 10;
        mIconHolders = new ClosingIconHolder[iconQty];
        final int iconMargin = (int)
                getResources().getDimension(R.dimen.icon_margin);

        for (int i = 0; i < iconQty; i++) {
            // Inflated without attaching so the container still supplies FrameLayout layout
            // params, which makes the cast below valid; the view is added by hand after its
            // margins are set.
            FrameLayout iconWrapper = (FrameLayout) inflater
                    .inflate(R.layout.closing_app_icon,
                            mIconsContainer,
                            false);

            // Worked example with iconMargin = 8: i=0 gives 24, i=1 gives 16, i=2 gives 8, and i=3
            // to 9 give 0 or less. Negative values are clamped to a zero bottom margin below.
            int offset = (3 - i) * iconMargin;
            FrameLayout.LayoutParams iconLayoutParams =
                (FrameLayout.LayoutParams) iconWrapper.getLayoutParams();
            iconLayoutParams.setMargins(0, 0, 0, offset >= 0 ? offset : 0);

            ImageView icon = (ImageView) iconWrapper.findViewById(R.id.img_app_icon);
            ImageView bg = (ImageView) iconWrapper.findViewById(R.id.img_app_background);

            // The holder keeps the icon and background image views that IconLoader fills in
            // onLoadFinished.
            ClosingIconHolder holder = new ClosingIconHolder(icon, bg);
            mIconsContainer.addView(iconWrapper);
            mIconHolders[i] = holder;
        }

        Animation falling = AnimationUtils.loadAnimation(this, R.anim.falling_apps);
        // Each child starts its falling animation 0.35 of the animation's duration after the
        // previous child.
        mLayoutAni = new LayoutAnimationController(falling, 0.35f);

        mIconsContainer.setLayoutAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Fires once the last child has finished falling. It switches the ring and container
            // to the green drawables, marks the animation finished and schedules the result
            // animation 1200 ms later.
            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingRing.setImageResource(R.drawable.loading_verde);
                mAnimationContainer.setBackgroundResource(R.drawable.bg_loading_verde);
                mIsAnimationFinished = true;
                // Posting through mHandler means onDestroy's removeCallbacksAndMessages also
                // cancels this pending runnable.
                mHandler.postDelayed(mFinishAnimRunnable, 1200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mIconsContainer.setLayoutAnimation(mLayoutAni);
    }

    /**
     * Records the baseline free memory, then starts CleanTask with a Messenger to mHandler. It is
     * called from onLoadFinished, so it runs once per loader delivery.
     */
    private void startMemoryScan() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 1048576 is 1024 × 1024 bytes. Integer division drops the fraction, so 1,610,612,736
        // bytes becomes 1536 MB.
        mInitialFreeMemory = mi.availMem / 1048576L;

        mCleanTask = new CleanTask(am, new Messenger(mHandler));
        mCleanTask.execute();
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        Analytics.logScreen("Memory Cleaner Screen");
        mIsResumed = true;
        // Covers the case where the icon animation ended while the screen was paused, so the
        // delayed runnable did nothing.
        if (mIsAnimationFinished) {
            playResultAnimation();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override protected void onDestroy() {

        if (mCleanTask != null) {
            // Stops a task still running when the activity is destroyed, so it does not report to
            // a handler that is about to be cleared.
            mCleanTask.cancel(true);
        }

        AdsManager.getInstance().disable();

        if (mHandler != null) {
            // A null token removes every pending runnable and message, so nothing posted earlier
            // runs against destroyed views.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the loading dialog whenever the activity stops being visible, including after an
        // ad opens another screen.
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.memory_cleaner_imageview_banner:
                // The dialog stays up until setChecked or onStop dismisses it.
                mProgressDialog = ProgressDialog.show(
                        this,
                        null,
                        getString(R.string.loading_ad)
                );
                // This activity is passed as the CheckListener, so the outcome comes back through
                // setChecked.
                AdsManager.getInstance().reportClick(mAdsApp, this);
                break;
            case R.id.memory_cleaner_button:
                finish();
                break;
        }
    }

    /**
     * Indicates whether the ad was correctly opened.
     */
    @Override public void setChecked(boolean checked) {
        Log2.logDebug("Ad opened: " + checked);
        // While paused, the dialog is left for onStop to dismiss.
        if (mIsResumed) {
            dismissProgressDialog();
        }
        if (!checked) {
            // print the friendly, generic "ad failed" message
            Toast.makeText(this, R.string.error_open_ad, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Interface implementation part.
     */
    @Override public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
        // Returning false lets Glide handle the failure in its default way.
        return false;
    }

    @Override public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
        mIsBannerLoaded = true;
        // If the icons are still falling, the banner replaces the progress bar now. Otherwise
        // showCleanButton does this at the end of the result sequence. Once the flip-out clears
        // the flag, a late banner shows at once.
        if (!mIsAnimationFinished) {
            setProgressVisible(false);
        }
        // Returning false lets Glide set the image on the target itself.
        return false;
    }

    @Override public Loader<List<App>> onCreateLoader(int id, Bundle args) {
        return id == LOADER_RUNNING_APPS ? new RunningAppsLoader(this) : null;
    }

    // Once all running apps are loaded set the number to the corresponding textview and
    // load their icons to the other icon views, then start the icon animation and start
    // the cleaning task.
    @Override public void onLoadFinished(Loader<List<App>> loader, List<App> data) {
        // Shows the count of all running apps, even when more than the ten icon slots can display.
        mTextViewAppsConsuming.setText(String.valueOf(data.size()));

        IconLoader il = IconLoader.getInstance();
        // For example, 4 apps fill slots 0 to 3 and the other six keep their layout defaults; 25
        // apps fill all 10.
        int iconsToLoad = Math.min(10, data.size());
        App app;
        for (int i = 0; i < iconsToLoad; i++) {
            app = data.get(i);
            il.loadAppIcon(app, mIconHolders[i].iconView);
            il.loadThemedIcon(app, mIconHolders[i].backgroundView);
        }
        mLayoutAni.start();

        // The scan starts only after the icons are set up and falling, so the baseline is taken at
        // that moment.
        startMemoryScan();
    }

    @Override public void onLoaderReset(Loader<List<App>> loader) {
        // Nothing to release
    }

    /**
     * Handler implementation part.
     */
    @Override public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CLEAN_FINISHED:
                // get the number of freed up space
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);

                // Freed space is the later reading minus the baseline. For example, 1536 MB before
                // and 1700 MB after gives 164. The result is negative if available memory dropped.
                final long freedSpace = (mi.availMem / 1048576L) - mInitialFreeMemory;

                TextView freeUpTitle = (TextView) findViewById(R.id.memory_cleaner_textview_freeing_up_space);
                Animation slideUpIn = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                // The same Animation instance is started on both views, so they slide up together.
                freeUpTitle.startAnimation(slideUpIn);
                mTextViewFreeingUpSpace.startAnimation(slideUpIn);

                freeUpTitle.setVisibility(View.VISIBLE);

                String freedSpaceString =
                        getString(R.string.memory_free, freedSpace);

                mTextViewFreeingUpSpace.setText(freedSpaceString);
                // Returning true marks the message as handled; any other code falls through and
                // returns false.
                return true;
        }

        return false;
    }

    /**
     * Hides the ring, flips the container in, swaps its background to the check mark, flips it
     * out, then shows the clean button. It is reached from mFinishAnimRunnable or from
     * onPostResume.
     */
    private void playResultAnimation() {
        mLoadingRing.setAnimation(null);
        mLoadingRing.setVisibility(View.GONE);

        final AnimatorSet flipInAniSet =
                (AnimatorSet) AnimatorInflater
                        .loadAnimator(this, R.animator.flip_left_in);
        final AnimatorSet flipOutAniSet =
                (AnimatorSet) AnimatorInflater
                        .loadAnimator(this, R.animator.flip_left_out);

        flipOutAniSet.removeAllListeners();
        flipOutAniSet.setTarget(mAnimationContainer);
        // The flip-out end is the last step: clearing the flag stops onPostResume from replaying
        // the sequence, then the button and banner appear.
        flipOutAniSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimationFinished = false;
                showCleanButton();
            }
        });

        flipInAniSet.removeAllListeners();
        flipInAniSet.setTarget(mAnimationContainer);
        // Chaining makes the flip-out start only after the flip-in ends, with the icons hidden and
        // the check drawable set in between.
        flipInAniSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIconsContainer.setVisibility(View.GONE);
                mAnimationContainer.setBackgroundResource(R.drawable.ic_check_g);
                flipOutAniSet.start();
            }
        });

        flipInAniSet.start();

    }

    /**
     * Animates the clean button and the banner.
     * Also sets the visibility of the action button and the progress bar.
     */
    private void showCleanButton() {
        Button cleanButton = (Button) findViewById(R.id.memory_cleaner_button);
        TextView textViewAppsConsumingTitle =
                (TextView) findViewById(R.id.memory_cleaner_textview_apps_consuming);
        textViewAppsConsumingTitle.setVisibility(View.GONE);
        mTextViewAppsConsuming.setVisibility(View.GONE);
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeIn.setDuration(500);
        animateShrink(mAnimationContainer);
        // One fadeIn instance of 500 ms drives both the button and the banner.
        cleanButton.startAnimation(fadeIn);
        mImageViewBanner.startAnimation(fadeIn);
        cleanButton.setVisibility(View.VISIBLE);
        // Reveals the banner only if it has loaded; otherwise the progress bar stays as it is.
        setProgressVisible(false);
    }

    /**
     * Shows the progress bar or banner depending on whether the banner has loaded
     * or not.
     *
     * @param visible a boolean that tells if the progress bar or the banner should
     *                be visible.
     */
    private void setProgressVisible(boolean visible) {
        // With the banner not loaded, neither view changes whatever visible is, so the progress
        // bar keeps its layout visibility.
        if (mIsBannerLoaded) {
            if (visible) {
                mProgressBar.setVisibility(View.VISIBLE);
                mImageViewBanner.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.GONE);
                mImageViewBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Animates the width and height of a view down to half their size.
     *
     * @param viewToShrink - view that will do the scaling down animation
     */
    private void animateShrink(final View viewToShrink) {
        // Sizes are read once when the shrink starts. A view not yet laid out reports 0, and its
        // params then animate to 0.
        final int fromHeight = viewToShrink.getHeight();
        final int fromWidth = viewToShrink.getWidth();

        // The from and to values are unused. Only the animated fraction matters, and it still runs
        // from 0 to 1 over the 250 ms.
        final ValueAnimator animShrinkWidth = ValueAnimator.ofFloat(0.0f, 0.0f);
        animShrinkWidth.setDuration(250);
        animShrinkWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = animation.getAnimatedFraction();
                // Example: width 400 at fraction 0.5 gives 400 − 100 = 300, and at fraction 1
                // gives 200, half the start.
                int value = fromWidth - (int) (fromWidth * (progress / 2.0f));
                ViewGroup.LayoutParams lp = viewToShrink.getLayoutParams();
                lp.width = value;
                viewToShrink.setLayoutParams(lp);
            }
        });

        final ValueAnimator animShrinkHeight = ValueAnimator.ofFloat(0.0f, 0.0f);
        animShrinkHeight.setDuration(250);
        animShrinkHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = animation.getAnimatedFraction();
                int value = fromHeight - (int) (fromHeight * (progress / 2.0f));
                ViewGroup.LayoutParams lp = viewToShrink.getLayoutParams();
                lp.height = value;
                viewToShrink.setLayoutParams(lp);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // Width and height shrink in parallel over the same 250 ms.
        animatorSet.playTogether(animShrinkWidth, animShrinkHeight);

        animatorSet.start();
    }

    /**
     * Runs 1200 ms after the icon animation ends. If paused, it does nothing, and onPostResume
     * plays the result instead because mIsAnimationFinished is still true.
     */
    private Runnable mFinishAnimRunnable = new Runnable() {
        @Override
        public void run() {
            if(mIsResumed) {
                playResultAnimation();
            }
        }
    };
}
