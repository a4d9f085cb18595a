/*
 * Opens an existing sale for editing once the edit-sales-report feature is authorized, and builds
 * the header and item-list fragments around it. Pressing back asks for confirmation before
 * leaving.
 */
package com.eltenia.simplemobile.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.model.FiturModel;

public class UbahPenjualanActivity extends PenjualanActivity {
	// ==================================================================================
	// override event
	// ==================================================================================
	// ----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without authorization, finish closes the screen at once and no fragments are created.
		if (!FiturModel.authorizationCheck(this, FiturModel.ID_MENU_EDIT_LAPORAN_PENJUALAN)) {
			finish();
		} else {
			// The model and fragments are created only on a fresh start.
			if (savedInstanceState == null) {
				mPenjualan = getIntent().getParcelableExtra("PenjualanModel");

				// Both fragments receive the same mPenjualan instance, and the edit fragment also
				// gets the list fragment, so they work on one sale.
				mListItemPenjualanFragment = new ListItemUbahPenjualanFragment(
						mPenjualan);
				mPenjualanFragment = new UbahPenjualanFragment(mPenjualan,
						mListItemPenjualanFragment);
			}
		}
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ubah_penjualan, menu);
		return true;
	}

	// ----------------------------------------------------------------------------------
	// menu handler
	// ----------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Only Yes leaves the screen; No or dismissing the dialog keeps the screen open with its
		// edits.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.text_confirmation))
		.setMessage(getString(R.string.text_quit_editing))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// The qualified super call reaches the parent's back handling from inside
						// the anonymous listener instead of showing this dialog again.
						UbahPenjualanActivity.super.onBackPressed();
					}
				}).setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}
}
