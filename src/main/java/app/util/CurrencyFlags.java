/*
 * Resolves a currency's flag icon in three steps: first a bundled drawable looked up by currency
 * code in a static table, then a PNG previously cached in the app's files directory, then a
 * default drawable found by resource name. saveCurrencyIcon writes that cache using the same
 * <code>.png naming that getCurrencyFlag reads. An icon saved for a code with no table entry is
 * therefore picked up on the next lookup. The table is built once when the class loads and is
 * shared by all callers. The file cache is consulted only for codes missing from the table.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrencylite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps currency code to flag drawable.
 */

public class CurrencyFlags {

    /**
     * Keys are upper-case three-letter codes matched exactly by HashMap. A lower-case or padded
     * code misses the table and falls through to the file cache and then the default flag. Values
     * are drawable resource ids from the generated R class.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final Map<String, Integer> FLAG_RESOURCES;
    static {
        // The constructor argument equals the number of entries put below: 196, one per line.
        FLAG_RESOURCES = new HashMap<>(196);
        // Entries are listed alphabetically for readability only. A HashMap keeps no order, so a
        // new code can go anywhere in the list with the same effect.
        FLAG_RESOURCES.put("ADP", R.drawable.flag_adp);
        FLAG_RESOURCES.put("AED", R.drawable.flag_aed);
        FLAG_RESOURCES.put("AFN", R.drawable.flag_afn);
        FLAG_RESOURCES.put("ALL", R.drawable.flag_all);
        FLAG_RESOURCES.put("AMD", R.drawable.flag_amd);
        FLAG_RESOURCES.put("ANG", R.drawable.flag_ang);
        FLAG_RESOURCES.put("AOA", R.drawable.flag_aoa);
        FLAG_RESOURCES.put("ARS", R.drawable.flag_ars);
        FLAG_RESOURCES.put("ATS", R.drawable.flag_ats);
        FLAG_RESOURCES.put("AUD", R.drawable.flag_aud);
        FLAG_RESOURCES.put("AWG", R.drawable.flag_awg);
        FLAG_RESOURCES.put("AZN", R.drawable.flag_azn);
        FLAG_RESOURCES.put("BAM", R.drawable.flag_bam);
        FLAG_RESOURCES.put("BBD", R.drawable.flag_bbd);
        FLAG_RESOURCES.put("BCH", R.drawable.flag_bch);
        FLAG_RESOURCES.put("BDT", R.drawable.flag_bdt);
        FLAG_RESOURCES.put("BEF", R.drawable.flag_bef);
        FLAG_RESOURCES.put("BGN", R.drawable.flag_bgn);
        FLAG_RESOURCES.put("BHD", R.drawable.flag_bhd);
        FLAG_RESOURCES.put("BIF", R.drawable.flag_bif);
        FLAG_RESOURCES.put("BMD", R.drawable.flag_bmd);
        FLAG_RESOURCES.put("BND", R.drawable.flag_bnd);
        // Each line pairs a code with a drawable named flag_ plus the lower-case code. A new
        // bundled flag needs both the drawable and a line here, because getCurrencyFlag never
        // builds a resource name from the code.
        FLAG_RESOURCES.put("BOB", R.drawable.flag_bob);
        FLAG_RESOURCES.put("BRL", R.drawable.flag_brl);
        FLAG_RESOURCES.put("BSD", R.drawable.flag_bsd);
        FLAG_RESOURCES.put("BTC", R.drawable.flag_btc);
        FLAG_RESOURCES.put("BTN", R.drawable.flag_btn);
        FLAG_RESOURCES.put("BWP", R.drawable.flag_bwp);
        FLAG_RESOURCES.put("BYN", R.drawable.flag_byn);
        FLAG_RESOURCES.put("BZD", R.drawable.flag_bzd);
        FLAG_RESOURCES.put("CAD", R.drawable.flag_cad);
        FLAG_RESOURCES.put("CDF", R.drawable.flag_cdf);
        FLAG_RESOURCES.put("CHF", R.drawable.flag_chf);
        FLAG_RESOURCES.put("CLF", R.drawable.flag_clf);
        FLAG_RESOURCES.put("CLP", R.drawable.flag_clp);
        FLAG_RESOURCES.put("CNY", R.drawable.flag_cny);
        FLAG_RESOURCES.put("COP", R.drawable.flag_cop);
        FLAG_RESOURCES.put("CRC", R.drawable.flag_crc);
        FLAG_RESOURCES.put("CUC", R.drawable.flag_cuc);
        FLAG_RESOURCES.put("CUP", R.drawable.flag_cup);
        FLAG_RESOURCES.put("CVE", R.drawable.flag_cve);
        FLAG_RESOURCES.put("CYP", R.drawable.flag_cyp);
        FLAG_RESOURCES.put("CZK", R.drawable.flag_czk);
        FLAG_RESOURCES.put("DAP", R.drawable.flag_dap);
        FLAG_RESOURCES.put("DEM", R.drawable.flag_dem);
        FLAG_RESOURCES.put("DJF", R.drawable.flag_djf);
        FLAG_RESOURCES.put("DKK", R.drawable.flag_dkk);
        FLAG_RESOURCES.put("DOP", R.drawable.flag_dop);
        FLAG_RESOURCES.put("DZD", R.drawable.flag_dzd);
        FLAG_RESOURCES.put("EEK", R.drawable.flag_eek);
        FLAG_RESOURCES.put("EGP", R.drawable.flag_egp);
        FLAG_RESOURCES.put("ERN", R.drawable.flag_ern);
        FLAG_RESOURCES.put("ESP", R.drawable.flag_esp);
        FLAG_RESOURCES.put("ETB", R.drawable.flag_etb);
        FLAG_RESOURCES.put("ETC", R.drawable.flag_etc);
        FLAG_RESOURCES.put("ETH", R.drawable.flag_eth);
        FLAG_RESOURCES.put("EUR", R.drawable.flag_eur);
        FLAG_RESOURCES.put("FIM", R.drawable.flag_fim);
        FLAG_RESOURCES.put("FJD", R.drawable.flag_fjd);
        FLAG_RESOURCES.put("FKP", R.drawable.flag_fkp);
        FLAG_RESOURCES.put("FRF", R.drawable.flag_frf);
        FLAG_RESOURCES.put("GBP", R.drawable.flag_gbp);
        FLAG_RESOURCES.put("GEL", R.drawable.flag_gel);
        FLAG_RESOURCES.put("GGP", R.drawable.flag_ggp);
        FLAG_RESOURCES.put("GHS", R.drawable.flag_ghs);
        FLAG_RESOURCES.put("GIP", R.drawable.flag_gip);
        FLAG_RESOURCES.put("GMD", R.drawable.flag_gmd);
        FLAG_RESOURCES.put("GNF", R.drawable.flag_gnf);
        FLAG_RESOURCES.put("GRD", R.drawable.flag_grd);
        FLAG_RESOURCES.put("GTQ", R.drawable.flag_gtq);
        FLAG_RESOURCES.put("GYD", R.drawable.flag_gyd);
        FLAG_RESOURCES.put("HKD", R.drawable.flag_hkd);
        FLAG_RESOURCES.put("HNL", R.drawable.flag_hnl);
        FLAG_RESOURCES.put("HRK", R.drawable.flag_hrk);
        FLAG_RESOURCES.put("HTG", R.drawable.flag_htg);
        FLAG_RESOURCES.put("HUF", R.drawable.flag_huf);
        FLAG_RESOURCES.put("IDR", R.drawable.flag_idr);
        FLAG_RESOURCES.put("IEP", R.drawable.flag_iep);
        FLAG_RESOURCES.put("ILS", R.drawable.flag_ils);
        FLAG_RESOURCES.put("IMP", R.drawable.flag_imp);
        FLAG_RESOURCES.put("INR", R.drawable.flag_inr);
        FLAG_RESOURCES.put("IQD", R.drawable.flag_iqd);
        FLAG_RESOURCES.put("IRR", R.drawable.flag_irr);
        FLAG_RESOURCES.put("ISK", R.drawable.flag_isk);
        FLAG_RESOURCES.put("ITL", R.drawable.flag_itl);
        FLAG_RESOURCES.put("JEP", R.drawable.flag_jep);
        FLAG_RESOURCES.put("JMD", R.drawable.flag_jmd);
        FLAG_RESOURCES.put("JOD", R.drawable.flag_jod);
        FLAG_RESOURCES.put("JPY", R.drawable.flag_jpy);
        FLAG_RESOURCES.put("KES", R.drawable.flag_kes);
        FLAG_RESOURCES.put("KGS", R.drawable.flag_kgs);
        FLAG_RESOURCES.put("KHR", R.drawable.flag_khr);
        FLAG_RESOURCES.put("KMF", R.drawable.flag_kmf);
        FLAG_RESOURCES.put("KPW", R.drawable.flag_kpw);
        FLAG_RESOURCES.put("KRW", R.drawable.flag_krw);
        FLAG_RESOURCES.put("KWD", R.drawable.flag_kwd);
        FLAG_RESOURCES.put("KYD", R.drawable.flag_kyd);
        FLAG_RESOURCES.put("KZT", R.drawable.flag_kzt);
        FLAG_RESOURCES.put("LAK", R.drawable.flag_lak);
        FLAG_RESOURCES.put("LBP", R.drawable.flag_lbp);
        FLAG_RESOURCES.put("LKR", R.drawable.flag_lkr);
        FLAG_RESOURCES.put("LND", R.drawable.flag_lnd);
        FLAG_RESOURCES.put("LRD", R.drawable.flag_lrd);
        FLAG_RESOURCES.put("LSL", R.drawable.flag_lsl);
        FLAG_RESOURCES.put("LTC", R.drawable.flag_ltc);
        FLAG_RESOURCES.put("LTL", R.drawable.flag_ltl);
        FLAG_RESOURCES.put("LUF", R.drawable.flag_luf);
        FLAG_RESOURCES.put("LVL", R.drawable.flag_lvl);
        FLAG_RESOURCES.put("LYD", R.drawable.flag_lyd);
        FLAG_RESOURCES.put("MAD", R.drawable.flag_mad);
        FLAG_RESOURCES.put("MCF", R.drawable.flag_mcf);
        FLAG_RESOURCES.put("MDL", R.drawable.flag_mdl);
        FLAG_RESOURCES.put("MGA", R.drawable.flag_mga);
        FLAG_RESOURCES.put("MKD", R.drawable.flag_mkd);
        FLAG_RESOURCES.put("MMK", R.drawable.flag_mmk);
        FLAG_RESOURCES.put("MNT", R.drawable.flag_mnt);
        FLAG_RESOURCES.put("MOP", R.drawable.flag_mop);
        FLAG_RESOURCES.put("MRO", R.drawable.flag_mro);
        FLAG_RESOURCES.put("MRU", R.drawable.flag_mru);
        FLAG_RESOURCES.put("MTL", R.drawable.flag_mtl);
        FLAG_RESOURCES.put("MUR", R.drawable.flag_mur);
        FLAG_RESOURCES.put("MVR", R.drawable.flag_mvr);
        FLAG_RESOURCES.put("MWK", R.drawable.flag_mwk);
        FLAG_RESOURCES.put("MXN", R.drawable.flag_mxn);
        FLAG_RESOURCES.put("MYR", R.drawable.flag_myr);
        FLAG_RESOURCES.put("MZN", R.drawable.flag_mzn);
        FLAG_RESOURCES.put("NAD", R.drawable.flag_nad);
        FLAG_RESOURCES.put("NGN", R.drawable.flag_ngn);
        FLAG_RESOURCES.put("NIO", R.drawable.flag_nio);
        FLAG_RESOURCES.put("NLG", R.drawable.flag_nlg);
        FLAG_RESOURCES.put("NOK", R.drawable.flag_nok);
        FLAG_RESOURCES.put("NPR", R.drawable.flag_npr);
        FLAG_RESOURCES.put("NZD", R.drawable.flag_nzd);
        FLAG_RESOURCES.put("OMR", R.drawable.flag_omr);
        FLAG_RESOURCES.put("PAB", R.drawable.flag_pab);
        FLAG_RESOURCES.put("PEN", R.drawable.flag_pen);
        FLAG_RESOURCES.put("PGK", R.drawable.flag_pgk);
        FLAG_RESOURCES.put("PHP", R.drawable.flag_php);
        FLAG_RESOURCES.put("PKR", R.drawable.flag_pkr);
        FLAG_RESOURCES.put("PLN", R.drawable.flag_pln);
        FLAG_RESOURCES.put("PTE", R.drawable.flag_pte);
        FLAG_RESOURCES.put("PYG", R.drawable.flag_pyg);
        FLAG_RESOURCES.put("QAR", R.drawable.flag_qar);
        FLAG_RESOURCES.put("RON", R.drawable.flag_ron);
        FLAG_RESOURCES.put("RSD", R.drawable.flag_rsd);
        FLAG_RESOURCES.put("RUB", R.drawable.flag_rub);
        FLAG_RESOURCES.put("RWF", R.drawable.flag_rwf);
        FLAG_RESOURCES.put("SAR", R.drawable.flag_sar);
        FLAG_RESOURCES.put("SBD", R.drawable.flag_sbd);
        FLAG_RESOURCES.put("SCR", R.drawable.flag_scr);
        FLAG_RESOURCES.put("SDG", R.drawable.flag_sdg);
        FLAG_RESOURCES.put("SEK", R.drawable.flag_sek);
        FLAG_RESOURCES.put("SGD", R.drawable.flag_sgd);
        FLAG_RESOURCES.put("SHP", R.drawable.flag_shp);
        FLAG_RESOURCES.put("SIT", R.drawable.flag_sit);
        FLAG_RESOURCES.put("SKK", R.drawable.flag_skk);
        FLAG_RESOURCES.put("SLL", R.drawable.flag_sll);
        FLAG_RESOURCES.put("SOS", R.drawable.flag_sos);
        FLAG_RESOURCES.put("SRD", R.drawable.flag_srd);
        FLAG_RESOURCES.put("STD", R.drawable.flag_std);
        FLAG_RESOURCES.put("SVC", R.drawable.flag_svc);
        FLAG_RESOURCES.put("SYP", R.drawable.flag_syp);
        FLAG_RESOURCES.put("SZL", R.drawable.flag_szl);
        FLAG_RESOURCES.put("THB", R.drawable.flag_thb);
        FLAG_RESOURCES.put("TJS", R.drawable.flag_tjs);
        FLAG_RESOURCES.put("TMT", R.drawable.flag_tmt);
        FLAG_RESOURCES.put("TND", R.drawable.flag_tnd);
        FLAG_RESOURCES.put("TOP", R.drawable.flag_top);
        FLAG_RESOURCES.put("TRY", R.drawable.flag_try);
        FLAG_RESOURCES.put("TTD", R.drawable.flag_ttd);
        FLAG_RESOURCES.put("TWD", R.drawable.flag_twd);
        FLAG_RESOURCES.put("TZS", R.drawable.flag_tzs);
        FLAG_RESOURCES.put("UAH", R.drawable.flag_uah);
        FLAG_RESOURCES.put("UGX", R.drawable.flag_ugx);
        // Trace: a currency whose code is "USD" finds this id, so getCurrencyFlag returns the
        // bundled drawable and never touches the file cache.
        FLAG_RESOURCES.put("USD", R.drawable.flag_usd);
        FLAG_RESOURCES.put("UYU", R.drawable.flag_uyu);
        FLAG_RESOURCES.put("UZS", R.drawable.flag_uzs);
        FLAG_RESOURCES.put("VEF", R.drawable.flag_vef);
        FLAG_RESOURCES.put("VES", R.drawable.flag_ves);
        FLAG_RESOURCES.put("VND", R.drawable.flag_vnd);
        FLAG_RESOURCES.put("VUV", R.drawable.flag_vuv);
        FLAG_RESOURCES.put("WST", R.drawable.flag_wst);
        FLAG_RESOURCES.put("XAF", R.drawable.flag_xaf);
        FLAG_RESOURCES.put("XAG", R.drawable.flag_xag);
        FLAG_RESOURCES.put("XAU", R.drawable.flag_xau);
        FLAG_RESOURCES.put("XCD", R.drawable.flag_xcd);
        FLAG_RESOURCES.put("XMR", R.drawable.flag_xmr);
        FLAG_RESOURCES.put("XOF", R.drawable.flag_xof);
        FLAG_RESOURCES.put("XPD", R.drawable.flag_xpd);
        FLAG_RESOURCES.put("XPF", R.drawable.flag_xpf);
        FLAG_RESOURCES.put("XPT", R.drawable.flag_xpt);
        FLAG_RESOURCES.put("XRP", R.drawable.flag_xrp);
        FLAG_RESOURCES.put("YER", R.drawable.flag_yer);
        FLAG_RESOURCES.put("ZAR", R.drawable.flag_zar);
        FLAG_RESOURCES.put("ZMW", R.drawable.flag_zmw);
        // Any code not listed in this block relies on a cached PNG or the default flag.
        FLAG_RESOURCES.put("ZWL", R.drawable.flag_zwl);
    }

    /**
     * @param currency reference
     * @param context needed for addressing resources
     * @return a flag icon
     */
    public static Drawable getCurrencyFlag(Currency currency, Context context) {
        // Each of the three branches below assigns this before the single return.
        Drawable result;
        // res is used only for the default-flag identifier lookup. The cached branch fetches
        // Resources again.
        Resources res = context.getResources();
        // 0 marks "not in table". Android resource ids are never 0, so a table hit always leaves a
        // nonzero id.
        int resId = 0;
        // containsKey guards the get because unboxing a null Integer into the int would throw
        // NullPointerException for an unknown code.
        if (FLAG_RESOURCES.containsKey(currency.getCode())) {
            resId = FLAG_RESOURCES.get(currency.getCode());
        }
        if (resId != 0) {
            // ContextCompat uses the theme-aware loader on newer API levels and the older
            // Resources call otherwise.
            result = ContextCompat.getDrawable(context, resId);
        } else {
            // Need to check for and load cached bitmap for currency codes not programmed above.
            Bitmap b = BitmapFactory.decodeFile(context.getFilesDir() + "/" + currency.getCode() + ".png");
            // decodeFile returns null when the file is absent or cannot be decoded as an image.
            // That sends the lookup to the default flag.
            if (b != null) {
                // Passing the context's Resources lets the drawable scale to the device density.
                result = new BitmapDrawable(context.getResources(), b);
            } else {
                // The default is resolved by name at runtime instead of through an R constant.
                // getIdentifier yields 0 if no drawable is named flag_xxx.
                result = ContextCompat.getDrawable(context,
                        res.getIdentifier("flag_xxx", "drawable", context.getPackageName())); // Default flag
            }
        }

        // Nothing is memoized, so each call re-reads the table and, on a miss, the file system.
        return result;
    }

    /**
     * Writes the bitmap as <code>.png in the app's private files directory, replacing any earlier
     * file for that code. Exceptions are logged to Crashlytics and not rethrown, so callers get no
     * signal of failure.
     */
    public static void saveCurrencyIcon(Currency currency, Bitmap iconBitmap, Context context) {
        // The code becomes the file name unchanged. It must therefore match the code later passed
        // to getCurrencyFlag, including case.
        File file = new File(context.getFilesDir(), currency.getCode() + ".png");
        FileOutputStream fileOutputStream = null;
        try {
            // Opening the stream truncates any existing file for this code before the new image is
            // written.
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            Crashlytics.log("MyCurrencyUtil.saveCurrencyIcon(): Error saving bitmap currency icon");
            Crashlytics.logException(e);
        } finally {
            // The stream is null when the FileOutputStream constructor itself failed, and then
            // there is nothing to close.
            if (fileOutputStream != null) {
                try {
                    // Closing releases the file descriptor. A failure here is logged separately
                    // from one during writing.
                    fileOutputStream.close();
                } catch (IOException e) {
                    Crashlytics.log("MyCurrencyUtil.saveCurrencyIcon(): Error closing fileOutputStream");
                    Crashlytics.logException(e);
                }
            }
        }
    }

}
