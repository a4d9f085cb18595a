package com.eltenia.simplemobile.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PenjualanModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for editing an existing sale; keeps a snapshot of the items as first loaded,
 * index-aligned with the live list.
 */
public class ListItemUbahPenjualanAdapter extends ListItemPenjualanAdapter
{
    private List<ItemPenjualanModel> mOldList;

    public ListItemUbahPenjualanAdapter(Context context, PenjualanModel penjualan, int resource, List<ItemPenjualanModel> list, View headerView)
    {
        super(context, penjualan, resource, list, headerView);
        // A separate list holding the same item references, so removals from the live list do not
        // affect it.
        mOldList = new ArrayList<ItemPenjualanModel>();
        for (ItemPenjualanModel item : mList)
        {
            mOldList.add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return super.getView(position, convertView, parent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Runs first while mPosition still names the deleted row, then the snapshot removes the
        // same index to stay aligned. Rows past the snapshot are lines added on this screen.
        super.onClick(dialog, which);
        if (mPosition < mOldList.size()) mOldList.remove(mPosition);
    }

    @Override
    protected void fillIntentToListItemPenjualanFragment(Intent intent)
    {
        super.fillIntentToListItemPenjualanFragment(intent);
        // Sends the snapshot entry at the same index along with the current item; a line added on
        // this screen has none.
        intent.putExtra("OldItemPenjualan", mPosition < mOldList.size() ? mOldList.get(mPosition) : null);
    }
}
