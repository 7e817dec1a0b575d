/*
 * Runs the app end to end inside one Robolectric test. It waits for the converter list to lay out
 * rows and takes the sync service intent the app asked to start. If there is one, it runs that
 * service by hand and waits until the list footer changes. It then prints the base currency, the
 * amount and each row, and draws the window's decor view into a bitmap. NATIVE graphics mode makes
 * that drawing produce real pixels.
 */
package com.norlelor.mycurrency;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.mycurrencylite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (see README): the stand-in servers run, the host launches the manifest's launcher
 * activity, idles the app to the converter (running the rates sync the app starts), prints what
 * the screen shows and writes target/converter.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The footer is the list's last child. If that child has no footer label, an empty string
     * comes back, so the comparison below still works before the footer is bound.
     */
    private static String footer(RecyclerView list) {
        TextView label = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.converter_footer_label);
        return label == null ? "" : label.getText().toString();
    }

    @Test
    public void start() throws Exception {
        AppHost.startServers();
        AppHost.installProviders();
        MainActivity activity = AppHost.launch(MainActivity.class).get();
        RecyclerView list = activity.findViewById(R.id.converter_list);
        // More than one child means the list has laid out more than a single view.
        AppHost.idleUntil(() -> list.getChildCount() > 1);
        // the rates sync that the app starts with runs, as Android would run the service
        Intent sync = AppHost.startedService(ForegroundRatesSyncService.class);
        // If the app requested no sync service, the run and the wait for the footer are skipped.
        if (sync != null) {
            // The footer text is captured before the run, so the wait below can tell when the
            // update has been shown.
            String before = footer(list);
            AppHost.runService(ForegroundRatesSyncService.class, sync,
                    "com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
            // The footer changes only once the finished-update broadcast has reached the list, so
            // this wait covers the whole sync.
            AppHost.idleUntil(() -> !before.equals(footer(list)));
        }

        Currency base = (Currency) ((AppCompatSpinner) activity.findViewById(R.id.spinner_base_currency)).getSelectedItem();
        EditText amount = activity.findViewById(R.id.listconvert_numberfield);
        // The tag holds the numeric amount, not the formatted text.
        System.out.println("Base currency: " + base.getCode() + " (" + base.name + "), amount " + amount.getTag());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView code = row.findViewById(R.id.converter_row_code);
            // Only currency rows have a code view; the other child is the footer with the
            // last-update label.
            if (code != null) {
                System.out.println("  " + code.getText() + "  " + ((TextView) row.findViewById(R.id.converter_row_name)).getText()
                        + "  " + ((TextView) row.findViewById(R.id.converter_row_rate)).getText());
            } else {
                System.out.println("  Last update: " + ((TextView) row.findViewById(R.id.converter_footer_label)).getText());
            }
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the screenshot covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, so the test fails there.
        try (FileOutputStream out = new FileOutputStream("target/converter.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/converter.png");
    }
}
