package com.eltenia.simplemobile.view;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.eltenia.simplemobile.R;

/**
 * Screen for adding one line item to the sale passed as the "PenjualanModel" extra.
 */
public class TambahItemPenjualanActivity extends ItemPenjualanActivity {
	// ----------------------------------------------------------------------------------
	private Fragment mFragment;

	// ----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			mFragment = new TambahItemPenjualanFragment();

			Bundle bundle = new Bundle();
			bundle.putParcelable("PenjualanModel", getIntent().getParcelableExtra("PenjualanModel"));
			mFragment.setArguments(bundle);

			getFragmentManager().beginTransaction()
				.add(R.id.container, mFragment)
				.commit();
		}
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.item_penjualan, menu);

		return true;
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu action is delegated to the fragment.
		return mFragment.onOptionsItemSelected(item);
	}

	// ----------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The barcode scanner answers the activity; the fragment reads the scan.
		mFragment.onActivityResult(requestCode, resultCode, data);
	}
}
