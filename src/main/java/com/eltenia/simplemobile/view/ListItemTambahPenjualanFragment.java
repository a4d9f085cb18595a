/*
 * A concrete item list that installs a ListItemTambahPenjualanAdapter over mPenjualan's items,
 * using the item cell layout and the shared header view; menu handling is left to the base class.
 */
package com.eltenia.simplemobile.view;

import android.view.MenuItem;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.adapter.ListItemTambahPenjualanAdapter;
import com.eltenia.simplemobile.model.PenjualanModel;

public final class ListItemTambahPenjualanFragment extends ListItemPenjualanFragment {
    public ListItemTambahPenjualanFragment(PenjualanModel penjualan) {
        super(penjualan);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setAdapter() {
        setListAdapter(new ListItemTambahPenjualanAdapter(getActivity(), mPenjualan,
                R.layout.cell_list_item_penjualan, mPenjualan.getItems(), mHeaderView));
    }
}
