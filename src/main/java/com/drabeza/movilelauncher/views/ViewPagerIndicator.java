/*
 * Shows a row of page indicators, one child per desktop page, with the child at currentPage marked
 * selected. setPageCount rebuilds the row. addIndicatorAnimated appends a plus indicator with a
 * scale-up, and replaceLastIndicator swaps the last child for a plain one. These three paths
 * reapply the selection. removeExtraIndicators scales out children beyond the stored page count.
 */
package com.drabeza.movilelauncher.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drabeza.movilelauncher.prefs.DesktopPreferences;
import com.themeboxapp.launcher.R;

public class ViewPagerIndicator extends LinearLayout {

    /**
     * Index of the selected child. It survives rebuilds, so setPageCount reselects the same index.
     */
    private int currentPage;

    public ViewPagerIndicator(Context context) {
        super(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < pageCount; ++i) {
            inflater.inflate(R.layout.page_indicator, this, true);
        }
        setCurrentPage(currentPage);
    }

    public void setCurrentPage(int currentPage) {
        // getChildAt returns null for an index out of range, so a stale or not-yet-added index is
        // skipped.
        View previousIndicator = getChildAt(this.currentPage);
        if (previousIndicator != null) {
            previousIndicator.setSelected(false);
        }

        View currentIndicator = getChildAt(currentPage);
        if (currentIndicator != null) {
            currentIndicator.setSelected(true);
        }

        this.currentPage = currentPage;
    }

    private void addIndicator() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.page_indicator, this, true);
        setCurrentPage(currentPage);
    }

    public void addIndicatorAnimated() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.page_indicator_plus, this, true);
        // Inflating with attach set to true appends the view, so the last child is the one just
        // added.
        final View view = getChildAt(getChildCount() - 1);

        AnimatorSet set = (AnimatorSet) AnimatorInflater
            .loadAnimator(getContext(), R.animator.folder_indication_scale_up);
        set.removeAllListeners();
        set.setTarget(view);
        set.start();

        setCurrentPage(currentPage);
    }

    public void removeExtraIndicators() {
        final int numPages = DesktopPreferences.getNumPages();
        AnimatorSet set = (AnimatorSet) AnimatorInflater
            .loadAnimator(getContext(), R.animator.folder_indication_scale_down);

        // One AnimatorSet is reused for each extra child, counting down. Example with 3 pages and
        // 5 children: child 4 starts scaling down. At child 3, end() finishes that run and its end
        // listener removes child 4. Listeners are then cleared, and child 3 animates and is
        // removed when done.
        for (int i = getChildCount() - 1; i >= numPages; --i) {
            final View view = getChildAt(i);
            if (view != null) {

                set.end();
                set.removeAllListeners();
                set.setTarget(view);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        removeView(view);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(view);
                    }
                });
                set.start();
            }
        }
    }

    /**
     * After addIndicatorAnimated, this removes the plus child and puts a plain indicator in its
     * place, with the selection reapplied.
     */
    public void replaceLastIndicator() {
        View view = getChildAt(getChildCount() - 1);
        if (view != null) {
            removeView(view);
            addIndicator();
        }
    }

}
