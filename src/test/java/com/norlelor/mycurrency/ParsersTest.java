/*
 * Tests the parsers that read currency data. The bundled raw resources are parsed as JSON and as
 * text, and each bundled currency must have an initial rate. Small inline JSON strings cover the
 * flags, ignored keys, the rates-only read and the chart series with its meta block. Each parse
 * opens a new stream, since a parse consumes the one it is given.
 */
package com.norlelor.mycurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.content.Context;

import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.currency.parser.ChartDataParser;
import com.norlelor.mycurrency.currency.parser.CurrencyJsonParser;
import com.norlelor.mycurrency.currency.parser.RatesJsonParser;
import com.norlelor.mycurrency.currency.parser.RatesTextParser;
import com.norlelor.mycurrency.currency.parser.StreamReader;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;
import com.norlelor.mycurrencylite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Wraps a literal as a UTF-8 stream, the input form the JSON parsers take.
     */
    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bundledDataHasARateForEveryCurrency() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrencyJsonParser parser = new CurrencyJsonParser();
        // The same parser instance is kept, because getTimestamp below reads what this parse
        // found.
        List<Currency> currencies = parser.parse(context.getResources().openRawResource(R.raw.currencies));
        Map<String, Double> rates = new RatesTextParser().parse(
                new StreamReader(context.getResources().openRawResource(R.raw.initial_rates)).readAll());
        // The count is tied to the bundled file; adding or removing a currency there changes it.
        assertEquals(196, currencies.size());
        // the server's format: seconds, where the stored sync marker is in milliseconds
        assertEquals(Long.parseLong(context.getString(R.string.prefs_last_currency_sync_default)),
                1000L * parser.getTimestamp());
        // The currency code is the failure message, so a missing rate names its currency.
        for (Currency c : currencies) {
            assertTrue(c.getCode(), rates.containsKey(c.getCode()));
        }
        // USD is the reference the bundled rates are quoted against, so its own rate is exactly 1.
        assertEquals(1.0, rates.get("USD"), 0);
        // parseCurrency picks one code from a stream. It needs a freshly opened resource, since
        // the stream above was already read.
        Currency mru = new CurrencyJsonParser().parseCurrency(
                context.getResources().openRawResource(R.raw.currencies), "MRU");
        assertEquals("Mauritanian Ouguiya", mru.name);
        // A code that is not in the file gives null rather than an exception.
        assertNull(new CurrencyJsonParser().parseCurrency(
                context.getResources().openRawResource(R.raw.currencies), "QQQ"));
    }

    @Test
    public void currencyFlagsAndUnknownKeys() throws Exception {
        // The unknown key "x" with its array and the nested localizedNames object must be skipped
        // without breaking the list.
        List<Currency> list = new CurrencyJsonParser().parse(in("{\"x\":[1],\"currencies\":[{\"code\":\"XAU\","
                + "\"name\":\"Gold\",\"metal\":true,\"localizedNames\":{\"de\":\"Gold\"}},"
                + "{\"code\":\"BTC\",\"name\":\"Bitcoin\",\"virtual\":true,\"obsolete\":false}]}"));
        assertTrue(list.get(0).isMetal);
        assertTrue(list.get(1).isVirtual);
        // A currency parsed from JSON has no database row yet, so its id is -1.
        assertEquals(-1L, list.get(1).getDbId());
        // Without a currencies array the parse returns null, not an empty list.
        assertNull(new CurrencyJsonParser().parse(in("{\"timestamp\":5}")));
    }

    @Test
    public void ratesJsonReadsOnlyTheRatesObject() throws Exception {
        // The base currency and timestamp keys are skipped; only the entries under "rates" end up
        // in the map.
        Map<String, Double> rates = new RatesJsonParser().parse(in(
                "{\"baseCurrency\":\"USD\",\"timestamp\":1,\"rates\":{\"EUR\":0.9,\"JPY\":150}}"));
        assertEquals(2, rates.size());
        assertEquals(150.0, rates.get("JPY"), 0);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void ratesTextRejectsALineWithoutValue() {
        // A line with no value after a key makes the whole parse throw; it is not skipped.
        new RatesTextParser().parse("START\nEUR=0.9\nBROKEN\nEND");
    }

    @Test
    public void chartDataNeedsMetaAndSeriesAndDropsBadDates() throws Exception {
        TimeSeriesData data = new ChartDataParser().parse(in("{\"series\":["
                + "{\"date\":\"2024-01-02T00:00:00Z\",\"quote\":1.5},{\"date\":\"bad\",\"quote\":2}],"
                + "\"meta\":{\"dataPointCount\":2,\"period\":\"1M\",\"high\":1.5,\"low\":1.1}}"));
        // The entry whose date cannot be read is dropped, and the one with an ISO-8601 date is
        // kept.
        assertEquals(1, data.points.size());
        assertEquals("1M", data.period);
        // Meta alone is not enough: without a series the parser returns null.
        assertNull(new ChartDataParser().parse(in("{\"meta\":{\"period\":\"1M\"}}")));
    }
}
