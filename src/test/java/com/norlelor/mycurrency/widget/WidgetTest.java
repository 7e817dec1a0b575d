/*
 * Robolectric tests that drive the home-screen currency widget as a person would, then check what
 * it stores and what it shows. Before each test, setUp registers a new widget for WidgetProvider.
 * Each test then begins with configure, which picks EUR as the base in WidgetConfigActivity and
 * ticks favorites. Results are read from two places: the default shared preferences, whose widget
 * keys end in the widget id, and the view the widget shadow holds for that id. The tests also
 * cover the rows from CurrencyWidgetService, the numpad in WidgetInputActivity, the refresh
 * through WorkManager, the progress broadcasts and deletion.
 */
package com.norlelor.mycurrency.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.ServerBackedTest;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrencylite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Registering PartialWidgetUpdates makes the app's partiallyUpdateAppWidget calls change the view
 * that getViewFor returns, so the progress, button and amount checks see those updates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartialWidgetUpdates.class)
public class WidgetTest extends ServerBackedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The widget code keeps its per-widget settings here, under keys such as
     * "mcwidget_base_currency_" followed by the widget id.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void setUp() {
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        // Registers a new widget with widget_layout for WidgetProvider and returns its id, so
        // every test works on a widget of its own.
        id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    private Intent forWidget(Class<?> activity) {
        // The widget id travels as EXTRA_APPWIDGET_ID, so each activity opened with this intent
        // works on this test's widget.
        return new Intent(context, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /** Base EUR and the first favorites of the list, as a person configures it. */
    private void configure(int favorites) {
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                forWidget(WidgetConfigActivity.class)).setup().get();
        AppCompatSpinner base = config.findViewById(R.id.widget_config_homecurrency_spinner);
        // Selects the spinner item whose code is EUR; if there is no such item, the spinner keeps
        // its current selection.
        for (int i = 0; i < base.getCount(); i++) {
            if ("EUR".equals(((Currency) base.getItemAtPosition(i)).getCode())) {
                base.setSelection(i);
            }
        }
        // Runs the main-looper tasks that the selection queued before the list is read.
        ShadowLooper.idleMainLooper();
        ListView list = config.findViewById(R.id.widget_config_list);
        for (int i = 0; i < favorites; i++) {
            // Ticks the first rows in order; getChildAt(i) only finds rows that the list has
            // already laid out.
            list.performItemClick(list.getChildAt(i), i, i);
        }
        config.findViewById(R.id.widget_config_done_btn).performClick();
        // Done must save and finish with RESULT_OK; otherwise the widget would not count as
        // configured.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config).getResultCode());
    }

    private String text(int view) {
        // Reads from the view the shadow currently holds, so partial updates applied by
        // PartialWidgetUpdates are visible.
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    @Test
    public void configuredWidgetShowsItsBaseAndRows() {
        configure(7);
        // Seven ticks but a limit of six: the seventh is refused with the max-favorites toast, and
        // six codes stay in the comma-separated list.
        assertEquals(context.getString(R.string.strg_max_favorites, 6), ShadowToast.getTextOfLatestToast());
        assertEquals("EUR", prefs.getString("mcwidget_base_currency_" + id, null));
        assertEquals(6, prefs.getString("mcwidget_favorites_" + id, "").split(",").length);
        assertEquals("EUR", text(R.id.widget_hc_code));
        // With no amount entered yet, the widget shows 1 with two decimals.
        assertEquals("1.00", text(R.id.widget_amount));

        Intent list = new Intent(context, CurrencyWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("input_value", 2f);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(CurrencyWidgetService.class)
                .onGetViewFactory(list);
        // onCreate and then onDataSetChanged must run before getCount and getViewAt, or the
        // factory has no rows loaded.
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(6, rows.getCount());
        // Inflates the row's RemoteViews into a real view, with a FrameLayout as parent, so its
        // text views can be read.
        View first = rows.getViewAt(0).apply(context, new FrameLayout(context));
        String code = ((TextView) first.findViewById(R.id.widget_line_code)).getText().toString();
        // Traced: 2 / 0.92 ≈ 2.1739, and × 1.51 ≈ 3.2826, which rounds to "3.28" at two decimals.
        assertEquals("AUD", code);
        // 2 EUR in AUD: 2 / 0.92 * 1.51
        assertEquals("3.28", ((TextView) first.findViewById(R.id.widget_line_rate)).getText().toString());
    }

    @Test
    public void configurationRebuildsOnResumeAndCopesWithAMissingBaseOrNoRows() {
        configure(2);
        ActivityController<WidgetConfigActivity> again = Robolectric.buildActivity(WidgetConfigActivity.class,
                forWidget(WidgetConfigActivity.class)).setup();
        ListView list = again.get().findViewById(R.id.widget_config_list);
        int rows = list.getCount();
        again.pause().resume();
        // The same count after pause and resume shows that resuming rebuilds the list without
        // adding rows twice.
        assertEquals(rows, list.getCount());
        again.get().findViewById(R.id.widget_config_done_btn).performClick();
        // Pressing Done without touching anything keeps the two favorites that were already
        // stored.
        assertEquals(2, prefs.getString("mcwidget_favorites_" + id, "").split(",").length);

        // a stored base that is no longer a favorite gives way to the first row
        prefs.edit().putString("mcwidget_base_currency_" + id, "ZAR").commit();
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                forWidget(WidgetConfigActivity.class)).setup().get();
        AppCompatSpinner base = config.findViewById(R.id.widget_config_homecurrency_spinner);
        config.findViewById(R.id.widget_config_done_btn).performClick();
        // ZAR is not among the two favorites, so the base saved on Done is the spinner's first
        // item.
        assertEquals(((Currency) base.getItemAtPosition(0)).getCode(), prefs.getString("mcwidget_base_currency_" + id, null));

        // no base and no favorites: the screen says so instead of crashing
        ContentValues none = new ContentValues();
        none.put("is_base_currency", 0);
        none.put("is_favorite", 0);
        // With null selection, the update clears both flags on every currency row through the
        // content provider.
        context.getContentResolver().update(CurrencyEntry.CONTENT_URI, none, null, null);
        Robolectric.buildActivity(WidgetConfigActivity.class, forWidget(WidgetConfigActivity.class)).setup();
        // The activity reports error_database instead of building an empty screen.
        assertEquals(context.getString(R.string.error_database), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numpadSetsTheAmountAndRefreshAndDeleteWork() throws Exception {
        configure(2);
        WidgetInputActivity input = Robolectric.buildActivity(WidgetInputActivity.class,
                forWidget(WidgetInputActivity.class)).setup().get();
        EditText amount = input.findViewById(R.id.widget_input_amount);
        amount.requestFocus();
        input.findViewById(R.id.numpad_btn_2).performClick();
        input.findViewById(R.id.numpad_btn_0).performClick();
        // Tapping 2, then 0, then enter gives 20; enter stores it and closes the input screen.
        input.findViewById(R.id.numpad_btn_enter).performClick();
        assertTrue(input.isFinishing());
        assertEquals(20f, prefs.getFloat("mcwidget_amount_" + id, 0), 0);
        // Widget amounts are shown with two decimals: 20 becomes "20.00".
        assertEquals("20.00", text(R.id.widget_amount));

        // Clicking the update button sends its intent; idling the looper delivers it.
        widgets.getViewFor(id).findViewById(R.id.widget_update_button).performClick();
        ShadowLooper.idleMainLooper();
        // Waits until the unique job has run to SUCCEEDED; lookup failures become an
        // AssertionError so they fail the test.
        AppHost.idleUntil(() -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance()
                        .getWorkInfosForUniqueWork("rates_app_widget_foreground_update_job").get();
                return !work.isEmpty() && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // After the job finishes, the progress bar must be hidden again and the button shown
        // again.
        AppHost.idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.widget_progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_update_button).getVisibility());

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("mcwidget_base_currency_" + id));
        assertFalse(prefs.contains("mcwidget_amount_" + id));
    }

    @Test
    public void progressShowsUntilTheUpdateFinishes() {
        configure(1);
        // Each broadcast is handled only when the main looper idles, so the view checks come after
        // the idle step.
        context.sendBroadcast(new Intent("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE")
                .setClass(context, WidgetProvider.class));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_progress_bar).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_update_button).getVisibility());
        context.sendBroadcast(new Intent("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE")
                .setClass(context, WidgetProvider.class));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_update_button).getVisibility());
    }
}
