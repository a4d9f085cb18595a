/*
 * A concrete item list that installs a ListItemUbahPenjualanAdapter over mPenjualan's items, using
 * the item cell layout and the shared header view; menu handling is left to the base class.
 */
package com.eltenia.simplemobile.view;

import android.view.MenuItem;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.adapter.ListItemUbahPenjualanAdapter;
import com.eltenia.simplemobile.model.PenjualanModel;

public final class ListItemUbahPenjualanFragment extends ListItemPenjualanFragment {
    public ListItemUbahPenjualanFragment(PenjualanModel penjualan) {
        super(penjualan);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setAdapter() {
        setListAdapter(new ListItemUbahPenjualanAdapter(getActivity(), mPenjualan,
                R.layout.cell_list_item_penjualan, mPenjualan.getItems(), mHeaderView));
    }
}
