package com.norlelor.mycurrency.currency.parser;

import android.util.JsonReader;

import com.norlelor.mycurrency.currency.Currency;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CurrencyJsonParser {

    private long timestamp;

    /**
     * Reads the currency list from the specified stream.
     *
     * @param in The stream to parse from
     * @return A list of Currency
     * @throws IOException
     */
    public List<Currency> parse(InputStream in) throws IOException {
        // Stays null if the root object has no "currencies" key, so callers can get null instead
        // of an empty list.
        List<Currency> result = null;

        try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("currencies".equals(name)) {
                    result = readCurrencies(reader);
                } else if ("timestamp".equals(name)) {
                    // The timestamp is kept on this instance and read through getTimestamp, so it
                    // holds the value from the last parse that had the key.
                    this.timestamp = reader.nextLong();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        return result;
    }

    /**
     * Reads the currency with the given code from the specified stream.
     *
     * @param in The stream to parse from
     * @param byCode currency code
     * @return the matching Currency or null if none matches
     * @throws IOException
     */
    public Currency parseCurrency(InputStream in, String byCode) throws IOException {

        // This reader is never closed, and returning early leaves the stream positioned partway
        // through the array.
        JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("currencies".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each call consumes one whole element even when the filter does not match,
                    // which keeps the array cursor on the next element.
                    Currency currency = readCurrency(reader, byCode);
                    if (currency != null) {
                        // no use to read the rest of the data
                        return currency;
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return null;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    private List<Currency> readCurrencies(JsonReader reader) throws IOException {
        List<Currency> data = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // With no filter, readCurrency never returns null, so each array element gives exactly
            // one entry.
            data.add(readCurrency(reader, null));
        }
        reader.endArray();
        return data;
    }

    /**
     * @param reader jsonReader
     * @param currencyCode filter a specific currency
     * @return a Currency object or null to indicate that filter didn't match
     * @throws IOException
     */
    private Currency readCurrency(JsonReader reader, String currencyCode) throws IOException {
        String code = null;
        String name = null;
        boolean metal = false;
        boolean obsolete = false;
        boolean virtual = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String next = reader.nextName();
            if ("code".equals(next)) {
                code = reader.nextString();
            } else if ("name".equals(next)) {
                name = reader.nextString();
            } else if ("metal".equals(next)) {
                metal = reader.nextBoolean();
            } else if ("obsolete".equals(next)) {
                obsolete = reader.nextBoolean();
            } else if ("virtual".equals(next)) {
                virtual = reader.nextBoolean();
            } else if ("localizedNames".equals(next)) {
                reader.skipValue();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // apply filter if set
        if (currencyCode != null) {
            if (!currencyCode.equals(code)) {
                return null;
            }
        }

        // Parsed currencies are not database rows, so they get the dbId -1.
        Currency result = new Currency(-1, code);
        result.name = name;
        result.isMetal = metal;
        result.isObsolete = obsolete;
        result.isVirtual = virtual;

        return result;
    }
}
