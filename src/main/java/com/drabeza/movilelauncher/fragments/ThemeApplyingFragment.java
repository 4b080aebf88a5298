/*
 * Shows the name of the theme being downloaded, read from ThemeDownloadPreferences, under an
 * animated loading overlay, together with the theme's screenshot. Glide loads the screenshot from
 * the stored URL, or from a bundled raw resource when no URL is stored. A placeholder layout stays
 * visible until an image is ready.
 */
package com.drabeza.movilelauncher.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.drabeza.movilelauncher.prefs.ThemeDownloadPreferences;
import com.themeboxapp.launcher.R;

/**
 * Shows the theme being applied with its screenshot
 */
public class ThemeApplyingFragment extends Fragment {

    public static ThemeApplyingFragment newInstance() {
        return new ThemeApplyingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_theme_applying, container, false);

        TextView themeLoadingTextView = (TextView) root.findViewById(R.id.theme_loading_text);
        ImageView screenshotImageView = (ImageView) root.findViewById(R.id.fragment_theme_applying_screenshot_imageview);
        FrameLayout placeholderLayout = (FrameLayout) root.findViewById(R.id.fragment_theme_applying_placeholder);
        FrameLayout overlay = (FrameLayout) root.findViewById(R.id.fragment_theme_applying_overlay_loading);

        // The overlay_loading animation starts once, when the view is created.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_loading);
        overlay.startAnimation(anim);

        // The name is read only at view creation, so a later change shows only when the view is
        // recreated.
        themeLoadingTextView.setText(ThemeDownloadPreferences.getDownloadThemeName(getContext()));
        loadScreenshot(screenshotImageView, placeholderLayout);

        return root;
    }

    private void loadScreenshot(final ImageView screenshotImageView, final FrameLayout placeholderLayout) {
        // null means no screenshot URL is stored, which selects the bundled fallback.
        String screenshotUrl = ThemeDownloadPreferences.getDownloadThemeScreenshotUrl(getContext());

        if (screenshotUrl != null) {
            // Glide.with(this) ties the request to the fragment's lifecycle; DiskCacheStrategy.ALL
            // caches both the downloaded source and the resized result on disk, so a repeat view
            // need not download again.
            Glide.with(this)
                    .load(screenshotUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(createPlaceholderListener(placeholderLayout))
                    .into(screenshotImageView);
        } else {
            // Fallback image from a raw resource, using Glide's default disk caching.
            Glide.with(this)
                    .load(R.raw.banner_1)
                    .listener(createPlaceholderListener(placeholderLayout))
                    .into(screenshotImageView);
        }
    }

    // Hides the placeholder once the image is ready
    private <T> RequestListener<T, GlideDrawable> createPlaceholderListener(final FrameLayout placeholderLayout) {
        // The generic model type lets one method serve both the String URL request and the
        // resource-id request.
        return new RequestListener<T, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, T model, Target<GlideDrawable> target,
                    boolean isFirstResource) {
                // Returning false leaves Glide's default failure handling in place, and the
                // placeholder stays visible on failure.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, T model, Target<GlideDrawable> target,
                    boolean isFromMemoryCache, boolean isFirstResource) {
                // The placeholder is hidden only on success.
                placeholderLayout.setVisibility(View.GONE);
                // Returning false lets Glide still put the drawable into the ImageView itself.
                return false;
            }
        };
    }

}
