package com.drabeza.movilelauncher.util2;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.drabeza.movilelauncher.models.App;
import com.themeboxapp.launcher.R;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

/**
 * A collection of useful application related helpers.
 */
@SuppressWarnings({"UnusedDeclaration"})
public final class AppUtils {

    // Locale.US keeps the digits ASCII on any device locale. The quoted 'Z' is written as a
    // literal letter, and the fields use the formatter's time zone.
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * Perform alias enable/disable to force use-as-default dialog (hack)
     *
     * @param context
     */
    public static void toggleLauncherAlias(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName alias = new ComponentName(context.getPackageName(), "com.drabeza.movilelauncher.LauncherAlias");
        // DONT_KILL_APP keeps this process alive while its own component state changes.
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Enable, launch home, disable, launch home: this order leaves the alias disabled at the
        // end.
        context.startActivity(createHomeIntent());
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        context.startActivity(createHomeIntent());
    }

    public static void disableLauncherAlias(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName alias = new ComponentName(context.getPackageName(), "com.drabeza.movilelauncher.LauncherAlias");
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Unzip an input stream into the target directory.
     *
     * @param inputStream the input stream
     * @param targetDir   the target directory
     */
    public static void unzip(InputStream inputStream, File targetDir) {
        ZipUtils.unzip(inputStream, targetDir);
    }

    /**
     * Sets up the tracking library.
     *
     * @param application the {@link android.app.Application} object
     */
    public static void initTracking(Application application) {
        Fabric.with(application, new Crashlytics());
    }

    /**
     * Fill parameter and return new String
     *
     * @param text  text to which given value should be inserted
     * @param value value to insert
     * @return the filled text, or an empty string if the text is null
     */
    public static String fillPlaceholder(String text, String value) {
        // Null text gives an empty string. Every "{0}" is replaced, and a null value makes replace
        // throw.
        if (text == null) {
            return "";
        }
        return text.replace("{0}", value);
    }

    public static String getDesignVersion() {
        // Always "5x".
        return 5 + "x";
    }

    /**
     * Returns whether the screen shows a navigation bar
     *
     * @param wm
     * @return true if a navigation bar is shown
     */
    private static boolean hasNavigationBar(WindowManager wm) {
        boolean hasNavigationBar = false;
        // A real size larger than the usable size means an on-screen navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Display d = wm.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // Any gap between the real and usable size counts. Example: real 1080x1920 against
            // usable 1080x1794 gives true.
            hasNavigationBar = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        }
        return hasNavigationBar;
    }

    public static int getNavigationBarHeight(Context context, WindowManager wm) {
        if (hasNavigationBar(wm)) {
            // The height comes from an app resource, not from the measured gap.
            return context.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
        } else {
            return 0;
        }
    }

    /**
     * @return creates an Intent for the current Home activity
     */
    public static Intent createHomeIntent() {
        // setFlags replaces any other flags with CLEAR_TOP alone.
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Convenience method that answers true or false whether the network is
     * connected or not.
     *
     * @param context The application's {@link android.content.Context}
     * @return The network state
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network.
        return ni != null && ni.isConnected();
    }

    /**
     * Convenience method to test if a {@link String} represents a valid email address.
     *
     * @param email The {@link String} to test
     * @return The email state
     */
    public static boolean isValidEmail(String email) {
        // A null email makes matcher throw.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Convenience method to check if APP is installed on the device.
     *
     * @param context The application's context
     * @param packageName The package name of the app
     * @return true if the APP is installed, false in other case
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Convenience method to check if an app is a system application.
     *
     * @param context The application's context
     * @param packageName The package name of the app
     * @return true if the app is a system app, false in other case
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            // Also true for updated system apps, which keep FLAG_SYSTEM.
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Determine if a point is inside a view.
     *
     * @param view   {@link View} to project into
     * @param x      X coordinate of the point
     * @param y      Y coordinate of the point
     * @param slop   Slop used to determine if the point is still in bounds (in pixels)
     *
     */
    public static boolean isPointInView(View view, final float x, final float y, final float slop) {
        // x and y are in the view's local coordinates. Example: width 100 and slop 10 accept x
        // from -10 up to, but not including, 110.
        return x >= -slop && y >= -slop && x < (view.getWidth() + slop) &&
                y < (view.getHeight() + slop);
    }

    /**
     * Check if motion has moved too much to be considered a click of a view.
     *
     * @param x0      Start X coordinate of the motion
     * @param y0      Start Y coordinate of the motion
     * @param x1      End X coordinate of the motion
     * @param y1      End Y coordinate of the motion
     * @param slop   Slop used to determine if the motion has gone through threshold (in pixels)
     *
     */
    public static boolean hasMovedBeyondSlop(final float x0, final float y0, final float x1, final float y1, final float slop) {
        // Each axis is checked on its own: a move of 8, 8 with slop 10 stays within, although its
        // distance is about 11.3.
        return ( Math.abs(x0 - x1) > slop || Math.abs(y0 - y1) > slop);
    }


    /**
     * Serialize bitmap (e.g. for DB saving)
     *
     * @param bitmap
     * @return the PNG bytes, or null if the bitmap is null
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] byteArray = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byteArray = stream.toByteArray();
        }
        return byteArray;
    }

    /**
     * Deserialize bitmap (e.g. from DB)
     *
     * @param bytes
     * @return the decoded bitmap, or null if the bytes are null
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        Bitmap bitmap = null;
        if (bytes != null) {
            // Returns null when the bytes can't be decoded.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }

    /**
     * Compare labels of applications.
     */
    public static final Comparator<App> labelComparator = new Comparator<App>() {
        // Uses the default locale at class load; later locale changes are not picked up.
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(App o1, App o2) {
            return compareLabels(o1, o2);
        }
        public int compareLabels(App o1, App o2) {
            return collator.compare(o1.getLabel(), o2.getLabel());
        }
    };

    // Returns false for a destroyed or finishing Activity and for an Application. Any other
    // context, including a wrapper around an Activity, returns true.
    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // isDestroyed exists from API 17; older versions check only isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return false;

            } else if (activity.isFinishing()) {
                return false;
            }
        } else if (context instanceof Application) {
            return false;
        }

        return true;
    }

}
