/*
 * Shows a sale's item lines with their code, name and formatted total, and drives editing and
 * deleting them. A tap opens UbahItemPenjualanActivity for the row's item. A long press that
 * passes FiturModel.authorizationCheck asks for confirmation and, on yes, moves the item from the
 * list into mDeletedList. mPosition is the state these paths share: getView, the long press and
 * the tap each set it, and the dialog's yes handler and fillIntentToListItemPenjualanFragment read
 * it. Every notifyDataSetChanged also rewrites the header's total from the sale.
 */
package com.eltenia.simplemobile.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PenjualanModel;
import com.eltenia.simplemobile.view.ListItemPenjualanFragment;
import com.eltenia.simplemobile.view.UbahItemPenjualanActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class ListItemPenjualanAdapter extends ArrayAdapter<ItemPenjualanModel> implements DialogInterface.OnClickListener, View.OnClickListener
{
    protected int mResource;

    protected List<ItemPenjualanModel> mList;

    /**
     * Items removed on this screen, exposed by getDeletedList; entries are only ever added here,
     * never cleared.
     */
    private List<ItemPenjualanModel> mDeletedList;

    protected PenjualanModel mPenjualan;

    /**
     * Row last acted on; each getView call overwrites it, so every reader needs it reset just
     * before use.
     */
    protected int mPosition;

    protected View mHeaderView;

    public ListItemPenjualanAdapter(Context context, PenjualanModel penjualan, int resource, List<ItemPenjualanModel> list, View headerView)
    {
        super(context, resource, list);
        mPenjualan = penjualan;
        mResource = resource;
        mList = list;
        mDeletedList = new ArrayList<ItemPenjualanModel>();
        mHeaderView = headerView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        mPosition = position;
        ItemPenjualanModel item = getItem(mPosition);

        if (convertView == null)
        {
            // Requires the adapter's context to be an Activity, here and for
            // startActivityForResult.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(mResource, null);

            holder = new ViewHolder();
            holder.textKodeItem = (TextView) convertView.findViewById(R.id.textKodeItem);
            holder.textNamaItem = (TextView) convertView.findViewById(R.id.textNamaItem);
            holder.textTotal = (TextView) convertView.findViewById(R.id.textTotal);
            holder.imageArrow = (ImageView) convertView.findViewById(R.id.imageArrow);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Row position for the shared click listener
        holder.position = position;

        holder.textKodeItem.setText(item.getKodeBarang());
        holder.textNamaItem.setText(item.getNamaBarang());

        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        // Uses default-locale grouping, so a total of 1500000 shows as "Rp. 1,500,000" in an
        // English locale; a zero total is drawn in red below.
        holder.textTotal.setText("Rp. " + nf.format(item.getTotal(getContext())));
        if (item.getTotal(getContext()) == 0)
        {
            holder.textTotal.setTextColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
        }
        else
        {
            holder.textTotal.setTextColor(getContext().getResources().getColor(R.color.text_amount_color));
        }

        // Listeners are reattached on every bind so a recycled row acts for its current position;
        // the tap listener is the adapter itself, which finds the row through the holder tag.
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (FiturModel.authorizationCheck(getContext(), FiturModel.ID_MENU_HAPUS_PENJUALAN))
                {
                    // Resets mPosition to this row, because binding other rows after this one has
                    // moved it.
                    mPosition = position;
                    new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.text_confirmation)).setMessage(getContext().getString(R.string.text_delete_item)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, ListItemPenjualanAdapter.this).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // nothing happen
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // nothing happen
                        }
                    }).show();

                    return true;
                }
                // Returning false when the check fails leaves the long press unconsumed.
                return false;
            }
        });

        return convertView;
    }

    public List<ItemPenjualanModel> getDeletedList()
    {
        return mDeletedList;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        // Any change routed through here, including a deletion, also updates the header total.
        recalculateTotal();
    }

    private void recalculateTotal()
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        ((TextView) mHeaderView.findViewById(R.id.textTotal)).setText("Rp. " + nf.format(mPenjualan.getTotal(getContext())));
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Yes on the delete dialog removes the row at mPosition, as set by the long press, and
        // keeps that row in mDeletedList.
        mDeletedList.add(mList.remove(mPosition));
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
        // The row's index comes from the holder tag and is stored in mPosition before the intent
        // is filled, so overrides of fillIntentToListItemPenjualanFragment see the same row.
        mPosition = ((ViewHolder) v.getTag()).position;
        Intent intent = new Intent(getContext(), UbahItemPenjualanActivity.class);
        fillIntentToListItemPenjualanFragment(intent);
        ((Activity) getContext()).startActivityForResult(intent, ListItemPenjualanFragment.REQUEST_CODE_EDIT);
    }

    /**
     * Hook for subclasses to add extras; the base version puts the whole sale and the tapped item,
     * read at mPosition.
     */
    protected void fillIntentToListItemPenjualanFragment(Intent intent)
    {
        intent.putExtra("PenjualanModel", mPenjualan);
        intent.putExtra("ItemPenjualan", mList.get(mPosition));
    }

    static class ViewHolder
    {
        TextView textKodeItem;

        TextView textNamaItem;

        TextView textTotal;

        ImageView imageArrow;

        int position;
    }
}
