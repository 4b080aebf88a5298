/*
 * Plays whole desktop editing gestures against a running launcher, then checks both the views and
 * what ShortcutRepository has saved. Every test runs on a touch-mode screen between two calls to
 * LauncherHost.endProcess, and the launcher is closed after each test. Desktop cells and the drag
 * layer's drop cells are both addressed by column x and row y on a four-column grid, as number y *
 * 4 + x. A drag follows the platform's order: longPress starts it and sends DRAG_STARTED; then
 * dropOn rests on each view of the path, drops on the last one and sends DRAG_ENDED to the whole
 * window.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.PreferencesActivity;
import com.drabeza.movilelauncher.activities.ThemeStoreActivity;
import com.drabeza.movilelauncher.drag.ScrollDispatcher;
import com.drabeza.movilelauncher.fragments.DesktopPageFragment;
import com.drabeza.movilelauncher.fragments.FolderFragment;
import com.drabeza.movilelauncher.fragments.OptionsFragment;
import com.drabeza.movilelauncher.fragments.WidgetListFragment;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.prefs.DesktopPreferences;
import com.drabeza.movilelauncher.views.DesktopGridLayout;
import com.drabeza.movilelauncher.views.ViewCell;
import com.themeboxapp.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Editing the desktop as a user does: long presses, drags over the desktop, the dock, folders and
 * the shortcut tools. The platform's part of a drag is played by {@link #drag}.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopEditingTest {

    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void startOnTouchScreen() {
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        LauncherHost.endProcess();
        LauncherHost.installApps();
        controller = LauncherHost.start();
        activity = controller.get();
        // Drops the starts recorded during startup, so nextStarted sees only the starts the test
        // causes.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void closeLauncher() {
        // Takes the activity through its whole teardown before the process is ended.
        controller.pause().stop().destroy();
        LauncherHost.endProcess();
    }

    @Test
    public void longPressOnEmptyDesktopOpensOptionsAndTheirEntries() {
        longPressEmptySpot();
        // The options overlay is placed in the container that the drawer also uses.
        Fragment overlay = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_apps);
        assertTrue(overlay instanceof OptionsFragment);

        overlay.getView().findViewById(R.id.opt_preferences).performClick();
        assertEquals(PreferencesActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The options are opened again before each entry, so each entry is tried from the same
        // starting point.
        longPressEmptySpot();
        overlay = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_apps);
        overlay.getView().findViewById(R.id.opt_theme_store).performClick();
        Intent store = nextStarted();
        assertEquals(ThemeStoreActivity.class.getName(), store.getComponent().getClassName());
        // The store is told it was opened from the desktop options.
        assertEquals("Desktop Options", store.getStringExtra("com.drabeza.launcher.EXTRA_OPEN_ORIGIN"));

        longPressEmptySpot();
        overlay = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_apps);
        overlay.getView().findViewById(R.id.opt_widgets).performClick();
        LauncherHost.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_apps)
                instanceof WidgetListFragment);
    }

    @Test
    public void longPressedShortcutShowsItsToolsAndDropsOnAnEmptyCellForGood() {
        // Page 1, column 2, row 3 holds the shortcut labelled Help.
        ViewCell help = cell(1, 2, 3);
        assertEquals("Help", text(help));
        longPress(help);
        View tools = activity.findViewById(R.id.shortcut_options_layout);
        // The tools bar is in view at a translation of 0, and after the drop it moves up, off the
        // screen, to a negative translation.
        assertEquals(0f, tools.getTranslationY(), 0f);
        assertEquals(View.VISIBLE, tools.findViewById(R.id.shortcut_tool_info).getVisibility());
        assertEquals(View.VISIBLE, tools.findViewById(R.id.shortcut_tool_delete).getVisibility());
        // Help is the launcher's own app, so the uninstall tool is hidden.
        assertEquals("not for the launcher's own app", View.GONE,
                tools.findViewById(R.id.shortcut_tool_uninstall).getVisibility());
        // The path rests on the cell's own drop cell first, then on the target, as a finger
        // leaving its start would.
        dropOn(dropCell(1, 2), dropCell(2, 2));
        assertTrue(tools.getTranslationY() < 0);
        assertEquals("Help", text(cell(1, 2, 2)));
        assertNull(cell(1, 2, 3));

        // A full teardown and a new process: the shortcut is still in its new cell, so the move
        // was saved and not only laid out.
        controller.pause().stop().destroy();
        LauncherHost.endProcess();
        controller = LauncherHost.start();
        activity = controller.get();
        assertEquals("Help", text(cell(1, 2, 2)));
        assertNull(cell(1, 2, 3));
    }

    @Test
    public void appDraggedFromTheDrawerBecomesADesktopShortcut() {
        activity.findViewById(R.id.app_drawer).performClick();
        LauncherHost.settle();
        View calculator = find(activity.findViewById(R.id.recycler_view), "Calculator");
        longPress(calculator);
        // Long pressing an app in the drawer closes the drawer, so the desktop is under the
        // finger.
        assertNull("drawer closed", activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_apps));
        dropOn(dropCell(1, 2));
        // The drop cell at column 1, row 2 of the current page gives the shortcut page 1, column
        // 1, row 2.
        assertEquals("Calculator", text(cell(1, 1, 2)));
        // The dock shows again once the drag has ended.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dock).getVisibility());
    }

    @Test
    public void appDroppedOnAnAppMakesAFolderAndOnAFolderJoinsIt() {
        // Dropping the app at column 1 onto the app at column 0 of row 3 turns that target cell
        // into a folder holding both.
        drag(cell(1, 1, 3), dropCell(0, 3));
        ViewCell folder = cell(1, 0, 3);
        assertTrue(folder.isFolder());
        FolderShortcut saved = (FolderShortcut) ShortcutRepository.getInstance().findShortcutAt(1, 0, 3, 0);
        assertEquals(2, ShortcutRepository.getInstance().getFolderAppShortcuts(saved.getId(), 0).size());

        // A third app joins the folder, and its own cell is emptied.
        drag(cell(1, 2, 3), dropCell(0, 3));
        assertEquals(3, ShortcutRepository.getInstance().getFolderAppShortcuts(saved.getId(), 0).size());
        assertNull(cell(1, 2, 3));

        // An app saved before the folder was made joins it, then one more: each takes a slot of its own.
        ShortcutRepository repository = ShortcutRepository.getInstance();
        // The first call takes an app that is still on the desktop, and the second builds a new
        // one. Each slot number is y * 4 + x, so five different numbers mean that no two apps
        // share a position.
        repository.saveAppToFolder(activity.getResources(), saved, (AppShortcut) repository.findShortcutAt(1, 3, 3, 0));
        repository.saveAppToFolder(activity.getResources(), saved,
                new AppShortcut(0, 0, 0, "com.android.chrome", "com.android.chrome.MainActivity", 0));
        Set<Integer> slots = new HashSet<>();
        for (Shortcut app : repository.getFolderAppShortcuts(saved.getId(), 0)) {
            slots.add(app.getPositionY() * 4 + app.getPositionX());
        }
        assertEquals(5, slots.size());
    }

    @Test
    public void tappedFolderOpensIsRenamedGivesAnAppBackAndDissolves() {
        drag(cell(1, 1, 3), dropCell(0, 3));
        // Tapping the folder opens it in the desk container, and the id comes from the fragment's
        // arguments.
        cell(1, 0, 3).performClick();
        LauncherHost.settle();
        FolderFragment folder = (FolderFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_desk);
        int folderId = folder.getArguments().getInt("ARG_FOLDER_ID");
        assertNotNull(find(folder.getView(), "Themes"));
        assertNotNull(find(folder.getView(), "Preferences"));

        EditText title = folder.getView().findViewById(R.id.folder_title);
        assertTrue(title.requestFocus());
        // The title loses its spaces and is saved once focus leaves the field; the desktop cell
        // shows the new name.
        title.setText(" Tools ");
        title.clearFocus();
        LauncherHost.settle();
        assertEquals("Tools", ShortcutRepository.getInstance().getFolderById(folderId).getName());
        assertEquals("Tools", text(cell(1, 0, 3)));

        // Dragging Themes out leaves one app. The folder dissolves: Preferences takes the folder's
        // cell, and the folder record is gone.
        drag(find(folder.getView(), "Themes"), dropCell(2, 2));
        assertEquals("Themes", text(cell(1, 2, 2)));
        assertEquals("Preferences", text(cell(1, 0, 3)));
        assertNull(ShortcutRepository.getInstance().getFolderById(folderId));

        // Back leaves no folder open.
        LauncherHost.pressKey(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_desk)
                instanceof FolderFragment);
    }

    @Test
    public void folderOfSeventeenAppsOpensOnTwoPagesWithItsIndicator() {
        // These 15 apps and the 2 joined by the drag make 17. The assertions below show that a
        // page holds 16 (4 by 4), so App 15, the seventeenth, goes alone onto a second page.
        for (int i = 1; i <= 15; i++) {
            LauncherHost.installApp("com.example.app" + i, "App " + i);
        }
        // The launcher lists them from its next start.
        controller.pause().stop().destroy();
        controller = LauncherHost.start();
        activity = controller.get();
        drag(cell(1, 1, 3), dropCell(0, 3));
        FolderShortcut saved = (FolderShortcut) ShortcutRepository.getInstance().findShortcutAt(1, 0, 3, 0);
        for (int i = 1; i <= 15; i++) {
            ShortcutRepository.getInstance().saveAppToFolder(activity.getResources(), saved,
                    new AppShortcut(0, 0, 0, "com.example.app" + i, "com.example.app" + i + ".MainActivity", 0));
        }

        cell(1, 0, 3).performClick();
        LauncherHost.settle();
        FolderFragment folder = (FolderFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_desk);
        ViewPager pages = folder.getView().findViewById(R.id.viewpager);
        ViewGroup indicator = folder.getView().findViewById(R.id.viewpager_indicator);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(2, indicator.getChildCount());
        // The second dot of the indicator follows the current page.
        pages.setCurrentItem(1);
        LauncherHost.settle();
        assertTrue(indicator.getChildAt(1).isSelected());
        // Each page fragment is checked: App 15 is shown only on page index 1, and App 14 only on
        // page index 0.
        for (Fragment page : folder.getChildFragmentManager().getFragments()) {
            boolean second = page.getArguments().getInt("ARG_PAGE_INDEX") == 1;
            assertEquals(second, find(page.getView(), "App 15") != null);
            assertEquals(!second, find(page.getView(), "App 14") != null);
        }
    }

    @Test
    public void droppedOnTheToolsAShortcutGoesOrShowsItsInfoOrIsUninstalled() {
        ViewGroup dock = activity.findViewById(R.id.dock);
        View info = activity.findViewById(R.id.shortcut_tool_info);
        // The dock's first cell is Phone, and the info tool opens that app's system details.
        drag(dock.getChildAt(0), info);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.android.dialer", settings.getDataString());
        // Help, the launcher's own app, also starts an activity; only that a start happened is
        // checked.
        drag(cell(1, 2, 3), info);
        nextStarted();
        // Settings comes over the launcher and the user comes back.
        controller.pause().stop().restart().start().resume().postResume();
        LauncherHost.settle();
        assertEquals("Phone", text(dock.getChildAt(0)));

        View remove = activity.findViewById(R.id.shortcut_tool_delete);
        // A folder is made at column 2 of row 3 from two apps, and then the folder itself, the
        // cell at column 0 and the cell at the top left are all dropped on delete.
        drag(cell(1, 1, 3), dropCell(2, 3));
        FolderShortcut folder = (FolderShortcut) ShortcutRepository.getInstance().findShortcutAt(1, 2, 3, 0);
        drag(cell(1, 2, 3), remove);
        drag(cell(1, 0, 3), remove);
        drag(cell(1, 0, 0), remove);
        assertEquals("Memory cleaner left", 1, ShortcutRepository.getInstance().getShortcutsOnPage(1).size());
        // Deleting the folder also deletes the apps saved inside it.
        assertEquals(0, ShortcutRepository.getInstance().getFolderAppShortcuts(folder.getId(), 0).size());

        activity.findViewById(R.id.app_drawer).performClick();
        LauncherHost.settle();
        // Dragged from the drawer, an app can be uninstalled; the tool starts the platform's
        // delete intent for its package.
        drag(find(activity.findViewById(R.id.recycler_view), "Calculator"),
                activity.findViewById(R.id.shortcut_tool_uninstall));
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.android.calculator2", uninstall.getDataString());
    }

    @Test
    public void draggingTurnsPagesAtTheEdgeAndAddsALastPageWhileNeeded() {
        ViewPager pager = activity.findViewById(R.id.pager);
        ViewGroup indicator = activity.findViewById(R.id.viewpager_indicator_layout);
        // Resting on the right pane turns to the next page, and the drop then lands at column 1,
        // row 1 of page 2 (pager index 1).
        drag(cell(1, 2, 3), activity.findViewById(R.id.drag_layer_right_pane), dropCell(1, 1));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Help", text(cell(2, 1, 1)));
        // pages returns the saved page count, the adapter's count and the number of indicator
        // dots, which must all agree.
        assertEquals("2 pages", "2 2 2", pages(pager, indicator));

        pager.setCurrentItem(0);
        LauncherHost.settle();
        // Starting a drag adds an empty last page, ready as a target.
        longPress(cell(1, 0, 3));
        assertEquals("an empty last page", "3 3 3", pages(pager, indicator));
        dropOn(dropCell(1, 1));
        assertEquals("Themes", text(cell(1, 1, 1)));
        // A drop that does not use the empty last page removes it again.
        assertEquals("2 2 2", pages(pager, indicator));
    }

    private static String pages(ViewPager pager, ViewGroup indicator) {
        return DesktopPreferences.getNumPages() + " " + pager.getAdapter().getCount() + " " + indicator.getChildCount();
    }

    /** The item that shows label, searched depth first. */
    private static View find(View view, String label) {
        // Unlike AppDrawerTest.textView, this matches the whole cell by its label, so what is
        // returned is the draggable view.
        if (view instanceof ViewCell && label.equals(text(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View cell) {
        // A cell that is not there reads as null, so assertEquals can compare it.
        return cell == null ? null : ((TextView) cell.findViewById(R.id.txt_app_name)).getText().toString();
    }

    /** Home is pressed mid-drag: the drag ends while the launcher is paused, and the tilt sensor stays off. */
    @Test
    public void dragEndedWhilePausedLeavesTheTiltSensorOff() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // With an accelerometer present, a tilt listener could register, so its absence is a real
        // check.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        longPress(cell(1, 2, 3));
        // The launcher is paused before DRAG_ENDED arrives, as when the home key is pressed
        // mid-drag.
        controller.pause();
        activity.getWindow().getDecorView().getViewRootImpl()
                .dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED));
        LauncherHost.settle();
        assertFalse(shadowOf(sensors).hasListener(ScrollDispatcher.getInstance().getTiltSensorListener()));
    }

    /** A finger held on an empty spot of the desktop (third row, third column) and lifted. */
    private void longPressEmptySpot() {
        LauncherHost.settle();
        View pager = activity.findViewById(R.id.pager);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The point is in window coordinates, because the touch is injected into the window and
        // not sent to a single view.
        float x = at[0] + pager.getWidth() * 0.6f;
        float y = at[1] + pager.getHeight() * 0.5f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0);
            touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            ShadowUiAutomation.injectInputEvent(touch);
            // Idling for twice the long-press timeout after DOWN lets the long press fire before
            // UP.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        }
        LauncherHost.settle();
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    /** The view of desktop page n (1 is the first page). */
    private View page(int n) {
        // Pages are child fragments of the desktop fragment, told apart by their pageNumber
        // argument.
        Fragment desktop = activity.getSupportFragmentManager().findFragmentByTag("desktop_fragment_tag");
        for (Fragment f : desktop.getChildFragmentManager().getFragments()) {
            if (f instanceof DesktopPageFragment && f.getArguments().getInt("pageNumber") == n) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + n);
    }

    /** The cell at column x, row y of desktop page n, or null where nothing was ever placed. */
    private ViewCell cell(int n, int x, int y) {
        DesktopGridLayout grid = page(n).findViewById(R.id.image_grid_view);
        // Row-major number on the four-column grid; for example, column 2 of row 3 is 14.
        return grid.findCellByNumber(y * 4 + x);
    }

    /** The drop cell over column x, row y of the current desktop page. */
    private View dropCell(int x, int y) {
        // The center pane holds one drop cell per grid cell, in the same row-major order.
        return ((ViewGroup) activity.findViewById(R.id.drag_layer_center_pane)).getChildAt(y * 4 + x);
    }

    /**
     * The platform's part of a drag begins: a long press on source starts it and every view hears
     * DRAG_STARTED.
     */
    private void longPress(View source) {
        // performLongClick returns true only if a listener handled the press; here that means the
        // drag began.
        assertTrue("drag started", source.performLongClick());
        LauncherHost.settle();
        // Dispatched at the window's root, so every view gets DRAG_STARTED.
        activity.getWindow().getDecorView().getViewRootImpl()
                .dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED));
        LauncherHost.settle();
    }

    /**
     * The rest of it: the finger rests on each view of path in turn (the window's drag focus sends
     * DRAG_ENTERED and DRAG_EXITED), is lifted over the last one (DROP), and every view hears
     * DRAG_ENDED.
     */
    private void dropOn(View... path) {
        for (View over : path) {
            // A DRAG_LOCATION sent to the view itself stands for the finger resting there. Frames
            // are drawn after each step, so a page turn it starts can finish.
            over.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION));
            LauncherHost.settle();
            drawFrames();
        }
        // DROP goes only to the last view of the path, and DRAG_ENDED goes to the whole window.
        path[path.length - 1].dispatchDragEvent(event(DragEvent.ACTION_DROP));
        activity.getWindow().getDecorView().getViewRootImpl()
                .dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED));
        LauncherHost.settle();
    }

    /** The display draws the window: scrolls that were started move on to where they end. */
    private void drawFrames() {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing and then settling, twice, lets scroll steps that a draw advances or posts run
        // on.
        for (int i = 0; i < 2; i++) {
            root.draw(canvas);
            LauncherHost.settle();
        }
    }

    private void drag(View source, View... path) {
        longPress(source);
        dropOn(path);
    }

    private static DragEvent event(int action) {
        // Every event is at point (1, 1) and carries no local state, clip data or result, so each
        // one differs only by its action and the view it is sent to.
        return DragEvent.obtain(action, 1, 1, 0, 0, 0, null, null, null, null, null, false);
    }
}
