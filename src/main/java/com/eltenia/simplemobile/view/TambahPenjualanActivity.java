/*
 * Starts a new sale only for a user who passes the authorization check for the sale-input menu;
 * otherwise the screen closes at once. On a first creation it builds one empty PenjualanModel and
 * hands that same object to both the item-list fragment and the sale fragment, which also receives
 * the item-list fragment.
 */
package com.eltenia.simplemobile.view;

import android.os.Bundle;
import android.view.Menu;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.PenjualanModel;

/**
 * Screen for entering a new sale. It is blocked unless permission 1 is granted.
 */
public class TambahPenjualanActivity extends PenjualanActivity {
	// ----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!FiturModel.authorizationCheck(this, FiturModel.ID_MENU_INPUT_PENJUALAN)) {
			finish();
		} else if (savedInstanceState == null) {
			mPenjualan = new PenjualanModel();

			mListItemPenjualanFragment = new ListItemTambahPenjualanFragment(mPenjualan);
			mPenjualanFragment = new TambahPenjualanFragment(mPenjualan,
					mListItemPenjualanFragment);
		}
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tambah_penjualan, menu);
		return true;
	}
}
