/*
 * Fills launcher ImageViews with icons, taking theme images from the "icons" folder under the
 * current theme directory and falling back to the app's own drawable. loadAppIcon and
 * loadThemedIcon work on a foreground and a background view of one icon. A custom icon is shown at
 * full scale over a transparent background. A default icon is scaled by the theme background's
 * inset size and drawn over the theme's background image. File images load through Glide with
 * result disk caching, and only while the view's context is alive.
 */
package com.drabeza.movilelauncher.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.json.IconBackgroundJson;
import com.drabeza.movilelauncher.models.json.IconThemeJson;
import com.drabeza.movilelauncher.models.json.LauncherIconsJson;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.util2.Tracker;
import com.themeboxapp.launcher.R;

import java.io.File;

/**
 * Loader for apps' icons
 */
public final class IconLoader {

    private static IconLoader instance = null;

    synchronized public static IconLoader getInstance() {
        if (instance == null) {
            instance = new IconLoader();
        }

        return instance;
    }

    private IconLoader() {
    }

    /**
     * Null view or app leaves the view unchanged.
     */
    public void loadAppIcon(App app, ImageView icon) {
        if (icon == null || app == null) {
            return;
        }

        if(app.hasCustomIcon()){
            // The theme path is joined to "icons" by plain string concatenation, with no separator
            // added.
            File iconDir = new File(ThemeManager.getInstance().getThemeDirPath(icon.getContext()) + "icons");
            File imgFile = new File(iconDir, app.getAppIcon().getIconFilename());
            if (imgFile.exists()) {
                loadIntoView(icon, imgFile);
                // Scale is reset to 1 because applyDefaultIcon may have shrunk this same view
                // earlier.
                icon.setScaleX(1.0f);
                icon.setScaleY(1.0f);
            } else{
                // A missing custom icon file clears the stored filename on the app's AppIcon
                // before falling back to the default icon.
                app.getAppIcon().setIconFilename(null);
                applyDefaultIcon(app, icon);
            }
        }else{
            applyDefaultIcon(app, icon);
        }
    }

    /**
     * Without an icon theme or background the view's scale is left as it was. The app drawable is
     * set directly, not through Glide.
     */
    private void applyDefaultIcon(App app, ImageView icon) {
        IconThemeJson theme = ThemeManager.getInstance().getIconTheme(icon.getContext());
        IconBackgroundJson background = theme != null ? theme.getBackground() : null;
        if(background != null){
            icon.setScaleX(background.getInsetIconSize());
            icon.setScaleY(background.getInsetIconSize());
        }
        icon.setImageDrawable(app.getIcon());
    }

    /**
     * With no icon theme the background view is left untouched; otherwise it is cleared to
     * transparent for custom icons or when the theme has no background.
     */
    public void loadThemedIcon(App app, ImageView background) {
        if (background == null || app == null) {
            return;
        }

        final IconThemeJson theme = ThemeManager.getInstance().getIconTheme(background.getContext());
        if(theme != null) {
            IconBackgroundJson iconBackground = theme.getBackground();

            if(app.hasCustomIcon() || iconBackground == null){
                background.setImageResource(android.R.color.transparent);
            } else{
                File iconDir = new File(ThemeManager.getInstance().getThemeDirPath(background.getContext()) + "icons");
                loadIntoView(background, new File(iconDir, iconBackground.getImageResource()));
            }
        }
    }

    /**
     * Expects an icon theme with launcher icons. Without an icon theme nothing is loaded.
     */
    public void loadFolderBackground(ImageView background){
        if(background != null){
            IconThemeJson theme = ThemeManager.getInstance().getIconTheme(background.getContext());
            if(theme == null){
                return;
            }
            LauncherIconsJson launcherIcons = theme.getLauncherIcons();
            File iconDir = new File(ThemeManager.getInstance().getThemeDirPath(background.getContext()) + "icons");
            File imgFile = new File(iconDir, launcherIcons.getFolderBackground());

            loadIntoView(background, imgFile);
        }
    }

    public void loadDrawerIcon(ImageView drawer){
        if(drawer != null){
            IconThemeJson theme = ThemeManager.getInstance().getIconTheme(drawer.getContext());
            File drawerImage = null;
            if(theme != null){
                LauncherIconsJson launcherIcons = theme.getLauncherIcons();
                File iconDir = new File(ThemeManager.getInstance().getThemeDirPath(drawer.getContext()) + "icons");
                drawerImage = new File(iconDir, launcherIcons.getAppDrawer());
            }

            // flush runs only from onResourceReady, so a dead context or a failed load never
            // flushes the tracker.
            final Tracker tracker = new Tracker("LoadDrawerIcon");

            if(AppUtils.isContextAlive(drawer.getContext())){
                if(drawerImage != null){
                    Glide.with(drawer.getContext()).load(drawerImage).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).into(new BitmapImageViewTarget(drawer) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            tracker.flush();
                        }
                    });
                } else{
                    // Without an icon theme the bundled drawer drawable is loaded instead of a
                    // theme file.
                    Glide.with(drawer.getContext()).load(Integer.valueOf(R.drawable.drawer)).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).into(new BitmapImageViewTarget(drawer) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            super.onResourceReady(resource, glideAnimation);
                            tracker.flush();
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads the file as a bitmap with result disk caching; nothing happens when the context is not
     * alive.
     */
    private void loadIntoView(ImageView view, File file){
        if(AppUtils.isContextAlive(view.getContext())){
            Glide.with(view.getContext()).load(file).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).into(view);
        }
    }
}
