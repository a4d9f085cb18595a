/*
 * Opens the edit screen for one sale item, closing at once unless editing sales is authorized, and
 * hosts UbahItemPenjualanFragment with the item and its earlier version as arguments.
 */
package com.eltenia.simplemobile.view;

import android.content.Intent;
import android.os.Bundle;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.model.FiturModel;

public class UbahItemPenjualanActivity extends ItemPenjualanActivity {
	// ----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		if (!FiturModel.authorizationCheck(this, FiturModel.ID_MENU_EDIT_PENJUALAN)) {
			finish();
		} else {
			Intent intent = getIntent();
			
			// The fragment is added only on a fresh start; after recreation the fragment manager
			// already holds one, so adding again would stack a second copy.
			if (savedInstanceState == null) {
				mFragment = new UbahItemPenjualanFragment();
				
				Bundle bundle = new Bundle();
				bundle.putParcelable("ItemPenjualan", intent.getParcelableExtra("ItemPenjualan"));
				bundle.putParcelable("OldItemPenjualan", intent.getParcelableExtra("OldItemPenjualan"));
				mFragment.setArguments(bundle);
				
				getFragmentManager().beginTransaction()
				    .add(R.id.container, mFragment)
					.commit();
			}
		}		
	}
}
