package com.eltenia.simplemobile.view;

import android.content.Intent;
import android.os.Bundle;

import com.eltenia.simplemobile.R;

/**
 * Screen for adding one line item to the sale passed as the "PenjualanModel" extra.
 */
public class TambahItemPenjualanActivity extends ItemPenjualanActivity {
	// ----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment itself, so adding another here
		// would stack a second one.
		if (savedInstanceState == null) {
			mFragment = new TambahItemPenjualanFragment();

			Bundle bundle = new Bundle();
			// The sale is handed on to the fragment under the same key it arrived with.
			bundle.putParcelable("PenjualanModel", getIntent().getParcelableExtra("PenjualanModel"));
			mFragment.setArguments(bundle);

			getFragmentManager().beginTransaction()
				.add(R.id.container, mFragment)
				.commit();
		}
	}

	// ----------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The barcode scanner answers the activity; the fragment reads the scan.
		mFragment.onActivityResult(requestCode, resultCode, data);
	}
}
