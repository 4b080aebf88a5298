/*
 * Robolectric checks of the theme store, theme download and theme apply, against a local
 * ContentfulServer serving the files under stubs/contentful. setUp starts the server, installs
 * apps, registers an accelerometer and starts the launcher; tearDown stops whichever server the
 * field holds, so tests that replace the server store the new one there. Activities and the
 * download service the app asks for are built by hand from the intents it queued. waitFor keeps
 * settling the device until an asynchronous result shows up. Views are compared through
 * LauncherHost.describe text, in which each shown text is quoted; texts turns that into an ordered
 * list ending every entry with "|".
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.PreferencesActivity;
import com.drabeza.movilelauncher.activities.ThemeApplyActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.loader.GeolocationManager;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.loaders.ThemeListLoader;
import com.drabeza.movilelauncher.models.LaunchInfo;
import com.drabeza.movilelauncher.services.ThemeDownloadService;
import com.themeboxapp.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import contentful.ContentfulServer;

/**
 * The theme store, theme download and apply, against the Contentful replacement server
 * (stubs/contentful) started on a free loopback port that the "contentful.endpoint" setting names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ThemeStoreTest {

    /**
     * Set again for each test by setUp; tests that restart the launcher or the server overwrite
     * these fields.
     */
    private ContentfulServer server;
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;
    private SensorManager sensors;

    /**
     * Starts the replacement server where the store's endpoint setting points: a free port, unless
     * the setting was already read in this run.
     */
    public static ContentfulServer startServer() throws IOException {
        return startServer(new File("stubs/contentful"));
    }

    private static ContentfulServer startServer(File data) throws IOException {
        // The property is set only once per JVM run, so later tests reuse the port chosen first.
        if (System.getProperty("contentful.endpoint") == null) {
            // Port 0 lets the system pick a free loopback port. The try closes the socket again so
            // the server can bind that port.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("contentful.endpoint", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            }
        }
        ContentfulServer server = new ContentfulServer(data);
        // The port comes from ThemeListLoader.ENDPOINT, the address the store itself connects to,
        // so the server listens there even if that value was fixed before the property changed.
        server.start(URI.create(ThemeListLoader.ENDPOINT).getPort());
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        LauncherHost.installApps();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the launcher starts, so a listener registered at start
        // finds it; tilt relies on this.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = LauncherHost.start();
        launcher = controller.get();
        // Clearing the queue means next() only ever sees starts caused by the test itself, not
        // those from the first open.
        shadowOf(launcher).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the device run until the condition holds, or fails after a minute. */
    static void waitFor(String what, BooleanSupplier done) {
        // The deadline is wall-clock time, 60000 ms from now. The condition is checked once more
        // after the loop so the assertion reports the final state.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            LauncherHost.settle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Starts the activity the app asked for, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue; a missing one gives a
        // NullPointerException on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the new activity through resume, and the settle after it lets its loaders
        // deliver.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        LauncherHost.settle();
        return controller;
    }

    /** Runs the service the app started, as Android would, on its own worker thread. */
    private static void runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ThemeDownloadService.class.getName(), intent.getComponent().getClassName());
        // create runs first, then startCommand with flags 0 and start id 1 delivers the intent
        // that was queued.
        Robolectric.buildService(ThemeDownloadService.class, intent).create().startCommand(0, 1);
    }

    private ThemeStoreActivity openStoreFromOptions() {
        return storeFromOptions().get();
    }

    private ActivityController<ThemeStoreActivity> storeFromOptions() {
        // The long-click broadcast brings up the desktop options, which hold the theme store entry
        // clicked next.
        LocalBroadcastManager.getInstance(launcher).sendBroadcast(
                new Intent("com.drabeza.movilelauncher.action_LONG_CLICK"));
        LauncherHost.settle();
        launcher.findViewById(R.id.opt_theme_store).performClick();
        return nextController(launcher, ThemeStoreActivity.class);
    }

    /** The server's data with one line of its entries left out, as a theme published without it. */
    private static File dataWithout(String line) throws IOException {
        Path from = new File("stubs/contentful").toPath();
        Path to = Files.createTempDirectory("contentful");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives each directory before its contents, so Files.copy makes every
            // folder, empty, before its files arrive. The root itself maps onto the new temporary
            // directory.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path entries = to.resolve("entries.json");
        // replace removes every occurrence of the line from entries.json, not just the first.
        Files.write(entries, new String(Files.readAllBytes(entries), StandardCharsets.UTF_8)
                .replace(line, "").getBytes(StandardCharsets.UTF_8));
        return to.toFile();
    }

    /** The texts shown, in order, "|" after each. */
    static String texts(String described) {
        // Each match takes a run without quotes, one quoted text and the next unquoted run, and
        // leaves the text plus "|". So 'Row "Sunset" img "Nature" end' becomes "Sunset|Nature|". A
        // description with no quotes comes back unchanged.
        return described.replaceAll("(?s)[^\"]*\"([^\"]*)\"[^\"]*", "$1|");
    }

    /** The store's list as shown, once it holds the theme: its texts. */
    private static String listed(ThemeStoreActivity store, String theme) {
        RecyclerView list = store.findViewById(R.id.theme_list);
        // The list fills asynchronously, so it is described again after the wait instead of
        // reusing the text that matched.
        waitFor(theme + " listed", () -> LauncherHost.describe(list).contains('"' + theme + '"'));
        return texts(LauncherHost.describe(list));
    }

    /** The store's own wait spinner, beside the list (each row has one too). */
    private static View storeProgress(ThemeStoreActivity store) {
        // This relies on the spinner being the second child of the list's parent.
        return ((ViewGroup) store.findViewById(R.id.theme_list).getParent()).getChildAt(1);
    }

    private static void tapTheme(ThemeStoreActivity store, String name) {
        RecyclerView list = store.findViewById(R.id.theme_list);
        // Only rows currently laid out are searched, and the class runs at a 1000dp screen height
        // so that more rows are laid out; a theme further down throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (LauncherHost.describe(list.getChildAt(i)).contains('"' + name + '"')) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not in the store");
    }

    /**
     * Depth-first and parent before children: the first view that passes is returned, or null when
     * none does.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String wallpaper() {
        View layers = launcher.findViewById(R.id.background_view);
        // An empty string when background_view is gone makes the contains checks fail instead of
        // throwing.
        return layers == null ? "" : LauncherHost.describe(layers);
    }

    @Test
    public void desktopShortcutOpensStoreWithServerThemesDefaultAndFirstTimeOverlay() {
        // The store shortcut is picked by the activity its LaunchInfo tag names, not by its label;
        // with no such view, performClick throws NullPointerException.
        find(launcher.findViewById(R.id.pager), v -> v.getTag() instanceof LaunchInfo
                && ThemeStoreActivity.class.getName().equals(((LaunchInfo) v.getTag()).getActivityName()))
                .performClick();
        ThemeStoreActivity store = next(launcher, ThemeStoreActivity.class);

        // Opening the store is expected to settle the country code before the list is shown.
        assertEquals("country asked first", "US", GeolocationManager.getInstance().getCountryCode());
        assertEquals(View.VISIBLE, store.findViewById(R.id.first_time_layout).getVisibility());
        // Newest first, the bundled default last; Aurora is for a newer app version. Each row shows
        // once its banner and preview have loaded.
        assertEquals("Sunset|Nature|New|Neon City|City|Midnight|Night|New|Blue Sky|Default|Applied|",
                listed(store, "Blue Sky"));

        // Confirming the first-time overlay must hide the onboarding layout.
        store.findViewById(R.id.ok_lets_go_button).performClick();
        assertEquals(View.GONE, store.findViewById(R.id.theme_onboarding_layout).getVisibility());
    }

    @Test
    public void storeWithServerDownShowsReloadThatListsThemesOnceServerIsUp() throws IOException {
        // With the server down before the store opens, the list request fails from the start.
        server.stop();
        ActivityController<ThemeStoreActivity> opened = storeFromOptions();
        ThemeStoreActivity store = opened.get();
        View shown = store.findViewById(R.id.btn_reload);
        waitFor("reload shown", () -> shown.getVisibility() == View.VISIBLE);
        // After the failure only the reload button shows; the store's own spinner is hidden.
        assertEquals(View.GONE, storeProgress(store).getVisibility());
        assertEquals("no first-time overlay from the options", View.GONE,
                store.findViewById(R.id.theme_onboarding_layout).getVisibility());
        // Only the bundled default can be listed while the server is down.
        assertFalse(listed(store, "Blue Sky").contains("Sunset"));

        // Turned, the store gets the loader's same list again: the default once, and reload.
        store = opened.recreate().get();
        LauncherHost.settle();
        assertEquals("Blue Sky|Default|Applied|", listed(store, "Blue Sky"));
        View reload = store.findViewById(R.id.btn_reload);
        assertEquals(View.VISIBLE, reload.getVisibility());

        // Sunset comes back published without its preview; its row shows all the same.
        server = startServer(dataWithout("\"themeShowcaseImage\": \"{base}/files/{0}/sunset_preview.png\","));
        reload.performClick();
        // The store's spinner must show as soon as reload is clicked, before any answer arrives.
        assertEquals(View.VISIBLE, storeProgress(store).getVisibility());
        listed(store, "Sunset");
        assertEquals(View.GONE, reload.getVisibility());
    }

    @Test
    public void remoteThemeDownloadsWithProgressAndLauncherAppliesIt() {
        ThemeStoreActivity store = openStoreFromOptions();
        listed(store, "Sunset");
        tapTheme(store, "Sunset");
        // Turned, the details show the theme's screenshots again.
        ThemeApplyActivity apply = nextController(store, ThemeApplyActivity.class).recreate().get();
        LauncherHost.settle();
        waitFor("screenshot shown", () -> ((ImageView) apply.findViewById(R.id.image)).getDrawable() != null);
        String details = LauncherHost.describe(apply.getWindow().getDecorView());
        assertTrue(details, details.contains("\"Sunset\"") && details.contains("\"By Lucia Mar\""));
        // The screenshots pager must hold 2 pages for this theme after the recreate.
        assertEquals("screenshots", 2, ((android.support.v4.view.ViewPager) apply.findViewById(R.id.pager))
                .getAdapter().getCount());

        // File responses are held back 3000 ms so the download stays in progress long enough to be
        // seen.
        server.setFileDelay(3000);
        apply.findViewById(R.id.btn_apply).performClick();
        runStartedService();
        TextView progress = apply.findViewById(R.id.txt_progress);
        // The pattern accepts only two-digit values, 10% to 99%, so a download that shows 0% or
        // has already reached 100% does not pass.
        waitFor("progress shown", () -> progress.getText().toString().matches("[1-9][0-9]%"));
        NotificationManager notifications = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under id 1 exists while the download runs; once the theme is applied none
        // may remain.
        assertNotNull(shadowOf(notifications).getNotification(1));

        // The details screen finishes by itself once the download and apply are done.
        waitFor("details closed", apply::isFinishing);
        waitFor("sunset wallpaper", () -> wallpaper().contains("icon #FFFF7043"));
        assertTrue(wallpaper().contains("icon #FFBF360C"));
        assertTrue("sunset drawer icon in the dock",
                LauncherHost.describe(launcher.findViewById(R.id.dock)).contains("icon #FFFFE0B2"));
        assertEquals(0, shadowOf(notifications).size());

        // A newly opened store must now mark Sunset as applied and no longer the default.
        assertEquals("Sunset|Nature|Applied|Neon City|City|Midnight|Night|New|Blue Sky|Default|",
                listed(openStoreFromOptions(), "Blue Sky"));
    }

    @Test
    public void failedDownloadShowsRetryAndRetryDownloadsAgain() {
        ThemeStoreActivity store = openStoreFromOptions();
        listed(store, "Midnight");
        tapTheme(store, "Midnight");
        ThemeApplyActivity apply = next(store, ThemeApplyActivity.class);
        TextView button = apply.findViewById(R.id.btn_apply);
        button.performClick();
        runStartedService();
        // The button's text changes to Retry on failure, and a toast reports it while the details
        // screen stays open.
        waitFor("retry shown", () -> "Retry".equals(button.getText().toString()));
        assertEquals("The theme could not be downloaded.", ShadowToast.getTextOfLatestToast());
        assertFalse(apply.isFinishing());

        button.performClick();
        // peekNextStartedService looks without taking, which is enough to show that a second click
        // queued a new download.
        assertNotNull("downloads again", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void themeAskedByIdIsDownloadedThenLocalDefaultAppliesBackFromPreferences() {
        // The download is started straight from the service's id entry point, without going
        // through the store.
        ThemeDownloadService.startDownloadById(launcher, "neon");
        runStartedService();
        waitFor("neon wallpaper", () -> wallpaper().contains("icon #FF212121"));
        assertTrue(LauncherHost.describe(launcher.findViewById(R.id.dock)).contains("icon #FF18FFFF"));

        launcher.startActivity(new Intent(launcher, PreferencesActivity.class));
        Activity preferences = next(launcher, PreferencesActivity.class);
        preferences.findViewById(R.id.preferences_layout_active_theme).performClick();
        ThemeStoreActivity store = next(preferences, ThemeStoreActivity.class);
        listed(store, "Sunset");
        tapTheme(store, "Blue Sky");
        ThemeApplyActivity apply = next(store, ThemeApplyActivity.class);
        apply.findViewById(R.id.btn_apply).performClick();
        // The bundled default needs no download, so applying it finishes the details screen at
        // once.
        assertTrue(apply.isFinishing());
        waitFor("default wallpaper back", () -> wallpaper().contains("icon #FF4285F4"));
    }

    private void tilt(float sideways) {
        // x is the sideways axis, and z carries standard gravity, about 9.8, as for a device lying
        // flat.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {sideways, 0f, 9.8f}).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void tiltMovesParallaxLayerWithParallaxOnOnly() {
        ViewGroup layers = launcher.findViewById(R.id.background_view);
        // Child 0 of background_view is not a layer; children 1 and 2 are the two wallpaper layers
        // checked here.
        View sky = layers.getChildAt(1);
        View hills = layers.getChildAt(2);
        float skyX = sky.getTranslationX();
        float hillsX = hills.getTranslationX();
        tilt(4.9f);
        assertTrue("hills moved", hills.getTranslationX() > hillsX);
        assertEquals("sky has no parallax", skyX, sky.getTranslationX(), 0f);

        // The launcher is paused while the parallax setting is changed in preferences and resumed
        // afterwards, so the new value is in place when it comes back.
        controller.pause();
        launcher.startActivity(new Intent(launcher, PreferencesActivity.class));
        next(launcher, PreferencesActivity.class).findViewById(R.id.preferences_layout_parallax_effect).performClick();
        controller.resume();
        LauncherHost.settle();
        hillsX = hills.getTranslationX();
        tilt(-4.9f);
        assertEquals("parallax off", hillsX, hills.getTranslationX(), 0f);
    }

    @Test
    public void campaignThemeOpensInStoreWhenListArrives() {
        // The referrer names the theme id "neon" in utm_content; the pause and resume that follow
        // make the launcher act on the stored campaign.
        launcher.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(launcher.getPackageName()).putExtra("referrer", "utm_source=ad&utm_content=neon"));
        LauncherHost.settle();
        controller.pause().resume();
        ThemeStoreActivity store = next(launcher, ThemeStoreActivity.class);
        // While the list is still loading the store shows its wait layout instead of the list.
        assertEquals(View.VISIBLE, store.findViewById(R.id.wait_moment_layout).getVisibility());
        listed(store, "Neon City");
        assertEquals(View.GONE, store.findViewById(R.id.theme_onboarding_layout).getVisibility());
        // Once Neon City is listed, the store starts its details itself, passing the id under
        // EXTRA_ID.
        assertEquals("neon", shadowOf(store).getNextStartedActivity()
                .getStringExtra("com.drabeza.launcher.EXTRA_ID"));
    }

    @Test
    public void debugApplyThemeAppliesTheZipAtThePath() throws IOException {
        // The broadcast carries this path relative to external storage, not the full file path.
        File zip = new File(android.os.Environment.getExternalStorageDirectory(), "themes/sunset.zip");
        zip.getParentFile().mkdirs();
        // One more entry names a path above the theme's folder.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("stubs/contentful/files/5x/sunset.zip"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry is copied under a fresh ZipEntry, so sizes and compressed data are worked
            // out again for the new archive.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(out);
            }
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write('x');
        }
        launcher.sendBroadcast(new Intent("com.drabeza.movilelauncher.debug.APPLY_THEME")
                .setPackage(launcher.getPackageName()).putExtra("path", "themes/sunset.zip"));
        waitFor("sunset wallpaper", () -> wallpaper().contains("icon #FFFF7043"));
        assertFalse("nothing written outside the theme", new File(launcher.getDir("theme", Context.MODE_PRIVATE),
                "escaped.txt").exists());

        // A theme without an icon theme: the apps show their own icons.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(zip.getParentFile(), "plain.zip")))) {
            out.putNextEntry(new ZipEntry("themeDescriptor.json"));
            // The descriptor gives only an id and version 1 and nothing else, so this theme brings
            // no icons.
            out.write("{\"id\": \"plain\", \"version\": 1}".getBytes());
        }
        launcher.sendBroadcast(new Intent("com.drabeza.movilelauncher.debug.APPLY_THEME")
                .setPackage(launcher.getPackageName()).putExtra("path", "themes/plain.zip"));
        // With no icon theme, no desktop icon may still show an "icon image".
        waitFor("own icons", () -> !LauncherHost.describe(launcher.findViewById(R.id.pager)).contains("icon image"));
    }

    @Test
    public void newerBundledDefaultReplacesTheAppliedOneWhichStaysApplied() throws IOException {
        // The applied default is an older version of the bundled one, as after an app update.
        Files.write(new File(ThemeManager.getInstance().getThemeDirPath(launcher), "themeDescriptor.json").toPath(),
                "{\"id\": \"default\", \"version\": 0}".getBytes(StandardCharsets.UTF_8));
        controller.pause().stop().destroy();
        // Ending the process and starting a new one makes the launcher read the theme directory
        // again from scratch, as after an app update.
        LauncherHost.endProcess();
        LauncherHost.newProcess();
        controller = LauncherHost.start();
        launcher = controller.get();
        // Queued starts from this second first-open are cleared so openStoreFromOptions sees only
        // the store.
        shadowOf(launcher).clearNextStartedActivities();
        assertEquals(1, ThemeManager.getInstance().getThemeDescriptor(launcher).getVersion());
        // The replaced default must still be the one marked Applied, listed last.
        assertTrue(listed(openStoreFromOptions(), "Blue Sky").endsWith("|Blue Sky|Default|Applied|"));
    }
}
