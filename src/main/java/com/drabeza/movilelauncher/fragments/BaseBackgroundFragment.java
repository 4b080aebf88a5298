/*
 * Base for fragments with an animated bitmap background. A subclass names the target view,
 * applyBackground runs an inflated animator on it, and when the animation ends an optional
 * ScrollListener is told that a scroll started and ended.
 */
package com.drabeza.movilelauncher.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.drabeza.movilelauncher.interfaces.ScrollListener;
import com.themeboxapp.launcher.R;

public abstract class BaseBackgroundFragment extends Fragment {

    private Bitmap background;
    private Animator backgroundAnimator;
    /**
     * Optional and set through setPresenter; while it is null, the end-of-animation notification
     * is skipped.
     */
    protected ScrollListener presenter;

    protected abstract View getBackgroundView();

    public void applyBackground(final Bitmap bitmap) {
        final Context context = getContext();
        final View backgroundView = getBackgroundView();
        // Does nothing while the fragment has no context, for example before attach.
        if (context != null) {
            background = bitmap;

            backgroundAnimator = AnimatorInflater.loadAnimator(context, R.animator.apply_background_animator);
            backgroundAnimator.setTarget(backgroundView);
            backgroundAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The bitmap is swapped in when the animation starts, so the animator plays
                    // over the new background.
                    backgroundView.setBackground(new BitmapDrawable(getResources(), bitmap));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Every finished animation gives the presenter a start call followed at once
                    // by an end call.
                    if (presenter != null) {
                        presenter.onScrollStarted();
                        presenter.onScrollEnded();
                    }
                }
            });
            backgroundAnimator.start();
        }
    }

    public void setPresenter(final ScrollListener presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDestroyView() {
        background = null;

        // Stops a running animation before the view is torn down. Animator.cancel also ends the
        // animation, so the end listener still runs.
        if (backgroundAnimator != null && backgroundAnimator.isRunning()) {
            backgroundAnimator.cancel();
        }

        super.onDestroyView();
    }
}
