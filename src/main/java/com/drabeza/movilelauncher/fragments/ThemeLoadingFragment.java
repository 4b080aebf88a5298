/*
 * Shows a loading screen with a tinted spinner, then changes the title text and icon on a Handler
 * timer. Three seconds after the view is created the index moves to 1; three seconds later it
 * moves to 2, where the timer stops. getTitleIndex exposes the current step. onDestroy cancels
 * pending callbacks and drops the view references.
 */
package com.drabeza.movilelauncher.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.themeboxapp.launcher.R;

/**
 * Shows a loading screen with a different title every 3 seconds
 *
 */
public class ThemeLoadingFragment extends Fragment {

    /**
     * Created in onCreateView and nulled in onDestroy; the runnable's null check stops
     * rescheduling after destruction.
     */
    private Handler handler;
    private TextView titleView;
    private ImageView iconView;
    /**
     * Step counter in 0..2; it is 0 before any change.
     */
    private int titleIndex = 0;

    public static ThemeLoadingFragment newInstance() {
        return new ThemeLoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_theme_loading, container, false);

        titleView = (TextView) root.findViewById(R.id.theme_loading_title);
        iconView = (ImageView) root.findViewById(R.id.fragment_theme_loading_icon_imageview);

        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        // SRC_IN paints the spinner's drawable entirely in this color while keeping its shape.
        int color = ContextCompat.getColor(getContext(), R.color.theme_loading_progress_color);
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace: the first run moves 0 to 1 and shows title 2; the second run moves 1 to
                // 2, shows title 3 and posts nothing further.
                titleIndex++;
                // The modulo keeps the index within 0..2.
                titleIndex %= 3;
                switch (titleIndex) {
                    case 0:
                        updateTitle(R.string.theme_loading_title_1, R.drawable.overlay_loading1);
                        break;

                    case 1:
                        updateTitle(R.string.theme_loading_title_2, R.drawable.overlay_loading2);
                        break;

                    case 2:
                        updateTitle(R.string.theme_loading_title_3, R.drawable.overlay_loading3);
                        break;
                }

                // Stops cycling once the last title is shown
                if (handler != null && titleIndex != 2)
                    handler.postDelayed(this, 3000);
            }
        }, 3000);

        return root;
    }

    private void updateTitle(int messageResId, int iconResId) {
        // Guards against a run after onDestroy has nulled the views.
        if (titleView != null && iconView != null) {
            titleView.setText(getResources().getString(messageResId));
            iconView.setImageResource(iconResId);
        }
    }

    /**
     * A value of 2 means the last title has been reached and the timer has stopped.
     */
    public int getTitleIndex() {
        return titleIndex;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // A null token removes every pending post on this handler, including the runnable's
            // next run.
            handler.removeCallbacksAndMessages(null);
            // Nulling the handler makes a runnable already executing skip its reschedule.
            handler = null;
        }

        titleView = null;
        iconView = null;

        super.onDestroy();
    }

}
