package com.drabeza.movilelauncher.host;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.drabeza.movilelauncher.views.WidgetHostView;

/**
 * The launcher's widget host. Its views are WidgetHostViews, so a widget on the desktop passes
 * long presses and touches to the cell that holds it.
 */
public class AppWidgetHostWrapper extends AppWidgetHost {

    public AppWidgetHostWrapper(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new WidgetHostView(context);
    }
}
