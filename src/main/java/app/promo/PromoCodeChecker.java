/*
 * Turns server license masks into a stored 0/1 promo-premium status. checkLicense and
 * redeemPromoCode query PromoCodeApi and collapse the result to 1 only for masks 1 or 3. They
 * persist that status in SecurePreferences and publish it as the promo_premium analytics user
 * property. The static methods read the stored value back without needing an instance.
 */
package app.promo;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.SecurePreferences;

import app.util.DebugLog;

public class PromoCodeChecker {

    static {
        DebugLog.classTag(PromoCodeChecker.class);
    }

    private final FirebaseAnalytics analytics;
    private final SecurePreferences preferences;
    private final String packageName;

    public PromoCodeChecker(Context context) {
        packageName = context.getPackageName();
        analytics = FirebaseAnalytics.getInstance(context);
        preferences = new SecurePreferences(context, R.string.promo_code_status_file);
    }

    /**
     * Since loadPromoStatus only returns 0 or 1, any other status argument makes this false.
     */
    public static boolean hasPromoStatus(long status, Context context) {
        return loadPromoStatus(context) == status;
    }

    public static long loadPromoStatus(Context context) {
        SecurePreferences preferences = new SecurePreferences(context, R.string.promo_code_status_file);
        // Stored values other than 1 or 3, including the absent default 0, read as 0.
        long license = preferences.getLong(R.string.cfg_promo_code_status, 0);
        //licenses 1 and 3 mean user have promo code premium.
        if (license == 1 || license == 3) {
            license = 1;
        } else {
            license = 0;
        }
        return license;
    }

    public long checkLicense(String deviceId) {
        PromoCodeApi api = new PromoCodeApi();
        long featureBits = api.getLicense(deviceId, packageName);

        //licenses 1 and 3 mean user have promo code premium.
        if (featureBits == 0 || (featureBits != 1 && featureBits != 3)) {
            featureBits = 0;
        } else {
            featureBits = 1;
        }

        saveStatus(featureBits);

        return featureBits;
    }

    public long redeemPromoCode(String promoCode, String deviceId) {
        PromoCodeApi api = new PromoCodeApi();
        long featureBits = api.redeemPromoCode(deviceId, packageName, promoCode);

        //licenses 1 and 3 mean user have promo code premium.
        if (featureBits == 0 || (featureBits != 1 && featureBits != 3)) {
            featureBits = 0;
        } else {
            featureBits = 1;
        }

        saveStatus(featureBits);

        return featureBits;
    }

    private void saveStatus(long status) {
        preferences.setLong(R.string.cfg_promo_code_status, status);

        if (status != -1) {
            analytics.setUserProperty("promo_premium", String.valueOf(status));
        }
    }
}
