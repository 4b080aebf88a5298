package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.drabeza.movilelauncher.interfaces.MetricsProvider;
import com.themeboxapp.launcher.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Needs an adapter implementing MetricsProvider, and a scroll thumb set before the first scroll.
 * The thumb follows the accumulated scroll distance.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private float contentHeight;
    private int height;
    private float marginOffset;
    private String[] sections;
    private View scrollThumb;
    private boolean fastScrollEnabled = false;
    private boolean initialized = false;

    private float lastDeltaY = 0;

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String[] getSections() {
        return sections;
    }

    public float getLastDeltaY() {
        return lastDeltaY;
    }

    @Override
    public void onDraw(Canvas c) {

        // Sections load once, on the first draw after the adapter's map becomes non-null.
        // initialized is set first, so later draws skip this.
        if (!initialized && ((MetricsProvider) this.getAdapter()).getSectionPositions() != null) {
            initSections();
        }

        super.onDraw(c);
    }

    private void initSections() {
        initialized = true;
        // Combined top and bottom margins, in pixels, subtracted from the thumb's travel.
        this.marginOffset = getContext().getResources().getDimension(R.dimen.fragment_app_list_recyclerview_margin_top);
        this.marginOffset += getContext().getResources().getDimension(R.dimen.fragment_app_list_scroll_margin_top);
        this.marginOffset += getContext().getResources().getDimension(R.dimen.fragment_app_list_scroll_margin_bottom);

        this.contentHeight = ((MetricsProvider) this.getAdapter()).getContentHeight();
        loadSections();

    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Keeps a running total of vertical deltas since the last syncScrollThumb.
        super.onScrolled(dx, dy);
        lastDeltaY += dy;
        updateThumbPosition();
    }

    public void updateThumbPosition() {

        // The thumb is moved here only while fast scroll is off. Example: contentHeight 3000,
        // height 1000 and delta 500 give 0.25. Travel is 1000 - 100 thumb - 100 margin = 800, so
        // the thumb sits at 200, capped at 800.
        if (!fastScrollEnabled) {
            float maxHeightTour = height - scrollThumb.getHeight() - marginOffset;
            float proportion = (lastDeltaY) / (contentHeight - height);
            float posY = (proportion * (maxHeightTour));
            posY = posY > maxHeightTour ? maxHeightTour : posY;
            scrollThumb.setTranslationY(Math.abs(posY));
        }

    }

    public void setFastScrollEnable(boolean enable) {
        this.fastScrollEnabled = enable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        height = h;
    }

    public void setScrollThumb(View view) {
        this.scrollThumb = view;
    }

    public void showScrollThumb() {
        scrollThumb.setVisibility(View.VISIBLE);
    }

    public void hideScrollThumb() {
        scrollThumb.setVisibility(View.GONE);
    }

    public void syncScrollThumb() {
        lastDeltaY = computeVerticalScrollOffset();
        float proportion = (lastDeltaY) / (contentHeight - height);
        float posY = (proportion * (height - scrollThumb.getHeight()));
        scrollThumb.setTranslationY(Math.abs(posY));
    }

    private void loadSections() {
        ArrayList<String> list = new ArrayList<>(((MetricsProvider) this.getAdapter()).getSectionPositions().keySet());
        // Natural String order, so sections are sorted case-sensitively by character code.
        Collections.sort(list);

        sections = new String[list.size()];
        int index = 0;
        for (String string : list) {
            sections[index] = string;
            index++;
        }
    }

}
