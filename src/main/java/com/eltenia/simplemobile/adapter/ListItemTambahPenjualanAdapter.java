/*
 * Adds no behaviour of its own: every list, click, delete and total rule comes from
 * ListItemPenjualanAdapter, and the constructor passes its arguments straight through.
 */
package com.eltenia.simplemobile.adapter;

import android.content.Context;
import android.view.View;

import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PenjualanModel;

import java.util.List;

public class ListItemTambahPenjualanAdapter extends ListItemPenjualanAdapter
{
    public ListItemTambahPenjualanAdapter(Context context, PenjualanModel penjualan, int resource, List<ItemPenjualanModel> list, View headerView)
    {
        super(context, penjualan, resource, list, headerView);
    }
}
