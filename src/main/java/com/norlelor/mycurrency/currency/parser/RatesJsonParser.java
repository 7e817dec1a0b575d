/*
 * Turns a JSON rates document into a map from currency key to rate, reading only the "rates"
 * object and skipping every other top-level value.
 */
package com.norlelor.mycurrency.currency.parser;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RatesJsonParser {

    /**
     * Holds one name and number pair read from the rates object.
     */
    private static final class RateEntry {
        String key;
        double value;
    }

    private RateEntry readRate(JsonReader reader) throws IOException {
        RateEntry entry = new RateEntry();
        // readRates calls this only after hasNext is true, so both fields are always set there.
        if (reader.hasNext()) {
            entry.key = reader.nextName();
            entry.value = reader.nextDouble();
        }
        return entry;
    }

    private Map<String, Double> readRates(JsonReader reader) throws IOException {
        Map<String, Double> data = new HashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            RateEntry entry = readRate(reader);
            // A repeated key overwrites the earlier value, as HashMap.put does.
            data.put(entry.key, entry.value);
        }

        reader.endObject();
        return data;
    }

    public Map<String, Double> parse(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Map<String, Double> data = readRoot(reader);
        reader.close();
        return data;
    }

    private Map<String, Double> readRoot(JsonReader reader) throws IOException {
        Map<String, Double> data = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // If "rates" appears more than once, putAll merges the objects and later values win; a
            // missing "rates" gives an empty map.
            switch (name) {
                case "baseCurrency":
                    reader.skipValue();
                    break;
                case "rates":
                    data.putAll(readRates(reader));
                    break;
                case "timestamp":
                    reader.skipValue();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();

        return data;
    }
}
