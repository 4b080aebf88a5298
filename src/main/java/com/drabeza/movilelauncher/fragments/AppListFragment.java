package com.drabeza.movilelauncher.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.adapters.AppListAdapter;
import com.drabeza.movilelauncher.interfaces.MetricsProvider;
import com.drabeza.movilelauncher.listeners.AppLaunchClickListener;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.views.FastScrollRecyclerView;
import com.themeboxapp.launcher.R;

import java.lang.ref.WeakReference;

/**
 * Full app list with a search field and a custom fast-scroll bar. The list is reloaded on install,
 * uninstall and update broadcasts.
 */
public class AppListFragment extends BaseBackgroundFragment implements View.OnFocusChangeListener {

    private FastScrollRecyclerView recyclerView;
    private AppListAdapter appAdapter;
    private View backgroundView;
    private BroadcastReceiver installReceiver;
    private View scrollThumb;
    private View scrollBar;

    @Override
    protected View getBackgroundView() {
        return backgroundView;
    }

    public static AppListFragment newInstance() {
        return new AppListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        backgroundView = view.findViewById(R.id.background_view);

        final LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.app_list_content);
        // The padding is added to the freshly inflated layout's own bottom padding, so room for
        // the navigation bar does not accumulate across view recreations.
        mainLayout.setPadding(mainLayout.getPaddingLeft(), mainLayout.getPaddingTop(), mainLayout.getPaddingRight(),
                mainLayout.getPaddingBottom() + AppUtils.getNavigationBarHeight(getActivity(), getActivity().getWindowManager()));

        scrollThumb = view.findViewById(R.id.scroll);
        scrollBar = view.findViewById(R.id.scroll_bar);

        AppLaunchClickListener launchClickListener = new AppLaunchClickListener();

        appAdapter = new AppListAdapter(getActivity());
        EditText searchField = (EditText) view.findViewById(R.id.edt_search_app);
        searchField.addTextChangedListener(new SearchTextWatcher(this));
        searchField.setOnEditorActionListener(new SearchEditorListener());
        searchField.setOnFocusChangeListener(this);

        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        appAdapter.setLaunchListener(launchClickListener);
        recyclerView.setAdapter(appAdapter);
        recyclerView.setHasFixedSize(false);

        recyclerView.setScrollThumb(scrollThumb);
        scrollBar.setOnTouchListener(new FastScrollTouchListener(this));
        return view;
    }

    /**
     * Holds the fragment weakly so the touch listener does not keep it alive. Touches after it is
     * gone are ignored.
     */
    public static class FastScrollTouchListener implements View.OnTouchListener {
        private final WeakReference<AppListFragment> fragmentRef;
        private float sectionHeight;
        private String[] sections;
        private boolean sectionsReady = false;
        private MetricsProvider adapter;

        public FastScrollTouchListener(AppListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs once per listener, on the first ACTION_DOWN where sections exist. The adapter, the
         * sections and the per-section height are then fixed.
         */
        private void initSections() {
            final AppListFragment fragment = fragmentRef.get();
            if (fragment != null && !sectionsReady) {
                adapter = (MetricsProvider) fragment.recyclerView.getAdapter();
                sections = fragment.recyclerView.getSections();
                if (sections.length > 0) {
                    // getHeight returns int, so the division truncates before storing. For
                    // example, (1000 - 100) / 26 gives 34.
                    sectionHeight = (fragment.scrollBar.getHeight() - fragment.scrollThumb.getHeight()) / sections.length;
                    sectionsReady = true;
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final AppListFragment fragment = fragmentRef.get();
            if (fragment != null) {

                float currentScrollY = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Releasing the thumb resets the adapter's page index to -1, turns fast
                        // scroll off and re-syncs the thumb with the list.
                        adapter.setPageIndex(-1);
                        fragment.recyclerView.setFastScrollEnable(false);
                        fragment.recyclerView.updateThumbPosition();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        fragment.recyclerView.setFastScrollEnable(true);
                        initSections();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        fragment.recyclerView.setFastScrollEnable(true);
                        // Maps the finger position to a section. At a sectionHeight of 34, y = 100
                        // gives index 2.
                        int index = (int) Math.floor(currentScrollY / sectionHeight);

                        // The thumb moves only while its bottom stays inside the bar and the
                        // finger is below the bar's top.
                        if (fragment.scrollThumb.getHeight() + currentScrollY < fragment.scrollBar.getHeight() && index >= 0 && currentScrollY > fragment.scrollBar.getY()) {
                            fragment.scrollThumb.setY(currentScrollY);

                            if (index < 0) {
                                index = 0;
                            }
                            // Near the bottom, the index is clamped to the last section.
                            if (index >= sections.length) {
                                index = sections.length - 1;
                            }

                            if (index >= 0) {
                                String key = sections[index];

                                // All adapter map lookups use the upper-cased section key.
                                if (adapter.getSectionPositions().containsKey(key.toUpperCase())) {
                                    int pageIndex = adapter.getSectionPositions().get(key.toUpperCase());

                                    if (pageIndex <= (adapter.getSectionPositions().size() - 1)) {
                                        final Float scrollToY = adapter.getSectionOffsets().get(key.toUpperCase());

                                        if (scrollToY != null) {
                                            // Scrolls by the difference between the section's
                                            // stored offset and the list's last delta, not to an
                                            // absolute position.
                                            fragment.recyclerView.scrollBy(0, (int) (scrollToY - fragment.recyclerView.getLastDeltaY()));
                                            adapter.setPageIndex(pageIndex);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            // Always consumes the event, so the bar never passes touches on.
            return true;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final IntentFilter filter = new IntentFilter("com.drabeza.movilelauncher.action.APP_INSTALLED");
        filter.addAction("com.drabeza.movilelauncher.action.APP_UNINSTALLED");
        filter.addAction("com.drabeza.movilelauncher.action.APP_UPDATED");

        // Listener to update the list when an app is installed/uninstalled
        installReceiver = createInstallReceiver();
        // Registered per view and unregistered in onDestroyView. Each created view has exactly one
        // receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(installReceiver, filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The initial list is loaded here. onResume then refreshes it and the receiver reloads it
        // on changes.
        appAdapter.setApps(AppApplication.getServices().getApps());
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreen("All Apps List Screen");
        if (appAdapter != null) {
            appAdapter.refresh();
        }
    }

    @Override
    public void onDestroyView() {
        if (installReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(installReceiver);
            installReceiver = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // The cast assumes this listener is attached only to the search field.
        final EditText searchField = (EditText) v;
        if (hasFocus) {
            Analytics.logEvent("Select search bar");
        } else {
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }

    }

    private BroadcastReceiver createInstallReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (appAdapter != null) {
                    appAdapter.setApps(AppApplication.getServices().getApps());
                }
            }
        };
    }

    private static class SearchTextWatcher implements TextWatcher {
        private final WeakReference<AppListFragment> fragmentRef;

        public SearchTextWatcher(AppListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * A non-empty query hides the thumb and filters. Clearing it restores the full list and
         * re-aligns the thumb with the current scroll position.
         */
        @Override
        public void afterTextChanged(Editable s) {
            AppListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (s.length() > 0) {
                    fragment.recyclerView.hideScrollThumb();
                    fragment.appAdapter.filterGroups(s.toString());
                } else {
                    fragment.appAdapter.clearFilter();
                    fragment.recyclerView.showScrollThumb();
                    fragment.recyclerView.syncScrollThumb();
                }
            }
        }
    }

    private static class SearchEditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
            // Only the search action is consumed; other editor actions keep their default
            // handling.
            return handled;
        }
    }
}
