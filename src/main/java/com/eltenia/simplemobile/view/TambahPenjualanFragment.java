/*
 * Builds the entry screen for a new sale on top of PenjualanFragment: it fills the form with
 * defaults, asks the server for a record count to compose a sale id, and handles the menu actions.
 * Saving runs a chain in which collectData and checkError validate the model, then
 * checkStockAvailabilityAndPost fetches stock for each distinct item code in parallel and may stop
 * on an authorization check. After that, postNow uploads the header and, only once the header
 * succeeds, the items. mUploadCounter counts the item callbacks so that onUploadFinished resets
 * the form and offers a receipt print once they have all answered.
 */
package com.eltenia.simplemobile.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.eltenia.asyncvolley.Parallel;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.OnUploadPenjualanCallback;
import com.eltenia.simplemobile.helper.UploadHelper;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.KamusBarangGudangModel;
import com.eltenia.simplemobile.model.PenjualanModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class TambahPenjualanFragment extends PenjualanFragment {
	// ==================================================================================
	// constructor
	// ==================================================================================
	// ----------------------------------------------------------------------------------
	public TambahPenjualanFragment(PenjualanModel penjualan,
			ListItemPenjualanFragment listItemFragment) {
		super(penjualan, listItemFragment);
	}
	
	// ==================================================================================
	// override event
	// ==================================================================================
	// ----------------------------------------------------------------------------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initializeView();
		
		// The listener is attached only after the first initializeView, so only later calls (New,
		// after a save) fire onCheckedChanged; the box is already set by then, so both id
		// requests carry the same prefix.
		mCheckBoxLunas.setOnCheckedChangeListener(this);
	}
	
	// ----------------------------------------------------------------------------------
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		super.onCheckedChanged(buttonView, isChecked);

		// Only the paid checkbox regenerates the id, because the id prefix depends on its state.
		switch (buttonView.getId()) {
		case R.id.checkBoxLunas:
			regenerateIdPenjualan();
			
			break;
		}
	}

	// ----------------------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.tambah_penjualan, menu);
	}

	// ----------------------------------------------------------------------------------
	@SuppressLint("SimpleDateFormat")
	private void regenerateIdPenjualan() {
		// The prefix is NL when the paid box is checked and NH otherwise; it is captured as final,
		// so the callback builds the id with the prefix used for the count request.
		final String kodePrefix = mCheckBoxLunas.isChecked() ? "NL"
				: "NH";

		// The loading layout stays visible until one of the two callbacks hides it.
		mLayoutLoading.setVisibility(View.VISIBLE);
		PenjualanModel.getRecordsCount(kodePrefix,
				new PenjualanModel.GetRecordsCount(mActivity) {
					@Override
					public void onResponse(int recordsCount) {
						TelephonyManager telephonyManager = (TelephonyManager) mActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
						String deviceId = telephonyManager.getDeviceId();
						if (deviceId == null) {
							deviceId = "0000";
						} else {
							// Keeps the four characters that end one before the last, e.g. a
							// device id ending in "123456" gives "2345"; a null id gives "0000",
							// so the segment is always four characters.
							deviceId = deviceId.substring(
									deviceId.length() - 5, deviceId.length() - 1);
						}

						// Gives six digits (day, month, two-digit year), read from the device
						// clock when the response arrives.
						SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
						String date = df.format(new Date());

						// id penjualan = kodeprefix + potongan device id + tanggal +
						// jumlah record
						mEditIdPenjualan.setText(kodePrefix + deviceId + date
								+ recordsCount);

						mLayoutLoading.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onError(String message) {
						// On error the id field keeps whatever text it had before.
						Toast.makeText(mActivity, message, Toast.LENGTH_SHORT)
								.show();

						mLayoutLoading.setVisibility(View.INVISIBLE);
					}
				});
	}

	// ----------------------------------------------------------------------------------
	private void initializeView() {
		mEditNamaToko.setText("");
		mSpinnerNamaGudang.setSelection(0);
		mCheckBoxLunas.setChecked(true);
		// The id prefix is read from the checkbox when the request is made, so it is asked for
		// after the box is set.
		regenerateIdPenjualan();
		DateFormat df = DateFormat.getDateInstance();
		Date now = new Date();
		mEditTanggalLunas.setText(df.format(now));
		mEditTanggalPenjualan.setText(df.format(now));
		mCheckBoxDropShip.setChecked(false);
		mEditDropShip.setText("");
	}

	// ----------------------------------------------------------------------------------
	// menu handler
	// ----------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; a failed validation or an unknown item id returns false.
		boolean ret = true;

		int id = item.getItemId();

		if (id == R.id.action_report) {
			Intent intent = new Intent(mActivity,
					ListPenjualanActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_new) {
			initializeView();
		} else if (id == R.id.action_reload_master_data) {
			Intent intent = new Intent(mActivity, LoadMasterDataActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_save) {
			// collectData copies the form into mPenjualan, which checkError then inspects.
			collectData();

			if (mPenjualan.checkError()) {
				Toast.makeText(mActivity, R.string.text_penjualan_error,
						Toast.LENGTH_SHORT).show();
				ret = false;
			} else {
				// The stock check and upload run asynchronously, so the super result is returned
				// before the upload finishes.
				checkStockAvailabilityAndPost();

				ret = super.onOptionsItemSelected(item);
			}
		} else if (id == R.id.action_logout) {
			Intent intent = new Intent(mActivity, LogoutActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else {
			ret = false;
		}

		return ret;
	}
	
	// ----------------------------------------------------------------------------------
	private int mUploadCounter;
	
	// ----------------------------------------------------------------------------------
	private void onUploadFinished(final int size) {
		// Only the callback that brings the counter up to size acts; with 3 items the first two
		// calls do nothing and the third resets the screens and shows the dialog.
		if (mUploadCounter == size) {
			// The form and the item list are both cleared before the print prompt; the print uses
			// mPenjualan.
			initializeView();
			mListItemFragment.initializeView();

	    	// Yes prints the receipt and reports print errors as a toast; No or cancelling just
	    	// closes the dialog.
	    	new AlertDialog.Builder(mActivity)
		    .setTitle(getString(R.string.text_confirmation))
		    .setMessage(getString(R.string.text_print_receipt))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	mPenjualan.print(new PenjualanModel.PrintCallback(mActivity) {
						@Override public void onResponse() {}
						@Override
						public void onError(String message) {
							Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
						}						
			        });
		        }
		    })
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {}
		    })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {}
			})
		    .show();			
		}
	}
	
	// ----------------------------------------------------------------------------------
	private void checkStockAvailabilityAndPost() {
		// summarizeItem yields one total per item code, so each code is fetched once and compared
		// against its summed quantity.
		final Map<String, Integer> sum = summarizeItem();
		
		Parallel parallel = new Parallel(mActivity);
		
		for (String kodeBarang : sum.keySet()) {
			parallel.addJob(new KamusBarangGudangModel.GetStockJob(mActivity, kodeBarang));
		}
		
		parallel.run(new Parallel.OnFinishedListener() {
			
			@Override
			public void onFinished(Object[] results) {
				int idx = 0;
				
				// Pairs results[idx] with a code by walking the same map's keySet in the order the
				// jobs were added; idx advances only after a code passes.
				for (String kodeBarang : sum.keySet()) {
					int stock = (Integer) results[idx];
					int jumlah = sum.get(kodeBarang);
					
					// A shortfall is allowed only if the stock-0 feature is authorized; otherwise
					// the return ends the save and nothing is uploaded.
					if (stock < jumlah) {
						if (!FiturModel.authorizationCheck(mActivity, FiturModel.ID_MENU_PENJUALAN_STOCK_0)) {
							return;
						}
					}
					
					++idx;
				}
				
				postNow();
			}
			
			@Override
			public void onError(VolleyError error) {
				// If any stock request fails, a toast is shown and nothing is posted.
				Toast.makeText(mActivity, R.string.text_connection_error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// ----------------------------------------------------------------------------------
	private void postNow() {
		UploadHelper uploadHelper = UploadHelper.getInstance(mPenjualan);
		// The header is sent first; the items are posted only from its onResponse.
		uploadHelper.post(UploadHelper.UploadSection.HEADER, new OnUploadPenjualanCallback(mActivity){
			@Override
			public void onResponse() {
				Toast.makeText(mActivity, R.string.text_data_saved, Toast.LENGTH_SHORT).show();

				// The counter is reset before the item upload, so a previous save's count does not
				// carry over.
				mUploadCounter = 0;
				final int size = mPenjualan.getItems().size();
				
				UploadHelper uploadHelper = UploadHelper.getInstance(mPenjualan);
				uploadHelper.post(UploadHelper.UploadSection.ITEM, new OnUploadPenjualanCallback(mActivity){
					@Override
					public void onResponse() {
						++mUploadCounter;
						onUploadFinished(size);
					}
					@Override
					public void onError(String message) {
						// An error also counts as finished, so one failed item does not block the
						// reset; its message is shown afterwards.
						++mUploadCounter;
						onUploadFinished(size);
						Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
					}					
				});
			}
			@Override 
			public void onError(String message) {
				// If the header fails, only a toast is shown; the form keeps its data and no items
				// are sent.
				Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
