package com.norlelor.mycurrency.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part that Robolectric's widget shadow leaves out: a partial update is applied
 * to the widget's view already shown.
 */
@Implements(AppWidgetManager.class)
public class PartialWidgetUpdates extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // reapply changes only the views that the partial actions name, so the rest of the shown
        // widget keeps its earlier state.
        views.reapply(getViewFor(appWidgetId).getContext(), getViewFor(appWidgetId));
    }
}
