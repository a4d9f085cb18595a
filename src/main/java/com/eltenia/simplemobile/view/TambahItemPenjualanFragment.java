/*
 * Fragment for adding one line item to a sale. On view creation it starts a new item, loads the
 * base unit and requests a generated line id. An item code can be typed and picked from
 * suggestions, entered by tapping the field's right icon, or scanned; each path ends in loadCode,
 * which fetches the item, fills the inputs, picks a price by customer type and requests stock and
 * an image. Saving checks stock and authorization and, if allowed, returns the item to the calling
 * activity.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.adapter.KodeBarangBarcodeAutocompleteAdapter;
import com.eltenia.simplemobile.helper.BitmapLruCache;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.KamusBarangModel;
import com.eltenia.simplemobile.model.PelangganModel;
import com.eltenia.simplemobile.model.SatuanModel;

public class TambahItemPenjualanFragment extends ItemPenjualanFragment
	implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Each new view starts from a fresh item, so values from an earlier view are not carried
		// over.
		mItem = new ItemPenjualanModel();
		loadSatuan(SatuanModel.BASE_PCS);
		regenerateId();
		
		mButtonBarcode.setOnClickListener(this);
		mEditKodeBarangBarcode.setOnItemClickListener(this);
		
		// A release within the width of the right compound drawable, measured in from the field's
		// right edge, runs the lookup; this relies on the field having a right drawable, index 2
		// of getCompoundDrawables.
		mEditKodeBarangBarcode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Right corner of the EditText
					if (event.getRawX() >= 
							(mEditKodeBarangBarcode.getRight() 
							- mEditKodeBarangBarcode.getCompoundDrawables()[2]
									.getBounds().width())) {
						loadCode();
						return true;
					}
				}
				return false;
			}
		});
		
		SQLHelper sql = new SQLHelper(mActivity);
		// The sale's customer is read from the local database by the id already set on mPenjualan.
		PelangganModel pelanggan = PelangganModel.select(
				mPenjualan.getIdPelanggan(), 
				sql);
		sql.close();
		
		// Retail customers get a dynamic base price. A customer that is not stored locally counts
		// as not retail.
		mDynamicBasePrice = pelanggan != null && pelanggan.getTipe().equals("retail");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Save order: copy the inputs, block when stock is short unless the user holds the
		// stock-zero permission, warn if stock is short, require a selected item, then return it.
		if (item.getItemId() == R.id.action_save) {		
			captureData();
			if (!isStockAvailable() && 
					!FiturModel.authorizationCheck(mActivity, 
							FiturModel.ID_MENU_PENJUALAN_STOCK_0)) {
				result = false;
			} else {
				alertStockAvailability();
				if (getIdBarang().equals("")) {
					Toast.makeText(
							mActivity, 
							R.string.text_no_records_error, 
							Toast.LENGTH_SHORT).show();
					result = false;
				} else if (mItem.getId().equals("")) {
					Toast.makeText(mActivity, "Error no Id", 
							Toast.LENGTH_SHORT).show();
					// With no line id the toast shows and true is returned, but the screen stays
					// open and nothing is returned.
					result = true;
				} else {
					// The item travels under the key "ItemPenjualan"; the result is set before
					// finish so the caller receives it.
					Intent data = new Intent();
					data.putExtra("ItemPenjualan", mItem);
					mActivity.setResult(Activity.RESULT_OK, data);
					mActivity.finish();
					result = true;
				}
			}
			
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBarcode:
			// Starts the external scanner; its result comes back through onActivityResult.
			IntentIntegrator integrator = new IntentIntegrator(mActivity);
			integrator.initiateScan();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// parseActivityResult gives null for results not from the scanner, so other activity
		// results are ignored here.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, 
				resultCode, 
				data);
		if (scanResult != null) {
			mEditKodeBarangBarcode.setText(scanResult.getContents());
			loadCode();
		}
	}
	
	/**
	 * Looks up the code currently in the field; all UI updates happen in the callback when the
	 * response arrives.
	 */
	private void loadCode() {
		KamusBarangModel.getOne(
				mEditKodeBarangBarcode.getText().toString(), 
				new KamusBarangModel.GetOneCallback(mActivity) {
			@Override
			public void onResponse(KamusBarangModel response) {
				loadSatuan(response.getIdBaseSatuan());
				// Reloads units for the item's base unit, then selects the position
				// SatuanModel.binarySearch reports for that unit in the reloaded list.
				mSpinnerSatuan.setSelection(SatuanModel.binarySearch(
						mListSatuan, 
						response.getIdBaseSatuan()));
				mEditIdBarang.setText(response.getId());
				mEditNamaItem.setText(response.getNamaBarang());
				mEditKodeBarangBarcode.setText(response.getKodeBarang());
				mEditKodeBarang.setText(response.getKodeBarang());
				mEditBarcode.setText(response.getBarcode());
				
				// data pelanggan
				SQLHelper sql = new SQLHelper(mActivity);
				// The customer is read again to choose the price; discount is reset to 0 and
				// quantity to 1 on every load, overwriting earlier input.
				PelangganModel pelanggan = PelangganModel.select(mPenjualan.getIdPelanggan(), sql);
				sql.close();
				
				// Diskon
				mEditDiskon.setText("0");
				// QTY
				mEditJumlah.setText("1");

				// show a set of edittext
				mLayoutItemInputs.setVisibility(View.VISIBLE);
				
				// HARGA
				float harga = pelanggan != null && pelanggan.getTipe().equals("retail") 
				 ? response.getHargaRetail() 
				 : response.getHargaGrocery();
				// Retail customers get the retail price; any other type, or a customer not stored
				// locally, gets the grocery price.
				mEditHarga.setText(Float.toString(harga));
				
				getStock();
				
				// request bitmap
                ImageLoader imageLoader = new ImageLoader(
                		VolleySingleton.getInstance(mActivity),
                		BitmapLruCache.getInstance());

                // The image is requested from the stored server base plus "/api/image/" and the
                // item id; a failure leaves the preview as it was.
                imageLoader.get(PreferencesHelper.getFullServer(mActivity) + "/api/image/" + response.getId(),
			        new ImageLoader.ImageListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	
			            }
			
			            @Override
			            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			            	mImagePreview.setImageBitmap(response.getBitmap());
			            	mImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			            }
			        }
				);
			}
			@Override
			public void onError(String message) {
				Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
		}});
	}
	
	/**
	 * Takes the four characters that come before the last one of the device id: "123456789012345"
	 * gives "1234", and a null id gives "0000". With the sale's next sequence number, this
	 * requests a line id that fills the id field when it arrives.
	 */
	private void regenerateId() {
		TelephonyManager mngr = (TelephonyManager) 
			mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId =  mngr.getDeviceId();
		deviceId = deviceId == null ? 
				"0000" : 
				deviceId.substring(
						deviceId.length() - 5, 
						deviceId.length() - 1);
		ItemPenjualanModel.getGeneratedId(
				deviceId, 
				mPenjualan.getNextNoUrut(),
				new ItemPenjualanModel.GetGeneratedIdCallback(mActivity) {
			@Override
			public void onResponse(String id) {
				mEditIdYangdijual.setText(id);
			}
			@Override
			public void onError(String message) {
				Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
			}});
	}

	@Override
	public final void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// The text is replaced with the item code at the chosen position before the lookup, then
		// focus moves to quantity for quick entry.
		KodeBarangBarcodeAutocompleteAdapter adapter = (KodeBarangBarcodeAutocompleteAdapter) mEditKodeBarangBarcode.getAdapter();
		mEditKodeBarangBarcode.setText(adapter.getKodeBarangAt(position));
		loadCode();
		mEditJumlah.requestFocus();
	}
		
	private boolean isStockAvailable() {
		// Both stock and quantity must allow it: stock 3 with quantity 5 fails, and stock 0 always
		// fails, even with quantity 0.
		return mStock > 0 && mStock >= mItem.getJumlah();
	}
	
	private void alertStockAvailability() {
		if (!isStockAvailable()) {
			SQLHelper sql = new SQLHelper(mActivity);
			// Finds the item's unit, then its smallest unit, whose name labels the remaining stock
			// in the message.
			SatuanModel satuan = SatuanModel.selectOne(
					SatuanModel.selectOne(
							mItem.getIdSatuan(),
							sql)
						.getIdSatuanTerkecil(),
						sql);
			sql.close();
			// Users allowed to see the stock column get the remaining count and unit; others get
			// only the generic warning.
			if (FiturModel.authorizationCheck(
					mActivity, 
					FiturModel.ID_MENU_KOLOM_DAFTAR_STOCK_BARANG, 
					true)) {
				Toast.makeText(
						mActivity, 
						getString(R.string.stock_not_available) + " : sisa " + String.valueOf(mStock) + " " + satuan.getNama(), 
						Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(
					mActivity, 
					getString(R.string.stock_not_available), 
					Toast.LENGTH_SHORT)
					.show();
			}
		}
	}
}
