package com.norlelor.mycurrency.selection;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.util.CurrencyFlags;

import com.norlelor.mycurrency.currency.Currency;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrencylite.R;

/***
 * Shows the list of currencies and lets the user mark them as favorites.
 */
public class CurrencyListFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

   /**
    * Created in onCreateView with no cursor; the loader supplies and swaps cursors later.
    */
   private CurrencyCursorAdapter adapter;

   private SearchView searchView;

   private String searchQuery;

   /**
    * Column order matters: bindView reads index 0 as id, 1 as code, 2 as name, 3 as base flag and
    * 4 as favorite.
    */
   private static final String[] PROJECTION;

   // holds all information that we need to initialize one row in the view
   private static class ViewHolder {
      TextView codeView;
      ImageView iconView;
      TextView nameView;
      CheckedTextView checkBox;
      Currency currency;
   }

   // this class does the actual work, i.e. fills the list with content based on the information
   // passed to each cursor row via the ViewHolder above.

   private static class CurrencyCursorAdapter extends SimpleCursorAdapter {

      // TODO: Find a way to do this without the context
      private final Context context;

      private final LayoutInflater inflater;

      private final int layoutRes;

      private final int[] toIds;

      CurrencyCursorAdapter(Context context, int layoutRes, Cursor cursor, String[] fromColumns, int[] toViewIds) {

         super(context, layoutRes, cursor, fromColumns, toViewIds,0);

         this.layoutRes = layoutRes;

         this.context = context;

         this.inflater = LayoutInflater.from(context);

         this.toIds = toViewIds;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {

         // Relies on the ViewHolder tag set when the row view was created.
         ViewHolder holder = (ViewHolder) view.getTag();

         // Indexes follow PROJECTION; reordering that array breaks this binding.
         String code = cursor.getString(1);
         long id = cursor.getLong(0);

         Currency cursorCurrency = new Currency(id,code);
         // Integer flag columns are treated as booleans, with non-zero meaning true.
         cursorCurrency.isFavorite = cursor.getInt(4) != 0;
         cursorCurrency.isBaseCurrency = cursor.getInt(3) != 0;
         cursorCurrency.name = cursor.getString(2);

         holder.codeView.setText(cursorCurrency.getCode());
         holder.nameView.setText(cursorCurrency.name);
         holder.iconView.setImageDrawable(CurrencyFlags.getCurrencyFlag(cursorCurrency,this.context));
         holder.checkBox.setChecked(cursorCurrency.isFavorite);
         // Kept on the holder so onItemClick can read the row's state without querying the cursor
         // again.
         holder.currency = cursorCurrency;
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {

         View view = inflater.inflate(layoutRes, parent,false);

         ViewHolder holder = new ViewHolder();

         // toIds order is code, checkbox, name, matching toViewIds in onCreateView; index 3 is
         // never read.
         holder.codeView = view.findViewById(toIds[0]);
         holder.nameView = view.findViewById(toIds[2]);
         // The icon view is looked up by a fixed id because fromColumns has no icon column.
         holder.iconView = view.findViewById(R.id.clist_icon);
         holder.checkBox = view.findViewById(toIds[1]);

         view.setTag(holder);
         return view;
      }
   }

   private static class FavoriteUpdateTask extends AsyncTask<Void, Void, Void> {

      private FavoriteUpdateTask(ContentResolver contentResolver, Uri uri,ContentValues values) {
         this.resolver = contentResolver;
         this.uri = uri;
         this.values = values;
      }

      @Override
      protected Void doInBackground(Void... params) {

         // Runs off the UI thread; the cursor refreshes through its notification URI, not through
         // this result.
         resolver.update(uri, values, null, null);
         return null;
      }

      private final ContentResolver resolver;
      private final ContentValues values;
      private final Uri uri;
   }

   static {
      // The id is qualified with the table name, which points to a query across more than one
      // table.
      PROJECTION = new String[]{
              "currency._id",        // CursorLoader wants a unique ID
              "code",                // 1
              "name",                // 2
              "is_base_currency",    // 3
              "is_favorite",         // 4
      };
   }

   private void hideKeyboard() {

      final Activity activity = getActivity();
      if (searchView != null) {
         IBinder iBinder = searchView.getWindowToken();

         // The token is null when the view is not attached, and there is then no window to hide
         // the keyboard from.
         if ((iBinder != null) && (activity != null)) {

            final InputMethodManager imManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imManager != null) {
               imManager.hideSoftInputFromWindow(iBinder, 0);
            }
         }
      }
   }

   public static CurrencyListFragment newInstance() {

      return new CurrencyListFragment();
   }

   @Override
   public void onPause() {

      super.onPause();
      hideKeyboard();
   }

   @Override
   public void onResume() {

      super.onResume();
      // Loader id 1 is shared by the initial load and by the restarts made for search queries.
      getLoaderManager().initLoader(1, null, this);
   }

   @Override
   public boolean onQueryTextSubmit(String query) {

      this.searchQuery = query;
      // Restarting loader 1 rebuilds the selection from the new searchQuery.
      getLoaderManager().restartLoader(1, null, this);
      hideKeyboard();
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      final Activity activity = getActivity();
      Intent intent;

      // A search-action intent starts the filtered list; any other start clears the query.
      if (activity != null && (intent = activity.getIntent()) != null) {

         if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            Toast.makeText(getActivity(),searchQuery,Toast.LENGTH_LONG).show();
         }
         else {
            searchQuery = null;
         }
      }
      else {
         searchQuery = null;
      }
      // we want the search button in the navigation bar
      setHasOptionsMenu(true);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long currencyId) {

      ViewHolder viewHolder = (ViewHolder)view.getTag();

      Currency currency = viewHolder.currency;

      // if the selected object is the base currency, we show a message that we need a currency...
      if (currency.isBaseCurrency) {

         // The base currency cannot be toggled, so no update is made for it.
         Toast.makeText(getActivity(), R.string.strg_need_currency, Toast.LENGTH_LONG).show();
         return;
      }

      // Inverse the current state in the database
      final Activity activity = getActivity();

      if (activity != null) {

         // The new state is the opposite of what the row last showed, not a fresh read from the
         // database.
         boolean newFavorite = !currency.isFavorite;

         Uri uri = CurrencyDBContract.CurrencyEntry.buildCurrencyUri(currencyId);
         ContentValues values = new ContentValues(1);
         values.put("is_favorite",newFavorite);

         ContentResolver resolver = activity.getContentResolver();

         // Pointing the cursor at this row's URI makes the loader reload once the update notifies
         // that URI.
         adapter.getCursor().setNotificationUri(resolver,uri);

         FavoriteUpdateTask task = new FavoriteUpdateTask(resolver,uri,values);
         task.execute();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View view = inflater.inflate(R.layout.fragment_selection, container, false);
      ListView list = view.findViewById(R.id.currency_list_view);
      list.setOnItemClickListener(this);
      list.setItemsCanFocus(false);
      // The row checkbox state comes from bindView, not from the list's own choice state.
      list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      list.setTextFilterEnabled(true);
      String[] fromColumns = new String[] {"code", "is_favorite", "name"};

      int[] toViewIds = new int[] {R.id.clist_tf_code, R.id.clist_checkbox,R.id.clist_tf_name,R.id.clist_tf_name};

      // Created with a null cursor; rows appear once onLoadFinished hands one over.
      adapter = new CurrencyCursorAdapter(getActivity(),R.layout.list_item_icon_text_checkmark,null,fromColumns,toViewIds);
      list.setAdapter(adapter);
      return view;
   }

   // sets the text color of all text views below the given view to white
   private void applyWhiteText(View root) {

      // Walks the tree recursively; a null child ends that branch.
      if (root == null) {
         return;
      }

      if (root instanceof TextView) {
         ((TextView)root).setTextColor(Color.WHITE);
      }
      else if (root instanceof ViewGroup) {

         ViewGroup rootViewGroup = (ViewGroup)root;

         for (int i = 0; i < rootViewGroup.getChildCount(); i++) {

            applyWhiteText(rootViewGroup.getChildAt(i));
         };
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);

      // Without an attached context no search item is added, and searchView stays null.
      final Context context = getActivity();

      if (context != null) {

         MenuItem searchItem;

         // add search button
         searchItem = menu.add(getString(R.string.strg_search));
         searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         searchView = new SearchView(context);
         searchView.setIconifiedByDefault(true);
         searchView.setIconified(true);
         searchView.setQueryHint(getString(R.string.strg_search));
         searchView.setOnQueryTextListener(this);
         searchItem.setActionView(searchView);

         // make the search text white
         applyWhiteText(searchView);
      }
   }

   /**
    * Instantiate and return a new Loader for the given ID.
    *
    * @param id   The ID whose loader is to be created.
    * @param args Any arguments supplied by the caller.
    * @return Return a new Loader instance that is ready to start loading.
    */

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {

      String selection = null;
      String[] selectionArgs = null;

      // An empty query is treated the same as no query, so all rows are shown.
      if (searchQuery != null && (!"".equalsIgnoreCase(searchQuery))) {
         // Wrapping in % matches the text anywhere; "eu" matches "EUR" and "Euro".
         String query = "%" + searchQuery + "%";
         selection = "name LIKE ? OR code LIKE ?";
         selectionArgs = new String[] {query,query};
      }

      Context context = getContext();

      if (context == null) {
         // A loader needs a context, so this fails loudly instead of returning null.
         throw new IllegalStateException("getContext() == null in onCreateLoader()");
      }

      return new CursorLoader(context,                                       // Parent activity context
              CurrencyDBContract.CurrencyEntry.CONTENT_URI, // Table to query
              PROJECTION,                        // Projection to return
              selection,                         // selection
              selectionArgs,                     // Selection arguments
              "name");                           // Sort order
   }

   /**
    * Called when a previously created loader has finished its load.
    *
    * @param loader The Loader that has finished.
    * @param data   The data generated by the Loader.
    */

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

      adapter.swapCursor(data);
   }

   /**
    * Called when a previously created loader is being reset, and thus
    * making its data unavailable.  The application should at this point
    * remove any references it has to the Loader's data.
    *
    * @param loader The Loader that is being reset.
    */

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {

      // The cursor is handed back as null on reset so the adapter holds no data the loader has
      // released.
      adapter.swapCursor(null);
   }

   /**
    * Called when the query text is changed by the user.
    *
    * @param newText the new content of the query text field.
    * @return false if the SearchView should perform the default action of showing any
    * suggestions if available, true if the action was handled by the listener.
    */

   @Override
   public boolean onQueryTextChange(String newText) {

      // if query was cleared -> set null
      if (TextUtils.isEmpty(newText)) {
         // Empty and null are treated as the same, so clearing the field does not restart the
         // loader twice.
         newText = null;
      }
      // if the query did not change, do nothing
      if (searchQuery == null && newText == null) {
         return true;
      }
      else if (searchQuery != null && searchQuery.equals(newText)) {
         // An unchanged query skips the restart to avoid an extra database query.
         return true;
      }
      searchQuery = newText;
      getLoaderManager().restartLoader(1, null, this);
      return true;
   }
}
