/*
 * Calls the promo-code license service over HTTPS and turns its JSON answer into a feature bit
 * mask through LicenseJsonParser. Both methods build a URL under /_ah/api/promoCodeLicense/v1/ and
 * send an empty JSON POST synchronously on a fresh OkHttpClient. They return 0 for a non-success
 * status, a missing body or an IOException, and log the exception to Crashlytics. One method
 * redeems a code and the other fetches licenses already held. Once a response body has been
 * obtained, the finally block closes it on every path.
 */
package app.promo;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.util.DebugLog;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;

public class PromoCodeApi {

    static {
        DebugLog.classTag(PromoCodeApi.class);
    }

    /**
     * This call blocks the calling thread on network I/O, so on Android it has to run off the main
     * thread. The result is the raw OR-ed bit mask, not yet reduced to a premium flag.
     */
    public long redeemPromoCode(String deviceId, String packageName, String code) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        // A system property with the same name as the default host can redirect requests to
        // another host. Without that property, the literal default is used.
        urlBuilder.host(System.getProperty("promo-license.example", "promo-license.example"));
        urlBuilder.addPathSegment("_ah");
        urlBuilder.addPathSegment("api");
        urlBuilder.addPathSegment("promoCodeLicense");
        urlBuilder.addPathSegment("v1");
        urlBuilder.addPathSegment("requestLicense");
        urlBuilder.addQueryParameter("UserId", deviceId);
        urlBuilder.addQueryParameter("appId", packageName);
        urlBuilder.addQueryParameter("code", code);
        HttpUrl url = urlBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Content-Type", "application/json");
        // The POST carries an empty body. All inputs travel as query parameters, which
        // HttpUrl.Builder percent-encodes.
        requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), ""));
        Request request = requestBuilder.build();

        ResponseBody responseBody = null;
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            responseBody = response.body();
            // A 4xx or 5xx answer is treated as "no features" rather than as an error.
            if (!response.isSuccessful() || responseBody == null) {
                return 0;
            }

            // Malformed JSON surfaces as an IOException from the reader and lands in the catch
            // below, which also gives 0.
            return new LicenseJsonParser().readFeatureBits(responseBody.byteStream());

        } catch (IOException e) {
            Crashlytics.log("PromoCodeApi.redeemPromoCode(): Error loading/parsing data.");
            Crashlytics.logException(e);
            return 0;

        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    public long getLicense(String deviceId, String packageName) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host(System.getProperty("promo-license.example", "promo-license.example"));
        urlBuilder.addPathSegment("_ah");
        urlBuilder.addPathSegment("api");
        urlBuilder.addPathSegment("promoCodeLicense");
        urlBuilder.addPathSegment("v1");
        // The request has the same shape as in redeemPromoCode, but with no code parameter and a
        // different final path segment.
        urlBuilder.addPathSegment("getLicenses");
        urlBuilder.addQueryParameter("UserId", deviceId);
        urlBuilder.addQueryParameter("appId", packageName);
        HttpUrl url = urlBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), ""));
        Request request = requestBuilder.build();

        ResponseBody responseBody = null;
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                return 0;
            }

            return new LicenseJsonParser().readFeatureBits(responseBody.byteStream());

        } catch (IOException e) {
            Crashlytics.log("PromoCodeApi.getLicense(): Error loading/parsing data.");
            Crashlytics.logException(e);
            return 0;

        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }
}
