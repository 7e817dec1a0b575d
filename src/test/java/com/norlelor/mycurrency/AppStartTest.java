/*
 * Checks a fresh first start under Robolectric. After the providers are installed, MainActivity
 * launches and the looper is idled until the converter lists eight rows. The test then reads the
 * amount field and two of the converted rows.
 */
package com.norlelor.mycurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;


import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrencylite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppHost.installProviders();
    }

    @Test
    public void firstStartShowsTheDefaultFavoritesConvertedFromOne() {
        MainActivity activity = AppHost.launch(MainActivity.class).get();
        // The rows are filled in after the launch returns, so reading them before the count
        // reaches eight could see a partial list.
        AppHost.idleUntil(() -> AppHost.converterRows(activity).size() == 8);
        EditText amount = activity.findViewById(R.id.listconvert_numberfield);
        // The field's tag holds the amount as a Double, apart from its displayed text; a first
        // start converts from 1.
        assertEquals(1.0, (Double) amount.getTag(), 0);
        List<String> rows = AppHost.converterRows(activity);
        assertEquals(8, rows.size());
        // The failure message is the whole row list, so a missing row shows what was listed
        // instead.
        assertTrue(rows.toString(), rows.contains("EUR 0.92"));
        assertTrue(rows.toString(), rows.contains("JPY 157.00"));
    }
}
