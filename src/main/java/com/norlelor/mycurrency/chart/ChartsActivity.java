/*
 * Charts one currency pair over a fixed period. onCreate reads the two codes from the intent, sets
 * the title, registers a local receiver and asks TimeSeriesService for the series of the joined
 * symbol. The receiver either passes the points to ChartView or shows the broadcast's error text.
 * The receiver is registered before startService, so no reply can arrive while no receiver is
 * listening; it is unregistered in onDestroy.
 */
package com.norlelor.mycurrency.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlelor.mycurrency.model.remote.ChartDataPoint;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;
import com.norlelor.mycurrency.model.sync.TimeSeriesService;
import com.norlelor.mycurrencylite.R;

import java.util.Collections;
import java.util.List;

/**
 * Chart of the pair first_currency/second_currency over one period: asks TimeSeriesService for the
 * series and draws it as a line, or shows the service's error message.
 */
public class ChartsActivity extends AppCompatActivity {

    /**
     * Sent to the service and also shown in the title, which reads, for example, "EUR/USD, 1M".
     */
    static final String PERIOD = "1M";

    private TextView messageView;
    private ChartView chartView;

    private final BroadcastReceiver seriesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Code 0 means success; when the code is missing it defaults to -1 and falls into the
            // error branch.
            if (intent.getIntExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", -1) == 0) {
                TimeSeriesData data = intent.getParcelableExtra("com.norlelor.mycurrency.extra.TIME_SERIES_DATA");
                chartView.setPoints(data.points);
                messageView.setVisibility(View.GONE);
            } else {
                // Only the message changes here; any chart drawn earlier stays on screen.
                messageView.setText(intent.getStringExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE"));
                messageView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);
        String base = getIntent().getStringExtra("first_currency");
        String quote = getIntent().getStringExtra("second_currency");
        ((TextView) findViewById(R.id.chart_title)).setText(base + "/" + quote + ", " + PERIOD);
        messageView = findViewById(R.id.chart_message);
        chartView = findViewById(R.id.chart_view);

        LocalBroadcastManager.getInstance(this).registerReceiver(seriesReceiver,
                new IntentFilter("com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA"));
        Intent request = new Intent(this, TimeSeriesService.class);
        request.setAction("com.norlelor.mycurrency.intent.action.LOAD_TIME_SERIES_DATA");
        // The two codes are joined with no separator, for example EURUSD.
        request.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL", base + quote);
        request.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD", PERIOD);
        startService(request);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(seriesReceiver);
        super.onDestroy();
    }

    /** Draws the points as a line scaled to the view, oldest on the left. */
    public static class ChartView extends View {

        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starts out empty, so onDraw has a list to check before any data arrives.
         */
        private List<ChartDataPoint> points = Collections.emptyList();

        public ChartView(Context context, AttributeSet attrs) {
            super(context, attrs);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4f);
            linePaint.setColor(ContextCompat.getColor(context, R.color.primary));
        }

        public void setPoints(List<ChartDataPoint> points) {
            this.points = points;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fewer than two points cannot form a line, and size - 1 in stepX would then be zero.
            if (points.size() < 2) {
                return;
            }
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (ChartDataPoint point : points) {
                min = Math.min(min, point.value);
                max = Math.max(max, point.value);
            }
            // A flat series has max == min; a range of 1 keeps the division defined, and the line
            // is drawn along the bottom edge.
            double range = max > min ? max - min : 1;
            // Spreads the points evenly from edge to edge: five points in a 400 px view sit 100 px
            // apart, with the last one at x = 400.
            float stepX = (float) getWidth() / (points.size() - 1);
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                // Puts min at the bottom and max at the top: with min 1.0, max 1.2 and value 1.1,
                // a 200 px view gives y = 200 * (1 - 0.5) = 100.
                float y = (float) (getHeight() * (1 - (points.get(i).value - min) / range));
                if (i == 0) {
                    path.moveTo(0, y);
                } else {
                    path.lineTo(i * stepX, y);
                }
            }
            canvas.drawPath(path, linePaint);
        }
    }
}
