package com.norlelor.mycurrency.model.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.DebugLog;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.currency.parser.ChartDataParser;
import com.norlelor.mycurrency.currency.parser.CurrencyJsonParser;
import com.norlelor.mycurrency.currency.parser.RatesJsonParser;

import f.b0;
import f.d0;
import f.e0;
import f.v;
import f.y;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Get api rates from the remote service.
 */
public class MyCurrencyApi implements RatesSource, RemoteDataSource, TimeSeriesSource {
    private static final String LOG_TAG = DebugLog.classTag(MyCurrencyApi.class);

    /**
     * One pinned client with 15 s timeouts is shared by every fetch method.
     */
    private final y httpClient;
    private final String apiKey;

    /**
     * This holds the outcome of the last fetchTimeSeries call only; it is overwritten per call and
     * is not synchronized.
     */
    private int statusCode;
    /**
     * Stays -1 until fetchCurrencies succeeds; the parsed timestamp is scaled from seconds, for
     * example 3600 becomes 3600000 ms.
     */
    private long maxAgeMillis;

    public MyCurrencyApi(final String apiKey) {
        this.apiKey = apiKey;
        maxAgeMillis = -1L;

        // Certificate pinning plus connect and read timeouts.
        final y.a clientBuilder = new y.a();
        clientBuilder.a(CertificatePins.certificatePinner);
        clientBuilder.a(15000L, TimeUnit.MILLISECONDS);
        clientBuilder.b(15000L, TimeUnit.MILLISECONDS);
        httpClient = clientBuilder.a();
    }

    @Override
    public TimeSeriesData fetchTimeSeries(String fromCurrency, String period) {
        // Reset first so a status from a previous call never leaks into this one.
        statusCode = TimeSeriesSource.OK;

        final v.a builder = new v.a();
        builder.g("https");
        builder.d("api-host.example");
        builder.a("api");
        builder.a("timeseries");
        builder.a(fromCurrency);
        builder.a("period", period);

        v url = builder.a();
        b0.a requestBuilder = new b0.a();
        requestBuilder.a(url);
        requestBuilder.a("Content-Type", "application/json");
        requestBuilder.a("x-api-key", apiKey);

        b0 request = requestBuilder.a();

        // Returns null on any failure; callers tell the cause apart through getStatusCode().
        TimeSeriesData data = null;
        e0 responseBody = null;
        try {
            final d0 response = FirebasePerfOkHttpClient.execute(httpClient.a(request));
            responseBody = response.a();

            // A success code with a body is parsed; otherwise 404 maps to bad request and every
            // other code maps to a server problem.
            if (response.v() && (responseBody != null)) {
                InputStream contentStream = responseBody.a();

                ChartDataParser parser = new ChartDataParser();
                data = parser.parse(contentStream);
            } else if (response.r() == 404) {
                statusCode = TimeSeriesSource.ERROR_BAD_REQUEST;
            } else {
                statusCode = TimeSeriesSource.ERROR_SERVER_PROBLEM;
            }
        } catch (IOException IOException) {
            Crashlytics.log("MyCurrencyApi.loadTimeSeriesData(): Error loading/parsing data.");
            Crashlytics.logException(IOException);

            // An I/O or parse failure is also reported as a bad request, not as a server problem.
            statusCode = TimeSeriesSource.ERROR_BAD_REQUEST;
        } finally {
            // The body is closed in every path so the pooled connection is released, including
            // after a parse error.
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return data;
    }

    @Override
    public Map<String, Double> fetchRates() {
        final v.a builder = new v.a();
        builder.g("https");
        builder.d("api-host.example");
        builder.a("api");
        builder.a("rates");

        v url = builder.a();
        b0.a requestBuilder = new b0.a();
        requestBuilder.a(url);
        requestBuilder.a("Content-Type", "application/json");
        requestBuilder.a("x-api-key", apiKey);

        b0 request = requestBuilder.a();

        Map<String, Double> ratesMap = null;
        e0 responseBody = null;
        try {
            final d0 response = FirebasePerfOkHttpClient.execute(httpClient.a(request));
            responseBody = response.a();

            if (response.v() && (responseBody != null)) {
                InputStream contentStream = responseBody.a();

                RatesJsonParser parser = new RatesJsonParser();
                ratesMap = parser.parse(contentStream);
            }

        } catch (IOException IOException) {
            Crashlytics.log("MyCurrencyApi.readRates(): Error loading/parsing data.");
            Crashlytics.logException(IOException);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return ratesMap;
    }

    /**
     * Returns null unless the response is exactly 200; other 2xx codes are treated as failures.
     */
    public List<Currency> fetchCurrencies() {
        final v.a builder = new v.a();
        builder.g("https");
        builder.d("api-host.example");
        builder.a("api");
        builder.a("currencies");

        v url = builder.a();
        b0.a requestBuilder = new b0.a();
        requestBuilder.a(url);
        requestBuilder.a("Content-Type", "application/json");
        requestBuilder.a("x-api-key", apiKey);

        b0 request = requestBuilder.a();

        List<Currency> currencies = null;
        e0 responseBody = null;
        try {
            final d0 response = FirebasePerfOkHttpClient.execute(httpClient.a(request));
            responseBody = response.a();

            if (response.v() && (responseBody != null)) {
                if (response.r() == 200) {
                    InputStream contentStream = responseBody.a();

                    CurrencyJsonParser parser = new CurrencyJsonParser();
                    currencies = parser.parse(contentStream);
                    // Only updated on a successful parse, so a failed call keeps the previous max
                    // age.
                    maxAgeMillis = 1000L * parser.getTimestamp();
                }
            }
        } catch (IOException IOException) {
            Crashlytics.log("MyCurrencyApi.getCurrencies(): Error loading/parsing data.");
            Crashlytics.logException(IOException);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return currencies;
    }

    public long getMaxAgeMillis() {
        return maxAgeMillis;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns null when the request fails or the body cannot be decoded into a bitmap.
     */
    public Bitmap fetchCurrencyIcon(String currency, int width, int height) {
        final v.a builder = new v.a();
        builder.g("https");
        builder.d("api-host.example");
        builder.a("api");
        builder.a("currency-icon");
        // The currency code is upper-cased before it goes into the query, so callers may pass any
        // case.
        builder.a("currency", currency.toUpperCase());
        builder.a("width", String.valueOf(width));
        builder.a("height", String.valueOf(height));

        v url = builder.a();
        b0.a requestBuilder = new b0.a();
        requestBuilder.a(url);
        requestBuilder.a("Content-Type", "application/json");
        requestBuilder.a("Accept", "image/png");
        requestBuilder.a("x-api-key", apiKey);

        b0 request = requestBuilder.a();

        Bitmap image = null;
        e0 responseBody = null;
        try {
            final d0 response = FirebasePerfOkHttpClient.execute(httpClient.a(request));
            responseBody = response.a();

            if (response.v() && (responseBody != null)) {
                image = BitmapFactory.decodeStream(responseBody.a());
            }

        } catch (IOException IOException) {
            Crashlytics.log("MyCurrencyApi.fetchCurrencyIcon(): Error fetching image for "
                    + currency + " width=" + width + " height=" + height);
            Crashlytics.logException(IOException);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return image;
    }
}
