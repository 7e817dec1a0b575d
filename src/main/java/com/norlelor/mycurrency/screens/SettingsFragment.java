/*
 * Settings screen built from the preferences XML, covering display precision, automatic update and
 * its frequency, a manual currency update, and restoring unlocked features through a license
 * check. Manual actions start CurrencySyncService or LicenseSyncService with an action intent and
 * show a progress dialog; resultReceiver listens for two finish broadcasts while the fragment is
 * resumed, dismissing the dialog and updating the restore summary or showing an error. The license
 * check needs one account name: with the GET_ACCOUNTS permission and exactly one Google account
 * that name is used directly, otherwise an account picker is launched. Request code 1 marks the
 * permission request and 2 the picker.
 */
package com.norlelor.mycurrency.screens;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.promo.PromoCodeChecker;

import com.google.android.gms.common.AccountPicker;
import com.google.android.material.snackbar.Snackbar;
import com.norlelor.mycurrency.model.sync.CurrencySyncService;
import com.norlelor.mycurrency.model.sync.LicenseSyncService;
import com.norlelor.mycurrencylite.R;

import java.text.NumberFormat;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * The indefinite snackbar currently shown, if any; cleared when its action runs and dismissed
     * and cleared in onPause.
     */
    private Snackbar snackbar;
    /**
     * Holds only the latest dialog, since showProgressDialog overwrites it; it is dismissed on
     * either finish broadcast or in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Locale number format used by updatePrecisionOptions, which changes its fraction digit
     * settings for each label.
     */
    private NumberFormat numberFormat;

    //Global broadcast receiver
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        // Registered with LocalBroadcastManager only between onResume and onPause, so broadcasts
        // sent while the fragment is paused do not reach it.
        @Override
        public void onReceive(Context context, Intent intent) {

            //Library version retrieved result
            if ("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE".equals(intent.getAction())) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Preference restorePreference = findPreference("prefs_gift_code_restore");

                Bundle extras = intent.getExtras();
                // A missing extra reads as 0, so anything other than a license value of exactly 1,
                // including no extras at all, shows the no-features summary.
                if (extras != null && extras.getLong("com.norlelor.mycurrency.intent.extra.PROMO_CODE_LICENSE") == 1) {
                    //'also' features are enabled
                    restorePreference.setSummary(getString(R.string.premium_enabled));
                } else {
                    //no features unlocked
                    restorePreference.setSummary(getString(R.string.no_features_unlocked));
                }

            } else if ("com.norlelor.mycurrency.intent.action.FINISHED_SYNC_CURRENCIES".equals(intent.getAction())) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Bundle extras = intent.getExtras();
                // A missing SUCCESS key reads as false and counts as failure, but a toast appears
                // only if a localized message was sent; null extras show nothing.
                if (extras != null && !extras.getBoolean("com.norlelor.mycurrency.intent.extra.SUCCESS")) {
                    if (extras.containsKey("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG")) {
                        String phrase = extras.getString("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG");
                        Toast.makeText(getContext(), phrase, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Preferences must be loaded before the findPreference calls below, which would otherwise
        // find nothing.
        addPreferencesFromResource(R.xml.preferences);

        // Must be created before updatePrecisionOptions, which formats its example amounts with
        // it.
        numberFormat = NumberFormat.getInstance();

        ListPreference precisionPrefs = (ListPreference) findPreference(getString(R.string.prefs_precision));
        // Rewrites the entry labels first so the summary taken from getEntry shows the new label
        // with its example.
        updatePrecisionOptions(precisionPrefs);
        precisionPrefs.setSummary(precisionPrefs.getEntry());
        precisionPrefs.setOnPreferenceChangeListener(this);


        CheckBoxPreference autoUpdatePrefs = (CheckBoxPreference) findPreference(getString(R.string.prefs_autoupdate));
        // The checkbox also goes through onPreferenceChange, which only updates list summaries, so
        // for it the change is simply accepted.
        autoUpdatePrefs.setOnPreferenceChangeListener(this);


        // Summaries show the selected entry's label; onPreferenceChange keeps them in step after
        // each change.
        ListPreference updateFrequencyPrefs = (ListPreference) findPreference(getString(R.string.prefs_update_frequency));
        updateFrequencyPrefs.setSummary(updateFrequencyPrefs.getEntry());
        updateFrequencyPrefs.setOnPreferenceChangeListener(this);


        // The initial summary reflects the current promo status; the receiver replaces it when a
        // license check finishes.
        boolean premiumEnabled = PromoCodeChecker.hasPromoStatus(1, getContext());
        String summary = getString(premiumEnabled ? R.string.premium_enabled : R.string.no_features_unlocked);
        Preference promoCodeRestorePrefs = findPreference("prefs_gift_code_restore");
        promoCodeRestorePrefs.setSummary(summary);
        promoCodeRestorePrefs.setOnPreferenceClickListener(preference -> {

            final Activity activity = getActivity();
            if (activity == null) return true;

            // Already unlocked: confirm with a toast and start no check.
            if (PromoCodeChecker.hasPromoStatus(1, activity)) {
                Toast.makeText(getActivity(), R.string.premium_enabled, Toast.LENGTH_SHORT).show();
            } else {

                // With the permission the Google accounts can be listed at once; without it a
                // request is made, behind an explanation snackbar whose OK action sends it when a
                // rationale should be shown.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

                    requestLicenseForAccounts(AccountManager.get(getContext()).getAccountsByType("com.google"));

                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                        snackbar = Snackbar
                                .make(activity.findViewById(R.id.tool_bar), R.string.permission_accounts_explanation, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(android.R.string.ok, view -> {
                            String permissions[] = new String[]{Manifest.permission.GET_ACCOUNTS};
                            // Request code 1 is matched in onRequestPermissionsResult.
                            requestPermissions(permissions, 1);
                            snackbar = null;
                        });
                        snackbar.show();
                    } else {
                        String permissions[] = new String[]{Manifest.permission.GET_ACCOUNTS};
                        requestPermissions(permissions, 1);
                    }
                }
            }
            return true;
        });


        Preference updateCurrencyPrefs = findPreference(getString(R.string.prefs_update_currencies));
        updateCurrencyPrefs.setOnPreferenceClickListener(preference -> {

            final Activity activity = getActivity();
            if (activity == null) return true;

            // The service is started with the sync action; the matching finish broadcast is what
            // dismisses the progress dialog shown next.
            Intent currencySyncIntent = new Intent(getContext(), CurrencySyncService.class);
            currencySyncIntent.setAction("com.norlelor.mycurrency.intent.action.SYNC_CURRENCIES");
            activity.startService(currencySyncIntent);

            showProgressDialog(getString(R.string.msg_updating_currencies));

            return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call creates the list that getListView returns, so its padding can only be
        // cleared afterwards.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        //remove the default padding of the preference list view
        getListView().setPadding(0, 0, 0, 0);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissed here so an indefinite snackbar does not stay up after the screen is left.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        final Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onResume.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing on destroy closes a dialog still showing so it does not outlive the
        // activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both finish actions share one filter and are told apart in onReceive.
        IntentFilter filter = new IntentFilter("com.norlelor.mycurrency.intent.action.FINISHED_LICENSE_UPDATE");
        filter.addAction("com.norlelor.mycurrency.intent.action.FINISHED_SYNC_CURRENCIES");

        final Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, filter);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        final Activity activity = getActivity();
        if (activity == null) return;

        // Code 1 is the GET_ACCOUNTS request; both the current permission state and the first
        // grant result must show it granted before accounts are read.
        if (requestCode == 1) {
            // Received permission result for the GET_ACCOUNTS permission request
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                requestLicenseForAccounts(AccountManager.get(getContext()).getAccountsByType("com.google"));

            } else {
                // If a rationale may still be shown the user simply declined, so a short toast
                // explains; otherwise the system will not ask again, so the snackbar offers the
                // app's settings page instead.
                if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    Toast.makeText(activity, R.string.permission_accounts_explanation, Toast.LENGTH_SHORT).show();
                } else {
                    // Accounts permission has not been granted.
                    snackbar = Snackbar
                            .make(activity.findViewById(R.id.tool_bar), R.string.permission_accounts_explanation, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.settings, view -> {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                activity.getPackageName(), null);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The settings screen is opened only if some activity resolves the intent,
                        // which avoids ActivityNotFoundException.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        snackbar = null;
                    });
                    snackbar.show();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Promo account chooser returned
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Request code 2 is the account picker launched in requestLicenseForAccounts; the
            // chosen name drives the same license check as the single-account path.
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            // Start the license sync service to get the promo code status
            Intent syncIntent = new Intent(getActivity(), LicenseSyncService.class);
            syncIntent.setAction("com.norlelor.mycurrency.intent.action.START_LICENSE_CHECK");
            syncIntent.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT", accountName);

            final Activity activity = getActivity();
            if (activity != null) {
                activity.startService(syncIntent);

                showProgressDialog(String.format(getResources().getString(R.string.requestinng_features_format_string), accountName));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String stringValue = newValue.toString();
        // Non-list preferences get no summary change, and returning true always lets the new value
        // be stored. If the new value matches the third entry value, findIndexOfValue gives 2 and
        // that entry becomes the summary; a value not in the list gives -1 and clears it.
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            CharSequence[] entries = listPreference.getEntries();
            preference.setSummary(index >= 0 ? entries[index] : null);

        }
        return true;
    }

    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.AppProgressDialog);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Exactly one Google account starts the check at once with its name; zero or several accounts
     * open the account picker, whose result comes back to onActivityResult with request code 2.
     */
    private void requestLicenseForAccounts(Account[] accounts) {
        // Fire off request only if 1 account is available
        if (accounts.length == 1) {

            // Start the license sync service to get the promo code status
            Intent syncIntent = new Intent(getActivity(), LicenseSyncService.class);
            syncIntent.setAction("com.norlelor.mycurrency.intent.action.START_LICENSE_CHECK");
            syncIntent.putExtra("com.norlelor.mycurrency.intent.extra.PROMO_CODE_ACCOUNT", accounts[0].name);

            if (getActivity() != null) {
                getActivity().startService(syncIntent);
                showProgressDialog(String.format(getResources().getString(R.string.requestinng_features_format_string), accounts[0].name));
            }
        } else {
            // Filtered to Google accounts; the null arguments leave the picker's other options at
            // their defaults.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, 2);
        }
    }

    private void updatePrecisionOptions(ListPreference precisionListPreference) {

        // Generate label representation for example amount
        CharSequence[] entryValues = precisionListPreference.getEntryValues();
        // Each label pairs entry value i with the example amount at i fraction digits, so with a
        // period as separator entry 0 shows (1), entry 2 (1.23) and entry 4, if present, (1.2346).
        String[] newLabels = new String[entryValues.length];

        float exampleAmount = 1.23456f;
        for (int i = 0; i < entryValues.length; i++) {
            // Setting both the maximum and the minimum fixes exactly i digits, so trailing zeros
            // would be shown as well.
            numberFormat.setMaximumFractionDigits(i);
            numberFormat.setMinimumFractionDigits(i);
            newLabels[i] = entryValues[i] + "  (" + numberFormat.format(exampleAmount) + ")";
        }
        precisionListPreference.setEntries(newLabels);
        // Sync the summary with the current entry
        precisionListPreference.setSummary(precisionListPreference.getEntry());

        precisionListPreference.setOnPreferenceChangeListener(this);
    }
}
