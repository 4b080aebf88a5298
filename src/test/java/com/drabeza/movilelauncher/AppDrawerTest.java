/*
 * Drives the real launcher activity under Robolectric to check the app drawer by reading its list
 * back as text. Each test starts the launcher with the installed apps, waits for the dock to show
 * them, and then opens the drawer through the dock's button. The static helpers here (start and
 * wait, open the drawer, type a search, find a text or its cell) are shared with AppLaunchTest.
 * Views are read only after LauncherHost.settle, because the drawer's rows and icons appear only
 * once pending work has run.
 */
package com.drabeza.movilelauncher;

import static com.drabeza.movilelauncher.LauncherHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.views.FastScrollRecyclerView;
import com.drabeza.movilelauncher.views.ViewCell;
import com.themeboxapp.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The app drawer, opened from the dock's drawer button: its letter groups, search, fast-scroll bar
 * and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {

    private LauncherActivity activity;

    @Before
    public void openDrawer() {
        // startLauncher returns only after the dock shows its apps (or after its wait runs out),
        // so the drawer button is clicked on a loaded launcher.
        activity = startLauncher();
        openDrawer(activity);
    }

    /** Starts the launcher on a device with the six apps, and waits until its dock shows them. */
    static LauncherActivity startLauncher() {
        // The apps are installed before the activity starts, so the first load of the launcher
        // already finds them.
        LauncherHost.installApps();
        final LauncherActivity activity = LauncherHost.start().get();
        // The dock may not be in the tree yet, so a null dock counts as not ready and the loop
        // settles again.
        settleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View dock = activity.findViewById(R.id.dock);
                return dock != null && texts(dock).startsWith("Phone");
            }
        });
        return activity;
    }

    /**
     * Settles again while the background work that posts nothing for a while (database, theme)
     * goes on, until the condition holds, for at most 30 s.
     */
    static void settleUntil(Callable<Boolean> condition) {
        try {
            // The condition is checked before each settle, so a condition that already holds costs
            // no settle. When 30 s pass, the loop ends without failing; only a caller that asserts
            // afterwards, as AppLaunchTest does, reports the timeout.
            long end = System.currentTimeMillis() + 30000;
            while (!condition.call() && System.currentTimeMillis() < end) {
                LauncherHost.settle();
            }
        } catch (Exception e) {
            // Callable.call may throw any checked exception, and wrapping it in an AssertionError
            // fails the test without every caller declaring throws.
            throw new AssertionError(e);
        }
    }

    static void openDrawer(LauncherActivity activity) {
        // The drawer is not in the tree until the settle after the click.
        activity.findViewById(R.id.app_drawer).performClick();
        LauncherHost.settle();
    }

    /** The shown view that holds the text. */
    static TextView textView(View root, String text) {
        // Depth first, so the first match in child order wins. contentEquals compares the
        // characters of any CharSequence, including styled text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // The loop condition rejects a view that is not a group, so a leaf that does not match
        // returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The app cell that shows the label. */
    static ViewCell cellOf(View root, String label) {
        // Walks up from the label to the nearest ViewCell ancestor. A label that is not shown
        // gives null from textView, and the walk then throws, which fails the test.
        View cell = textView(root, label);
        while (!(cell instanceof ViewCell)) {
            cell = (View) cell.getParent();
        }
        return (ViewCell) cell;
    }

    static void search(LauncherActivity activity, String query) {
        // Focus is taken first, as typing would, and then the whole text is replaced at once. The
        // filtered list is read only after the settle.
        EditText field = activity.findViewById(R.id.edt_search_app);
        field.requestFocus();
        field.setText(query);
        LauncherHost.settle();
    }

    @Test
    public void opensFromDockWithLetterGroupsThemeIconsAndNoRecentApps() {
        // texts joins the shown labels in order: the recent-apps header, then each letter followed
        // by its apps. Only the rows that fit on the screen are shown, which is why the first
        // check stops at G.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("No recent apps yet B Browser C Calculator Camera G Google", texts(list));
        // The theme has a calculator icon (shown whole); Google has none, so its own icon is inset.
        ImageView calculator = cellOf(list, "Calculator").findViewById(R.id.img_app_icon);
        // The theme icon is drawn as a bitmap at full scale, and an app's own adaptive icon is
        // scaled to 0.8.
        ImageView google = cellOf(list, "Google").findViewById(R.id.img_app_icon);
        assertTrue(calculator.getDrawable() instanceof BitmapDrawable);
        assertEquals(1f, calculator.getScaleX(), 0f);
        assertTrue(google.getDrawable() instanceof AdaptiveIconDrawable);
        assertEquals(0.8f, google.getScaleX(), 0f);

        // Scrolls to the last item to bring the later letters on screen. endsWith is used because
        // how many earlier rows stay visible depends on the screen height.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        LauncherHost.settle();
        assertTrue(texts(list), texts(list).endsWith("M Memory cleaner Messages P Phone Preferences T Themes"));
    }

    @Test
    public void searchFiltersAsTypedClearingShowsAllAndNoMatchShowsNone() {
        View list = activity.findViewById(R.id.recycler_view);
        // With "ca", only Calculator and Camera remain, under their letter C, and the recent-apps
        // header is gone.
        search(activity, "ca");
        assertEquals("C Calculator Camera", texts(list));
        search(activity, "");
        // Clearing the search brings back the full list and its header, as on first opening.
        assertEquals("No recent apps yet B Browser C Calculator Camera G Google", texts(list));
        assertEquals("thumb back at the top", 0f, activity.findViewById(R.id.scroll).getTranslationY(), 0f);
        search(activity, "xyz");
        // With no match, the list shows nothing at all, not even a letter header.
        assertEquals("", texts(list));
    }

    @Test
    public void fastScrollBarScrollsToTouchedLetter() {
        // The device draws the drawer before the finger can touch it.
        View decor = activity.getWindow().getDecorView();
        // The bar and its thumb must have been laid out for the heights read below.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        FastScrollRecyclerView list = activity.findViewById(R.id.recycler_view);
        View bar = activity.findViewById(R.id.scroll_bar);
        String[] sections = list.getSections();
        // The bar's travel, its height less the thumb's, is split evenly among the sections, with
        // integer division. The touch goes to the middle of the M band. For example, a 1100 px
        // bar, a 100 px thumb and 10 sections give a step of 100; with M at index 5, y is 550.
        int step = (bar.getHeight() - activity.findViewById(R.id.scroll).getHeight()) / sections.length;
        float y = Arrays.asList(sections).indexOf("M") * step + step / 2f;

        long now = SystemClock.uptimeMillis();
        // DOWN then MOVE at the same point, as a finger that lands and stays. x is 4 px in the
        // bar's own coordinates.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 4, y, 0));
        LauncherHost.settle();
        String shown = texts(list);
        // The list has jumped so that M's group is shown, and the earlier letters such as Browser
        // are scrolled away.
        assertTrue(shown, shown.contains("M Memory cleaner Messages") && !shown.contains("Browser"));
        // The touched letter is marked until the finger lifts.
        int marked = activity.getResources().getColor(R.color.thumb_color);
        assertEquals(marked, ((ColorDrawable) textView(list, "M").getBackground()).getColor());
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 4, y, 0));
        LauncherHost.settle();
        // Once the finger lifts, the header's background is no longer the thumb color.
        assertTrue(marked != ((ColorDrawable) textView(list, "M").getBackground()).getColor());
    }

    @Test
    public void backClosesDrawerAndStaysHomeEvenWhileSearching() {
        search(activity, "ca");
        // The first back closes the drawer even while the search field is in use, so its content
        // leaves the tree.
        LauncherHost.pressKey(activity, KeyEvent.KEYCODE_BACK);
        assertNull(activity.findViewById(R.id.app_list_content));
        // A second back, now on the desktop, keeps the pager and dock shown, and the activity does
        // not finish.
        LauncherHost.pressKey(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.findViewById(R.id.pager).isShown());
        assertTrue(activity.findViewById(R.id.dock).isShown());
        assertFalse(activity.isFinishing());
    }
}
