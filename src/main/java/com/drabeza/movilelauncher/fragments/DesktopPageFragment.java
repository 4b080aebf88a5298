/*
 * Shows one desktop page: a grid of shortcut cells filled from the shortcut repository for this
 * page's number, over a background image that gives drag feedback. When the view is created it
 * picks the drag or idle look from the drag controller's state and then fills the grid, and each
 * resume fills it again after a short delay. Drag enter and exit animate the background alpha and
 * the page's scale and sideways shift together. The one currentAnimator field holds whichever set
 * is running, so the next call can stop it first. A long press on the page is passed on as a local
 * broadcast.
 */
package com.drabeza.movilelauncher.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.views.DesktopGridLayout;
import com.drabeza.movilelauncher.views.ViewCell;
import com.themeboxapp.launcher.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DesktopPageFragment extends Fragment implements View.OnLongClickListener {

    private ViewGroup pageView;
    private ImageView backgroundView;
    private DesktopGridLayout gridLayout;
    /**
     * The most recent enter or exit set; enter cancels it and exit ends it before starting a new
     * one, so each new animation first stops the one held here.
     */
    private AnimatorSet currentAnimator;
    /**
     * Read from the arguments in onCreateView, with 1 used when the key is absent; it selects
     * which shortcuts the grid loads.
     */
    private int pageNumber;

    /**
     * The page number goes into the arguments bundle because Android keeps arguments when it
     * re-creates a fragment, while a constructor parameter would be lost.
     */
    public static DesktopPageFragment newInstance(int pageNumber) {
        DesktopPageFragment fragment = new DesktopPageFragment();
        Bundle args = new Bundle();
        args.putInt("pageNumber", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = (ViewGroup)inflater.inflate(R.layout.desktop_page_fragment, container, false);

        pageView.setOnLongClickListener(this);
        backgroundView = (ImageView)pageView.findViewById(R.id.page_background);

        pageNumber = getArguments().getInt("pageNumber", 1);

        // A page whose view is created while a drag is under way shows the drag background at
        // once, with no fade; otherwise the background is hidden and the page's scale and shift
        // are reset.
        if (DragController.getInstance().isDragging()) {
            showDragBackground();
        } else {
            resetPage();
        }

        gridLayout = (DesktopGridLayout)pageView.findViewById(R.id.image_grid_view);
        // The grid is set up with the same pageNumber that reloadShortcuts then uses to query the
        // repository.
        gridLayout.initPage(pageNumber);

        reloadShortcuts();

        return pageView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload is posted to run 100 ms after resume; pageView is set here because
        // onCreateView runs before onResume.
        pageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadShortcuts();
            }
        }, 100);
    }

    /**
     * Can be called from outside this class; it does nothing while gridLayout is null, which
     * covers a delayed reload that runs after onDestroyView.
     */
    public void reloadShortcuts() {
        if (gridLayout != null) {
            List<Shortcut> forDesktop = ShortcutRepository.getInstance().getShortcutsOnPage(pageNumber);
            gridLayout.addShortcuts(forDesktop);
        }
    }

    @Override
    public void onDestroyView() {
        // Each ViewCell child clears its content before the grid reference is dropped; children of
        // other types are skipped.
        int childCount = gridLayout.getChildCount();
        for (int cellIndex = 0; cellIndex < childCount; cellIndex++) {
            View child = gridLayout.getChildAt(cellIndex);
            if (child instanceof ViewCell) {
                ((ViewCell)child).clearCellContent();
            }
        }

        if (pageView != null) {
            pageView.setOnDragListener(null);
        }

        // With these set to null, reloadShortcuts, both drag animations and getCells do nothing
        // until the view is created again.
        pageView = null;
        gridLayout = null;
        super.onDestroyView();
    }

    /**
     * When leftNearby is true, the pivot moves to the right edge and the page slides right by 7%
     * of its width, so a 1000 px page moves 70 px; rightNearby does the mirror image; left wins if
     * both are true; with neither flag the page only scales about its bottom centre.
     */
    public void animateDragEnter(boolean leftNearby, boolean rightNearby) {
        if (pageView == null || backgroundView == null) {
            return;
        }

        // A running exit is cancelled, so its end listener cannot hide the background shown here.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        currentAnimator = new AnimatorSet();
        currentAnimator.setDuration(200);
        List<Animator> animations = new ArrayList<>();

        // fade in
        backgroundView.setAlpha(0.0f);
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundResource(R.drawable.desktop_drag);
        animations.add(ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 1.0f));

        // The scale comes from an XML animator resource; the set's 200 ms duration replaces the
        // resource's own duration.
        Animator scaleDown = AnimatorInflater.loadAnimator(getContext(), R.animator.scale_down);
        scaleDown.setTarget(pageView);
        animations.add(scaleDown);

        // set custom pivot
        pageView.setPivotX(pageView.getWidth() / 2.0f);
        pageView.setPivotY(pageView.getHeight());

        if (leftNearby) {
            pageView.setPivotX(pageView.getWidth());
            float translation = pageView.getWidth() * 0.07f;
            animations.add(ObjectAnimator.ofFloat(pageView, View.TRANSLATION_X, translation));
        } else if (rightNearby) {
            pageView.setPivotX(0.0f);
            float translation = pageView.getWidth() * 0.07f;
            animations.add(ObjectAnimator.ofFloat(pageView, View.TRANSLATION_X, translation * -1.0f));
        }

        currentAnimator.playTogether(animations);
        currentAnimator.start();
    }

    /**
     * end(), unlike cancel(), jumps the running set to its final values and runs its end listener,
     * so an exit that is still running hides its background before the new one starts.
     */
    public void animateDragExit(boolean leftNearby, boolean rightNearby) {
        if (currentAnimator != null) {
            currentAnimator.end();
            currentAnimator = null;
        }

        if (pageView == null || backgroundView == null) {
            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        currentAnimator = animatorSet;
        animatorSet.setDuration(200);
        List<Animator> animations = new ArrayList<>();

        animations.add(ObjectAnimator.ofFloat(backgroundView, View.ALPHA, 0.0f));

        Animator scaleUp = AnimatorInflater.loadAnimator(getContext(), R.animator.scale_up);
        scaleUp.setTarget(pageView);
        animations.add(scaleUp);

        pageView.setPivotX(pageView.getWidth() / 2.0f);
        pageView.setPivotY(pageView.getHeight());

        // Translation goes back to 0 only when a side flag is set; with neither flag, any earlier
        // shift is left in place.
        if (leftNearby) {
            pageView.setPivotX(pageView.getWidth());
            animations.add(ObjectAnimator.ofFloat(pageView, View.TRANSLATION_X, 0.0f));
        } else if (rightNearby) {
            pageView.setPivotX(0.0f);
            animations.add(ObjectAnimator.ofFloat(pageView, View.TRANSLATION_X, 0.0f));
        }

        // Once the fade-out set finishes, the drawable is removed and the background view is
        // hidden.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (backgroundView != null) {
                    backgroundView.setBackgroundResource(0);
                    backgroundView.setVisibility(View.GONE);
                }
            }
        });

        animatorSet.playTogether(animations);
        animatorSet.start();
    }

    /**
     * The same look that the enter animation ends on, applied with no animation; the page's scale
     * and pivot are left unchanged.
     */
    public void showDragBackground() {
        if (backgroundView != null) {
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.setAlpha(1.0f);
            backgroundView.setBackgroundResource(R.drawable.desktop_drag);
        }
    }

    /**
     * Restores the idle look with no animation. The pivot uses integer division, so a 1081 px wide
     * page gets pivot x 540.
     */
    public void resetPage() {
        if (backgroundView != null) {
            backgroundView.setVisibility(View.GONE);
            backgroundView.setAlpha(0.0f);
            backgroundView.setBackgroundResource(android.R.color.transparent);
        }

        if (pageView != null) {
            pageView.setPivotY(pageView.getHeight());
            pageView.setPivotX(pageView.getWidth() / 2);

            pageView.setScaleX(1.0f);
            pageView.setScaleY(1.0f);

            pageView.setTranslationX(0.0f);
        }
    }

    /**
     * Swaps only the drawable; visibility and alpha stay as the enter animation left them.
     */
    public void highlightDropTarget() {
        if (backgroundView != null) {
            backgroundView.setBackgroundResource(R.drawable.desktop_drag_enter);
        }
    }

    /**
     * Goes back to the plain drag drawable used while the page is not the drop target.
     */
    public void clearDropTarget() {
        if (backgroundView != null) {
            backgroundView.setBackgroundResource(R.drawable.desktop_drag);
        }
    }

    /**
     * Returns a read-only snapshot of the grid's children in index order; it is empty when the
     * view has been destroyed.
     */
    public Collection<View> getCells() {
        List<View> cells = new ArrayList<>();
        if (gridLayout != null) {
            int childCount = gridLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                cells.add(gridLayout.getChildAt(i));
            }
        }
        return Collections.unmodifiableCollection(cells);
    }

    /**
     * Returning true consumes the long press, and the broadcast lets receivers in this process
     * decide what it does.
     */
    @Override
    public boolean onLongClick(View v) {
        Intent intent = new Intent("com.drabeza.movilelauncher.action_LONG_CLICK");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        return true;
    }
}
