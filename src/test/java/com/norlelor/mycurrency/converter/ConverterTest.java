/*
 * Drives the converter screen through its real views. Each test starts with MainActivity launched
 * and its eight favorite rows shown, with the amount at 1 and USD as the base. Helpers press
 * numpad buttons, read row texts, query the provider for the base currency and ordered favorites,
 * and replay touch gestures. During a gesture the Choreographer is paused and frames are stepped
 * by idling the main looper, so drag and swipe animations advance in known steps.
 */
package com.norlelor.mycurrency.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norlelor.mycurrency.AppHost;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrencylite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    /**
     * The controller is kept so a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The amount field: its text is the formatted display, its tag the parsed value.
     */
    private EditText amount;

    @Before
    public void setUp() {
        AppHost.installProviders();
        controller = AppHost.launch(MainActivity.class);
        activity = controller.get();
        amount = activity.findViewById(R.id.listconvert_numberfield);
        // Each test starts only once all eight favorite rows are shown.
        AppHost.idleUntil(() -> rows().size() == 8);
    }

    private List<String> rows() {
        return AppHost.converterRows(activity);
    }

    /**
     * Clicks each button id in the given order, one after another, just as taps would.
     */
    private void press(int... buttons) {
        for (int button : buttons) {
            activity.findViewById(button).performClick();
        }
    }

    /**
     * Reads the base currency from the provider rather than the screen, so it shows what was
     * saved; moveToFirst assumes exactly one base row.
     */
    private String base() {
        try (Cursor c = activity.getContentResolver().query(CurrencyEntry.CONTENT_URI, new String[]{"code"},
                "is_base_currency = 1", null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void typedExpressionConvertsEveryRow() {
        // Focusing the amount field brings up the calculator view.
        amount.requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calc_view).getVisibility());
        press(R.id.numpad_btn_1, R.id.numpad_btn_2, R.id.numpad_btn_add, R.id.numpad_btn_3, R.id.numpad_btn_enter);
        // 12 + 3 is evaluated on the first enter and shown with two decimals: 15.00.
        assertEquals("15.00", amount.getText().toString());
        // The second enter commits the amount and closes the calculator.
        press(R.id.numpad_btn_enter);
        // With the amount 15, EUR at 0.92 gives 13.80 and JPY at 157 gives 2,355.00, with a
        // grouping separator.
        AppHost.idleUntil(() -> rows().contains("EUR 13.80"));
        assertEquals(View.GONE, activity.findViewById(R.id.calc_view).getVisibility());
        assertTrue(rows().toString(), rows().contains("JPY 2,355.00"));
    }

    @Test
    public void numpadRules() {
        amount.requestFocus();
        AppCompatImageView enter = activity.findViewById(R.id.numpad_btn_enter);
        TextView add = activity.findViewById(R.id.numpad_btn_add);
        // an operator cannot start an expression
        press(R.id.numpad_btn_add);
        // The enter key's tag stays "enter" because no operation was started.
        assertEquals("enter", enter.getTag());
        // chained operators evaluate the pending one first: 12 + 3 x 2 = 30
        press(R.id.numpad_btn_1, R.id.numpad_btn_2, R.id.numpad_btn_add);
        // Once an operator is pending, the enter key switches to equals mode and the operator is
        // highlighted.
        assertEquals("equals", enter.getTag());
        assertTrue(add.isSelected());
        press(R.id.numpad_btn_3, R.id.numpad_btn_multiply);
        // Pressing multiply evaluates 12 + 3 = 15, keeps it as the left operand and clears the
        // field for the next one.
        assertEquals("", amount.getText().toString());
        assertFalse(add.isSelected());
        assertTrue(activity.findViewById(R.id.numpad_btn_multiply).isSelected());
        press(R.id.numpad_btn_2, R.id.numpad_btn_enter);
        // 15 × 2 = 30, after which the key returns to enter mode.
        assertEquals("30.00", amount.getText().toString());
        assertEquals("enter", enter.getTag());
        // equals with an empty operand uses the operation's identity: 30 x = 30
        press(R.id.numpad_btn_multiply, R.id.numpad_btn_enter);
        assertEquals("30.00", amount.getText().toString());
        // deleting the typed operand brings the pending operator's highlight back
        press(R.id.numpad_btn_subtract, R.id.numpad_btn_4, R.id.numpad_btn_del);
        assertEquals("", amount.getText().toString());
        // Once the 4 is deleted the field is empty, so subtract shows as pending again.
        assertTrue(activity.findViewById(R.id.numpad_btn_subtract).isSelected());
        // all-clear drops the expression and the equals mode
        press(R.id.numpad_btn_allclear);
        assertEquals("enter", enter.getTag());
        assertFalse(activity.findViewById(R.id.numpad_btn_subtract).isSelected());
        // a result below zero keeps its sign: 3 - 5 = -2
        press(R.id.numpad_btn_3, R.id.numpad_btn_subtract, R.id.numpad_btn_5, R.id.numpad_btn_enter);
        assertEquals("-2.00", amount.getText().toString());
        press(R.id.numpad_btn_allclear);
        // a hardware key's down and up type it once
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
        press(R.id.numpad_btn_decimal, R.id.numpad_btn_5, R.id.numpad_btn_enter);
        // If the down and up events each typed a 7, the result would be 77.5 instead of 7.5.
        assertEquals(7.5, (Double) amount.getTag(), 0);
    }

    @Test
    public void precisionPreferenceShowsInTheDisplay() {
        // Precision 0 is written synchronously; pause and resume make the activity read it again.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("prefs_precision_key", "0").commit();
        controller.pause().resume();
        // At precision 0, the EUR value 0.92 is rounded to 1.
        AppHost.idleUntil(() -> rows().contains("EUR 1"));
        assertEquals("1", amount.getText().toString());
    }

    @Test
    public void baseCurrencyFromSpinnerAndFromARow() {
        AppCompatSpinner spinner = activity.findViewById(R.id.spinner_base_currency);
        // Finds the spinner position holding EUR; -1 stays if EUR is not listed.
        int eur = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("EUR".equals(((Currency) spinner.getItemAtPosition(i)).getCode())) {
                eur = i;
            }
        }
        spinner.setSelection(eur);
        // With EUR as base, one EUR is 1 / 0.92 ≈ 1.087 USD, shown as 1.09.
        AppHost.idleUntil(() -> rows().contains("USD 1.09"));
        // The base currency gets no row of its own in the list.
        assertFalse(rows().toString(), rows().toString().contains("EUR"));
        // The choice is also saved to the provider, which the converter reads back.
        AppHost.idleUntil(() -> "EUR".equals(base()));

        RecyclerView list = activity.findViewById(R.id.converter_list);
        View gbpRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView code = list.getChildAt(i).findViewById(R.id.converter_row_code);
            if (code != null && "GBP".contentEquals(code.getText())) {
                gbpRow = list.getChildAt(i);
            }
        }
        // A long press on a row makes that currency the base, in the list and in the spinner.
        gbpRow.performLongClick();
        AppHost.idleUntil(() -> "GBP".equals(base()));
        AppHost.idleUntil(() -> rows().contains("EUR 1.16"));
        assertEquals("GBP", ((Currency) spinner.getSelectedItem()).getCode());
    }

    /**
     * Returns the laid-out row showing the code, and fails the test if that row is not on screen.
     */
    private View row(String code) {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.converter_row_code);
            if (view != null && code.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(code + " not shown");
    }

    /**
     * A finger put on the row's centre, held for the given frames, moved by dx, dy and lifted;
     * frames come at a phone's 16 ms pace.
     */
    private void drag(View row, float dx, float dy, int holdFrames) {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        // With the Choreographer paused, frames run only when the main looper is idled, so
        // frames() below controls each animation step.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The row's bounds are in the list's coordinates, the same space the list's touch events
        // use.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Every event in the gesture shares this down time, so the list treats them as one
        // gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for enough frames before moving turns the touch into a long press, which starts
        // a drag; 0 frames gives a swipe instead.
        frames(holdFrames);
        // The move is spread over 20 steps, one frame apart, ending at the full dx, dy.
        for (int i = 1; i <= 20; i++) {
            frames(1);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 20, y + dy * i / 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        // Sixty frames, about 960 ms, let the settle or removal animation finish after the finger
        // lifts.
        frames(60);
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each 16 ms idle advances the clock by one frame's delay.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Lists favorites other than the base, sorted by saved display order and then by name, the
     * order the provider holds after a drag.
     */
    private List<String> favoritesInOrder() {
        List<String> codes = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(CurrencyEntry.CONTENT_URI, new String[]{"code"},
                "is_favorite = 1 AND is_base_currency = 0", null, "display_order, name")) {
            while (c.moveToNext()) {
                codes.add(c.getString(0));
            }
        }
        return codes;
    }

    @Test
    public void swipeRemovesAFavorite() {
        // A 300-pixel swipe to the left with no hold removes the row.
        drag(row("CAD"), -300, 0, 0);
        AppHost.idleUntil(() -> !favoritesInOrder().contains("CAD"));
        assertFalse(rows().toString(), rows().toString().contains("CAD"));
        AppCompatSpinner spinner = activity.findViewById(R.id.spinner_base_currency);
        // After the removal the spinner holds 8 entries, and USD stays the base.
        assertEquals(8, spinner.getCount());
        assertEquals("USD", ((Currency) spinner.getSelectedItem()).getCode());
    }

    @Test
    public void reorderByDragIsSavedWhenTurnedOff() {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // Menu item 2 turns reorder mode on; pull-to-refresh is disabled while it is on.
        Shadows.shadowOf(activity).clickMenuItem(2);
        ShadowLooper.idleMainLooper();
        assertFalse(refresh.isEnabled());
        View first = row("AUD");
        // a long press on the first row, then a drag two rows down, frame by frame
        drag(first, 0, first.getHeight() * 2.2f, 40);
        // On screen AUD now sits third, though nothing is saved yet.
        assertTrue(rows().toString(), rows().get(2).startsWith("AUD"));
        // Turning reorder mode off saves the new order and enables refresh again.
        Shadows.shadowOf(activity).clickMenuItem(2);
        assertTrue(refresh.isEnabled());
        AppHost.idleUntil(() -> "AUD".equals(favoritesInOrder().get(2)));
        // The row that was second moves up to first once AUD is moved down.
        assertEquals("BRL", favoritesInOrder().get(0));
    }
}
