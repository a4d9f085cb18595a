/*
 * Abstract base fragment for a sales form. onCreateView inflates the layout and binds the widgets.
 * onViewCreated then wires the listeners and reads customers and warehouses from the local
 * database to fill the autocomplete and spinner adapters, so it relies on the fields bound just
 * before. collectData copies the form into the shared mPenjualan, turning typed shop names into
 * customer ids through the list loaded in onViewCreated. summarizeItem totals item quantities per
 * item code.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.DatePickerFragment;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.model.GudangModel;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PelangganModel;
import com.eltenia.simplemobile.model.PenjualanModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for both checkboxes and for touches on the date and shop-name
 * fields, so onCheckedChanged and onTouch tell the sources apart by view id.
 */
public abstract class PenjualanFragment extends Fragment 
	implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
	
	protected Activity mActivity;
	protected PenjualanModel mPenjualan;
	protected ListItemPenjualanFragment mListItemFragment;
	protected EditText mEditIdPenjualan;
	protected EditText mEditTanggalPenjualan;
	protected CheckBox mCheckBoxLunas;
	protected EditText mEditTanggalLunas;
	protected AutoCompleteTextView mEditNamaToko;
	protected AutoCompleteTextView mEditDropShip;
	protected Spinner mSpinnerNamaGudang;
	protected CheckBox mCheckBoxDropShip;
	protected RelativeLayout mLayoutLoading;
	
	/**
	 * Kept in the same order as the shop-name suggestions, so a position from indexOfPelanggan
	 * indexes straight into this list.
	 */
	protected List<PelangganModel> mListPelanggan;
	protected List<GudangModel> mListGudang;
	
	/**
	 * The model passed here is the object collectData writes into, so the caller sees the form
	 * values in it.
	 */
	public PenjualanFragment(PenjualanModel penjualan,
			ListItemPenjualanFragment listItemFragment) {
		mPenjualan = penjualan;
		mListItemFragment = listItemFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_penjualan, container, 
				false);
		
		// Captured here because onViewCreated builds SQLHelper and the adapters from it;
		// onViewCreated would fail if this had not run first.
		mActivity = getActivity();
		mCheckBoxLunas = (CheckBox) rootView.findViewById(R.id.checkBoxLunas);
		mEditTanggalLunas = (EditText) rootView.findViewById(R.id.editTanggalLunas);
		mEditIdPenjualan = (EditText) rootView.findViewById(R.id.editIdPenjualan);
		mEditTanggalPenjualan = (EditText) rootView.findViewById(R.id.editTanggalPenjualan);
		mEditNamaToko = (AutoCompleteTextView) rootView.findViewById(R.id.editNamaToko);
		mSpinnerNamaGudang = (Spinner) rootView.findViewById(R.id.spinnerNamaGudang);
		mCheckBoxDropShip = (CheckBox) rootView.findViewById(R.id.checkBoxDropShip);
		mEditDropShip = (AutoCompleteTextView) rootView.findViewById(R.id.editDropShip);
		mLayoutLoading = (RelativeLayout) rootView.findViewById(R.id.layoutLoading);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mCheckBoxLunas.setOnCheckedChangeListener(this);
		mCheckBoxDropShip.setOnCheckedChangeListener(this);
		mEditTanggalLunas.setOnTouchListener(this);
		mEditTanggalPenjualan.setOnTouchListener(this);
		
		// One helper serves both queries and is closed only after the warehouse list is read.
		SQLHelper sql = new SQLHelper(mActivity);

		mListPelanggan = PelangganModel.selectAll(sql);

		// load nama toko
		List<CharSequence> namaToko = new ArrayList<CharSequence>();
		// Names are added in list order, keeping suggestion positions aligned with mListPelanggan.
		for (PelangganModel item : mListPelanggan) {
			namaToko.add(item.getNamaToko());
		}
		
		// toko
		ArrayAdapter<CharSequence> spinnerPelangganAdapter = 
			new ArrayAdapter<CharSequence>(
					mActivity, 
					android.R.layout.simple_spinner_item, 
					namaToko);
		spinnerPelangganAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<CharSequence> pelangganAdapter = 
			new ArrayAdapter<CharSequence>(
					mActivity, 
					android.R.layout.simple_list_item_1, 
					namaToko);
		// Both autocomplete fields share one adapter, so the shop and drop-ship fields suggest the
		// same customer names.
		mEditNamaToko.setAdapter(pelangganAdapter);
		mEditDropShip.setAdapter(pelangganAdapter);
		
		// A release on either field opens the full suggestion list at once (see onTouch), even
		// before anything is typed.
		mEditNamaToko.setOnTouchListener(this);
		mEditDropShip.setOnTouchListener(this);
		
		// gudang
		mListGudang = GudangModel.selectAll(sql);
		
		// Built in mListGudang order, so a spinner position matches a warehouse index.
		List<CharSequence> namaGudang = new ArrayList<CharSequence>();
		for (GudangModel item : mListGudang) {
			namaGudang.add(item.getNama());
		}
		
		ArrayAdapter<CharSequence> spinnerGudangAdapter = 
				new ArrayAdapter<CharSequence>(
						mActivity, 
						android.R.layout.simple_spinner_item, 
						namaGudang);
		spinnerGudangAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
			mSpinnerNamaGudang.setAdapter(spinnerGudangAdapter);
		
		sql.close();
	}
	
	protected void collectData() {
		Date tanggalPenjualan;
		Date tanggalLunas;
		
		// Uses the same default-locale date format that onCheckedChanged and the date picker use
		// to write these fields, so the text parses back; any text that fails to parse becomes the
		// current date and time.
		DateFormat df = DateFormat.getDateInstance();
		try {
			tanggalPenjualan = df.parse(mEditTanggalPenjualan.getText().toString());
		} catch (ParseException e) {
			tanggalPenjualan = new Date();
		}
		
		try {
			tanggalLunas = df.parse(mEditTanggalLunas.getText().toString());
		} catch (ParseException e) {
			tanggalLunas = new Date();
		}
		
		// header
		mPenjualan.setId(mEditIdPenjualan.getText().toString());
		mPenjualan.setTanggalPenjualan(tanggalPenjualan);
		mPenjualan.setLunas(mCheckBoxLunas.isChecked());
		mPenjualan.setTanggalLunas(tanggalLunas);
		// Only an exact name match yields a customer id; free text that matches no stored shop
		// stores a null customer id.
		int indexNamaToko = 
			indexOfPelanggan(mEditNamaToko.getText().toString());
		mPenjualan.setIdPelanggan(
				indexNamaToko >= 0 ?
				mListPelanggan.get(indexNamaToko).getId() :
				null);
		// The spinner position maps straight onto mListGudang. An empty warehouse list leaves no
		// valid position and stores a null warehouse id.
		mPenjualan.setIdGudang(
				mSpinnerNamaGudang.getSelectedItemPosition() >= 0 ?
				mListGudang.get(mSpinnerNamaGudang.getSelectedItemPosition())
				.getId() :
				null);
		// Unticked drop ship stores an empty string, while ticked with an unknown name stores
		// null, so the two cases stay distinguishable.
		if (mCheckBoxDropShip.isChecked()) {
			int indexDropShip = 
				indexOfPelanggan(mEditDropShip.getText().toString());
			mPenjualan.setDropShip(
					indexDropShip >= 0 ?
					mListPelanggan.get(indexDropShip).getId() :
					null);
		} else {
			mPenjualan.setDropShip("");
		}
	}
	
	/**
	 * Linear search with case-sensitive equals; the first match wins for duplicate names, and -1
	 * comes back for no match or an empty list. Example: shops "A", "B" and query "B" give 1.
	 */
	private int indexOfPelanggan(String namaToko) {
		int index = -1;
		int size = mListPelanggan.size();
		for (int i = 0; i < size; ++i) {
			if (mListPelanggan.get(i).getNamaToko().equals(namaToko)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		// Ticked means paid now: today's date, field locked. Unticked sets a due date one month
		// ahead and makes it editable.
		case R.id.checkBoxLunas:
			DateFormat df = DateFormat.getDateInstance();
			Date now = new Date();
			// Padding is read before the background changes and reapplied after, because setting a
			// background drawable can replace the view's padding.
			int padding = mEditTanggalLunas.getPaddingTop();
			if (isChecked) {
				mEditTanggalLunas.setText(df.format(now));
				// disable
				mEditTanggalLunas.setEnabled(false);
				mEditTanggalLunas.setBackgroundResource(R.drawable.edit_text_disabled);
				mEditTanggalLunas.setPadding(padding, padding, padding, padding);
			} else {
				Calendar c = Calendar.getInstance();
				c.setTime(now);
				// Calendar.add clamps the day to the target month, so from the 31st of January the
				// result is the last day of February.
				c.add(Calendar.MONTH, 1);
				mEditTanggalLunas.setText(df.format(c.getTime()));
				// enable
				mEditTanggalLunas.setEnabled(true);
				mEditTanggalLunas.setBackgroundResource(R.drawable.edit_text_enabled);
				mEditTanggalLunas.setPadding(padding, padding, padding, padding);
			}
			break;
		case R.id.checkBoxDropShip:
			mEditDropShip.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;
		}
	}
	
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// Only the finger release is handled; every other action returns false and the view treats
		// it as usual.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.editTanggalLunas:
			case R.id.editTanggalPenjualan:
				// The picker writes back into whichever date field was touched; the month it
				// reports is zero-based, matching what GregorianCalendar expects.
				DatePickerFragment datePicker = new DatePickerFragment() {
					@Override
					public void onDateSet(DatePicker view, int year, int month,
							int day) {
						// Text is written only while the picker's view is on screen.
						if (view.isShown()) {
							GregorianCalendar d = new GregorianCalendar(
									year, 
									month, 
									day);
							DateFormat df = DateFormat.getDateInstance();
							((EditText)v).setText(df.format(d.getTime()));
						}
					}
				};
				datePicker.show(getFragmentManager(), null);
				// The release is consumed, so the date field does not also handle it.
				return true;
			case R.id.editNamaToko:
			case R.id.editDropShip:
				((AutoCompleteTextView)v).showDropDown();
				// Falling through to false lets the autocomplete still handle the touch itself
				// after its list is opened.
				break;
			default:
				// Any other view has its release consumed with no action.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sums quantities per item code over the sale's items. Example: (A,2), (B,1), (A,3) give A=5
	 * and B=1; no items give an empty map.
	 */
	protected Map<String, Integer> summarizeItem() {
		// summarization
		Map<String, Integer> sum = new HashMap<String, Integer>();
		for (ItemPenjualanModel item : mPenjualan.getItems()) {
			String kodeBarang = item.getKodeBarang();
			Integer prev = sum.get(kodeBarang);
			sum.put(kodeBarang, (prev == null ? 0 : prev) + item.getJumlah());
		}
		return sum;
	}
}
