/*
 * Reads a JSON chart document made of a "meta" object and a "series" array into one TimeSeriesData
 * whose points list holds the series. parse walks the top-level keys with a streaming JsonReader
 * and hands each to readMeta or readSeries, and readSeries calls readDataPoint for each element.
 * Each helper consumes exactly its own value, so the reader stays aligned for the next name. Dates
 * are parsed with one SimpleDateFormat held by the instance and set to UTC.
 */
package com.norlelor.mycurrency.currency.parser;

import android.util.JsonReader;

import com.crashlytics.android.Crashlytics;
import com.norlelor.mycurrency.model.remote.ChartDataPoint;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChartDataParser {

    private final DateFormat dateFormat;

    public ChartDataParser() {
        // The trailing Z is matched as a literal, so no zone is read from the text; setting UTC
        // makes every parsed timestamp count as UTC.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Fields missing from the object keep their defaults, 0 for numbers and null for period;
     * unknown keys are skipped.
     */
    private TimeSeriesData readMeta(JsonReader reader) throws IOException {
        int dataPointCount = 0;
        String period = null;
        double high = 0, low = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("dataPointCount".equals(name)) {
                dataPointCount = reader.nextInt();
            } else if ("period".equals(name)) {
                period = reader.nextString();
            } else if ("high".equals(name)) {
                high = reader.nextDouble();
            } else if ("low".equals(name)) {
                low = reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new TimeSeriesData(dataPointCount, low, high, period);
    }

    /**
     * Elements whose date is missing or unparsable come back null and are dropped, so the list can
     * be shorter than dataPointCount.
     */
    private List<ChartDataPoint> readSeries(JsonReader reader) throws IOException {
        List<ChartDataPoint> series = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            ChartDataPoint dp = readDataPoint(reader);
            if (dp != null) {
                series.add(dp);
            }
        }
        reader.endArray();

        return series;
    }

    public TimeSeriesData parse(InputStream in) throws IOException {
        TimeSeriesData meta = null;
        List<ChartDataPoint> data = null;
        // try-with-resources closes the reader, and with it the given stream, even when parsing
        // throws.
        try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("meta".equals(name)) {
                    meta = readMeta(reader);
                } else if ("series".equals(name)) {
                    data = readSeries(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        // Returns null unless both keys appeared; their order in the document does not matter,
        // since both are kept until the object ends.
        if (data != null && meta != null) {
            meta.points = data;
            return meta;
        }

        return null;
    }

    private ChartDataPoint readDataPoint(JsonReader reader) throws IOException {
        double level = 0;
        Calendar date = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("date".equals(name)) {
                Calendar parsed = new GregorianCalendar();
                try {
                    // The string is read before parsing, so it is consumed even if parsing fails,
                    // which keeps the reader on the next name.
                    String s = reader.nextString();
                    parsed.setTime(this.dateFormat.parse(s));
                    date = parsed;
                } catch (ParseException ex) {
                    Crashlytics.log("Failed to parse date from ratefeed.example data");
                    Crashlytics.logException(ex);
                }
            } else if ("quote".equals(name)) {
                level = reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        if (date == null) {
            return null;
        }

        return new ChartDataPoint(level, date);
    }
}
