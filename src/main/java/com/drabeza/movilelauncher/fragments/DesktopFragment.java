/*
 * Runs the launcher home screen: a ViewPager of DesktopPageFragment pages above a dock of
 * ViewCells, with three drag panes over the pager. bindPages builds the pages only after
 * onCreateView, the shortcuts loader and the apps loader have all reported in; the apps result is
 * posted through the Handler. DragController calls expand and collapse to add or drop one page at
 * the end, and each change is written to three places that must agree: DesktopPreferences, the
 * pages list and PageScrollState. Each time the pager settles on a page, that page's cells are
 * placed in CellGrid. Local broadcasts and onResume rebind the pages and the dock.
 */
package com.drabeza.movilelauncher.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.adapters.AppFragmentPagerAdapter;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.drag.PageScrollState;
import com.drabeza.movilelauncher.interfaces.ExpandListener;
import com.drabeza.movilelauncher.loaders.AppsLoader;
import com.drabeza.movilelauncher.loaders.ShortcutsLoader;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.loader.CellGrid;
import com.drabeza.movilelauncher.loader.IconLoader;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.preferences.LauncherPreferences;
import com.drabeza.movilelauncher.prefs.DesktopPreferences;
import com.drabeza.movilelauncher.pagetransformer.ScaleTransformer;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.views.DesktopGridDragLayer;
import com.drabeza.movilelauncher.views.DragLayerViewCell;
import com.drabeza.movilelauncher.views.ViewCell;
import com.drabeza.movilelauncher.views.ViewPagerIndicator;
import com.themeboxapp.launcher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Desktop screen that holds the paged home grid, the dock and three drag panes over the pager. It
 * listens to drags on the left, center and right panes, and it gets page expand and collapse calls
 * from DragController. Pages are bound only once the view exists and both loaders have finished.
 */
