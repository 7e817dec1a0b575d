/*
 * Shows the currency list fragment below a toolbar that has an up arrow. The up arrow is routed
 * through the same back handling as the system back key, so both close this screen and also finish
 * any activity it started with request code 1024.
 */
package com.norlelor.mycurrency.selection;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.norlelor.mycurrencylite.R;

public class CurrencySelectionActivity extends AppCompatActivity {

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // also finish the activity started with request code 1024
      finishActivity(1024);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_selection);

      Toolbar toolbar = findViewById(R.id.tool_bar);
      this.setSupportActionBar(toolbar);
      if (this.getSupportActionBar() != null) {
         this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
      CurrencyListFragment fragment = CurrencyListFragment.newInstance();
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // The fragment goes into fragment_container, so the activity_selection layout must contain a
      // view with that id.
      transaction.add(R.id.fragment_container,fragment);
      transaction.commit();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // The up arrow calls onBackPressed instead of relying on default navigation, so the 1024
      // child activity is finished here as well.
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
