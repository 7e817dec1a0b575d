package app.promo;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.util.DebugLog;
import f.b0;
import f.c0;
import f.d0;
import f.e0;
import f.v;
import f.x;
import f.y;

import java.io.IOException;

/**
 * Both calls return the parsed feature bits. They return 0 on a non-success response, an empty
 * body or an IOException, so callers cannot tell a failure apart from no license.
 */
public class PromoCodeApi {

    static {
        DebugLog.classTag(PromoCodeApi.class);
    }

    public long redeemPromoCode(String deviceId, String packageName, String code) {
        v.a urlBuilder = new v.a();
        urlBuilder.g("https");
        urlBuilder.d("promo-license.example");
        urlBuilder.a("_ah");
        urlBuilder.a("api");
        urlBuilder.a("promoCodeLicense");
        urlBuilder.a("v1");
        urlBuilder.a("requestLicense");
        // Each query value is added through the builder, which encodes it, so codes with spaces or
        // symbols need no escaping here.
        urlBuilder.a("UserId", deviceId);
        urlBuilder.a("appId", packageName);
        urlBuilder.a("code", code);
        v url = urlBuilder.a();

        b0.a requestBuilder = new b0.a();
        requestBuilder.a(url);
        requestBuilder.a("Content-Type", "application/json");
        // Passing a body makes this a request with an empty JSON payload. All inputs travel in the
        // query string.
        requestBuilder.a(c0.a(x.a("application/json; charset=utf-8"), ""));
        b0 request = requestBuilder.a();

        e0 responseBody = null;
        try {
            y httpClient = new y();
            // Runs synchronously on the calling thread, so callers must not invoke this on the
            // main thread.
            d0 response = FirebasePerfOkHttpClient.execute(httpClient.a(request));
            responseBody = response.a();
            // Failed HTTP statuses count as "no features" rather than as errors.
            if (!response.v() || responseBody == null) {
                return 0;
            }

            return new LicenseJsonParser().readFeatureBits(responseBody.a());

        } catch (IOException e) {
            Crashlytics.log("PromoCodeApi.redeemPromoCode(): Error loading/parsing data.");
            Crashlytics.logException(e);
            return 0;

        } finally {
            // The body is closed on every path, including early returns and parse errors, so the
            // connection is released.
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Same request shape as redeemPromoCode, but it uses the getLicenses path and sends no code.
     */
    public long getLicense(String deviceId, String packageName) {
        v.a urlBuilder = new v.a();
        urlBuilder.g("https");
        urlBuilder.d("promo-license.example");
        urlBuilder.a("_ah");
        urlBuilder.a("api");
        urlBuilder.a("promoCodeLicense");
        urlBuilder.a("v1");
        urlBuilder.a("getLicenses");
        urlBuilder.a("UserId", deviceId);
        urlBuilder.a("appId", packageName);
        v url = urlBuilder.a();

        b0.a requestBuilder = new b0.a();
        requestBuilder.a(url);
        requestBuilder.a("Content-Type", "application/json");
        requestBuilder.a(c0.a(x.a("application/json; charset=utf-8"), ""));
        b0 request = requestBuilder.a();

        e0 responseBody = null;
        try {
            y httpClient = new y();
            d0 response = FirebasePerfOkHttpClient.execute(httpClient.a(request));
            responseBody = response.a();
            if (!response.v() || responseBody == null) {
                return 0;
            }

            return new LicenseJsonParser().readFeatureBits(responseBody.a());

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
