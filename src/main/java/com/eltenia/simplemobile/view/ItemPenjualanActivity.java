package com.eltenia.simplemobile.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.eltenia.simplemobile.R;

/**
 * Base of the item screens; the subclass adds its fragment to R.id.container.
 */
public abstract class ItemPenjualanActivity extends ActionBarActivity {
	// ----------------------------------------------------------------------------------
	protected Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_penjualan);
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.item_penjualan, menu);
		
		// Returning true shows the menu. Every click on it goes to mFragment, so a subclass must
		// set that field before the first click.
		return true;
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu action is delegated to the fragment.
		return mFragment.onOptionsItemSelected(item);
	}
}