public class DesktopFragment extends Fragment implements View.OnDragListener,
        ExpandListener {

    /**
     * Milliseconds a drag must rest on a side pane before the pager moves one page. The two
     * runnables below are posted on drag enter and removed on exit or end.
     */
    private final static int SCROLL_DELAY = 1000;
    /**
     * Moves one page back. scrollByPage ignores the move on the first page, so resting on the left
     * pane there does nothing.
     */
    private final Runnable scrollLeftRunnable = new Runnable() {
        @Override
        public void run() {
            scrollByPage(-1);
        }
    };
    private final Runnable scrollRightRunnable = new Runnable() {
        @Override
        public void run() {
            scrollByPage(1);
        }
    };
    /**
     * Opens the app list from the dock's drawer button. The id check means it does nothing if it
     * is attached to any other view.
     */
    private final View.OnClickListener appDrawerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.app_drawer) {
                Analytics.logEvent("Open app drawer");
                ((LauncherActivity) getActivity()).showAppList();
            }
        }
    };
    /**
     * Whether the drag layer is hovered or not
     */
    private boolean leftHovered, centerHovered, rightHovered;
    /**
     * Content layout
     */
    private LinearLayout contentLayout;
    /**
     * Desktop pager
     */
    private ViewPager pager;
    /**
     * Pager indicator component
     */
    private ViewPagerIndicator pagerIndicator;
    /**
     * Pager adapter
     */
    private PagerAdapter adapter;
    /**
     * Dock
     */
    private ViewGroup dock;
    /**
     * Layer on top of left drawing space
     */
    private FrameLayout leftPane;
    /**
     * Layer on top of center drawing space
     */
    private DesktopGridDragLayer centerPane;
    /**
     * Layer on top of right drawing space
     */
    private FrameLayout rightPane;
    /**
     * Layer on top of bottom drawing space
     */
    private LinearLayout dockDragLayer;
    /**
     * Handler
     */
    private Handler handler;
    /**
     * Controls the view creation
     */
    private boolean viewCreated = false;
    /**
     * Controls shortcut loading
     */
    private boolean shortcutsLoaded = false;
    /**
     * Controls app loading
     */
    private boolean appsLoaded = false;
    /**
     * Broadcast receiver for app change receiver
     */
    private BroadcastReceiver appChangeReceiver;
    /**
     * Desktop Pager fragments
     */
    private List<DesktopPageFragment> pages;
    /**
     * Built in setupAnimators to fade the pager and the dock together. It is null before that and
     * after onDestroyView, and every caller checks for null.
     */
    private AnimatorSet hideAnimators;

    public static DesktopFragment newInstance() {
        return new DesktopFragment();
    }

    /**
     * Returns true for every action, so each pane keeps getting the events of a drag. ENDED shares
     * the EXITED branch, so a drag that ends over a side pane still clears the highlight and
     * cancels the pending scroll.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                if (leftPane.equals(v)) {

                    leftHovered = true;
                    setPageHover(-1, true);
                    // If the drag is still on the left pane after SCROLL_DELAY, the pager moves
                    // back one page. When it settles, onPageScrolled calls updateHoverState, which
                    // posts the runnable again, so holding the drag there keeps paging once a
                    // second.
                    handler.postDelayed(scrollLeftRunnable, SCROLL_DELAY);
                } else if (centerPane.equals(v)) {

                    centerHovered = true;
                    setPageHover(0, true);
                } else if (rightPane.equals(v)) {

                    rightHovered = true;
                    setPageHover(1, true);
                    handler.postDelayed(scrollRightRunnable, SCROLL_DELAY);
                }

                break;
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_EXITED:
                if (leftPane.equals(v)) {
                    leftHovered = false;
                    setPageHover(-1, false);
                    handler.removeCallbacks(scrollLeftRunnable);
                } else if (centerPane.equals(v)) {
                    centerHovered = false;
                    setPageHover(0, false);
                } else if (rightPane.equals(v)) {
                    rightHovered = false;
                    setPageHover(1, false);
                    handler.removeCallbacks(scrollRightRunnable);
                }

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Scroll the pager a given number of pages.
     * @param pages Number of pages to scroll
     */
    private void scrollByPage(int pages) {

        // pages is null until bindPages has run, and pager is null after onDestroyView. In both
        // cases the call does nothing.
        if (this.pages == null || pager == null) {
            return;
        }
        // Moves that leave the range are dropped. With three pages and current item 2, a step of
        // +1 gives 3, which is not below 3, so the pager stays put. From item 0, a step of -1
        // gives -1 and is ignored as well.
        int target = pager.getCurrentItem() + pages;
        if (target >= 0 && target < this.pages.size()) {
            pager.setCurrentItem(target, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.desktop_fragment, container, false);

        Log2.logDebug("DesktopFragment - onCreateView");

        contentLayout = (LinearLayout) v.findViewById(R.id.content);
        // Sets the bottom padding to the navigation bar height, so the dock sits above the system
        // bar and keeps its other padding.
        contentLayout.setPadding(contentLayout.getPaddingLeft(), contentLayout.getPaddingTop(), contentLayout.getPaddingRight(), AppUtils.getNavigationBarHeight(getActivity(), getActivity().getWindowManager()));
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on empty content sends this action only through the local broadcast
                // manager, so only receivers inside this process get it.
                Intent intent = new Intent("com.drabeza.movilelauncher.action_LONG_CLICK");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                return true;
            }
        });

        ImageView background = (ImageView) v.findViewById(R.id.drag_item_background_shadow);
        // Hands the drag shadow view to DragController. release clears it again.
        DragController.getInstance().setDragBackgroundView(background);

        pager = (ViewPager) v.findViewById(R.id.pager);
        pagerIndicator = (ViewPagerIndicator) v.findViewById(R.id.viewpager_indicator_layout);
        // Keeps two pages on each side of the current one alive, so up to five page fragments have
        // views at once.
        pager.setOffscreenPageLimit(2);

        leftPane = (FrameLayout) v.findViewById(R.id.drag_layer_left_pane);
        centerPane = (DesktopGridDragLayer) v.findViewById(R.id.drag_layer_center_pane);
        rightPane = (FrameLayout) v.findViewById(R.id.drag_layer_right_pane);
        dockDragLayer = (LinearLayout) v.findViewById(R.id.dock_drag_layer);

        centerPane.setOnTouchListener(null);
        centerPane.initDragListeners();

        // All three panes report to onDrag, which tells them apart by identity.
        leftPane.setOnDragListener(this);
        centerPane.setOnDragListener(this);
        rightPane.setOnDragListener(this);

        // This is one of the three flags that bindPages requires.
        viewCreated = true;

        // AppsLoaderCallbacks only records a result while this Handler exists, because it posts
        // bindPages through it.
        handler = new Handler();
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        dock = (ViewGroup) v.findViewById(R.id.dock);
        ImageView button = (ImageView) dock.findViewById(R.id.app_drawer);

        IconLoader.getInstance().loadDrawerIcon(button);

        DragController dragManager = DragController.getInstance();
        dragManager.setWorkspaceListener(this);
        // Pairs each dock ViewCell at index i with the drag layer child at the same index. Every
        // dock child is cast to RelativeLayout, so any other child type would throw here.
        int parentCount = dock.getChildCount();

        for (int i = 0; i < parentCount; i++) {

            RelativeLayout child = (RelativeLayout) dock.getChildAt(i);

            if (child instanceof ViewCell) {

                ViewCell cell = (ViewCell) child;
                cell.setRemovedAfterDrop(true);
                cell.setCellNumber(i);
                // Five columns on page 0. This matches the dock positions 0 to 4 that
                // bindShortcuts accepts.
                cell.setNumColumns(5);
                cell.setPageNumber(0);

                View dockChild = dockDragLayer.getChildAt(i);

                if (dockChild instanceof DragLayerViewCell) {

                    DragLayerViewCell dragChild = (DragLayerViewCell) dockChild;
                    dragChild.setCellNumber(i);
                    dragChild.setIsDock(true);
                    // A dock cell is registered with CellGrid only when its drag layer counterpart
                    // at that index is a DragLayerViewCell.
                    CellGrid.getInstance().registerCell(cell, i);

                    dragChild.setOnDragListener(dragManager.getDragHandler());
                }
            }
        }

        if (button != null) {
            button.setOnClickListener(appDrawerClickListener);
        }

        // Uninstall, update and widget-added events all trigger the same refresh in
        // createAppChangeReceiver.
        IntentFilter actions = new IntentFilter("com.drabeza.movilelauncher.action.APP_UNINSTALLED");
        actions.addAction("com.drabeza.movilelauncher.action.APP_UPDATED");
        actions.addAction("widget_added_event");
        appChangeReceiver = createAppChangeReceiver();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(appChangeReceiver, actions);

        LoaderManager.LoaderCallbacks<List<App>> appsCallbacks = new AppsLoaderCallbacks(this);
        // Must come after dock is assigned above, because the dock animator takes dock as its
        // target.
        setupAnimators();

        LoaderManager.LoaderCallbacks<List<Shortcut>> shortcutsCallbacks = new ShortcutsLoaderCallbacks(this);
        // The loader ids are 2 for shortcuts and 1 for apps, and reloadLoaders uses the same ids.
        // The start order does not matter, since bindPages waits for both flags.
        getLoaderManager().initLoader(2, null, shortcutsCallbacks);
        getLoaderManager().initLoader(1, null, appsCallbacks);
    }

    private void setupAnimators() {

        // The same animator resource is loaded twice because each Animator instance has a single
        // target: one is for the pager and one for the dock.
        final Animator pagerAnimators = AnimatorInflater.loadAnimator(getContext(), R.animator.hide_desktop_animator);
        pagerAnimators.setTarget(pager);
        pagerAnimators.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the fade ends, the view is hidden and its alpha is put back to the start
                // value, so it shows at full start alpha when made visible again. isAdded guards
                // getResources, which needs an attached fragment.
                if (pager != null && isAdded()) {
                    pager.setVisibility(View.INVISIBLE);
                    pager.setAlpha(getResources().getInteger(R.integer.hide_desktop_start_alpha));
                }
            }
        });

        final Animator dockAnimators = AnimatorInflater.loadAnimator(getContext(), R.animator.hide_desktop_animator);
        dockAnimators.setTarget(dock);
        dockAnimators.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if (dock != null && isAdded()) {
                    dock.setVisibility(View.INVISIBLE);
                    dock.setAlpha(getResources().getInteger(R.integer.hide_desktop_start_alpha));
                }
            }
        });

        hideAnimators = new AnimatorSet();
        hideAnimators.playTogether(pagerAnimators, dockAnimators);

    }

    public void reloadLoaders() {
        // Only destroys both loaders. They run again only through a later initLoader with the same
        // ids, as in onViewCreated. The isAdded guard avoids calling getLoaderManager on a
        // detached fragment.
        if (isAdded()) {
            getLoaderManager().destroyLoader(2);
            getLoaderManager().destroyLoader(1);
        }
    }

    @Override
    public void onDestroyView() {

        Log2.logDebug("DesktopFragment - onDestroyView");

        // The steps run in this order: detach from DragController, unregister the receiver, empty
        // the dock cells, detach the pane listeners, then drop every queued runnable.
        release();

        if (appChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(appChangeReceiver);
            appChangeReceiver = null;
        }

        unbindCells();

        leftPane.setOnDragListener(null);
        centerPane.setOnDragListener(null);
        rightPane.setOnDragListener(null);

        if (handler != null) {
            // Passing null removes every pending callback and message. This includes the scroll
            // runnables, posted bindPages calls and scheduled transitions.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        // pager becomes null, which turns scrollByPage, setPageHover, bindPages and the
        // transitions into no-ops. pages and adapter are kept, so a new view reuses them when
        // bindPages sets the existing adapter on the new pager.
        pager = null;

        hideAnimators = null;

        super.onDestroyView();
    }

    /**
     * Public, so the activity can detach the fragment from DragController on its own.
     * onDestroyView also calls it.
     */
    public void release() {
        DragController.getInstance().clearDragBackgroundView();
        DragController.getInstance().setWorkspaceListener(null);
    }

    public void cancelTransition() {
        // Reverses the drag transition on the current page. Before the view exists or after it is
        // destroyed, it does nothing.
        if (pager != null) {
            reversePageTransition(pager.getCurrentItem());
        }
    }

    /**
     * Unbinds the shortcuts
     */
    private void unbindCells() {
        if (dock != null) {
            int parentCount = dock.getChildCount();

            for (int i = 0; i < parentCount; i++) {

                RelativeLayout child = (RelativeLayout) dock.getChildAt(i);

                if (child instanceof ViewCell) {
                    ViewCell cell = (ViewCell) child;
                    cell.clearCellContent();
                }
            }
        }
    }

    /**
     * Events that arrive while the fragment is not resumed are dropped, not queued. onResume
     * refreshes once in their place.
     */
    private BroadcastReceiver createAppChangeReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // resumed is written only in onResume and onPause.
                if (resumed) {

                    if (pages != null) {

                        for (DesktopPageFragment f : pages) {
                            f.reloadShortcuts();
                        }

                        if (pager != null) {
                            // After the refresh, the current page's cells are registered again
                            // with CellGrid.
                            refreshPageCells(pager.getCurrentItem());
                        }

                    }

                    // The dock is rebound even while pages is still null.
                    refreshContent();
                }

            }
        };
    }

    /**
     * Holds the fragment weakly, and every callback does nothing once the fragment has been
     * collected.
     */
    private static class ShortcutsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Shortcut>> {
        private final WeakReference<DesktopFragment> fragmentRef;

        public ShortcutsLoaderCallbacks(DesktopFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Loader<List<Shortcut>> onCreateLoader(int id, Bundle args) {

            DesktopFragment fragment = fragmentRef.get();
            ShortcutsLoader shortcutsLoader = null;

            if (fragment != null) {
                LauncherActivity activity = (LauncherActivity) fragment.getActivity();
                shortcutsLoader = new ShortcutsLoader(activity);
            }

            // Returns null when the fragment has already been collected.
            return shortcutsLoader;
        }

        @Override
        public void onLoadFinished(Loader<List<Shortcut>> loader, List<Shortcut> data) {
            // The loaded list itself is not used. Only the flag is set, and bindPages works from
            // ShortcutRepository.
            final DesktopFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.shortcutsLoaded = true;
                // Called directly, while the apps callback posts bindPages through the Handler.
                fragment.bindPages();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Shortcut>> loader) { }
    }

    private static class AppsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<App>> {
        private final WeakReference<DesktopFragment> fragmentRef;

        public AppsLoaderCallbacks(DesktopFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Loader<List<App>> onCreateLoader(int id, Bundle args) {
            DesktopFragment fragment = fragmentRef.get();
            AppsLoader appsLoader = null;

            if (fragment != null) {
                appsLoader = new AppsLoader(fragment.getContext());
            }

            return appsLoader;
        }

        @Override
        public void onLoadFinished(Loader<List<App>> loader, List<App> data) {
            final DesktopFragment fragment = fragmentRef.get();

            // Before onCreateView or after onDestroyView, the handler is null. The result is then
            // ignored and appsLoaded stays as it was.
            if (fragment != null && fragment.handler != null) {
                fragment.appsLoaded = true;
                // bindPages is posted rather than called, so it runs later on the handler's thread
                // after this callback returns.
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.bindPages();
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<List<App>> loader) { }
    }

    /**
     * The first successful call creates numPages page fragments. Later calls reload the shortcuts
     * of the existing pages. Each successful call then binds the dock and tells the activity that
     * the desktop has loaded.
     */
    private void bindPages() {

        if (viewCreated && appsLoaded && shortcutsLoaded && pager != null) {
            if (pages == null) {
                int numPages = DesktopPreferences.getNumPages();
                pages = new ArrayList<>();

                for (int currentNumber = 0; currentNumber < numPages; currentNumber++) {
                    // Pages are numbered from 1, while page 0 is the dock (see bindShortcuts).
                    // With three pages, the fragments are numbered 1, 2 and 3 at indexes 0, 1 and
                    // 2.
                    DesktopPageFragment fragment = DesktopPageFragment.newInstance(currentNumber + 1);
                    pages.add(fragment);
                }
            } else {
                for (DesktopPageFragment f : pages) {
                    f.reloadShortcuts();
                }
            }

            // Adapter, indicator and page-change listener are set up once per view; the adapter,
            // which holds the added pages, is kept with the fragment. Later calls only refresh.
            if (pager.getAdapter() == null) {
                if (adapter == null) {
                    adapter = new AppFragmentPagerAdapter(getChildFragmentManager(), pages);
                }
                pager.setAdapter(adapter);
                pagerIndicator.setPageCount(adapter.getCount());

                if (LauncherPreferences.shouldStartOnSecondPage()) {
                    // The indicator is set by hand here as well as by the pager.
                    pager.setCurrentItem(1);
                    pagerIndicator.setCurrentPage(1);
                }

                // PageScrollState gets the page count here. expand and removeLastPage keep it up
                // to date afterwards.
                PageScrollState.getInstance().setPageCount(adapter.getCount());
                // The listener is added only in the branch that sets the adapter, so each pager
                // gets a single listener.
                pager.addOnPageChangeListener(new PageChangeListener(this));
            }

            bindShortcuts();
            ((LauncherActivity) getActivity()).onDesktopLoaded();
        }

    }

    /**
     * Page change listener
     */
    private static class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Holds the fragment weakly, so a collected fragment gets no scroll or page calls.
         */
        private final WeakReference<DesktopFragment> fragmentRef;

        public PageChangeListener(DesktopFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            DesktopFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onPageScrolled(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {

            DesktopFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Reads pagerIndicator straight from the fragment, which onCreateView set.
                fragment.pagerIndicator.setCurrentPage(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    }


    /**
     * Reacts to page scrolling
     *
     * @param position Position
     * @param offset Offset
     */
    private void onPageScrolled(int position, float offset) {
        // An offset of 0 means the pager rests exactly on position. Only then are that page's
        // cells placed in CellGrid and, during a drag, the page highlights recomputed.
        handlePageScroll(position, offset);
        if (offset == 0) {
            refreshPageCells(position);

            if (DragController.getInstance().isDragging()) {
                // if user is dragging an item, handle
                // hover state for each page
                updateHoverState();
            }
        }

        // Sent on every scroll callback, including the ones in between.
        PageScrollState.getInstance().setScrollPosition(position, offset);
    }

    private void updateHoverState() {
        // After a page change the current item has moved, so the highlights are set again relative
        // to it, and the side pane's scroll is queued again to keep paging.
        if (leftHovered) {
            // user is dragging over left pane, hover only the previous page
            setPageHover(-1, true);
            setPageHover(0, false);
            setPageHover(1, false);
            handler.postDelayed(scrollLeftRunnable, SCROLL_DELAY);
        } else if (centerHovered) {

            // user is dragging over center pane, hover only current page
            setPageHover(-1, false);
            setPageHover(0, true);
            setPageHover(1, false);
        } else if (rightHovered) {
            // user is dragging over right pane, hover only the next page
            setPageHover(-1, false);
            setPageHover(0, false);
            setPageHover(1, true);
            handler.postDelayed(scrollRightRunnable, SCROLL_DELAY);
        }
    }

    /**
     * Refreshes the cell components
     *
     * @param pageNumber Page position
     */
    private void refreshPageCells(int pageNumber) {
        // pageNumber must be below the number of pages, otherwise nothing is placed.
        if (pages != null && pageNumber < pages.size()) {

            // keep the current page reference
            CellGrid.getInstance().setCurrentPage(pageNumber + 1);
            // CellGrid page numbers are one higher than pager indexes, which matches the fragment
            // numbering in bindPages.
            DesktopPageFragment fragment = pages.get(pageNumber);
            Collection<View> cells = fragment.getCells();

            for (View cell : cells) {
                if (cell instanceof ViewCell) {
                    ViewCell viewCell = (ViewCell) cell;
                    // Each ViewCell is placed at its own cell number. Other views in the page are
                    // skipped.
                    CellGrid.getInstance().placeCell(viewCell, viewCell.getCellNumber());
                }
            }
        }
    }

    /**
     * True from collapse until removeLastPage. While set, handlePageScroll waits for the pager
     * to settle before removing the last page.
     */
    private boolean navigating = false;

    /**
     * Handles page scroll checking for empty pages
     *
     * @param position Position
     * @param offset Offset
     */
    private void handlePageScroll(int position, float offset) {
        // While navigating, the stored count still includes the page that is being removed, so
        // count - 1 is the number of pages that will remain. For example, with 4 pages, collapse
        // scrolls to item 2. When the pager settles at position 2 with offset 0, the last page is
        // removed and the stored count becomes 3.
        int count = DesktopPreferences.getNumPages();
        if (navigating) {
            count--;
            if (position == count - 1 && offset == 0) {
                removeLastPage();
                if (hasPendingReturn) {
                    reversePageTransition(position);
                }
            }
        }
    }

    /**
     * Set by collapse. It is read only when the pager settles in handlePageScroll.
     */
    boolean hasPendingReturn;

    /**
     * Removes the extra page at the end of the pager, first moving the pager off it if it is shown
     *
     * @param hasReturn whether the page transition is reversed once the pager has left the page
     */
    @Override
    public void collapse(boolean hasReturn) {
        // For example, with 4 pages and current item 3, the item is not at or below 2, so the
        // pager animates to 2 and handlePageScroll removes the page when it settles. With current
        // item 1, the page is removed at once.
        pageAdded = false;
        navigating = true;
        hasPendingReturn = hasReturn;
        if (pager != null) {
            int count = DesktopPreferences.getNumPages();
            if (!(pager.getCurrentItem() <= count - 2)) {
                pager.setCurrentItem(count - 2, true);
            } else {
                removeLastPage();
            }
        }
    }

    /**
     * Adds a new page to the end of the pager
     */
    @Override
    public void expand() {
        // add a page at the end and increment the page count
        pageAdded = true;
        // The new page takes the next number. With 3 pages, page 4 is added at index 3 and the
        // stored count becomes 4.
        int position = DesktopPreferences.getNumPages() + 1;
        if (pages != null) {
            DesktopPageFragment fragment = DesktopPageFragment.newInstance(position);
            pages.add(fragment);
            // When pages is still null, only the count, the indicator and the preference are
            // updated below.
            adapter.notifyDataSetChanged();
        }

        PageScrollState.getInstance().setPageCount(position);
        pagerIndicator.addIndicatorAnimated();
        DesktopPreferences.setNumPages(position);
    }

    /**
     * Removes empty pages in the end of the pager
     */
    private void removeLastPage() {
        // navigating is cleared first, so the next time the pager settles handlePageScroll does
        // not remove a second page. The stored count and PageScrollState each drop by one before
        // the fragment itself is removed.
        navigating = false;
        int lastPosition = DesktopPreferences.getNumPages() - 1;
        PageScrollState.getInstance().setPageCount(lastPosition);
        DesktopPreferences.setNumPages(lastPosition);
        removeEmptyPage();
    }

    /**
     * Removes empty page in the end of the pager
     */
    public void removeEmptyPage() {
        // At least one page is always kept, because the removal needs lastIndex above 0. The extra
        // indicators are removed even when no page is removed.
        if (pages != null && pagerIndicator != null) {
            pagerIndicator.removeExtraIndicators();
            int lastIndex = pages.size() - 1;
            if (lastIndex > 0) {
                pages.remove(lastIndex);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the shortcuts data
     */
    private void bindShortcuts() {

        // Dock shortcuts are those on page 0, and positionX is their dock index. Positions below
        // 0, above 4 or equal to 2 are never bound.
        List<Shortcut> shortcuts = ShortcutRepository.getInstance().getShortcutsOnPage(0);
        int dockPosition = 0;

        for (Shortcut shortcut : shortcuts) {
            dockPosition = shortcut.getPositionX();

            if (dockPosition < 0 || dockPosition > 4 || dockPosition == 2) {
                continue;
            }

            // The dock child at that index is taken to be a ViewCell.
            ViewCell cell = (ViewCell) dock.getChildAt(dockPosition);

            if (shortcut instanceof AppShortcut) {
                AppShortcut shortcutApp = (AppShortcut) shortcut;
                App application = AppApplication.getAppListManager().findApp(shortcutApp.getPackageName(), shortcutApp.getActivityName());
                // If an app shortcut's app is not found, its cell is left unbound, which after
                // refreshContent means empty.
                if (application != null) {
                    cell.bindApp(application);
                }
            } else if (shortcut instanceof FolderShortcut) {
                FolderShortcut folderShortcut = (FolderShortcut) shortcut;
                cell.bindFolder(folderShortcut);
            } else if (shortcut instanceof ActionWidgetShortcut) {
                ActionWidgetShortcut actionWidgetShortcut = (ActionWidgetShortcut) shortcut;
                cell.bindActionWidget(actionWidgetShortcut);
            }
        }
    }

    /**
     * Refreshes dock content
     */
    private void refreshContent() {
        // Unbinding first means a cell whose shortcut is gone is left empty instead of keeping its
        // old content.
        unbindCells();
        bindShortcuts();
    }

    /**
     * Gates the app-change receiver. It is true between onResume and onPause.
     */
    private boolean resumed;
    @Override
    public void onResume() {
        super.onResume();
        // Set before the call below, so the receiver's resumed check passes.
        resumed = true;
        // One refresh in place of the events dropped while paused: a shortcut that a drag left
        // out (dropped on info or uninstall) is bound and placed in CellGrid again.
        appChangeReceiver.onReceive(getContext(), new Intent());
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    public void showDock() {
        // Cancelling runs the end listeners, which hide both the pager and the dock. The dock is
        // made visible after that, but the pager stays hidden until showPager.
        if (hideAnimators != null && hideAnimators.isRunning()) {
            hideAnimators.cancel();
        }

        dock.setVisibility(View.VISIBLE);
    }

    public void showPager() {
        // As in showDock, cancelling hides both views, and only the pager is made visible again
        // here.
        if (hideAnimators != null && hideAnimators.isRunning()) {
            hideAnimators.cancel();
        }

        if (pager != null ) {
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the pager and the dock out. Does nothing before setupAnimators or after onDestroyView.
     */
    public void startHideAnimation() {
        if (hideAnimators != null) {
            hideAnimators.start();
        }
    }

    /**
     * Set the drag scroller drawable to hover state
     * @param offset    page offset
     * @param hovered   hover state
     */
    private void setPageHover(int offset, boolean hovered) {

        // The offset is relative to the current item. For example, from item 0 an offset of -1
        // gives -1, which is skipped.
        if (pages == null || pager == null) {
            return;
        }

        int page = pager.getCurrentItem() + offset;
        if (page >= 0 && page < pages.size()) {
            DesktopPageFragment fragment = pages.get(page);
            if (hovered) {
                fragment.highlightDropTarget();
            } else {
                fragment.clearDropTarget();
            }
        }
    }

    /**
     * True while a scheduled transition is waiting. onPageSelectedCheck does not reverse
     * transitions during that time.
     */
    private boolean transitionPending = false;

    public void scheduleTransition() {
        transitionPending = true;
        // apply the transition after a short delay, only while dragging
        handler.postDelayed(new Runnable() {
            public void run() {
                // The flag is cleared first, and the transition is applied only if a drag is still
                // in progress after the 10 ms delay.
                transitionPending = false;
                if (DragController.getInstance().isDragging()) {
                    applyPageTransition();
                }
            }
        }, 10);

    }

    /**
     * Apply transition effects to pager
     */
    private void applyPageTransition() {

        // Crossfades the content background when it is a TransitionDrawable, then scales the
        // pages. For example, with current item 2 of 5, page 1 gets (true, false), page 3 gets
        // (false, true), and pages 0 and 4 show the drag background.
        Drawable drawable = contentLayout.getBackground();
        if (drawable instanceof TransitionDrawable) {
            ((TransitionDrawable) drawable).startTransition(200);
        }

        if (pages == null || pager == null) {
            return;
        }

        final int currentPage = pager.getCurrentItem();
        pager.setPageTransformer(false, new ScaleTransformer());

        for (int i = 0; i < pages.size(); i++) {

            if (i == currentPage) {
                pages.get(currentPage).animateDragEnter(false, false);
            } else if (i == currentPage - 1) {
                pages.get(currentPage - 1).animateDragEnter(true, false);
            } else if (i == currentPage + 1) {
                pages.get(currentPage + 1).animateDragEnter(false, true);
            } else {
                pages.get(i).showDragBackground();
            }
        }
    }

    /**
     * Handles page changes
     */
    public void onPageSelectedCheck() {

        // Shortcuts are looked up for page number count, which is the last page because numbering
        // starts at 1.
        int count = DesktopPreferences.getNumPages();
        int size = ShortcutRepository.getInstance().getShortcutsOnPage(count).size();

        if  (pager != null && !navigating) {

            // The last page is removed only if it has no shortcuts, there are more pages than the
            // default, and it is not the current item. For example, with a default of 3, 4 pages,
            // page 4 empty and item 1 current, the stored count drops to 3.
            if (size < 1 && count > DesktopPreferences.getDefaultNumPages() && pager.getCurrentItem() < count - 1) {
                removeLastPage();
            }
        }

        if (!transitionPending && !navigating && pager != null) {

            reversePageTransition(pager.getCurrentItem());

            // A page just added by expand that is now the current item is reported to the
            // indicator once, then pageAdded is cleared.
            if (pageAdded && pager.getCurrentItem() == (count - 1)) {
                pagerIndicator.replaceLastIndicator();
            }
            pageAdded = false;
        }
    }

    /**
     * Set by expand and cleared by collapse and onPageSelectedCheck.
     */
    private boolean pageAdded = false;

    /**
     * Reverse transition effects for Pager
     */
    private void reversePageTransition(int currentPage) {

        // Mirrors applyPageTransition. It clears the transformer and runs exit animations on the
        // current page and its two neighbours. Pages further away are reset.
        Drawable transition = contentLayout.getBackground();
        if (transition instanceof TransitionDrawable) {
            ((TransitionDrawable) transition).reverseTransition(200);
        }

        if (pages == null || pager == null) {
            return;
        }

        pager.setPageTransformer(false, null);

        for (int i = 0; i < pages.size(); i++) {

            if (i == currentPage) {
                pages.get(currentPage).animateDragExit(false, false);
            } else if (i == currentPage - 1) {
                pages.get(currentPage - 1).animateDragExit(true, false);
            } else if (i == currentPage + 1) {
                pages.get(currentPage + 1).animateDragExit(false, true);
            } else {
                pages.get(i).resetPage();
            }
        }
    }
}
