/*
 * Edits one sale item, which is passed in as arguments together with its earlier version. The view
 * first fetches the item's master record to load its units, then fills the form. On save it checks
 * stock, counting the earlier quantity as available again, and returns the edited item to the
 * calling activity as a RESULT_OK extra.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.BitmapLruCache;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.KamusBarangModel;
import com.eltenia.simplemobile.model.SatuanModel;

public class UbahItemPenjualanFragment extends ItemPenjualanFragment {
	// ==================================================================================
	// variable
	// ==================================================================================
	// ----------------------------------------------------------------------------------
	private ItemPenjualanModel mOldItem;
	
	// ==================================================================================
	// override event
	// ==================================================================================
	// ----------------------------------------------------------------------------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Both items come from the arguments set by the hosting activity; the stock checks allow
		// mOldItem to be null.
		mItem = getArguments().getParcelable("ItemPenjualan");
		mOldItem = getArguments().getParcelable("OldItemPenjualan");
		
		// The item code entry is hidden because the item itself is fixed while editing.
		mLayoutItemCode.setVisibility(View.GONE);
		mLayoutItemInputs.setVisibility(View.VISIBLE);
		
		// The units must be loaded from the item's base unit before deployData, because it looks
		// up the item's unit in mListSatuan.
		KamusBarangModel.getOne(mItem.getKodeBarang(), new KamusBarangModel.GetOneCallback(mActivity) {
			@Override
			public void onResponse(KamusBarangModel result) {	
				loadSatuan(result.getIdBaseSatuan());
				
				deployData();
			}
			@Override
			public void onError(String message) {
				Toast.makeText(mActivity, message,	Toast.LENGTH_SHORT).show();
			}		
		});
		
		mDynamicBasePrice = false;
	}
	
	// ----------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		int id = item.getItemId();
		
		if (id == R.id.action_save) {
			captureData();
			// Save is blocked, returning false and leaving the screen open, only when stock is
			// short and the stock-0 authorization fails.
			if (!isStockAvailable() && !FiturModel.authorizationCheck(mActivity, FiturModel.ID_MENU_PENJUALAN_STOCK_0)) {	
				ret = false;
			} else {
				// This only shows a toast when stock is short; the result is sent back either way.
				alertStockAvailability();
				Intent data = new Intent();
				data.putExtra("ItemPenjualan", mItem);
				
				// The edited mItem goes back under the extra "ItemPenjualan", and the activity
				// closes.
				mActivity.setResult(Activity.RESULT_OK, data);
				mActivity.finish();
				ret = true;
			}			
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	// ----------------------------------------------------------------------------------
	private void deployData() {
		mEditIdYangdijual.setText(mItem.getId());
		mEditIdBarang.setText(mItem.getIdBarang());
		mEditKodeBarang.setText(mItem.getKodeBarang());
		mEditBarcode.setText(mItem.getBarcode());
		mEditKodeBarangBarcode.setText(mItem.getKodeBarang());
		mEditNamaItem.setText(mItem.getNamaBarang());
		// Finds the position of the item's unit in mListSatuan; that unit's quantity factor
		// converts the stored values for display.
		int idxSatuan = SatuanModel.binarySearch(mListSatuan, mItem.getIdSatuan());
		int quantity = mListSatuan.get(idxSatuan).getQuantity();
		mSpinnerSatuan.setSelection(idxSatuan);
		mEditDiskon.setText(String.valueOf(mItem.getDiskon()));
		// The stored quantity is converted to the chosen unit by integer division, e.g. jumlah 24
		// with quantity 12 gives 2, and 25 also gives 2.
		mEditJumlah.setText(String.valueOf(mItem.getJumlah() / quantity));
		// The unit price is the base price times the quantity, rounded to two decimals: hargaJual
		// 1.5 with quantity 12 gives 18.0.
		mEditHarga.setText(String.valueOf(Math.round(mItem.getHargaJual() * quantity * 100.0) / 100.0));
		// The base field keeps the unrounded price per base unit.
		mEditHargaBase.setText(String.valueOf(mItem.getHargaJual()));
	
		// getStock fills mStock, which isStockAvailable and alertStockAvailability read.
		getStock();
		
		ImageLoader imageLoader = new ImageLoader(VolleySingleton.getInstance(mActivity), BitmapLruCache.getInstance());
		// The image is fetched from the server by idBarang; errors are ignored, so the preview
		// keeps its current image.
		imageLoader.get(PreferencesHelper.getFullServer(mActivity) + "/api/image/" + mItem.getIdBarang(), new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				mImagePreview.setImageBitmap(response.getBitmap());
				mImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		});
	}
	
	// ----------------------------------------------------------------------------------
	private boolean isStockAvailable() {
		// The old quantity is added back: mStock 3 and old 5 give a total of 8, so a new quantity
		// of 8 passes and 9 fails.
		int totalStock = mStock + (mOldItem == null ? 0 : mOldItem.getJumlah());
    		
		// A total of zero or less always fails, even when the new quantity is 0.
		return (totalStock > 0) && totalStock >= mItem.getJumlah();
	}
	
	// ----------------------------------------------------------------------------------
	private void alertStockAvailability() {
		if(!isStockAvailable())
		{
			SQLHelper sqlHelper = new SQLHelper(mActivity);
			
			// Two lookups are made, first the item's unit and then that unit's smallest unit,
			// whose name labels the remaining count in the toast.
			SatuanModel satuanModel = SatuanModel.selectOne(SatuanModel.selectOne(mItem.getIdSatuan(), sqlHelper)
					.getIdSatuanTerkecil(), sqlHelper);
    		
    		// The database helper is closed once both lookups are done.
    		sqlHelper.close();

			int totalStock = mStock + (mOldItem == null ? 0 : mOldItem.getJumlah());
			// The remaining count and unit name appear only when this check passes; otherwise the
			// plain message is shown.
			if (FiturModel.authorizationCheck(mActivity, FiturModel.ID_MENU_KOLOM_DAFTAR_STOCK_BARANG, true)) {
	    		Toast.makeText(mActivity,
	    				getString(R.string.stock_not_available) 
	    				+ " : sisa " + String.valueOf(totalStock) + " " + satuanModel.getNama(), 
	    				Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity,
	    				getString(R.string.stock_not_available), 
	    				Toast.LENGTH_SHORT).show();
			}
		}
	}
}
