/*
 * Calls the remote API for rates, currency lists, time series and currency icons. All calls go
 * through one pinned OkHttp client with 15-second connect and read timeouts, carrying the API key
 * in an x-api-key header. Each fetch builds an https URL under the api path, runs the call
 * synchronously and hands the body stream to a parser. It closes the body in a finally block and
 * returns null on failure. Two fields carry side results: getStatusCode reports the outcome of the
 * latest fetchTimeSeries, and getMaxAgeMillis reports the value taken from the latest
 * fetchCurrencies that parsed a 200 reply.
 */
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

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Get api rates from the remote service.
 */
public class MyCurrencyApi implements RatesSource, RemoteDataSource, TimeSeriesSource {
    private static final String LOG_TAG = DebugLog.classTag(MyCurrencyApi.class);

    /**
     * Built once per instance and reused by every fetch, so all calls share its connection pool
     * and pins.
     */
    private final OkHttpClient httpClient;
    private final String apiKey;

    /**
     * Written only by fetchTimeSeries; the other fetches leave it unchanged.
     */
    private int statusCode;
    /**
     * Stays -1 until fetchCurrencies parses a 200 reply.
     */
    private long maxAgeMillis;

    public MyCurrencyApi(final String apiKey) {
        this.apiKey = apiKey;
        maxAgeMillis = -1L;

        // Certificate pinning plus connect and read timeouts.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.certificatePinner(CertificatePins.certificatePinner);
        clientBuilder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(15000L, TimeUnit.MILLISECONDS);
        httpClient = clientBuilder.build();
    }

    @Override
    public TimeSeriesData fetchTimeSeries(String fromCurrency, String period) {
        // Reset first so an error from an earlier call does not leak into this result.
        statusCode = TimeSeriesSource.OK;

        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        // The host comes from the system property of that name when it is set, otherwise from the
        // literal default.
        builder.host(System.getProperty("api-host.example", "api-host.example"));
        builder.addPathSegment("api");
        builder.addPathSegment("timeseries");
        // HttpUrl encodes the segment, so the currency stays one path element. For example, USD
        // gives /api/timeseries/USD with period as a query parameter.
        builder.addPathSegment(fromCurrency);
        builder.addQueryParameter("period", period);

        HttpUrl url = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("x-api-key", apiKey);

        Request request = requestBuilder.build();

        TimeSeriesData data = null;
        ResponseBody responseBody = null;
        try {
            final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            responseBody = response.body();

            if (response.isSuccessful() && (responseBody != null)) {
                InputStream contentStream = responseBody.byteStream();

                ChartDataParser parser = new ChartDataParser();
                data = parser.parse(contentStream);
            } else if (response.code() == 404) {
                statusCode = TimeSeriesSource.ERROR_BAD_REQUEST;
            } else {
                statusCode = TimeSeriesSource.ERROR_SERVER_PROBLEM;
            }
        } catch (IOException exception) {
            Crashlytics.log("MyCurrencyApi.loadTimeSeriesData(): Error loading/parsing data.");
            Crashlytics.logException(exception);

            // An IOException from the call or the parser is reported as ERROR_BAD_REQUEST, the
            // same code as a 404, and data stays null.
            statusCode = TimeSeriesSource.ERROR_BAD_REQUEST;
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return data;
    }

    @Override
    public Map<String, Double> fetchRates() {
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        builder.host(System.getProperty("api-host.example", "api-host.example"));
        builder.addPathSegment("api");
        builder.addPathSegment("rates");

        HttpUrl url = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("x-api-key", apiKey);

        Request request = requestBuilder.build();

        Map<String, Double> ratesMap = null;
        ResponseBody responseBody = null;
        try {
            final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            responseBody = response.body();

            if (response.isSuccessful() && (responseBody != null)) {
                InputStream contentStream = responseBody.byteStream();

                RatesJsonParser parser = new RatesJsonParser();
                ratesMap = parser.parse(contentStream);
            }

        } catch (IOException exception) {
            Crashlytics.log("MyCurrencyApi.readRates(): Error loading/parsing data.");
            Crashlytics.logException(exception);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return ratesMap;
    }

    public List<Currency> fetchCurrencies() {
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        builder.host(System.getProperty("api-host.example", "api-host.example"));
        builder.addPathSegment("api");
        builder.addPathSegment("currencies");

        HttpUrl url = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("x-api-key", apiKey);

        Request request = requestBuilder.build();

        List<Currency> currencies = null;
        ResponseBody responseBody = null;
        try {
            final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            responseBody = response.body();

            if (response.isSuccessful() && (responseBody != null)) {
                // Only an exact 200 is parsed, so another 2xx status such as 204 returns null and
                // leaves maxAgeMillis as it was.
                if (response.code() == 200) {
                    InputStream contentStream = responseBody.byteStream();

                    CurrencyJsonParser parser = new CurrencyJsonParser();
                    currencies = parser.parse(contentStream);
                    // The parser's timestamp is multiplied by 1000 as a long; for example, 3600
                    // becomes 3,600,000.
                    maxAgeMillis = 1000L * parser.getTimestamp();
                }
            }
        } catch (IOException exception) {
            Crashlytics.log("MyCurrencyApi.getCurrencies(): Error loading/parsing data.");
            Crashlytics.logException(exception);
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
     * Returns the decoded bitmap, or null if the request fails or the bytes do not decode as an
     * image.
     */
    public Bitmap fetchCurrencyIcon(String currency, int width, int height) {
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        builder.host(System.getProperty("api-host.example", "api-host.example"));
        builder.addPathSegment("api");
        builder.addPathSegment("currency-icon");
        // Locale.ROOT keeps the upper-casing independent of the device language, so "eur" always
        // becomes "EUR". With width 64 and height 32 the query is currency=EUR&width=64&height=32.
        builder.addQueryParameter("currency", currency.toUpperCase(Locale.ROOT));
        builder.addQueryParameter("width", String.valueOf(width));
        builder.addQueryParameter("height", String.valueOf(height));

        HttpUrl url = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("Accept", "image/png");
        requestBuilder.addHeader("x-api-key", apiKey);

        Request request = requestBuilder.build();

        Bitmap image = null;
        ResponseBody responseBody = null;
        try {
            final Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            responseBody = response.body();

            if (response.isSuccessful() && (responseBody != null)) {
                // BitmapFactory returns null rather than throwing when the stream is not a
                // decodable image.
                image = BitmapFactory.decodeStream(responseBody.byteStream());
            }

        } catch (IOException exception) {
            // The message names the currency and size so a failing request can be told apart in
            // crash logs.
            Crashlytics.log("MyCurrencyApi.fetchCurrencyIcon(): Error fetching image for "
                    + currency + " width=" + width + " height=" + height);
            Crashlytics.logException(exception);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }

        return image;
    }
}
