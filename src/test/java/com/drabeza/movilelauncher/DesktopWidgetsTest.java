/*
 * Drives the launcher under Robolectric the way a user would, and checks what the desktop ends up
 * with. Each test first installs fake packages, widget providers and a shortcut-creating activity,
 * then starts the launcher and opens the options overlay through the long-click broadcast. List
 * entries are dragged onto drop cells by passing drag events straight to the drag controller's
 * listener. The bind, configure and create-shortcut activities are answered through the activity
 * shadow, between a pause and a resume of the launcher. Results are read back from the
 * repository's shortcuts for page 1 and from the cells of the page grid.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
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
import android.widget.ImageView;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.views.ViewCell;
import com.drabeza.movilelauncher.views.WidgetHostView;
import com.drabeza.movilelauncher.views.widgets.WidgetView;
import com.themeboxapp.launcher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Widgets and shortcuts of other apps on the desktop: the widget list of the options overlay, and
 * what dropping each kind of its entries on a free cell of the first page does. The first page
 * holds the search widget in row 0 and four app shortcuts in row 3; cell n is row n / 4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp", shadows = DesktopWidgetsTest.DeviceWidgetHost.class)
public class DesktopWidgetsTest {

    /**
     * Package names of the two fake apps; their labels, set in installPackage, are the group
     * headings of the widget list.
     */
    private static final String WEATHER = "com.example.weather";
    private static final String CONTACTS = "com.example.contacts";

    /**
     * Kept in a field so that answer can pause and resume the launcher and closeLauncher can
     * destroy it; it stays null until start runs.
     */
    private ActivityController<LauncherActivity> launcher;

    @Test
    public void widgetListShowsProvidersShortcutsAndBuiltInGroupedByApp() {
        // The providers are installed as Forecast, Clock, Wide, but the expected text lists them
        // as Clock, Forecast, Wide, and the groups as Contacts, Launcher, Weather, so both levels
        // must be sorted by label.
        installPackage(WEATHER, "Weather");
        installPackage(CONTACTS, "Contacts");
        installProvider(WEATHER, "Forecast", 110, 110);
        installProvider(WEATHER, "Clock", 250, 110);
        installProvider(WEATHER, "Wide", 600, 40);
        installShortcutActivity(CONTACTS, "Direct dial");
        LauncherActivity activity = start();

        openWidgetList(activity);

        View list = activity.findViewById(R.id.fragment_container_apps);
        // Each span follows the provider's minimum pixel size: 110x110 gives 2 x 2, 250x110 gives
        // 4 x 2 and 600x40 gives 4 x 1, which shows a 250-pixel width already takes all four
        // columns.
        assertEquals("Contacts Direct dial 1 x 1 Launcher Search 4 x 1 "
                        + "Weather Clock 4 x 2 Forecast 2 x 2 Wide 4 x 1",
                LauncherHost.texts(list));
        // Every entry, including the shortcut activity and the built-in Search widget, must end up
        // with a drawn preview; widgetEntry waits for it first.
        for (String label : new String[] {"Direct dial", "Search", "Clock", "Forecast", "Wide"}) {
            ImageView preview = widgetEntry(activity, label).findViewById(R.id.img_app_icon);
            assertNotNull(label + " preview", preview.getDrawable());
        }
    }

    @Test
    public void droppedProviderWidgetIsBoundShownWithItsSpanAndSaved() {
        installPackage(WEATHER, "Weather");
        AppWidgetProviderInfo clock = installProvider(WEATHER, "Clock", 250, 110);
        // With binding allowed, the id is bound directly and no ACTION_APPWIDGET_BIND screen is
        // started; the refused-bind test leaves this flag unset.
        widgetManager().setAllowedToBindAppWidgets(true);
        LauncherActivity activity = start();

        // Four columns by two rows do not fit from cell 8: row 3 holds app shortcuts.
        openWidgetList(activity);
        // Cell 8 is row 2, column 0, so a two-row widget there would also need row 3. The drop is
        // refused and nothing is saved.
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 8));
        assertNull(saved(WidgetShortcut.class));

        openWidgetList(activity);
        // Cell 4 is row 1, column 0, so the saved position reads "0,1" and the 4x2 span covers
        // rows 1 and 2.
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));

        WidgetShortcut widget = saved(WidgetShortcut.class);
        assertEquals("0,1 4x2 " + clock.provider, widget.getPositionX() + "," + widget.getPositionY() + " "
                + widget.getSpanX() + "x" + widget.getSpanY() + " " + widget.getAppWidgetComponentName());
        assertEquals(clock.provider, AppWidgetManager.getInstance(activity)
                .getAppWidgetInfo(widget.getWidgetId()).provider);
        assertHosted(activity, 4, widget.getWidgetId(), clock);
    }

    @Test
    public void refusedBindIsAskedThenConfiguredThenPlaced() {
        installPackage(WEATHER, "Weather");
        AppWidgetProviderInfo clock = installProvider(WEATHER, "Clock", 250, 110);
        // A configure activity on the provider adds a second step after the bind. The widget is
        // saved only once both results come back OK.
        clock.configure = new ComponentName(WEATHER, WEATHER + ".ConfigureActivity");
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));

        Intent bind = startedForResult(activity, AppWidgetManager.ACTION_APPWIDGET_BIND).intent;
        // The id is allocated before the user is asked, and the same id has to come back in the
        // configure request and in the saved shortcut.
        int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        assertEquals(clock.provider, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        assertNull(saved(WidgetShortcut.class));
        answer(bind, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        Intent configure = startedForResult(activity, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).intent;
        assertEquals(clock.configure, configure.getComponent());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertNull(saved(WidgetShortcut.class));
        answer(configure, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        assertEquals(id, saved(WidgetShortcut.class).getWidgetId());
        assertHosted(activity, 4, id, clock);
    }

    @Test
    public void cancelledBindShowsFailureAndPlacesNothing() {
        installPackage(WEATHER, "Weather");
        installProvider(WEATHER, "Clock", 250, 110);
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));

        // A cancelled bind returns no data. The launcher must report the failure with a toast and
        // leave cell 4 empty, which pageCell shows by returning null.
        answer(startedForResult(activity, AppWidgetManager.ACTION_APPWIDGET_BIND).intent,
                Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.toast_message_widget_failed), ShadowToast.getTextOfLatestToast());
        assertNull(saved(WidgetShortcut.class));
        assertNull(pageCell(activity, 4));
    }

    @Test
    public void droppedCreateShortcutEntryIsSavedShownAndStartsItsIntent() {
        installPackage(CONTACTS, "Contacts");
        ComponentName creator = installShortcutActivity(CONTACTS, "Direct dial");
        LauncherActivity activity = start();
        openWidgetList(activity);
        // Cell 5 is row 1, column 1, hence the expected position "1,1".
        dragTo(widgetEntry(activity, "Direct dial"), dropCell(activity, 5));

        Intent create = startedForResult(activity, Intent.ACTION_CREATE_SHORTCUT).intent;
        assertEquals(creator, create.getComponent());
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // An opaque solid colour lets describe show that the cell draws the returned bitmap, as
        // icon #FF00AA00.
        icon.eraseColor(0xFF00AA00);
        answer(create, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ana")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call).putExtra(Intent.EXTRA_SHORTCUT_ICON, icon));

        ActionWidgetShortcut shortcut = saved(ActionWidgetShortcut.class);
        assertEquals("1,1 Call Ana", shortcut.getPositionX() + "," + shortcut.getPositionY() + " " + shortcut.getName());
        ViewCell cell = pageCell(activity, 5);
        assertEquals("image_layout:\n  app_icon_layout:\n    icon #FF00AA00\n\"Call Ana\"\n", LauncherHost.describe(cell));
        cell.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // filterEquals compares action, data, type, class and categories, not extras, so the tap
        // must start the returned call intent itself.
        assertTrue(started.toString(), call.filterEquals(started));

        // No app answers the intent any more: the tap starts nothing and the launcher stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clearNextStartedActivities();
        cell.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void droppedBuiltInWidgetIsPlacedWithItsSpanAsCustomWidget() {
        LauncherActivity activity = start();
        openWidgetList(activity);
        // Cell 16 is row 4, column 0, below the app shortcuts in row 3.
        dragTo(widgetEntry(activity, "Search"), dropCell(activity, 16));

        CustomWidgetShortcut widget = null;
        for (Shortcut shortcut : ShortcutRepository.getInstance().getShortcutsOnPage(1)) {
            // The search widget already in row 0 is presumably also a CustomWidgetShortcut, so the
            // new one is picked out by its row. If several match, the last one wins.
            if (shortcut instanceof CustomWidgetShortcut && shortcut.getPositionY() == 4) {
                widget = (CustomWidgetShortcut) shortcut;
            }
        }
        assertNotNull(widget);
        assertEquals("0 0 4x1", widget.getPositionX() + " " + widget.getType() + " " + widget.getSpanX() + "x" + widget.getSpanY());
        ViewCell cell = pageCell(activity, 16);
        ViewGroup content = cell.findViewById(R.id.widget_layout);
        assertTrue(content.getChildAt(0) instanceof WidgetView);
        // A span of four columns on the 800dp-wide screen gives 200 pixels a column.
        assertEquals(4 * 200, cell.getWidth());
        assertEquals("widget_layout:\n  \"Search\"\n", LauncherHost.describe(cell));
    }

    @Test
    public void placedWidgetDragsFromItsHostedViewAndItsRemovalDeletesItsId() {
        installPackage(WEATHER, "Weather");
        installProvider(WEATHER, "Clock", 250, 110);
        widgetManager().setAllowedToBindAppWidgets(true);
        LauncherActivity activity = start();
        openWidgetList(activity);
        dragTo(widgetEntry(activity, "Clock"), dropCell(activity, 4));
        int id = saved(WidgetShortcut.class).getWidgetId();
        ViewCell cell = pageCell(activity, 4);
        View hosted = ((ViewGroup) cell.findViewById(R.id.widget_layout)).getChildAt(0);

        // A finger held on the widget itself: the drag takes the cell off the page.
        long now = SystemClock.uptimeMillis();
        // The press lands on the hosted widget view rather than on the cell, so the launcher must
        // catch long presses through the widget's own view. settle runs the delayed long-press
        // callback.
        hosted.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        LauncherHost.settle();
        assertNull("dragged off the page", cell.getParent());

        dragEvents(cell, activity.findViewById(R.id.shortcut_tool_delete));

        assertNull(saved(WidgetShortcut.class));
        // Exactly one id must be deleted, and it must be the widget's own; the list is cleared in
        // start because it is static.
        assertEquals(Arrays.asList(id), DeviceWidgetHost.deleted);
    }

    /** The device's widget host service, which also records the ids the launcher deletes. */
    @Implements(AppWidgetHost.class)
    public static class DeviceWidgetHost extends ShadowAppWidgetHost {
        /**
         * Static because Robolectric creates the shadow and not the test. It keeps its entries
         * across tests until start clears it.
         */
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            // Records the id instead of calling the shadow's own handling, so a test sees every
            // deletion the launcher asks for.
            deleted.add(appWidgetId);
        }
    }

    private LauncherActivity start() {
        DeviceWidgetHost.deleted.clear();
        // Installs the apps the first page needs, among them the four whose shortcuts fill row 3.
        LauncherHost.installApps();
        // A finger drives the device, so its windows are in touch mode; the launcher's has focus.
        new Instrumentation().setInTouchMode(true);
        launcher = LauncherHost.start();
        // Gives the window focus as the device would after launch; the launcher's window is
        // expected to have it.
        launcher.windowFocusChanged(true);
        return launcher.get();
    }

    /**
     * The launcher is closed after each test: LocalBroadcastManager outlives the test and would
     * still hand this launcher the next test's broadcasts.
     */
    @After
    public void closeLauncher() {
        // Null when a test failed before start, or when no test in this instance has started the
        // launcher yet.
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
    }

    /** The launcher pauses while the other activity is in front, gets its result and resumes. */
    private void answer(Intent request, int resultCode, Intent data) {
        // The pause before and the resume after mirror the request's screen covering the launcher,
        // so the result arrives in the lifecycle order the launcher sees on a device.
        launcher.pause();
        shadowOf(launcher.get()).receiveResult(request, resultCode, data);
        launcher.resume();
        // Lets work that the result posted to the main looper finish before the test checks
        // anything.
        LauncherHost.settle();
    }

    /** Options (a long press on the desktop), then Widgets. */
    private static void openWidgetList(LauncherActivity activity) {
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("com.drabeza.movilelauncher.action_LONG_CLICK"));
        LauncherHost.settle();
        activity.findViewById(R.id.opt_widgets).performClick();
        LauncherHost.settle();
    }

    /** The entry of the widget list with that label, once its preview is drawn. */
    private static View widgetEntry(LauncherActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.fragment_container_apps).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the label. The draggable part is the
        // icon layout next to the label.
        View entry = ((View) found.get(0).getParent()).findViewById(R.id.app_icon_layout);
        ImageView preview = entry.findViewById(R.id.img_app_icon);
        // Previews load asynchronously. Up to 50 settle rounds are tried, and after that the entry
        // is returned even if its preview is still empty.
        for (int wait = 0; wait < 50 && preview.getDrawable() == null; wait++) {
            LauncherHost.settle();
        }
        return entry;
    }

    /** The drop target over cell n of the shown page. */
    private static View dropCell(LauncherActivity activity, int number) {
        ViewGroup layer = activity.findViewById(R.id.drag_layer_center_pane);
        for (int i = 0; i < layer.getChildCount(); i++) {
            // Every child of the drag layer is taken to be a ViewCell; any other child would raise
            // ClassCastException.
            if (((ViewCell) layer.getChildAt(i)).getCellNumber() == number) {
                return layer.getChildAt(i);
            }
        }
        throw new AssertionError("no drop cell " + number);
    }

    /**
     * The placed cell with that number in the page grid, or null when none is there. Unlike
     * dropCell, children that are not ViewCells are skipped.
     */
    private static ViewCell pageCell(LauncherActivity activity, int number) {
        ViewGroup grid = activity.findViewById(R.id.image_grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof ViewCell && ((ViewCell) child).getCellNumber() == number) {
                return (ViewCell) child;
            }
        }
        return null;
    }

    private static void assertHosted(LauncherActivity activity, int cellNumber, int id, AppWidgetProviderInfo provider) {
        ViewCell cell = pageCell(activity, cellNumber);
        // 4x2 over 800x460 means 200 pixels for each of the four columns and 460 pixels for the
        // two rows.
        assertEquals("4x2 over 800x460", cell.getCellSpanX() + "x" + cell.getCellSpanY() + " over "
                + cell.getWidth() + "x" + cell.getHeight());
        View hosted = ((ViewGroup) cell.findViewById(R.id.widget_layout)).getChildAt(0);
        assertTrue(hosted instanceof WidgetHostView);
        assertEquals(id, ((AppWidgetHostView) hosted).getAppWidgetId());
        assertEquals(provider.provider, ((AppWidgetHostView) hosted).getAppWidgetInfo().provider);
    }

    /**
     * The first shortcut of that class saved on page 1, in repository order, or null when there is
     * none.
     */
    private static <T extends Shortcut> T saved(Class<T> type) {
        for (Shortcut shortcut : ShortcutRepository.getInstance().getShortcutsOnPage(1)) {
            if (type.isInstance(shortcut)) {
                return type.cast(shortcut);
            }
        }
        return null;
    }

    /** A long press starts the drag; the platform then hands the drag's events to the listeners. */
    private static void dragTo(View source, View target) {
        // Fails when the entry has no long-click handler or the handler reports that it did not
        // start the drag.
        assertTrue(source.performLongClick());
        dragEvents(source, target);
    }

    private static void dragEvents(View source, View target) {
        // The drag controller's one handler serves both the dragged view and the drop targets. The
        // call order below is the order in which the platform would deliver the events.
        View.OnDragListener listener = DragController.getInstance().getDragHandler();
        // On a device every listening view gets DRAG_STARTED, so the source and the target both
        // get it before the target is entered.
        listener.onDrag(source, dragEvent(DragEvent.ACTION_DRAG_STARTED));
        listener.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_STARTED));
        listener.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_ENTERED));
        listener.onDrag(target, dragEvent(DragEvent.ACTION_DROP));
        listener.onDrag(target, dragEvent(DragEvent.ACTION_DRAG_ENDED));
        // DRAG_ENDED goes to the target and to the source last, after the drop, so cleanup on
        // either side runs once the drop has been handled.
        listener.onDrag(source, dragEvent(DragEvent.ACTION_DRAG_ENDED));
        LauncherHost.settle();
    }

    /** DragEvent.obtain is hidden from apps; the platform calls it. */
    private static DragEvent dragEvent(int action) {
        for (Method obtain : DragEvent.class.getMethods()) {
            // The overload is chosen by its twelve parameters. Positions are left at zero and the
            // remaining objects at null.
            if (obtain.getName().equals("obtain") && obtain.getParameterCount() == 12) {
                try {
                    // The final argument is the event's result flag; it is true only for
                    // ACTION_DROP, so the drop reports success.
                    return (DragEvent) obtain.invoke(null, action, 0f, 0f, 0f, 0f, 0, null, null, null, null,
                            null, action == DragEvent.ACTION_DROP);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no DragEvent.obtain");
    }

    /** The most recent activity started for a result with the given action. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        do {
            // Requests with other actions are taken out of the shadow's queue and discarded. When
            // none matches, the loop ends on null and the assertion fails.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !action.equals(started.intent.getAction()));
        assertNotNull(action + " started", started);
        return started;
    }

    private static ShadowAppWidgetManager widgetManager() {
        // Uses the application's manager, which is the same one the launcher reads providers from.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private static void installPackage(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // A version name is set so the package is a complete installed package. The non-localized
        // label is what the widget list shows as the group heading.
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** An app-widget provider of an installed app, sizes in pixels. */
    private static AppWidgetProviderInfo installProvider(String pkg, String label, int minWidth, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The provider's class name is built from the label, so each label gives its own
        // component; the receiver's label becomes the entry's name.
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
        // The provider is registered both for the plain lookup and for the current user's profile,
        // so either query finds it.
        widgetManager().addInstalledProvidersForProfile(Process.myUserHandle(), info);
        return info;
    }

    /** An activity answering ACTION_CREATE_SHORTCUT. */
    private static ComponentName installShortcutActivity(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".CreateShortcutActivity");
        // Returns the activity already registered for the component, if any, so its label is set
        // in either case.
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        // Activities queried with MATCH_DEFAULT_ONLY must list CATEGORY_DEFAULT; without it such a
        // query would not find this shortcut activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }
}
