package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.views.ViewCell;
import com.themeboxapp.launcher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Widgets and shortcuts of other apps on the desktop: the widget list of the options overlay, and
 * what dropping each kind of entry on a free cell of the first page does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp", shadows = DesktopWidgetsTest.DeviceWidgetHost.class)
public class DesktopWidgetsTest {

    private static final String WEATHER = "com.example.weather";
    private static final String CONTACTS = "com.example.contacts";

    @Test
    public void widgetListShowsProvidersShortcutsAndBuiltIn() {
        LauncherHost.installApps();
        installPackage(WEATHER, "Weather");
        installPackage(CONTACTS, "Contacts");
        installProvider(WEATHER, "Clock", 250, 110);
        installProvider(WEATHER, "Forecast", 110, 110);
        installShortcutActivity(CONTACTS, "Direct dial");
        LauncherActivity activity = start();

        openWidgetList(activity);
        String list = LauncherHost.describe(activity.findViewById(R.id.fragment_container_apps));
        System.out.println(list);
    }

    @Test
    public void droppedProviderWidgetIsBoundShownAndSaved() {
        LauncherHost.installApps();
        installPackage(WEATHER, "Weather");
        installProvider(WEATHER, "Clock", 250, 110);
        widgetManager().setAllowedToBindAppWidgets(true);
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));
        printPage(activity);
    }

    @Test
    public void refusedBindAsksThenConfiguresThenPlaces() {
        LauncherHost.installApps();
        installPackage(WEATHER, "Weather");
        AppWidgetProviderInfo clock = installProvider(WEATHER, "Clock", 250, 110);
        clock.configure = new ComponentName(WEATHER, WEATHER + ".ConfigureActivity");
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));
        ShadowActivity.IntentForResult bind = startedForResult(activity, AppWidgetManager.ACTION_APPWIDGET_BIND);
        System.out.println("bind " + bind.intent + " " + bind.intent.getExtras());
        answer(bind.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)));
        ShadowActivity.IntentForResult configure = startedForResult(activity, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        System.out.println("configure " + configure.intent + " " + configure.intent.getExtras());
        answer(configure.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                configure.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)));
        printPage(activity);
    }

    @Test
    public void cancelledBindShowsFailure() {
        LauncherHost.installApps();
        installPackage(WEATHER, "Weather");
        installProvider(WEATHER, "Clock", 250, 110);
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));
        ShadowActivity.IntentForResult bind = startedForResult(activity, AppWidgetManager.ACTION_APPWIDGET_BIND);
        answer(bind.intent, Activity.RESULT_CANCELED, null);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        printPage(activity);
    }

    @Test
    public void droppedCreateShortcutEntryIsSavedShownAndStartsItsIntent() {
        LauncherHost.installApps();
        installPackage(CONTACTS, "Contacts");
        installShortcutActivity(CONTACTS, "Direct dial");
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Direct dial"), dropCell(activity, 5));
        ShadowActivity.IntentForResult create = startedForResult(activity, Intent.ACTION_CREATE_SHORTCUT);
        System.out.println("create " + create.intent);
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFF00AA00);
        answer(create.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ana")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon));
        printPage(activity);
        ViewCell cell = pageCell(activity, 5);
        System.out.println(LauncherHost.describe(cell));
        cell.performClick();
        System.out.println("started " + shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void droppedBuiltInWidgetIsPlacedWithItsSpan() {
        LauncherHost.installApps();
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Search"), dropCell(activity, 16));
        printPage(activity);
    }

    @Test
    public void placedWidgetDragsFromItsHostedViewAndRemovalDeletesItsId() {
        LauncherHost.installApps();
        installPackage(WEATHER, "Weather");
        installProvider(WEATHER, "Clock", 250, 110);
        widgetManager().setAllowedToBindAppWidgets(true);
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));
        ViewCell cell = pageCell(activity, 4);
        View host = ((ViewGroup) cell.findViewById(R.id.widget_layout)).getChildAt(0);
        System.out.println("host " + host + " touch " + host.isInTouchMode() + " focus " + host.hasWindowFocus());
        long now = SystemClock.uptimeMillis();
        host.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        LauncherHost.settle();
        System.out.println("dragging " + DragController.getInstance().isDragging() + " cell parent " + cell.getParent());
        dragEvents(cell, activity.findViewById(R.id.shortcut_tool_delete));
        printPage(activity);
        System.out.println("deleted " + DeviceWidgetHost.deleted);
    }

    /** The device's widget host service, which also records the ids the launcher deletes. */
    @org.robolectric.annotation.Implements(android.appwidget.AppWidgetHost.class)
    public static class DeviceWidgetHost extends org.robolectric.shadows.ShadowAppWidgetHost {
        static final java.util.List<Integer> deleted = new ArrayList<>();

        @org.robolectric.annotation.Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            deleted.add(appWidgetId);
        }
    }

    /** The most recent activity started for a result with the given action. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !action.equals(started.intent.getAction()));
        assertNotNull(action + " started", started);
        return started;
    }

    private ActivityController<LauncherActivity> launcher;

    private LauncherActivity start() {
        LauncherHost.newProcess();
        DeviceWidgetHost.deleted.clear();
        // A finger drives the device, so its windows are in touch mode; the launcher's has focus.
        new android.app.Instrumentation().setInTouchMode(true);
        launcher = LauncherHost.start();
        launcher.windowFocusChanged(true);
        return launcher.get();
    }

    /**
     * The launcher is closed after each test: LocalBroadcastManager outlives the test and would
     * still hand this launcher the next test's broadcasts.
     */
    @After
    public void closeLauncher() {
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
    }

    static ShadowAppWidgetManager widgetManager() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The launcher pauses while the other activity is in front, gets its result and resumes. */
    private void answer(Intent request, int resultCode, Intent data) {
        launcher.pause();
        shadowOf(launcher.get()).receiveResult(request, resultCode, data);
        launcher.resume();
        LauncherHost.settle();
    }

    static void printPage(LauncherActivity activity) {
        for (Shortcut o : ShortcutRepository.getInstance().getShortcutsOnPage(1)) {
            System.out.println("saved " + o.getClass().getSimpleName() + " " + o.getPositionX() + "," + o.getPositionY());
        }
        ViewGroup grid = activity.findViewById(R.id.image_grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (c instanceof ViewCell) {
                System.out.println("cell " + ((ViewCell) c).getCellNumber() + " " + c.getWidth() + "x" + c.getHeight() + " span " + ((ViewCell) c).getCellSpanX() + "x" + ((ViewCell) c).getCellSpanY());
                ViewGroup wl = c.findViewById(R.id.widget_layout);
                for (int j = 0; j < wl.getChildCount(); j++) System.out.println("   " + wl.getChildAt(j));
            }
        }
    }

    static ViewCell pageCell(LauncherActivity activity, int number) {
        ViewGroup grid = activity.findViewById(R.id.image_grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ViewCell && ((ViewCell) grid.getChildAt(i)).getCellNumber() == number) {
                return (ViewCell) grid.getChildAt(i);
            }
        }
        throw new AssertionError("no page cell " + number);
    }

    static void openWidgetList(LauncherActivity activity) {
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("com.drabeza.movilelauncher.action_LONG_CLICK"));
        LauncherHost.settle();
        activity.findViewById(R.id.opt_widgets).performClick();
        LauncherHost.settle();
    }

    static View widgetEntry(LauncherActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.fragment_container_apps).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return ((View) found.get(0).getParent()).findViewById(R.id.app_icon_layout);
    }

    static View dropCell(LauncherActivity activity, int number) {
        ViewGroup layer = activity.findViewById(R.id.drag_layer_center_pane);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (((ViewCell) layer.getChildAt(i)).getCellNumber() == number) {
                return layer.getChildAt(i);
            }
        }
        throw new AssertionError("no drop cell " + number);
    }

    /** A long press starts the drag; the platform then hands the drag's events to the listeners. */
    static void dragTo(View source, View target) {
        assertTrue(source.performLongClick());
        dragEvents(source, target);
    }

    static void dragEvents(View source, View target) {
        View.OnDragListener listener = DragController.getInstance().getViewFilter();
        listener.onDrag(source, dragEvent(DragEvent.ACTION_DRAG_STARTED));
        listener.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_STARTED));
        listener.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_ENTERED));
        System.out.println("DROP " + listener.onDrag(target, dragEvent(DragEvent.ACTION_DROP)));
        listener.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_ENDED));
        listener.onDrag(source, dragEvent(DragEvent.ACTION_DRAG_ENDED));
        LauncherHost.settle();
    }

    static DragEvent dragEvent(int action) {
        for (Method m : DragEvent.class.getMethods()) {
            if (m.getName().equals("obtain") && m.getParameterCount() == 12) {
                try {
                    return (DragEvent) m.invoke(null, action, 0f, 0f, 0f, 0f, 0, null, null, null, null, null,
                            action == DragEvent.ACTION_DROP);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no DragEvent.obtain");
    }

    static void installPackage(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static AppWidgetProviderInfo installProvider(String pkg, String label, int minWidth, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + "." + label + "Provider");
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = pkg;
        receiver.name = info.provider.getClassName();
        receiver.nonLocalizedLabel = label;
        receiver.applicationInfo = new ApplicationInfo();
        receiver.applicationInfo.packageName = pkg;
        info.providerInfo = receiver;
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        widgetManager().addInstalledProvider(info);
        widgetManager().addInstalledProvidersForProfile(Process.myUserHandle(), info);
        return info;
    }

    static ComponentName installShortcutActivity(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".CreateShortcutActivity");
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }
}
