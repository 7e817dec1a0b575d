/*
 * Shows the user's favourite currencies converted from one base amount, with the base currency
 * picked from a spinner and the amount typed into a field, both placed in the hosting activity's
 * toolbar. A CursorLoader reads the base and favourite rows from the content provider, and
 * onLoadFinished splits them into the spinner's full list and the converter list without the base.
 * Changing the base, removing a favourite and reordering update the in-memory lists and views
 * first, then write to the provider on a background thread. A rate refresh starts from the menu, a
 * pull gesture or a Timer, and a local broadcast receiver drives the refreshing state and
 * reschedules the next refresh.
 */
package com.norlelor.mycurrency.converter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlelor.mycurrency.MyCurrencyApp;
import com.norlelor.mycurrency.activities.IntentLauncher;
import com.norlelor.mycurrency.calculator.NumpadController;
import com.norlelor.mycurrency.chart.CurrencyPairListener;
import com.norlelor.mycurrency.common.CurrencyConverter;
import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.CurrencyEntry;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.mycurrency.selection.CurrencySelectionActivity;
import com.norlelor.mycurrencylite.R;
import com.norlelor.preferences.TypedPreferences;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;

import app.util.DebugLog;
import app.util.TimeAndDeviceUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConverterFragment extends Fragment
        implements NumpadController.DismissListener, CurrencyRecyclerAdapter.ItemActionListener,
        CurrencyRecyclerAdapter.CurrencySelectedListener, FooterAdapter.CurrencyClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = DebugLog.classTag(ConverterFragment.class);
    /**
     * The column order fixes the cursor indices read in onLoadFinished: 0 id, 1 code, 2 name, 3
     * base flag, 4 favourite flag, 5 display order, 6 rate.
     */
    private static final String[] CURRENCY_PROJECTION = {
            "currency._id",
            "code",
            "name",
            "is_base_currency",
            "is_favorite",
            "display_order",
            "rate"
    };
    /**
     * Non-base currencies in display order; getCount, getCurrency, moveCurrency and removeCurrency
     * all work on this list, so its positions are the converter list's positions.
     */
    private final List<Currency> currencies = new ArrayList<>();
    private final CurrencyConverter conversionCalculator = new CurrencyConverter();
    /**
     * Locale-dependent formatter whose minimum and maximum fraction digits are both set from the
     * precision preference in onResume.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    private final BroadcastReceiver ratesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A successful update reloads the rates, and a failure with a localized message shows
            // that message; either way, with auto-update on, the next refresh is scheduled.
            if ("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE".equalsIgnoreCase(intent.getAction())) {
                setRefreshing(false);
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                boolean success = extras.getBoolean("com.norlelor.mycurrency.intent.extra.SUCCESS");
                if (success) {
                     // This creates a fresh loader and re-queries because onLoadFinished destroys
                     // loader 1 after each load; otherwise initLoader would reuse the old loader.
                     getLoaderManager().initLoader(1, null, ConverterFragment.this);
                } else if (extras.containsKey("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG")) {
                    String errorMsg = extras.getString("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG");
                    showToast(errorMsg);
                }
                // schedule new update
                TypedPreferences prefs = new TypedPreferences(context);
                boolean autoUpdate = prefs.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);
                // After success the delay is the time left until the next due update; after
                // failure the null check routes to the full interval from the frequency
                // preference.
                if (autoUpdate && success) {
                    scheduleRatesUpdate(context, null);
                } else if (autoUpdate) {
                    scheduleRatesUpdate(context, prefs.getString(R.string.prefs_update_frequency, R.string.update_interval_1d));
                }

            } else if ("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE".equals(intent.getAction())) {
                // Another sync has begun, so the pull-to-refresh indicator and the refresh icon
                // animation are switched on.
                setRefreshing(true);
            }
        }
    };
    /**
     * Runs when the user picks a currency in the toolbar spinner; selectSpinnerItem detaches it
     * around programmatic selections so those don't re-enter changeBaseCurrency.
     */
    private final AdapterView.OnItemSelectedListener spinnerSelectionListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Currency selectedCurrency = (Currency) parent.getItemAtPosition(position);
            // Picking the current base again changes nothing, so no list shuffle or database write
            // happens.
            if (selectedCurrency.equals(baseCurrency)) {
                return;
            }
            changeBaseCurrency(selectedCurrency);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    };
    private CurrencyRecyclerAdapter converterAdapter;
    private NumpadController keypadHelper;
    private RecyclerView converterList;
    /**
     * The currency the amount is entered in; it is left out of the currencies list but is included
     * in the spinner adapter.
     */
    private Currency baseCurrency;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchActionGuardManager;
    private FooterAdapter wrapperAdapter;
    private AppCompatSpinner baseCurrencySpinner;
    private CurrencyArrayAdapter spinnerAdapter;
    private EditText amountField;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Time of the last rate update, read from preferences and formatted in getLabel for the
     * footer.
     */
    private long lastUpdateTime;
    /**
     * Holds one pending rate refresh at most; scheduleRatesUpdate cancels the old timer before
     * creating a new one, and onPause cancels it.
     */
    private Timer updateTimer;
    /**
     * Set in onCreateOptionsMenu; it stays null until the menu exists, which setRefreshing checks.
     */
    private MenuItem refreshMenuItem;

    /**
     * Moves the spinner to the given currency without animation and without firing onItemSelected.
     */
    private void selectSpinnerItem(Currency currency) {
        // Without detaching, setSelection could call onItemSelected and start a second base
        // change.
        baseCurrencySpinner.setOnItemSelectedListener(null);
        int position = spinnerAdapter.getCurrencies().indexOf(currency);
        baseCurrencySpinner.setSelection(position, false);
        baseCurrencySpinner.setOnItemSelectedListener(spinnerSelectionListener);
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancelling drops the pending task, and purge removes it from the timer's queue; clearing the
     * field lets scheduleRatesUpdate know no timer is active.
     */
    private void cancelUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    /**
     * Called from the menu, the pull gesture and the Timer thread; the service start needs an
     * activity, so nothing happens once the fragment is detached.
     */
    private void startRatesUpdate() {
        Activity activity = getActivity();
        if (activity == null) { return; }
        if (MyCurrencyApp.isNetworkAvailable(activity)) {
            Intent updateIntent = new Intent(activity, ForegroundRatesSyncService.class);
            activity.startService(updateIntent);
        } else {
            // The Timer calls this method from a background thread, so view and toast work is
            // posted to the UI thread.
            activity.runOnUiThread(() -> {
                setRefreshing(false);
                showToast(getString(R.string.strg_err_no_internet));
            });
        }
    }

    /**
     * The instance is retained (see onActivityCreated), so the managers and the list are released
     * and cleared here to keep the old view tree from outliving the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }
        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }
        if (touchActionGuardManager != null) {
            touchActionGuardManager.release();
            touchActionGuardManager = null;
        }
        // Detaching the animator and adapter unhooks the adapter chain from the RecyclerView being
        // destroyed.
        if (converterList != null) {
            converterList.setItemAnimator(null);
            converterList.setAdapter(null);
            converterList = null;
        }
    }

    /**
     * Any drag or swipe in progress is cancelled before the list can go away, and the spinner
     * listener is removed so later selections are ignored until onLoadFinished sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        dragDropManager.cancelDrag();
        swipeManager.cancelSwipe();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(ratesUpdateReceiver);
        }
        baseCurrencySpinner.setOnItemSelectedListener(null);

        // cache the amount field entry
        TypedPreferences prefs = new TypedPreferences(getContext());
        // The amount field's tag holds the entered amount as a Double; it is stored as a float, so
        // it is narrowed, and onResume restores it.
        prefs.setFloat(R.string.prefs_last_amount, ((Double) amountField.getTag()).floatValue());
        // report number of foreign currencies to firebase
        FirebaseAnalytics.getInstance(getContext()).setUserProperty("foreign_currencies", String.valueOf(converterAdapter.getItemCount()));
        // Stops a pending timed refresh while the fragment is not in the foreground; onResume
        // schedules a new one.
        cancelUpdateTimer();
    }

    /**
     * Re-reads settings that may have changed while paused, restores the amount, re-registers for
     * sync broadcasts and reloads the currencies.
     */
    @Override
    public void onResume() {
        super.onResume();
        TypedPreferences prefs = new TypedPreferences(getActivity());

        // The precision is stored as a string, so it is parsed; with a value of 2, an amount of 1
        // formats as 1.00 in a locale using a dot.
        int numberPrecision = Integer.parseInt(prefs.getString(R.string.prefs_precision, R.string.prefs_precision_default));
        numberFormat.setMinimumFractionDigits(numberPrecision);
        numberFormat.setMaximumFractionDigits(numberPrecision);

        amountField.clearFocus();
        amountField.setText(null);
        // Defaults to 1.0 when no amount was saved; the tag is set before the text so the Double
        // is there for getRateText.
        Double lastAmount = (double) prefs.getFloat(R.string.prefs_last_amount, 1.0f);
        amountField.setTag(lastAmount);
        amountField.setText(numberFormat.format(lastAmount));

        // Matches the two actions handled in ratesUpdateReceiver.
        IntentFilter filter = new IntentFilter("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE");
        filter.addAction("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(ratesUpdateReceiver, filter);
        }

        // A background sync may have started while paused; its start broadcast was missed, so the
        // refreshing state is set here.
        if (BackgroundRatesSyncService.isRunning()) {
            setRefreshing(true);
        }

        // Loader 1 is destroyed after every load, so each resume reads the currencies afresh.
        getLoaderManager().initLoader(1, null, this);

        keypadHelper.setVibrateOnKeypress(prefs.getBoolean(R.string.prefs_keypress_vibration, R.bool.prefs_keypress_vibration_default));

        lastUpdateTime = prefs.getLong(R.string.prefs_last_update,
                Long.parseLong(getString(R.string.prefs_last_update_default)));

        // When a foreground sync is already running, its finish broadcast schedules the next
        // refresh instead.
        if (!ForegroundRatesSyncService.isRunning() && prefs.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default)) {
            scheduleRatesUpdate(getContext(), null);
        }
    }

    /**
     * Position is in the non-base list; the currency also leaves the spinner, and the favourite
     * flag is cleared in the database by its code.
     */
    @Override
    public void removeCurrency(int position) {
        Currency favorite = currencies.remove(position);
        spinnerAdapter.remove(favorite);
        // Removing from the spinner adapter can shift positions, so the base currency is
        // reselected by its new index.
        position = spinnerAdapter.getCurrencies().indexOf(baseCurrency);
        baseCurrencySpinner.setSelection(position, false);
        // The provider update runs off the UI thread; if the fragment has lost its context by
        // then, the write is skipped.
        AsyncTask.execute(() -> {
            Uri uri = CurrencyEntry.buildCurrencyUri(favorite.getDbId());
            ContentValues values = new ContentValues();
            values.put("is_favorite", false);
            String selection = "code = ?";
            String[] selectionArgs = new String[]{favorite.getCode()};
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().update(uri, values, selection, selectionArgs);
            }
        });
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    public boolean hasAmountFocus() {
        return amountField.hasFocus();
    }

    public void clearAmountFocus() {
        amountField.clearFocus();
    }

    /**
     * Swaps roles in memory first, then persists both flags in one batch on a background thread.
     */
    private void changeBaseCurrency(Currency newBaseCurrency) {
        Currency previousBaseCurrency = baseCurrency;
        previousBaseCurrency.isBaseCurrency = false;

        newBaseCurrency.isBaseCurrency = true;
        baseCurrency = newBaseCurrency;

        // Keeps the spinner in step when the change came from the list instead of the spinner.
        selectSpinnerItem(newBaseCurrency);

        // replace the new base currency in the list by the previous one, keeping the list sorted
        currencies.remove(newBaseCurrency);
        // The previous base goes back at the index findInsertPosition gives by Currency's
        // compareTo, and then every row is redrawn because each converted value depends on the
        // base.
        int newIndex = findInsertPosition(previousBaseCurrency, currencies);
        currencies.add(newIndex, previousBaseCurrency);
        converterAdapter.notifyItemRangeChanged(0, converterAdapter.getItemCount());

        // The background task reads the flags from the two objects, which are false for the
        // previous base and true for the new one; failures are only logged.
        AsyncTask.execute(() -> {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            Uri newCurrencyUri = CurrencyEntry.buildCurrencyUri(newBaseCurrency.getDbId());
            Uri previousCurrencyUri = CurrencyEntry.buildCurrencyUri(previousBaseCurrency.getDbId());

            ContentValues currencyValues = new ContentValues();
            currencyValues.put("is_base_currency", previousBaseCurrency.isBaseCurrency);
            operations.add(ContentProviderOperation.newUpdate(previousCurrencyUri)
                    .withValues(currencyValues)
                    .withYieldAllowed(false)
                    .build());

            ContentValues baseCurrencyValues = new ContentValues();
            baseCurrencyValues.put("is_base_currency", newBaseCurrency.isBaseCurrency);
            operations.add(ContentProviderOperation.newUpdate(newCurrencyUri)
                    .withValues(baseCurrencyValues)
                    .withYieldAllowed(false)
                    .build());
            try {
                Context context;
                if ((context = getContext()) != null) {
                    context.getContentResolver().applyBatch("com.norlelor.mycurrencylite", operations);
                }
            } catch (RemoteException | OperationApplicationException e) {
                DebugLog.logThrowable(TAG, "changeBaseCurrency: ", e);
            }
        });
    }

    /**
     * Converts the amount held in the field's tag from the base into the given currency and
     * formats it with the current precision.
     */
    @Override
    public String getRateText(Currency currency) {
        // Reads the stored Double rather than parsing the displayed text.
        double amount = (Double) amountField.getTag();
        double convertedValue = conversionCalculator.convert(amount, baseCurrency, currency);
        return numberFormat.format(convertedValue);
    }

    /**
     * The footer shows the last update as a date and a time joined by two spaces.
     */
    @Override
    public String getLabel(int position) {
        return DateUtils.formatDateTime(getActivity(), lastUpdateTime, DateUtils.FORMAT_SHOW_DATE)
                + "  "
                + DateUtils.formatDateTime(getActivity(), lastUpdateTime, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Selects rows that are the base or a favourite, ordered by display order and then by name for
     * ties.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // CurrencyEntry table
        String selection = "is_base_currency= ? OR is_favorite= ?";
        String[] selectionArgs = new String[]{"1", "1"};
        String sortOrder = "display_order,name";
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("getContext() == null in onCreateLoader()");
        }
        // The projection's column order is what onLoadFinished relies on.
        return new CursorLoader(context, CurrencyEntry.buildCurrencyWithRateUri(),
                CURRENCY_PROJECTION, selection, selectionArgs,
                sortOrder);
    }

    /**
     * The spinner and the amount field are inflated into the activity's own container, so they are
     * found through the activity rather than this fragment's view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, which is why onDestroyView drops its
        // view references.
        setRetainInstance(true);

        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("getActivity() == null in onActivityCreated()");
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        //noinspection ConstantConditions
        FrameLayout toolbarContainer = activity.findViewById(R.id.base_currency_container);
        inflater.inflate(R.layout.base_currency_bar, toolbarContainer, true);
        baseCurrencySpinner = toolbarContainer.findViewById(R.id.spinner_base_currency);
        amountField = toolbarContainer.findViewById(R.id.tool_bar_base_currency)
                .findViewById(R.id.listconvert_numberfield);

        // The calculator view is taken from this fragment's view when one exists, and from the
        // activity otherwise.
        View calcView;
        if (getView() != null) {
            // calcView is part of this fragment's view
            calcView = getView().findViewById(R.id.calc_view);
        } else {
            // calcView is in the hosting activity
            calcView = getActivity().findViewById(R.id.calc_view);
        }

        keypadHelper = new NumpadController(amountField, calcView);
        keypadHelper.setDismissListener(this);
    }

    /**
     * Rebuilds both lists from the cursor, fixes a base currency if none is stored, wires the
     * spinner and then discards the loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The footer label's time is refreshed before the cursor check, so it updates even when no
        // rows come back.
        lastUpdateTime = new TypedPreferences(getContext()).getLong(R.string.prefs_last_update, R.string.prefs_last_update_default);
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyDataSetChanged();
        }

        // An empty or null cursor leaves the current lists and base untouched.
        if (data == null || !data.moveToFirst()) {
            return;
        }
        int count = data.getCount();
        List<Currency> currencies = new ArrayList<>(count);
        Currency newBaseCurrency = null;
        Currency temp = null;
        // Reads each row by fixed index; if several rows carry the base flag, the last one read
        // becomes the base.
        for (int i = 0; i < count; i++) {
            temp = new Currency(data.getLong(0), data.getString(1));
            temp.name = data.getString(2);
            temp.rate = data.getDouble(6);
            temp.displayOrder = data.getInt(5);
            temp.isFavorite = data.getInt(4) != 0;
            temp.isBaseCurrency = data.getInt(3) != 0;
            if (temp.isBaseCurrency) {
                newBaseCurrency = temp;
            }
            currencies.add(temp);
            data.moveToNext();
        }

        // no base currency stored: use the first one
        if (newBaseCurrency == null) {
            // With rows from the query present but none flagged, the first row in display order
            // becomes the base, and the flag is written back by UpdateBaseCurrencyTask.
            newBaseCurrency = currencies.get(0);
            newBaseCurrency.isBaseCurrency = true;
            // update the database
            Uri updateBaseCurrencyUri = CurrencyEntry.buildCurrencyUri(newBaseCurrency.getDbId());
            ContentValues values = new ContentValues(1);
            values.put("is_base_currency", newBaseCurrency.isBaseCurrency);
            ContentResolver resolver = loader.getContext().getContentResolver();
            new UpdateBaseCurrencyTask(resolver, updateBaseCurrencyUri, values).execute();
        }
        // The refresh state comes from either sync service, since a sync may still be running when
        // this reload lands.
        baseCurrency = newBaseCurrency;
        setRefreshing(BackgroundRatesSyncService.isRunning() || ForegroundRatesSyncService.isRunning());

        // set the data for the currencies that are selectable/ spinner backing data
        spinnerAdapter.clear();
        // The spinner holds every loaded currency, the base included, so any of them can be
        // picked.
        spinnerAdapter.addAll(currencies);
        baseCurrencySpinner.setAdapter(spinnerAdapter);
        // The listener is attached only after this selection, so the initial setSelection does not
        // start a base change.
        baseCurrencySpinner.setSelection(currencies.indexOf(baseCurrency), false);
        baseCurrencySpinner.setOnItemSelectedListener(spinnerSelectionListener);

        // set the data for the non base currencies into the list adapter
        this.currencies.clear();
        this.currencies.addAll(currencies);
        // The local list shadows the field; the field gets the same rows minus the base for the
        // converter list.
        this.currencies.remove(baseCurrency);
        converterAdapter.notifyDataSetChanged();
        // Destroying the loader makes the next initLoader call build a new one and re-query.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Redraws every row with the amount as it stands when the keypad closes.
     */
    @Override
    public void onDismiss() {
        converterAdapter.notifyDataSetChanged();
    }

    /**
     * The item ids 1, 2 and 3 match those given in onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this branch returns true; the reorder and refresh branches fall through to the
        // superclass result.
        if (item.getItemId() == 1) {
            // Add currency item selected
            Intent addCurrencyIntent = new Intent(getContext(), CurrencySelectionActivity.class);
            FragmentActivity activity = getActivity();
            if (activity instanceof IntentLauncher) {
                ((IntentLauncher) activity).launchIntent(addCurrencyIntent);
            } else {
                startActivity(addCurrencyIntent);
            }
            return true;
        } else if (item.getItemId() == 2) {
            // 'reorder currencies' item selected
            Context context = getContext();
            if (context == null) { return false; }

            // Toggles reorder mode; pull-to-refresh is off while drag mode is on.
            converterAdapter.dragEnabled = !converterAdapter.dragEnabled;
            swipeRefreshLayout.setEnabled(!converterAdapter.dragEnabled);

            if (converterAdapter.dragEnabled) {
                AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_sort_to_check);
                if (drawable != null) {
                    drawable.setTint(Color.WHITE);
                    item.setIcon(drawable);
                    drawable.start();
                } else {
                    // fall back to a static icon if the animated one cannot be loaded
                    Crashlytics.logException(new NullPointerException("Parsing R.drawable.avd_sort_to_check didn't work out."));
                    Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_check_black_24dp);
                    if (d != null) {
                        Drawable wrapped = DrawableCompat.wrap(d);
                        DrawableCompat.setTint(wrapped, Color.WHITE);
                        item.setIcon(wrapped);
                    }
                }
            } else {
                AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_check_to_sort);
                if (drawable != null) {
                    drawable.setTint(Color.WHITE);
                    item.setIcon(drawable);
                    drawable.start();
                } else {
                    // fall back to a static icon if the animated one cannot be loaded
                    Crashlytics.logException(new NullPointerException("Parsing R.drawable.avd_check_to_sort didn't work out."));
                    Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_sort_black_24dp);
                    if (d != null) {
                        Drawable wrapped = DrawableCompat.wrap(d);
                        DrawableCompat.setTint(wrapped, Color.WHITE);
                        item.setIcon(wrapped);
                    }
                }
                // finalize new order
                saveCurrencyOrder(currencies);
            }

            // Rebinds all rows so they pick up the changed drag mode.
            converterAdapter.notifyDataSetChanged();

        } else if (item.getItemId() == 3) {
            // 'refresh' item selected called from the menu
            startRatesUpdate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCurrencySelected(Currency selectedCurrency) {
        changeBaseCurrency(selectedCurrency);
    }

    @Override
    public int getFooterCount() {
        return 1;
    }

    /**
     * Opens the rate pair for the tapped row, with the base code first and the tapped currency
     * second.
     */
    @Override
    public void onCurrencyClick(View v) {
        if (getActivity() == null) {
            return;
        }
        // Maps the tapped child view to its adapter position; a view no longer bound to a position
        // is ignored.
        View itemView = converterList.findContainingItemView(v);
        int itemPosition = converterList.getChildAdapterPosition(itemView);
        if (itemPosition == RecyclerView.NO_POSITION) {
            return;
        }
        String baseCurrency = this.baseCurrency.getCode();
        String currencyCode = converterAdapter.getItem(itemPosition).getCode();

        // A host activity without CurrencyPairListener causes a ClassCastException, which is only
        // logged.
        try {
            ((CurrencyPairListener) getActivity()).onCurrencyPairChanged(baseCurrency, currencyCode);
        } catch (ClassCastException e) {
            DebugLog.logThrowable(TAG, "showCurrencyChartUi: CANNOT SHOW CHART! Activity dies not implement ChartUiLoader", e);
        }
    }

    /**
     * A non-null frequency gives the full interval; null gives the time left until the next due
     * update, raised to 5 seconds when under one second.
     */
    private void scheduleRatesUpdate(Context context, String updateFreq) {
        long updateInterval;
        if (updateFreq != null) {
            updateInterval = TimeAndDeviceUtil.getUpdateIntervalMillis(updateFreq, context);
        } else {
            TypedPreferences prefs = new TypedPreferences(context);
            String updateFrequency = prefs.getString(R.string.prefs_update_frequency, R.string.update_interval_1d);
            updateInterval = TimeAndDeviceUtil.getTimeUntilUpdate(updateFrequency, context);
            if (updateInterval < 1000L) {
                // update is due (or overdue): schedule it in 5 seconds.
                updateInterval = 5000L;
            }
        }

        // Only one timer is kept; a new schedule replaces any pending one.
        cancelUpdateTimer();
        updateTimer = new Timer();
        // The task runs on the Timer's own thread, which startRatesUpdate handles by posting UI
        // work.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startRatesUpdate();
            }
        }, updateInterval);
    }

    @Override
    public Currency getCurrency(int position) {
        return currencies.get(position);
    }

    /**
     * Moves one item by adjacent swaps; moving from 0 to 2 swaps 0 with 1, then 1 with 2, so the
     * item lands at 2 and the two items after it shift up by one.
     */
    @Override
    public void moveCurrency(int from, int to) {
        // In each swap, from is read before it is incremented or decremented, so the swapped pair
        // is always adjacent.
        while (from != to) {
            if (from < to) {
                Collections.swap(currencies, from, ++from);
            } else {
                Collections.swap(currencies, from, --from);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_converter, container, false);
    }

    /**
     * Builds the converter list with drag-and-drop, swipe and a footer, plus pull-to-refresh and
     * an empty spinner adapter that onLoadFinished fills.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        converterList = view.findViewById(R.id.converter_list);
        converterList.setLayoutManager(new LinearLayoutManager(getContext()));
        touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchActionGuardManager.setEnabled(true);
        dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setInitiateOnLongPress(true);
        swipeManager = new RecyclerViewSwipeManager();
        converterAdapter = new CurrencyRecyclerAdapter(this);
        converterAdapter.setListener(this);

        // Adapters are wrapped in this order: drag and drop around the list adapter, swipe around
        // that, and the footer outermost.
        RecyclerView.Adapter adapter = dragDropManager.createWrappedAdapter(converterAdapter);
        adapter = swipeManager.createWrappedAdapter(adapter);
        wrapperAdapter = new FooterAdapter(adapter, this);
        converterList.setAdapter(wrapperAdapter);

        SimpleItemAnimator itemAnimator = new DraggableItemAnimator();
        // With change animations off, the range updates from changeBaseCurrency redraw rows in
        // place without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        converterList.setItemAnimator(itemAnimator);

        // The managers attach after the adapter and animator are in place.
        touchActionGuardManager.attachRecyclerView(converterList);

        swipeManager.attachRecyclerView(converterList);
        dragDropManager.attachRecyclerView(converterList);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary);
        // A pull gesture starts the same refresh path as the menu's refresh item.
        swipeRefreshLayout.setOnRefreshListener(ConverterFragment.this::startRatesUpdate);
        // The adapter starts empty and is given to the spinner in onLoadFinished.
        spinnerAdapter = new CurrencyArrayAdapter(getContext(), R.layout.spinner_row, new ArrayList<>());
    }

    /**
     * Writes each currency's list index as its display order in one provider batch; the base
     * currency is absent from the list, so its order stays as it was.
     */
    private void saveCurrencyOrder(List<Currency> liveCurrencies) {
        // The order is copied here on the UI thread, since the live list may change before the
        // background batch reads it.
        final List<Currency> currencies = new ArrayList<>(liveCurrencies);
        AsyncTask.execute(() -> {
            // save currency order to database in one batch
            ArrayList<ContentProviderOperation> operations = new ArrayList<>(currencies.size());
            int size = currencies.size();
            // For a list X, Y, Z this stores display orders 0, 1 and 2, which the loader's sort
            // then returns in that order.
            for (int i = 0; i < size; i++) {
                Currency currency = currencies.get(i);
                Uri uri = CurrencyEntry.buildCurrencyUri(currency.getDbId());
                ContentValues values = new ContentValues();
                values.put("display_order", i);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withYieldAllowed(false)
                        .build());
            }

            try {
                Context context;
                // The write is skipped if the fragment no longer has a context when the task runs.
                if ((context = getContext()) != null) {
                    context.getContentResolver().applyBatch("com.norlelor.mycurrencylite", operations);
                }
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Adds the refresh, reorder and add-currency actions with ids 3, 2 and 1, each tinted white
     * and always shown.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Context context = getContext();
        if (context == null) { return; }
        // refresh currency rates action
        final MenuItem refreshAction = menu.add(0, 3, 0, "");
        // An animated icon lets setRefreshing spin it during a sync; if it can't be created, a
        // static icon is used.
        final AnimatedVectorDrawableCompat refreshIcon = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_refresh_rotate);
        if (refreshIcon != null) {
            refreshIcon.setTint(Color.WHITE);
            refreshAction.setIcon(refreshIcon);
        } else {
            Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_refresh_black_24dp);
            if (d != null) {
                Drawable wrapped = DrawableCompat.wrap(d);
                DrawableCompat.setTint(wrapped, Color.WHITE);
                refreshAction.setIcon(wrapped);
            }
        }
        refreshAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Kept so setRefreshing can disable the action and drive its animation.
        refreshMenuItem = refreshAction;

        // reorder currencies action
        final MenuItem reorderAction = menu.add(0, 2, 0, R.string.reorder_currencies);
        final Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_sort_black_24dp);
        if (d != null) {
            final Drawable wrapped = DrawableCompat.wrap(d);
            DrawableCompat.setTint(wrapped, Color.WHITE);
            reorderAction.setIcon(wrapped);
        }
        reorderAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // add currency action
        final MenuItem addCurrencyAction = menu.add(0, 1, 0, R.string.navigation_drawer_add_currency);
        final Drawable addCurrencyDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_black_24dp);
        if (addCurrencyDrawable != null) {
            final Drawable wrapped = DrawableCompat.wrap(addCurrencyDrawable);
            DrawableCompat.setTint(wrapped, Color.WHITE);
            addCurrencyAction.setIcon(wrapped);
        }
        addCurrencyAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Drives both the pull-to-refresh indicator and the refresh action, which stays disabled while
     * a refresh runs.
     */
    private void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(!refreshing);
            // With the static fallback icon, the cast fails and the animation step is skipped.
            try {
                if (refreshing) {
                    ((AnimatedVectorDrawableCompat) refreshMenuItem.getIcon()).start();
                } else {
                    ((AnimatedVectorDrawableCompat) refreshMenuItem.getIcon()).stop();
                }
            } catch (ClassCastException ignored) {
            }
        }
    }

    /**
     * Binary search for where item belongs by compareTo; if the list is ordered C, E and item D
     * sits between them, lo ends at 1 and D goes before E.
     */
    private int findInsertPosition(Currency item, List<Currency> list) {
        Currency[] arr = list.toArray(new Currency[0]);
        int lo = 0;
        int hi = arr.length;
        while (lo < hi) {
            // Equal elements return their own index, so the item goes before its equal.
            int mid = (lo + hi) / 2;
            int compareResult;
            if ((compareResult = arr[mid].compareTo(item)) < 0) {
                lo = mid + 1;
            } else if (compareResult == 0) {
                return mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * A static nested task that holds only the resolver, the URI and the values, and no reference
     * to the fragment, and writes the base flag chosen in onLoadFinished.
     */
    private static class UpdateBaseCurrencyTask extends AsyncTask<Void, Void, Void> {
        private final ContentResolver resolver;
        private final Uri uri;
        private final ContentValues values;

        @Override
        protected Void doInBackground(Void... voids) {
            resolver.update(uri, values, null, null);
            return null;
        }

        private UpdateBaseCurrencyTask(ContentResolver resolver, Uri uri, ContentValues values) {
            this.resolver = resolver;
            this.uri = uri;
            this.values = values;
        }
    }
}
