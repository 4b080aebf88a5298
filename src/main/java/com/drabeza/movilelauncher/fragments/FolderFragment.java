/*
 * Shows one launcher folder as a paged grid of shortcuts with an editable title, a dimmable
 * background and a strip of ad tiles, and animates it between a resting, an expanded (drag) and a
 * hidden state. onCreate reads the folder id and the scale, alpha and duration constants;
 * onCreateView builds the pager and the ad views; onViewCreated registers a local receiver that
 * rebuilds the pages on app or widget broadcasts while resumed. During a drag, FolderDragListener
 * cancels or restarts a delayed message on FolderHandler, which calls the Refreshable callback
 * once the hide-confirmation delay passes. Title edits are saved to ShortcutRepository when the
 * title loses focus, and every nested listener holds the fragment only through a WeakReference.
 */
package com.drabeza.movilelauncher.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.drabeza.movilelauncher.adapters.IndexedFragmentPagerAdapter;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.interfaces.CheckListener;
import com.drabeza.movilelauncher.interfaces.Refreshable;
import com.drabeza.movilelauncher.loader.AdsManager;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.models.AdsApp;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.views.AdsView;
import com.drabeza.movilelauncher.views.KeyboardEditText;
import com.drabeza.movilelauncher.views.ViewPagerIndicator;
import com.themeboxapp.launcher.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class FolderFragment extends BaseBackgroundFragment implements ViewPager.OnPageChangeListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, KeyboardEditText.OnKeyboardListener {

    /**
     * Bundle key for the folder id; onCreate reads it with getInt, which gives 0 if the argument
     * is absent.
     */
    private static final String ARG_FOLDER_ID = "ARG_FOLDER_ID";

    private View folderContent;
    private View rootView;
    private Toolbar toolbar;
    private View backgroundView;
    private ViewPager viewPager;
    private ViewPagerIndicator pageIndicator;

    /**
     * Scale and background alpha targets read as fractions in onCreate: expand() moves to the
     * dragging values, collapse() returns to the defaults, and hideFolder() uses hidingScale.
     */
    private float defaultScale;
    private float draggingScale;
    private float hidingScale;
    private float defaultBgAlpha;
    private float draggingBgAlpha;

    /**
     * Durations in milliseconds from integer resources; hideConfirmDuration is the delay of the
     * auto-hide message.
     */
    private int hideConfirmDuration;
    private int draggingDuration;
    private int hidingDuration;

    /**
     * hiding is true only while hideFolder's animation runs, resumed gates broadcast-driven page
     * reloads, and expanded keeps ads from appearing while the folder is in drag mode.
     */
    private boolean hiding;
    private boolean resumed;
    private boolean expanded;

    private KeyboardEditText titleEdit;
    private FolderShortcut folder;

    private int folderId;

    /**
     * Shortcut grid size per page, also passed to countFolderPages so the page count matches the
     * layout used by each page.
     */
    private int rows;
    private int columns;

    private BroadcastReceiver appChangeReceiver;
    /**
     * FolderHandler instance; message code 1 is the auto-hide timer.
     */
    private Handler handler;
    private Refreshable callback;

    // Ads
    private AdsView[] adViews;
    private View adsLayout;
    /**
     * Ad entries matched to adViews by position: the index stored as each AdsView's tag is used as
     * the index into this list.
     */
    private List<AdsApp> ads;
    private AdImageListener adListener;

    /**
     * Opened by an ad click and closed by dismissProgress, either from setChecked or from onStop.
     */
    private ProgressDialog progressDialog;

    private InputMethodManager inputMethodManager;

    /**
     * Keeps the folder id in the arguments so it survives the fragment being recreated by the
     * framework.
     */
    public static FolderFragment newInstance(int folderId) {
        FolderFragment fragment = new FolderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FOLDER_ID, folderId);

        fragment.setArguments(args);
        return fragment;
    }

    /*
     * Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        folderId = getArguments().getInt(ARG_FOLDER_ID);
        hideConfirmDuration = getResources().getInteger(R.integer.folder_hide_confirmation_duration);

        draggingDuration = getResources().getInteger(R.integer.folder_dragging_scale_duration);
        hidingDuration = getResources().getInteger(R.integer.folder_hiding_scale_duration);
        // getFraction with base 1 returns the fraction itself, so a resource written as 90% yields
        // 0.9.
        defaultScale = getResources().getFraction(R.fraction.folder_state_default_scale, 1, 1);
        draggingScale = getResources().getFraction(R.fraction.folder_state_dragging_scale, 1, 1);
        hidingScale = getResources().getFraction(R.fraction.folder_state_hiding_scale, 1, 1);

        defaultBgAlpha = getResources().getFraction(R.fraction.folder_state_default_bg_alpha, 1, 1);
        draggingBgAlpha = getResources().getFraction(R.fraction.folder_state_dragging_bg_alpha, 1, 1);

        // Created before any view exists, so the auto-hide timer methods can be used at any point
        // after onCreate.
        handler = new FolderHandler(this);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_folder, container, false);

        backgroundView = rootView.findViewById(R.id.background_view);
        folderContent = rootView.findViewById(R.id.folder_content);
        // The listener only tracks drag enter and exit to drive the auto-hide timer; it returns
        // false, so this view takes no part in the drop.
        folderContent.setOnDragListener(new FolderDragListener(this));

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // May be null if the repository has no folder with this id; the title then stays unset and
        // later edits are not saved.
        folder = ShortcutRepository.getInstance().getFolderById(folderId);
        titleEdit = (KeyboardEditText) toolbar.findViewById(R.id.folder_title);
        titleEdit.setOnEditorActionListener(this);
        titleEdit.setOnFocusChangeListener(this);
        titleEdit.setOnKeyboardListener(this);

        if (folder != null) {
            String title = folder.getName();
            if (!TextUtils.isEmpty(title)) {
                titleEdit.setText(title.trim());
            }
        }

        // setup pages
        rows = getContext().getResources().getInteger(R.integer.folder_shortcut_rows);
        columns = getContext().getResources().getInteger(R.integer.folder_shortcut_columns);

        // The adapter is handed the folder id and this count, so each page can load its own slice
        // of the folder's shortcuts.
        int pages = ShortcutRepository.getInstance().countFolderPages(folderId, rows, columns);

        IndexedFragmentPagerAdapter adapter = new IndexedFragmentPagerAdapter(getChildFragmentManager(), folderId, pages);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        pageIndicator = (ViewPagerIndicator) rootView.findViewById(R.id.viewpager_indicator);
        pageIndicator.setPageCount(pages);
        // With zero or one page the indicator is INVISIBLE, keeping its space in the layout.
        pageIndicator.setVisibility(pages > 1 ? View.VISIBLE : View.INVISIBLE);

        hiding = false;

        // ads mode
        ViewGroup adsGrid = (ViewGroup) rootView.findViewById(R.id.app_ads_grid);
        // Every child of the ads grid is cast to AdsView, so the layout must hold only AdsView
        // children; the tag set on each is the index adClickListener reads.
        adViews = new AdsView[adsGrid.getChildCount()];
        for (int i = 0; i < adViews.length; i++) {
            adViews[i] = (AdsView) adsGrid.getChildAt(i);
            adViews[i].setTag(i);
            adViews[i].setOnClickListener(adClickListener);
        }
        adsLayout = rootView.findViewById(R.id.ads_layout);

        // A new listener per view; onDestroyView sets it to null so collapse() no longer shows ads
        // after the view is gone.
        adListener = new AdImageListener(this);

        return rootView;
    }

    public void setCallback(Refreshable callback) {
        this.callback = callback;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registration here pairs with unregistration in onDestroyView, so the receiver lives
        // exactly as long as the view.
        IntentFilter intentFilter = new IntentFilter("com.drabeza.movilelauncher.action.APP_UNINSTALLED");
        intentFilter.addAction("com.drabeza.movilelauncher.action.APP_UPDATED");
        intentFilter.addAction("widget_added_event");
        appChangeReceiver = createReceiver();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(appChangeReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Also cleared here so broadcasts arriving after state is saved do not replace the pager
        // adapter.
        resumed = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Recounts the pages and builds a fresh adapter rather than updating the old one, so the pages
     * are rebuilt from the repository's current contents.
     */
    private void reloadPages() {
        int pages = ShortcutRepository.getInstance().countFolderPages(folderId, rows, columns);
        IndexedFragmentPagerAdapter adapter = new IndexedFragmentPagerAdapter(getChildFragmentManager(), folderId, pages);
        viewPager.setAdapter(adapter);
        pageIndicator.setPageCount(pages);
        pageIndicator.setVisibility(pages > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStop() {
        // Keeps the dialog from outliving the visible fragment; a later setChecked then finds
        // progressDialog already null.
        dismissProgress();
        super.onStop();
    }

    @Override
    protected View getBackgroundView() {
        return backgroundView;
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached before the view is released so late focus, keyboard or drag
        // callbacks do not reach it, and the receiver is unregistered so reloadPages cannot touch
        // a destroyed pager.
        titleEdit.setOnEditorActionListener(null);
        titleEdit.setOnFocusChangeListener(null);
        titleEdit.setOnKeyboardListener(null);
        folderContent.setOnDragListener(null);

        if (appChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(appChangeReceiver);
            appChangeReceiver = null;
        }

        adListener = null;
        super.onDestroyView();
    }

    /*
     * ViewPager.OnPageChangeListener
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator's highlighted dot in step with the pager.
        pageIndicator.setCurrentPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing
    }

    /*
     * BEGIN title editing listeners
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Clearing focus triggers onFocusChange, which saves the title and hides the keyboard;
        // returning false leaves the editor's default handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            view.clearFocus();
        }

        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText editText = (EditText) view;

        // The title is written only on focus loss, once per editing session; a blank entry is
        // saved as an empty name after trimming.
        if (!hasFocus) {
            String text = editText.getText().toString().trim();
            if (folder != null) {
                folder.setName(text);
                ShortcutRepository.getInstance().saveFolderShortcut(folder);
            }

            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
    /* END title editing listeners */

    /**
     * Handle the back button hit for the Keyboard
     *
     * @param view KeyboardEditText
     */
    @Override
    public void onBackPressed(KeyboardEditText view) {
        // Takes the same path as the Done key: losing focus saves the title and hides the
        // keyboard.
        view.clearFocus();
    }

    private static class FolderDragListener implements View.OnDragListener {

        private final WeakReference<FolderFragment> folderRef;

        public FolderDragListener(FolderFragment fragment) {
            folderRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean onDrag(View view, DragEvent event) {
            FolderFragment folderFragment = folderRef.get();
            // Events are ignored unless DragController reports a drag in progress; entering the
            // content cancels a pending auto-hide and leaving it restarts the full countdown.
            if (folderFragment != null && DragController.getInstance().isDragging()) {
                int action = event.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        folderFragment.cancelAutoHideTimer();
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        folderFragment.startAutoHideTimer();
                        break;

                    default:
                        break;
                }
            }

            return false;
        }
    }

    /**
     * Counts the loaded ad images and reports the result of opening an ad
     */
    private static class AdImageListener implements RequestListener, CheckListener {
        private final WeakReference<FolderFragment> folderRef;
        /**
         * Ads are shown only when this reaches exactly zero, after four calls of onResourceReady().
         * isLoaded() is true only at zero.
         */
        private int pendingCount = 4;

        public AdImageListener(FolderFragment fragment) {
            folderRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            // Errors in onException do not count down, so one failed image keeps the ads hidden; a
            // fifth ready image would take the count to -1, so showAds runs at most once per
            // listener and isLoaded turns false again.
            pendingCount--;
            if (folderRef.get() != null && pendingCount == 0) {
                folderRef.get().showAds();
            }

            return false;
        }

        public boolean isLoaded() {
            return pendingCount == 0;
        }

        @Override
        public void setChecked(boolean checked) {
            // Receives whether the ad opened; the progress dialog is closed either way and a toast
            // is shown only on failure.
            Log2.logDebug("Ad opened: " + checked);

            FolderFragment fragment = folderRef.get();
            if (fragment != null) {
                fragment.dismissProgress();
                if (!checked) {
                    Toast.makeText(fragment.getContext(), R.string.error_open_ad, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    private final View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No ads were loaded, so there is none to open, as reportImpressions() does.
            if (ads == null) {
                return;
            }
            progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.loading_ad));

            // The tag set in onCreateView gives this view's position in ads.
            int index = (Integer) v.getTag();

            // adListener later receives the outcome through setChecked, which closes the dialog
            // opened above.
            AdsManager.getInstance().reportClick(ads.get(index), adListener);
        }
    };

    public void expand() {
        expanded = true;
        // The root, toolbar, pager and indicator backgrounds must be TransitionDrawables in the
        // layout, or these casts throw ClassCastException.
        final TransitionDrawable rootBackground = (TransitionDrawable) rootView.getBackground();
        final TransitionDrawable toolbarBackground = (TransitionDrawable) toolbar.getBackground();
        final TransitionDrawable viewPagerBackground = (TransitionDrawable) viewPager.getBackground();
        final TransitionDrawable indicatorBackground = (TransitionDrawable) pageIndicator.getBackground();

        // Pivot at the top centre, so scaling shrinks the content toward the top edge and the
        // translation below can then place it.
        folderContent.setPivotX((float) rootView.getWidth() / 2);
        folderContent.setPivotY(0);

        float navigationPadding = (float) getResources()
                .getDimensionPixelSize(R.dimen.desktop_padding_top) + AppUtils.getNavigationBarHeight(getActivity(), getActivity().getWindowManager());
        // Centres the scaled content, without the ads strip, in the height left after top padding
        // and navigation bar; e.g. height 1800, padding 200, content 1200 with ads 200 and scale
        // 0.8 gives (1800 - 200 - 1000 * 0.8) / 2 = 400.
        float translateY = (rootView.getHeight() - navigationPadding - ((folderContent.getHeight() - adsLayout.getHeight()) * draggingScale)) / 2;
        // Never moves the content above the height reserved for the desktop tools.
        translateY = Math.max(getResources().getDimensionPixelSize(R.dimen.desktop_fragment_container_tools_height), translateY);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(folderContent, View.SCALE_X, draggingScale);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(folderContent, View.SCALE_Y, draggingScale);
        ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(folderContent, View.TRANSLATION_Y, translateY);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, defaultBgAlpha, draggingBgAlpha);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(draggingDuration);
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, translateYAnimator, alphaAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Ads are hidden as soon as the animation starts, since their height was left out
                // of the centring above.
                adsLayout.setVisibility(View.GONE);

                rootBackground.startTransition(draggingDuration);
                toolbarBackground.startTransition(draggingDuration);
                viewPagerBackground.startTransition(draggingDuration);
                indicatorBackground.startTransition(draggingDuration);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // While expanded the title cannot take focus by touch; collapse() restores this.
                titleEdit.clearFocus();
                titleEdit.setFocusableInTouchMode(false);
            }
        });
        animatorSet.start();
    }

    public void collapse() {
        expanded = false;

        // Stops a pending auto-hide from firing after the folder is already collapsing.
        cancelAutoHideTimer();

        final TransitionDrawable rootBackground = (TransitionDrawable) rootView.getBackground();
        final TransitionDrawable toolbarBackground = (TransitionDrawable) toolbar.getBackground();
        final TransitionDrawable viewPagerBackground = (TransitionDrawable) viewPager.getBackground();
        final TransitionDrawable indicatorBackground = (TransitionDrawable) pageIndicator.getBackground();

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(folderContent, View.SCALE_X, defaultScale);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(folderContent, View.SCALE_Y, defaultScale);
        // Animates TRANSLATION_Y back to 0, undoing the offset from expand().
        ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(folderContent, View.TRANSLATION_Y, 0);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(backgroundView, View.ALPHA, draggingBgAlpha, defaultBgAlpha);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(draggingDuration);
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, translateYAnimator, alphaAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Reverses the transitions started in expand(), so expand and collapse are
                // expected to alternate.
                rootBackground.reverseTransition(draggingDuration);
                toolbarBackground.reverseTransition(draggingDuration);
                viewPagerBackground.reverseTransition(draggingDuration);
                indicatorBackground.reverseTransition(draggingDuration);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                titleEdit.setFocusableInTouchMode(true);
                titleEdit.clearFocus();

                // check for ads
                if (adListener != null && adListener.isLoaded()) {
                    adsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Shrinks the whole root to hidingScale while fading it out; the caller's listener is
     * forwarded start and end, and hiding is reset before the caller's end callback runs.
     */
    public void hideFolder(final AnimatorListenerAdapter listener) {
        hiding = true;

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rootView, View.SCALE_X, hidingScale);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, hidingScale);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0f);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(hidingDuration);
        set.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hiding = false;
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        set.start();
    }

    public boolean isHiding() {
        return hiding;
    }

    public void startAutoHideTimer() {
        // Removing before sending keeps at most one timer pending and restarts it at the full
        // hideConfirmDuration.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, hideConfirmDuration);
    }

    public void cancelAutoHideTimer() {
        handler.removeMessages(1);
    }

    /**
     * Notifies the callback when the auto-hide timer expires
     */
    private static class FolderHandler extends Handler {
        private final WeakReference<FolderFragment> folderRef;

        public FolderHandler(FolderFragment fragment) {
            folderRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
                case 1:
                    FolderFragment fragment = folderRef.get();
                    // The callback is optional; without one the expired timer has no effect.
                    if (fragment != null && fragment.callback != null) {
                        fragment.callback.refresh();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void showAds() {
        // While expanded the ads stay hidden here; collapse() shows them at the end of its
        // animation since isLoaded is already true.
        if (!expanded) {
            adsLayout.setVisibility(View.VISIBLE);

            // apply animation
            Animator animator = ObjectAnimator.ofFloat(adsLayout, View.ALPHA, 0f, 1f);
            // Fades the strip in over 500 ms, then reports impressions for the list behind the
            // tiles.
            animator.setDuration(500);
            animator.start();

            // report impressions
            AdsManager.getInstance().reportImpressions(ads);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared after dismissal so repeated calls, from setChecked and onStop, are no-ops.
            progressDialog = null;
        }
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts received while not resumed are dropped, not queued, so the pages may
                // stay stale until the next broadcast.
                if (resumed) {
                    reloadPages();
                }
            }
        };
    }
}
