package com.norlelor.mycurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrencylite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppHost.installProviders();
    }

    static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.converter_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView code = row.findViewById(R.id.converter_row_code);
            if (code != null) {
                rows.add(code.getText() + " " + ((TextView) row.findViewById(R.id.converter_row_rate)).getText());
            }
        }
        return rows;
    }

    @Test
    public void firstStartShowsTheDefaultFavoritesConvertedFromOne() {
        MainActivity activity = AppHost.launch(MainActivity.class).get();
        AppHost.idleUntil(() -> rows(activity).size() == 8);
        EditText amount = activity.findViewById(R.id.listconvert_numberfield);
        assertEquals(1.0, (Double) amount.getTag(), 0);
        List<String> rows = rows(activity);
        assertEquals(8, rows.size());
        assertTrue(rows.toString(), rows.contains("EUR 0.92"));
        assertTrue(rows.toString(), rows.contains("JPY 157.00"));
    }
}
