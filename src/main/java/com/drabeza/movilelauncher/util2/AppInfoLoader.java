/*
 * Static helpers that fetch the display label and icon for an app widget provider or a resolved
 * activity from the package manager. The widget helpers choose between two ways of loading by
 * platform level, and the resolve helpers load through the activity info.
 */
package com.drabeza.movilelauncher.util2;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class AppInfoLoader {

    public static String getWidgetLabel(Context context, AppWidgetProviderInfo appWidgetProviderInfo) {
        // From Lollipop onward the widget label is loaded through the package manager; older
        // platforms read the label field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return appWidgetProviderInfo.loadLabel(context.getPackageManager());
        } else {
            return appWidgetProviderInfo.label;
        }
    }

    public static String getResolveLabel(Context context, ResolveInfo resolveInfo) {
        PackageManager pm = context.getPackageManager();
        return resolveInfo.activityInfo.loadLabel(pm).toString();
    }

    public static Drawable getWidgetIcon(Context context, AppWidgetProviderInfo appWidgetProviderInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A density of 0 asks for the icon at the default density; before Lollipop the icon
            // resource id is looked up in the provider's own package, with no application info.
            return appWidgetProviderInfo.loadIcon(context, 0);
        } else {
            return context.getPackageManager().getDrawable( appWidgetProviderInfo.provider.getPackageName(),
                    appWidgetProviderInfo.icon, null);
        }
    }

    public static Drawable getResolveIcon(Context context, ResolveInfo resolveInfo) {
        PackageManager pm = context.getPackageManager();
        return resolveInfo.activityInfo.loadIcon(pm);
    }

}
