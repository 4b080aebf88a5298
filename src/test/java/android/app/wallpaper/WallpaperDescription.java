package android.app.wallpaper;

/**
 * Host fix for the tests: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in
 * some of its method signatures, and the Android 15 runtime the tests use lacks it, so the shadow
 * could not load. Only its name is needed; nothing calls it on Android 15.
 */
public final class WallpaperDescription {
}
