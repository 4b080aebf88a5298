/*
 * Builds one entry for the widget picker from one of three sources: an installed widget provider,
 * a resolved activity treated as an action shortcut, or a ShortcutWidget of this app. Each
 * constructor fills label, icon, preview, minimum size and the two flags. getCellSpanX and
 * getCellSpanY turn the minimum size into a grid span, capped by the num_columns and num_rows
 * resources.
 */
package com.drabeza.movilelauncher.models;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppInfoLoader;
import com.drabeza.movilelauncher.views.widgets.ShortcutWidget;
import com.themeboxapp.launcher.R;

import java.text.Collator;
import java.util.Comparator;

/**
 * Agrupa informações sobre um Widget.
 */
public class WidgetInfo {
    private static final String TAG = WidgetInfo.class.getSimpleName();

    private ComponentName mComponentName;
    private String mPackageName;
    /**
     * Set only by the ShortcutWidget constructor. The other two constructors leave it at 0.
     */
    private int mWidgetType;
    private String mWidgetLabel;
    private int mPreviewImage;
    private Drawable mIconDrawable;
    private int mMinWidth;
    private int mMinHeight;

    /**
     * At most one of these flags is true. Provider entries have neither, resolved activities have
     * the first, and ShortcutWidget entries have the second.
     */
    private boolean isActionWidgetShortcut;
    private boolean isCustomWidgetShortcut;

    public static final Comparator<WidgetInfo> COMPARATOR = new Comparator<WidgetInfo>() {
        @Override
        public int compare(WidgetInfo o1, WidgetInfo o2) {
            return Collator.getInstance().compare(o1.getWidgetLabel(), o2.getWidgetLabel());
        }
    };

    public WidgetInfo(Context context, AppWidgetProviderInfo providerInfo) {
        mPackageName = providerInfo.provider.getPackageName();
        mWidgetLabel = AppInfoLoader.getWidgetLabel(context, providerInfo);
        mComponentName = providerInfo.provider;
        // A zero or negative size from the provider becomes 1, so the span math never starts below
        // 1.
        mMinWidth = providerInfo.minWidth > 0 ? providerInfo.minWidth : 1;
        mMinHeight = providerInfo.minHeight > 0 ? providerInfo.minHeight : 1;
        mPreviewImage = providerInfo.previewImage;
        mIconDrawable = AppInfoLoader.getWidgetIcon(context, providerInfo);

        isActionWidgetShortcut = false;
        isCustomWidgetShortcut = false;
    }

    public WidgetInfo(Context context, ResolveInfo resolveInfo) {
        mPackageName = resolveInfo.activityInfo.packageName;
        mWidgetLabel = AppInfoLoader.getResolveLabel(context, resolveInfo);
        mComponentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        mMinWidth = 1;
        mMinHeight = 1;
        // The activity's icon resource id serves as the preview image.
        mPreviewImage = resolveInfo.activityInfo.icon;
        mIconDrawable = AppInfoLoader.getResolveIcon(context, resolveInfo);

        isActionWidgetShortcut = true;
        isCustomWidgetShortcut = false;
    }

    public WidgetInfo(Context context, ShortcutWidget shortcutWidget) {
        mPackageName = context.getPackageName();
        mWidgetType = shortcutWidget.getWidgetType();
        mWidgetLabel = context.getString(shortcutWidget.getLabelResId());
        // For these entries getComponentName returns null.
        mComponentName = null;
        // These sizes come from dimension resources in pixels, and the span methods scale them
        // down the same way as provider sizes.
        mMinWidth = context.getResources().getDimensionPixelSize(shortcutWidget.getMinWidthResId());
        mMinHeight = context.getResources().getDimensionPixelSize(shortcutWidget.getMinHeightResId());
        mPreviewImage = shortcutWidget.getPreviewImage();
        mIconDrawable = context.getApplicationInfo().loadIcon(context.getPackageManager());

        isCustomWidgetShortcut = true;
        isActionWidgetShortcut = false;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getWidgetType() {
        return mWidgetType;
    }

    public String getWidgetLabel() {
        return mWidgetLabel;
    }

    public int getPreviewImage() {
        return mPreviewImage;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public int getMinWidth() {
        return mMinWidth;
    }

    public int getMinHeight() {
        return mMinHeight;
    }

    public boolean isActionWidgetShortcut() {
        return isActionWidgetShortcut;
    }

    public boolean isCustomWidgetShortcut() {
        return isCustomWidgetShortcut;
    }

    public int getCellSpanX(final Resources resources) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        int numColumns = resources.getInteger(R.integer.num_columns);
        // Uses densityDpi, or density times 160 when densityDpi is below 1. Integer division by
        // 160 then gives a whole scale factor, so 480 dpi gives 3 and 240 dpi truncates 1.5 to 1.
        int dpi = dm.densityDpi < 1
                ? (int) ((dm.density < 1 ? 1 : dm.density) * DisplayMetrics.DENSITY_DEFAULT)
                : dm.densityDpi;
        dpi = dpi / DisplayMetrics.DENSITY_DEFAULT;

        // The divisor is at least 1 and both sides are ints, so the fraction is dropped before the
        // float conversion.
        float minWidthDp = mMinWidth / (dpi < 1 ? 1 : dpi);
        Log2.logDebug(TAG, mPackageName + " minWidthDp:" + minWidthDp);
        // Adds 30, divides by 70 and rounds to the nearest cell. For example, 750 px at 480 dpi is
        // 250, and 280 / 70 gives 4 cells. A width of 1 gives 31 / 70, which rounds to 0 and is
        // then clamped to 1.
        float spanX = minWidthDp + 30;
        int cellSpanX = Math.round((spanX / 70f));
        if (cellSpanX < 1) {
            cellSpanX = 1;
        }
        // The result never exceeds num_columns, so a very wide widget spans the full row.
        return cellSpanX > numColumns ? numColumns : cellSpanX;
    }

    public int getCellSpanY(final Resources resources) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        int numRows = resources.getInteger(R.integer.num_rows);
        // Applies the same density and span rule as getCellSpanX to the minimum height, capped by
        // num_rows. For example, 110 px at 160 dpi gives 140 / 70 = 2 rows.
        int dpi = dm.densityDpi < 1
                ? (int) ((dm.density < 1 ? 1 : dm.density) * DisplayMetrics.DENSITY_DEFAULT)
                : dm.densityDpi;
        dpi = dpi / DisplayMetrics.DENSITY_DEFAULT;

        float minHeightDp = mMinHeight / (dpi < 1 ? 1 : dpi);
        Log2.logDebug(TAG, mPackageName + " minHeightDp:" + minHeightDp);

        float spanY = minHeightDp + 30;
        int cellSpanY = Math.round((spanY / 70f));
        if (cellSpanY < 1) {
            cellSpanY = 1;
        }
        return cellSpanY > numRows ? numRows : cellSpanY;
    }
}
