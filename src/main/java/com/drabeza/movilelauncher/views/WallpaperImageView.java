package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.drabeza.movilelauncher.drag.ScrollDispatcher;
import com.drabeza.movilelauncher.interfaces.TiltListener;
import com.drabeza.movilelauncher.models.json.ParallaxParamJson;
import com.drabeza.movilelauncher.models.json.WallpaperImageJson;

/**
 * One image layer of the wallpaper. The fragment places it at the layer's measured position; a
 * parallax layer then moves away from there with the device tilt, along the axes its orientation
 * names, by up to its measured maximum translation.
 */
public class WallpaperImageView extends ImageView implements TiltListener {

    private WallpaperImageJson wallpaperImage;
    /**
     * Current parallax shift from the placed position, in pixels.
     */
    private float offsetX;
    private float offsetY;

    public WallpaperImageView(Context context) {
        super(context);
    }

    public WallpaperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWallpaperImage(WallpaperImageJson wallpaperImage) {
        this.wallpaperImage = wallpaperImage;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Example: max translate 40 px, orientation -1, tilt 0.5 gives a target shift of -20 px. When
     * following the tilt would move the layer faster than its maximum velocity, it moves only that
     * share of the way this time.
     */
    @Override
    public void onTilt(float posX, float velX) {
        if (wallpaperImage == null || wallpaperImage.getParallaxParam() == null) {
            return;
        }
        ParallaxParamJson parallax = wallpaperImage.getParallaxParam();
        offsetX = follow(offsetX, parallax.getOrientationX() * posX * parallax.getMeasuredMaxTranslateX(),
                Math.abs(velX) * parallax.getMeasuredMaxTranslateX(), parallax.getMeasuredMaxVelocityX());
        offsetY = follow(offsetY, parallax.getOrientationY() * posX * parallax.getMeasuredMaxTranslateY(),
                Math.abs(velX) * parallax.getMeasuredMaxTranslateY(), parallax.getMeasuredMaxVelocityY());
        setTranslationX(wallpaperImage.getMeasuredX() + offsetX);
        setTranslationY(wallpaperImage.getMeasuredY() + offsetY);
    }

    /**
     * A maximum velocity of 0 sets no limit.
     */
    private static float follow(float current, float target, float speed, int maxVelocity) {
        float step = target - current;
        if (maxVelocity > 0 && speed > maxVelocity) {
            step = step * maxVelocity / speed;
        }
        return current + step;
    }

    /**
     * Drops the image and stops the tilt updates. The dispatcher's listeners are all layers of
     * this same wallpaper, so the whole list goes.
     */
    public void release() {
        wallpaperImage = null;
        ScrollDispatcher.getInstance().clearListeners();
        Glide.clear(this);
        setImageDrawable(null);
    }
}
