/*
 * Shows an About screen as a list of seven icon, title and value rows and reacts to taps on them.
 * onCreate reads the titles and values from resources and remote config, onCreateView keeps the
 * inflater, onStart rebuilds the row maps and adds the footer once, and onResume binds a fresh
 * AboutItemAdapter over those maps. Taps are dispatched by list position: rows open a browser, a
 * mail chooser or the store listing, or push the imprint or privacy fragment onto the back stack.
 * The title row handles its own clicks in the adapter instead, decrementing a static counter.
 */
package com.norlelor.mycurrency.screens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.util.DebugLog;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrencylite.R;

import java.util.HashMap;
import java.util.LinkedList;

public class AboutFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = DebugLog.classTag(AboutFragment.class);
    /**
     * Map keys shared by the row maps and the adapter's from array; index 0 holds the icon
     * Drawable, 1 the title and 2 the value, in the same order as the three view ids passed in
     * onResume.
     */
    private static final String[] keys = new String[]{"icon", "name", "value"};

    /**
     * Static, so one count is shared by every instance of this fragment and survives recreating it
     * for the life of the process; each tap on the title row lowers it by one.
     */
    private static int clickCount = 10;

    /**
     * Kept from onCreateView so onStart can inflate the footer; the fragment lifecycle runs
     * onCreateView before onStart.
     */
    private LayoutInflater inflater;

    private String[] titles;
    private String[] values;

    /**
     * Backing data for the adapter; onStart rebuilds it in place, and each adapter keeps a
     * reference to this same list.
     */
    private LinkedList<HashMap<String, Object>> items = new LinkedList<>();


    @Override
    public void onResume() {
        super.onResume();

        // A new adapter is set on each resume, after onStart has refilled items, so the list shows
        // the current row maps.
        AboutItemAdapter adapter = new AboutItemAdapter(getActivity(), items, R.layout.infoview_list_item,
                keys,  new int[] { R.id.list_item_icon, R.id.infoview_list_item_name, R.id.infoview_list_item_value});
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared first so a second onStart after onStop does not append a duplicate set of rows.
        items.clear();
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Row i pairs titles[i] with values[i] and the icon chosen below; the icon cases follow
        // the title order set in onCreate, e.g. row 3 is the support title with the mail icon.
        for (int i = 0; i < titles.length; i++) {
            HashMap<String, Object> item = new HashMap<>();

            Drawable drawable;
            switch (i) {
                case 0:
                    drawable = ContextCompat.getDrawable(activity, R.mipmap.ic_launcher);
                    break;
                case 1:
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_info_outline_36dp);
                    break;
                case 2:
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_web_36dp);
                    break;
                case 3:
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_mail_outline_36dp);
                    break;
                case 4:
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_impressum_36dp);
                    break;
                case 5:
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_star_outline_36dp);
                    break;
                case 6:
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_security_black_36dp);
                    break;
                default:
                    drawable = null;
            }
            item.put(keys[0], drawable);
            item.put(keys[1], titles[i]);
            item.put(keys[2], values[i]);

            items.add(item);
        }

        //add a footer view to the ListView only once
        if (getListView().getFooterViewsCount() == 0) {
            // Inflated against the list with attachToRoot false so the footer gets the list's
            // layout params but is attached only by addFooterView.
            View footerView = inflater.inflate(R.layout.infoview_list_footer, getListView(), false);
            getListView().addFooterView(footerView);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        // This order fixes the row positions that both the icon switch in onStart and the position
        // switch in onItemClick rely on: 0 app name, 1 version, 2 website, 3 support, 4 imprint, 5
        // rate app, 6 privacy policy.
        titles = new String[]{
                resources.getString(R.string.app_name),
                resources.getString(R.string.strg_version),
                resources.getString(R.string.strg_website),
                resources.getString(R.string.strg_support),
                resources.getString(R.string.strg_imprint),
                resources.getString(R.string.strg_rate_app),
                resources.getString(R.string.privacy_policy)};
        // Values line up with titles by index; only the version and website rows show text, the
        // website label being read from the remote config key website_name when the fragment is
        // created.
        values = new String[]{
                "",
                resources.getString(R.string.app_version),
                FirebaseRemoteConfig.getInstance().getString("website_name"),
                "",
                "",
                "",
                "",""};
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions match the title indices from onCreate; the footer comes after the rows and has
        // no case, so tapping it does nothing. Position 0 is normally taken by the row's own click
        // listener set in the adapter.
        switch (position) {
            case 0:
                //nothing to do for app title
                break;
            case 1:
                //version

                break;
            case 2:
                //open browser with the website link
                try {
                    // The URL is read at tap time, so it follows the currently active remote
                    // config value, while the label shown was read in onCreate.
                    String website_url = FirebaseRemoteConfig.getInstance().getString("website_url");

                    // If no activity can handle the view intent, startActivity throws
                    // ActivityNotFoundException, which is reported to Crashlytics and shown as a
                    // toast instead of ending the app.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(website_url));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                    Toast.makeText(getActivity(), "Cannot open a browser on your device!", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                //start e-mail app...
                Intent intent = new Intent(Intent.ACTION_SEND);
                // ACTION_SEND with text/plain lets any sending app answer; the chooser lists them
                // under a localized title, and the catch covers a device with none.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "My Currency (android)");
                intent.putExtra(Intent.EXTRA_TEXT, "Your Text");
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.strg_send_mail_with)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Crashlytics.logException(ex);
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                // getFragmentManager may return null when the fragment is detached, so the
                // transaction is skipped then. The imprint fragment is added on top in container
                // rather than replacing this one, and the back stack entry lets Back remove it.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.container, new ImprintFragment());
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                }
                break;
            case 5:
                // Use an intent to launch the Google Play Store on the device:
                Uri marketUri = Uri.parse(getString(R.string.market_link));
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                // resolveActivity checks beforehand that some app can open the market link, so no
                // exception handling is needed; the analytics event is logged only after
                // startActivity has been called.
                if (getActivity() == null || marketIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                    Toast.makeText(getActivity(), "No Google Play Store installed on device!", Toast.LENGTH_LONG).show();
                    break;
                }
                startActivity(marketIntent);
                Bundle bundle = new Bundle();
                bundle.putString("rating_source", "info_view");
                FirebaseAnalytics.getInstance(getActivity()).logEvent("rate_app", bundle);
                break;
            case 6:
                //show privacy policy screen
                FragmentManager privacyFragmentManager = getFragmentManager();
                // Same pattern as the imprint row: skipped when detached, added on top in
                // container with a back stack entry.
                if (privacyFragmentManager != null) {
                    FragmentTransaction privacyTransaction = privacyFragmentManager.beginTransaction();
                    privacyTransaction.add(R.id.container, new PrivacyPolicyFragment());
                    privacyTransaction.addToBackStack(TAG);
                    privacyTransaction.commit();
                }
                break;
        }
    }

    /**
     * Extends SimpleAdapter for its list handling but replaces getView to use a view holder, tint
     * icons and attach the title click listener, keeping its own references to the constructor
     * arguments for that.
     */
    private class AboutItemAdapter extends SimpleAdapter {

        final LayoutInflater inflater;
        final LinkedList<HashMap<String, Object>> items;
        final int layoutResId;
        final String[] from;
        final int[] to;

        AboutItemAdapter(Context context, LinkedList<HashMap<String, Object>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
            inflater = LayoutInflater.from(context);
            this.items = items;
            layoutResId = resource;
            this.from = from;
            this.to = to;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final AboutItemHolder viewHolder;
            // A fresh row is inflated and its three views looked up once through the ids in to;
            // recycled rows reuse the holder stored as the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
                viewHolder = new AboutItemHolder();
                viewHolder.iconView = convertView.findViewById(to[0]);
                viewHolder.titleView = convertView.findViewById(to[1]);
                viewHolder.valueView = convertView.findViewById(to[2]);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AboutItemHolder) convertView.getTag();
            }

            //count clicks on the app title
            if (position == 0) {
                // The row's own listener consumes the tap, so onItemClick does not receive
                // position 0; the activity check skips counting once the fragment is detached.
                convertView.setOnClickListener(v -> {

                    if (getActivity() == null) return;

                    clickCount--;
                });
            } else {
                // A recycled title row drops its listener, so the list's item click gets the tap.
                convertView.setOnClickListener(null);
                convertView.setClickable(false);
            }
            HashMap<String, Object> item = items.get(position);
            Drawable drawable = DrawableCompat.wrap((Drawable) item.get(from[0]));
            // Only rows after 0 are tinted with the primary color, so the launcher icon in row 0
            // keeps its own colors.
            if (position > 0) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(convertView.getContext(), R.color.primary));
            }
            viewHolder.iconView.setImageDrawable(drawable);
            viewHolder.titleView.setText((String) item.get(from[1]));
            viewHolder.valueView.setText((String) item.get(from[2]));

            return convertView;
        }
    }

    /**
     * View holder cached in each row's tag so getView avoids repeated findViewById calls on
     * recycled rows.
     */
    private static class AboutItemHolder {
        ImageView iconView;
        TextView titleView;
        TextView valueView;
    }

}
