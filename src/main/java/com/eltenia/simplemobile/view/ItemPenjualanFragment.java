/*
 * An abstract form fragment for one sale item line that keeps three linked values in step:
 * mEditHargaBase, mEditHarga and mEditTotal. mEditHarga is mEditHargaBase times the selected
 * SatuanModel quantity, and mEditTotal is mEditHarga times jumlah less the mEditDiskon percent.
 * calculateTotal also writes mEditHargaBase back from mEditHarga. mEditHarga, mEditJumlah,
 * mEditDiskon and the unit spinner all call back into this fragment to recalculate. When
 * mDynamicBasePrice is on and the quantity in base units exceeds the threshold,
 * KamusBarangModel.getOne replaces mEditHargaBase before recalculating. loadSatuan must run before
 * any recalculation, and mItem must be set before captureData or getStock.
 */
package com.eltenia.simplemobile.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.adapter.KodeBarangBarcodeAutocompleteAdapter;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.KamusBarangGudangModel;
import com.eltenia.simplemobile.model.KamusBarangModel;
import com.eltenia.simplemobile.model.PenjualanModel;
import com.eltenia.simplemobile.model.SatuanModel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemPenjualanFragment extends Fragment implements
        AdapterView.OnItemSelectedListener, TextWatcher {
    /**
     * Limit on the quantity in base units, which is jumlah times the selected unit's quantity; for
     * example 2 of a unit with quantity 2 gives 4, which exceeds 3 and triggers the lookup.
     */
    private static final int DYNAMIC_BASE_PRICE_THRESHOLD = 3;
    protected EditText mEditIdYangdijual;
    protected ImageButton mButtonBarcode;
    protected AutoCompleteTextView mEditKodeBarangBarcode;
    protected EditText mEditIdBarang;
    protected EditText mEditKodeBarang;
    protected EditText mEditBarcode;
    protected EditText mEditNamaItem;
    protected EditText mEditJumlah;
    protected Spinner mSpinnerSatuan;
    protected EditText mEditHarga;
    protected EditText mEditHargaBase;
    protected EditText mEditDiskon;
    protected EditText mEditTotal;
    protected LinearLayout mLayoutItemInputs;
    protected RelativeLayout mLayoutItemCode;
    protected Activity mActivity;
    protected ItemPenjualanModel mItem;
    protected PenjualanModel mPenjualan;
    protected ImageView mImagePreview;
    /**
     * While true, user changes that push the base-unit quantity past the threshold fetch a new
     * mEditHargaBase; afterTextChanged clears it once mEditHarga is edited directly past the
     * threshold.
     */
    protected boolean mDynamicBasePrice;
    protected ProgressBar mProgressBar;
    protected List<KamusBarangModel> mListKamusBarang;
    protected List<SatuanModel> mListSatuan;
    protected List<String> listKodeBarang;
    /**
     * Sum of getAmounts over the records returned for the item, filled in asynchronously by
     * getStock; any read before the callback arrives sees 0.
     */
    protected int mStock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_penjualan, container, false);
        mActivity = getActivity();

        mLayoutItemCode = (RelativeLayout) rootView.findViewById(R.id.layoutItemCode);
        mLayoutItemInputs = (LinearLayout) rootView.findViewById(R.id.layoutItemInputs);
        mEditIdYangdijual = (EditText) rootView.findViewById(R.id.editIdYangdijual);
        mButtonBarcode = (ImageButton) rootView.findViewById(R.id.buttonBarcode);
        mEditKodeBarangBarcode = (AutoCompleteTextView) rootView.findViewById(R.id.editKodeBarangBarcode);
        mEditIdBarang = (EditText) rootView.findViewById(R.id.editIdBarang);
        mImagePreview = (ImageView) rootView.findViewById(R.id.imagePreview);
        mEditKodeBarang = (EditText) rootView.findViewById(R.id.editKodeBarang);
        mEditBarcode = (EditText) rootView.findViewById(R.id.editBarcode);
        mEditNamaItem = (EditText) rootView.findViewById(R.id.editNamaItem);
        mEditJumlah = (EditText) rootView.findViewById(R.id.editJumlah);
        mEditDiskon = (EditText) rootView.findViewById(R.id.editDiskon);
        mSpinnerSatuan = (Spinner) rootView.findViewById(R.id.spinnerSatuan);
        mEditHarga = (EditText) rootView.findViewById(R.id.editHarga);
        mEditHargaBase = (EditText) rootView.findViewById(R.id.editHargaBase);
        mEditTotal = (EditText) rootView.findViewById(R.id.editTotal);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment must be created with an arguments bundle; the PenjualanModel is read under
        // the "PenjualanModel" key.
        mPenjualan = getArguments().getParcelable("PenjualanModel");

        // One TextWatcher serves all three fields, so afterTextChanged cannot tell which field
        // changed and relies on focus instead.
        mEditHarga.addTextChangedListener(this);
        mEditJumlah.addTextChangedListener(this);
        mEditDiskon.addTextChangedListener(this);
        mSpinnerSatuan.setOnItemSelectedListener(this);

        mEditKodeBarangBarcode.setAdapter(new KodeBarangBarcodeAutocompleteAdapter(
                mActivity, android.R.layout.simple_dropdown_item_1line));

        mStock = 0;
    }

    /**
     * The spinner entries are built in the same order as mListSatuan, so a spinner position is
     * used directly as an index into mListSatuan by every calculation.
     */
    protected void loadSatuan(String base) {
        SQLHelper sql = new SQLHelper(mActivity);
        mListSatuan = SatuanModel.selectAll(base, sql);
        List<CharSequence> namaSatuan = new ArrayList<CharSequence>();
        for (SatuanModel item : mListSatuan) {
            namaSatuan.add(item.getNama());
        }
        // The names are already copied into namaSatuan, so closing the helper here does not affect
        // the adapter built below.
        sql.close();
        ArrayAdapter<CharSequence> spinnerSatuanAdapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_dropdown_item, namaSatuan);
        spinnerSatuanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSatuan.setAdapter(spinnerSatuanAdapter);
    }

    protected String getIdBarang() {
        return mEditIdBarang.getText().toString();
    }

    /**
     * Empty or unparsable fields count as 0; jumlah is stored in base units, so 3 of a unit with
     * quantity 12 stores 36 in mItem.
     */
    protected void captureData() {
        float hargaSatuan = 0;
        try {
            hargaSatuan = Float.valueOf(mEditHargaBase.getText().toString());
        } catch (NumberFormatException e) {}

        float diskon = 0;
        try {
            diskon = Float.valueOf(mEditDiskon.getText().toString());
        } catch (NumberFormatException e) {}

        int jumlah = 0;
        try {
            jumlah = Integer.valueOf(mEditJumlah.getText().toString());
        } catch (NumberFormatException e) {}

        mItem.setId(mEditIdYangdijual.getText().toString());
        mItem.setIdBarang(mEditIdBarang.getText().toString());
        mItem.setKodeBarang(mEditKodeBarang.getText().toString());
        mItem.setBarcode(mEditBarcode.getText().toString());
        mItem.setNamaBarang(mEditNamaItem.getText().toString());
        mItem.setHargaJual(hargaSatuan);
        mItem.setDiskon(diskon);
        mItem.setIdSatuan(mListSatuan.get(mSpinnerSatuan.getSelectedItemPosition()).getId());
        // The id taken from the spinner position is looked up again through
        // SatuanModel.binarySearch to pick the unit whose quantity scales jumlah.
        int satuanIndex = SatuanModel.binarySearch(mListSatuan, mItem.getIdSatuan());
        mItem.setJumlah(mListSatuan.get(satuanIndex).getQuantity() * jumlah);
    }

    /**
     * Takes mEditHargaBase times the selected unit quantity, for example 1250.5 × 12 = 15006.0;
     * writing mEditHarga fires afterTextChanged, which recalculates the total.
     */
    protected void calculateHargaSubtotal() {
        double hargaSatuan = 0;
        try {
            hargaSatuan = Double.parseDouble(mEditHargaBase.getText().toString());
        } catch (NumberFormatException e) {}

        double hargaSubtotal = hargaSatuan * mListSatuan.get(mSpinnerSatuan.getSelectedItemPosition()).getQuantity();

        // Multiplying by 100, rounding and dividing by 100.0 keeps two decimals, so 3.14159
        // becomes 3.14.
        mEditHarga.setText(String.valueOf(Math.round(hargaSubtotal * 100.0)/100.0));
    }

    protected void calculateTotal() {
        double hargaSubtotal = 0;
        try {
            hargaSubtotal = Double.parseDouble(mEditHarga.getText().toString());
        } catch (NumberFormatException e) {}

        int jumlah = 0;
        try {
            jumlah = Integer.parseInt(mEditJumlah.getText().toString());
        } catch (NumberFormatException e) {}

        float diskon = 0;
        try {
            diskon = Float.parseFloat(mEditDiskon.getText().toString());
        } catch (NumberFormatException e) {}

        // Dividing by the unit quantity reverses calculateHargaSubtotal, so a value typed into
        // mEditHarga flows back to mEditHargaBase; for example 15000 / 12 = 1250.0. mEditHargaBase
        // has no watcher, so this write does not recurse.
        double hargaSatuan = hargaSubtotal / mListSatuan.get(mSpinnerSatuan.getSelectedItemPosition()).getQuantity();
        mEditHargaBase.setText(String.valueOf(hargaSatuan));

        // mEditDiskon is a percent: mEditHarga 15000, jumlah 2 and diskon 10 give 30000 × 90 / 100
        // = 27000, formatted with the default locale's grouping.
        double total = (jumlah * hargaSubtotal) * (100f - diskon) / 100.0;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        mEditTotal.setText(nf.format(total));
    }

    /**
     * Runs on a unit change and computes the quantity with the new selection. Both the response
     * and the error path recalculate, so the figures follow the new unit even when the lookup
     * fails.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        int quantity = 0;
        try {
            quantity = Integer.parseInt(mEditJumlah.getText().toString()) *
                        mListSatuan.get(mSpinnerSatuan.getSelectedItemPosition()).getQuantity();
        } catch (NumberFormatException e) {}
        if (mDynamicBasePrice && quantity > DYNAMIC_BASE_PRICE_THRESHOLD) {
            KamusBarangModel.getOne(mEditKodeBarangBarcode.getText().toString(), new KamusBarangModel.GetOneCallback(mActivity) {
                @Override
                public void onResponse(KamusBarangModel result) {
                    // Order matters: calculateTotal reads the mEditHarga that
                    // calculateHargaSubtotal has just written from the fetched mEditHargaBase.
                    mEditHargaBase.setText(String.valueOf(result.getHargaGrocery()));
                    calculateHargaSubtotal();
                    calculateTotal();
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    calculateHargaSubtotal();
                    calculateTotal();
                }
            });
        } else {
            calculateHargaSubtotal();
            calculateTotal();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Also fires for the setText calls made by the calculate methods; non-numeric jumlah gives
     * quantity 0, which stays under the threshold.
     */
    @Override
    public void afterTextChanged(Editable s) {
        int quantity = 0;
        try {
            quantity = Integer.parseInt(mEditJumlah.getText().toString()) *
                    mListSatuan.get(mSpinnerSatuan.getSelectedItemPosition()).getQuantity();
        } catch (NumberFormatException e) {}

        if (mDynamicBasePrice && quantity > DYNAMIC_BASE_PRICE_THRESHOLD) {
            // Only an edit made while mEditJumlah has focus starts the lookup, so programmatic
            // writes to the other fields fall through; the return skips the immediate total
            // because the callbacks recalculate.
            if (mEditJumlah.isFocused()) {
                KamusBarangModel.getOne(mEditKodeBarangBarcode.getText().toString(), new KamusBarangModel.GetOneCallback(mActivity) {
                    @Override
                    public void onResponse(KamusBarangModel result) {
                        mEditHargaBase.setText(String.valueOf(result.getHargaGrocery()));
                        calculateHargaSubtotal();
                        calculateTotal();
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                        calculateTotal();
                    }
                });
                return;
            } else if (mEditHarga.isFocused()) {
                // A manual mEditHarga edit past the threshold switches dynamic pricing off for the
                // rest of the fragment's life, so a later lookup cannot overwrite the typed value.
                mDynamicBasePrice = false;
            }
        }
        calculateTotal();
    }

    protected void getStock() {
        // captureData runs first so that mItem carries the mEditIdBarang value used for the query;
        // on error mStock keeps the 0 set here.
        mStock = 0;
        captureData();
        KamusBarangGudangModel.get(mItem.getIdBarang(), new KamusBarangGudangModel.GetCallback(mActivity) {
            @Override
            public void onResponse(List<KamusBarangGudangModel> response) {
                for (KamusBarangGudangModel item : response) {
                    mStock += item.getAmounts();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
