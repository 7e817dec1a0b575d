/*
 * Drives the converter screen under Robolectric. Each test launches MainActivity and reads the
 * converter list as "CODE rate" strings. Refreshes come from the menu, from the pull gesture and
 * with no network. Services the activity starts do not run on their own: each test takes the
 * started intent from AppHost and runs it to its finish broadcast before checking the list. Other
 * tests go from the menu into currency selection, and from a list row into the chart screen,
 * running the time-series service the chart requests.
 */
package com.norlelor.mycurrency.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.ServerBackedTest;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.chart.ChartsActivity;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.TimeSeriesService;
import com.norlelor.mycurrency.selection.CurrencySelectionActivity;
import com.norlelor.mycurrencylite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefreshListChartTest extends ServerBackedTest {

    /**
     * Kept so tests can drive lifecycle steps, such as the pause and resume that makes the
     * converter list reload.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = AppHost.launch(MainActivity.class);
        activity = controller.get();
        // No test reads the list until it has nine rows, since it is filled after launch rather
        // than during it.
        AppHost.idleUntil(() -> rows().size() == 9);
    }

    /**
     * Only attached children are read, so rows scrolled out of view are absent. A child with a
     * code view becomes text like "EUR 0.92", and one without becomes "footer " plus its label;
     * the footer is expected last.
     */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView code = list.getChildAt(i).findViewById(R.id.converter_row_code);
            TextView footer = list.getChildAt(i).findViewById(R.id.converter_footer_label);
            rows.add(code != null ? code.getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.converter_row_rate)).getText()
                    : "footer " + footer.getText());
        }
        return rows;
    }

    /** Runs the service the activity started, as Android would. */
    private void runStartedService() {
        Intent started = AppHost.startedService(ForegroundRatesSyncService.class);
        AppHost.runService(ForegroundRatesSyncService.class, started,
                "com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
    }

    @Test
    public void refreshFromMenuAndPullReloadsRates() {
        // Taken before the refresh so the later check can show that the footer text changed with
        // the update.
        String footer = rows().get(rows().size() - 1);
        // Menu item 3 only starts the rate service, which runStartedService then executes.
        Shadows.shadowOf(activity).clickMenuItem(3);
        runStartedService();
        // the stand-in's rates: EUR 0.919391, JPY 160.4988
        AppHost.idleUntil(() -> rows().contains("JPY 160.50"));
        assertTrue(rows().toString(), rows().contains("EUR 0.92"));
        assertFalse(footer.equals(rows().get(rows().size() - 1)));
        // the next update is scheduled after a success, as auto update is on by default
        assertNotNull(ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag("converter_fragment"), "updateTimer"));

        // SwipeRefreshLayout has no public way to fire its listener, so the private field is read
        // and onRefresh is called as a pull would; this start is only checked, not run.
        SwipeRefreshLayout pull = activity.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertNotNull(AppHost.startedService(ForegroundRatesSyncService.class));

        // With no active network the menu refresh must not start the service. Clearing the earlier
        // starts first keeps the pull's start from defeating the null check below.
        Shadows.shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Shadows.shadowOf(activity).clickMenuItem(3);
        ShadowLooper.idleMainLooper();
        assertNull(AppHost.startedService(ForegroundRatesSyncService.class));
        assertEquals(activity.getString(R.string.strg_err_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addCurrenciesFromTheList() {
        // Menu item 1 opens currency selection, and the intent is replayed into a
        // CurrencySelectionActivity built here.
        Shadows.shadowOf(activity).clickMenuItem(1);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CurrencySelectionActivity.class.getName(), next.getComponent().getClassName());
        CurrencySelectionActivity selection = Robolectric.buildActivity(CurrencySelectionActivity.class, next).setup().get();
        ListView list = selection.findViewById(R.id.currency_list_view);
        // 196 is the whole currency table, the same count DatabaseTest expects after the first
        // run.
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 196);

        SearchView search = (SearchView) ReflectionHelpers.getField(
                selection.getSupportFragmentManager().getFragments().get(0), "searchView");
        // Passing false filters without submitting, and "krona" matches two rows.
        search.setQuery("krona", false);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 2);
        search.setQuery("NOK", true);
        // Submitting leaves one attached child, which must be NOK before it is tapped.
        AppHost.idleUntil(() -> list.getChildCount() == 1);
        View nok = list.getChildAt(0);
        assertEquals("NOK", ((TextView) nok.findViewById(R.id.clist_tf_code)).getText().toString());
        list.performItemClick(nok, 0, list.getAdapter().getItemId(0));
        AppHost.idleUntil(() -> ((android.widget.CheckedTextView) list.getChildAt(0).findViewById(R.id.clist_checkbox)).isChecked());

        search.setQuery("USD", true);
        AppHost.idleUntil(() -> list.getChildCount() == 1
                && "USD".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.clist_tf_code)).getText()));
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // Tapping USD is refused with the need-currency toast instead of toggling it.
        assertEquals(activity.getString(R.string.strg_need_currency), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the main activity is what makes the converter list show the new
        // favorite NOK.
        controller.pause().resume();
        AppHost.idleUntil(() -> rows().toString().contains("NOK"));
    }

    /**
     * Taps each attached row whose code equals the argument, then replays the next started intent
     * into a ChartsActivity. The first currency must be USD, so the chart pair is USD against the
     * tapped code.
     */
    private ChartsActivity openChart(String code) {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.converter_row_code);
            if (view != null && code.contentEquals(view.getText())) {
                list.getChildAt(i).performClick();
            }
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("USD", next.getStringExtra("first_currency"));
        return Robolectric.buildActivity(ChartsActivity.class, next).setup().get();
    }

    @Test
    public void chartShowsTheSeriesOrTheServicesMessage() {
        ChartsActivity chart = openChart("EUR");
        Intent request = AppHost.startedService(TimeSeriesService.class);
        // The symbol joins the first currency and the tapped code, so USD and EUR give "USDEUR".
        assertEquals("USDEUR", request.getStringExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL"));
        AppHost.runService(TimeSeriesService.class, request,
                "com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA");
        ShadowLooper.idleMainLooper();
        List<?> points = ReflectionHelpers.getField(chart.findViewById(R.id.chart_view), "points");
        // The series has 30 points, as NetworkTest gets for the "1M" period, and the message view
        // stays hidden.
        assertEquals(30, points.size());
        assertEquals(View.GONE, chart.findViewById(R.id.chart_message).getVisibility());

        ChartsActivity unknown = openChart("BRL");
        // The BRL request's symbol is overwritten with USDXAU before it runs, so the reply is an
        // error and the chart must show the service's message.
        AppHost.runService(TimeSeriesService.class,
                AppHost.startedService(TimeSeriesService.class)
                        .putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL", "USDXAU"),
                "com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA");
        ShadowLooper.idleMainLooper();
        TextView message = unknown.findViewById(R.id.chart_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The message gives the pair as base/quote plus the period, so USDXAU and 1M give
        // "USD/XAU, 1M".
        assertEquals("No data available for USD/XAU, 1M.", message.getText().toString());
    }
}
