/*
 * Shrinks every ViewPager page to 80% of its size around its bottom edge. For pages within one
 * position of the centre, it also slides the horizontal pivot and shifts the page by up to 7% of
 * its width.
 */
package com.drabeza.movilelauncher.pagetransformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleTransformer implements ViewPager.PageTransformer {

    private static float MIN_SCALE = 0.8f;

    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        float newStartX = pageWidth * 0.07f;
        float centerX = pageWidth / 2;

        float translationX = newStartX * position * -1;
        float scale = MIN_SCALE;

        view.setPivotY(view.getHeight());

        if (view.getScaleX() != scale || view.getScaleY() != scale) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }

        // Written with negations so that a NaN position also takes the reset branch.
        if (!(position <= 1) || !(position >= -1)) {
            view.setTranslationX(0f);
            view.setPivotX(centerX);
        } else {
            // For a width of 1000 at position 0.5, the pivot is 500 - 250 = 250 and the
            // translation is -70 * 0.5 = -35. Position 1 puts the pivot at the left edge.
            float newPivotX = centerX - centerX * position;
            view.setPivotX(newPivotX);
            view.setTranslationX(translationX);
        }

    }

}
