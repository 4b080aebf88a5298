package com.drabeza.movilelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/**
 * Plays the device's part for the launcher under Robolectric: installs a few apps into the package
 * manager, starts the HOME activity as Android would, lets its background work finish and prints
 * what the screen then shows.
 */
public final class LauncherHost {

    public static final String[][] APPS = {
            {"com.android.dialer", "Phone"}, {"com.android.messaging", "Messages"},
            {"com.android.chrome", "Browser"}, {"com.android.camera2", "Camera"},
            {"com.android.calculator2", "Calculator"}, {"com.google.android.googlequicksearchbox", "Google"}};

    private LauncherHost() {
    }

    public static void installApps() {
        for (String[] app : APPS) {
            installApp(app[0], app[1]);
        }
    }

    /** Installs a package with one launcher activity, as an app store install would. */
    public static void installApp(String packageName, String label) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(packageInfo);
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activity = packageManager.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** Starts LauncherActivity from a HOME intent and waits until its loaders have delivered. */
    public static ActivityController<LauncherActivity> start() {
        ActivityController<LauncherActivity> controller = open();
        settle();
        return controller;
    }

    /** Starts LauncherActivity from a HOME intent; its loaders have yet to deliver. */
    public static ActivityController<LauncherActivity> open() {
        if (!Glide.isSetup()) {
            // Robolectric's bitmap decoder leaves a reused bitmap blank, so Glide gets no pool here.
            Glide.setup(new GlideBuilder(RuntimeEnvironment.getApplication())
                    .setBitmapPool(new BitmapPoolAdapter()));
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addCategory(Intent.CATEGORY_DEFAULT);
        return Robolectric.buildActivity(LauncherActivity.class, home).setup();
    }

    /**
     * Lets the device run for up to 20 s of its clock: the main looper's clock moves on in steps
     * while the background threads (loaders, Glide, tasks) work in real time, until all is quiet.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int step = 0; step < 200 && quiet < 8; step++) {
            looper.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = looper.isIdle() && looper.getNextScheduledTaskTime().isZero() ? quiet + 1 : 0;
        }
    }

    /** What a person sees: each shown text and icon, under the named views that hold it. */
    public static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append('"').append(((TextView) view).getText()).append("\"\n");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            String colour = colour(((ImageView) view).getDrawable());
            if (!colour.equals("#00000000")) {
                out.append(indent).append("icon ").append(colour).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            String name = idName(view);
            StringBuilder inner = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), name != null ? indent + "  " : indent, inner);
            }
            if (name != null && inner.length() > 0) {
                out.append(indent).append(name).append(":\n");
            }
            out.append(inner);
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The colour at the middle of a drawable, which tells the placeholder icons apart. Robolectric
     * draws no bitmap that Glide scaled to its view, so those show as "image".
     */
    public static String colour(Drawable drawable) {
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        android.graphics.Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        int pixel = bitmap.getPixel(w / 2, h / 2);
        return pixel == 0 && drawable instanceof BitmapDrawable ? "image" : String.format("#%08X", pixel);
    }

    /**
     * Lets the next test start as in a new process: Robolectric runs every test in one JVM, so the
     * launcher's singletons, the support library's LocalBroadcastManager (with the receivers of
     * earlier launchers) and ORMLite's shared database helper would outlive the test that made
     * them. This drops them, as a new process would; it may run before or after a test.
     */
    public static void newProcess() {
        ClassLoader loader = LauncherHost.class.getClassLoader();
        try {
            for (java.net.URL url : java.util.Collections.list(loader.getResources("com/drabeza"))) {
                java.nio.file.Path root = java.nio.file.Paths.get(url.toURI());
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root)) {
                    for (Object file : files.filter(f -> f.toString().endsWith(".class")).toArray()) {
                        String name = "com.drabeza." + root.relativize((java.nio.file.Path) file).toString()
                                .replace('/', '.').replaceAll("\\.class$", "");
                        resetStatics(Class.forName(name, false, loader), true);
                    }
                }
            }
            resetStatics(android.support.v4.content.LocalBroadcastManager.class, true);
            resetStatics(com.j256.ormlite.android.apptools.OpenHelperManager.class, false);
            // A download of the last test's would still be running.
            resetStatics(com.drabeza.movilelauncher.services.ThemeDownloadService.class, false);
            com.j256.ormlite.dao.DaoManager.clearCache();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clears a class's static fields; with singletonsOnly, just those that hold its own instance. */
    private static void resetStatics(Class<?> type, boolean singletonsOnly) throws IllegalAccessException {
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                    && (singletonsOnly ? field.getType() == type
                    : !field.getName().equals("logger") && !field.getName().equals("helperClass"))) {
                field.setAccessible(true);
                field.set(null, field.getType().isPrimitive()
                        ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(field.getType(), 1), 0) : null);
            }
        }
    }

    /** The texts shown under a view, in order, separated by spaces. */
    public static String texts(View root) {
        return describe(root).replaceAll("(?s)[^\"]*\"([^\"]*)\"[^\"]*", "$1 ").trim();
    }

    /**
     * Sends a package broadcast as the system does on an install, update or removal: to the
     * receivers the manifest declares for it (Robolectric registers them without their data
     * scheme, so a package: broadcast would miss them), then runs the IntentServices they start.
     */
    @SuppressWarnings("unchecked")
    public static void sendPackageBroadcast(String action, String packageName, boolean replacing) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, android.net.Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
        try {
            for (android.content.pm.ResolveInfo receiver
                    : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                        .getDeclaredConstructor().newInstance()).onReceive(app, intent);
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildIntentService((Class<android.app.IntentService>)
                        Class.forName(service.getComponent().getClassName()), service)
                        .create().handleIntent().destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /**
     * Presses a key as the device does: the focused view sees it first, before the keyboard
     * (pre-IME), and only a key it leaves goes on to the window.
     */
    public static void pressKey(android.app.Activity activity, int keyCode) {
        View decor = activity.getWindow().getDecorView();
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            android.view.KeyEvent event = new android.view.KeyEvent(action, keyCode);
            if (!decor.dispatchKeyEventPreIme(event)) {
                decor.dispatchKeyEvent(event);
            }
        }
        settle();
    }

    /**
     * Ends the launcher's process as Android does between two runs. Robolectric gives each test
     * fresh files but keeps the statics of the app's classes, and OrmLite keeps one database helper
     * for the whole process: it is closed and dropped here, so the next start opens the database of
     * its own run, a fresh install.
     */
    public static void endProcess() {
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
    }
}
