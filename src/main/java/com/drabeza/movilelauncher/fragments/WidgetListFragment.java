/*
 * Lists every widget the device offers in a RecyclerView, grouped under the app that provides it.
 * loadWidgets gathers AppWidget providers from each user profile (or the single installed list
 * before Lollipop), activities that answer ACTION_CREATE_SHORTCUT, and one built-in search
 * shortcut, each wrapped in a WidgetInfo. onCreateView folds these into one AppWidget header per
 * package and a WidgetInfo list per package, sorts both with their comparators and hands them to
 * AppWidgetAdapter. All of this runs on the main thread each time the view is created.
 */
package com.drabeza.movilelauncher.fragments;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabeza.movilelauncher.adapters.AppWidgetAdapter;
import com.drabeza.movilelauncher.models.AppWidget;
import com.drabeza.movilelauncher.models.WidgetInfo;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.views.widgets.ShortcutWidget;
import com.drabeza.movilelauncher.views.widgets.ShortcutWidgetFactory;
import com.themeboxapp.launcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetListFragment extends BaseBackgroundFragment {

    private static final String TAG = WidgetListFragment.class.getSimpleName();

    /**
     * Fetched in onCreate, before onCreateView needs it in loadWidgets.
     */
    private AppWidgetManager appWidgetManager;

    private RecyclerView recyclerView;
    private View backgroundView;

    public static WidgetListFragment newInstance() {
        return new WidgetListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetManager = AppWidgetManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_widget_list, container, false);
        final View content = view.findViewById(R.id.content);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        backgroundView = view.findViewById(R.id.background_view);

        // Only the bottom padding changes. It is set to the navigation bar height so the end of
        // the list clears the bar.
        content.setPadding(
                content.getPaddingLeft(),
                content.getPaddingTop(),
                content.getPaddingRight(),
                AppUtils.getNavigationBarHeight(getActivity(), getActivity().getWindowManager()));

        final Context context = getContext();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        final List<WidgetInfo> widgets = loadWidgets();

        // Both maps are keyed by package name: packages holds one header per app, and
        // groupedWidgets holds the widgets under it.
        final Map<String, AppWidget> packages = new HashMap<>();
        final Map<String, List<WidgetInfo>> groupedWidgets = new HashMap<>();
        for (final WidgetInfo info : widgets) {
            final String packageName = info.getPackageName();
            // The first widget seen for a package supplies the header's icon, and the label is
            // looked up once per package.
            if (!packages.containsKey(packageName)) {
                final AppWidget appWidget = new AppWidget()
                        .setPackageName(info.getPackageName())
                        .setName(loadAppLabel(context.getPackageManager(), info.getPackageName()))
                        .setIcon(info.getIconDrawable());
                packages.put(packageName, appWidget);
            }

            List<WidgetInfo> groupList = groupedWidgets.get(packageName);
            if (groupList == null) {
                groupList = new ArrayList<>();
                groupedWidgets.put(packageName, groupList);
            }
            groupList.add(info);
        }

        // HashMap order is arbitrary, so the headers are sorted before they are shown.
        final ArrayList<AppWidget> appWidgets = new ArrayList<>(packages.values());
        Collections.sort(appWidgets, AppWidget.COMPARATOR);

        for (final List<WidgetInfo> group : groupedWidgets.values()) {
            // A group with a single item has nothing to order.
            if (group.size() > 1) {
                Collections.sort(group, WidgetInfo.COMPARATOR);
            }
        }

        final AppWidgetAdapter adapter = new AppWidgetAdapter(appWidgets, groupedWidgets);
        recyclerView.setAdapter(adapter);

        Analytics.logEvent("Open widget list");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreen("Widget List Screen");
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView release its item views along with the
        // destroyed view.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    protected View getBackgroundView() {
        return backgroundView;
    }

    private List<WidgetInfo> loadWidgets() {
        final Context context = getContext();

        final List<WidgetInfo> result = new ArrayList<>();
        final List<AppWidgetProviderInfo> widgets = new ArrayList<>();

        // From Lollipop on, each user profile is queried so that widgets from every profile
        // appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            final List<UserHandle> userHandles = userManager.getUserProfiles();
            for (final UserHandle userHandle : userHandles) {
                widgets.addAll(appWidgetManager.getInstalledProvidersForProfile(userHandle));
            }
        } else {
            widgets.addAll(appWidgetManager.getInstalledProviders());
        }

        for (final AppWidgetProviderInfo widget : widgets) {
            result.add(new WidgetInfo(context, widget));
        }

        final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        final PackageManager packageManager = context.getPackageManager();
        // Activities that can create shortcuts become WidgetInfo entries alongside the providers.
        final List<ResolveInfo> shortcutWidgets = packageManager.queryIntentActivities(intent, 0);
        for (final ResolveInfo widget : shortcutWidgets) {
            result.add(new WidgetInfo(context, widget));
        }

        // The built-in search shortcut is always appended last. Grouping and sorting later decide
        // where it shows.
        result.add(createShortcutInfo());

        return result;
    }

    private String loadAppLabel(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is logged and given an empty label instead of
            // stopping the list.
            Log2.logError(TAG, "Application name not found.", e);
        }
        return "";
    }

    private WidgetInfo createShortcutInfo() {
        // Built from ShortcutWidgetFactory's search type and wrapped in a WidgetInfo like any
        // other entry.
        ShortcutWidget shortcutWidget = ShortcutWidgetFactory.create(ShortcutWidgetFactory.TYPE_SEARCH);
        return new WidgetInfo(getContext(), shortcutWidget);
    }
}
