/*
 * Lists sales with their id, the customer's shop name and a formatted total, and lets the user
 * open or delete each one. Customers are loaded once from the local database when the adapter is
 * built, then looked up by id for every row. Deleting is a chain of remote calls: the sale first,
 * then each of its items. Only removeIfNoItems takes the sale out of the list, and it then updates
 * the header's total and count through calculateTotal.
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
import android.widget.TextView;
import android.widget.Toast;

import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.ItemPenjualanModel;
import com.eltenia.simplemobile.model.PelangganModel;
import com.eltenia.simplemobile.model.PenjualanModel;
import com.eltenia.simplemobile.view.ListPenjualanActivity;
import com.eltenia.simplemobile.view.UbahPenjualanActivity;

import java.text.NumberFormat;
import java.util.List;

public class ListPenjualanAdapter extends ArrayAdapter<PenjualanModel>
{
    private int mResource;

    private List<PenjualanModel> mList;

    /**
     * Loaded once in the constructor and never reloaded by this adapter.
     */
    private List<PelangganModel> mListPelanggan;

    private View mHeaderView;

    public ListPenjualanAdapter(Context context, int resource, List<PenjualanModel> list, View headerView)
    {
        super(context, resource, list);
        mResource = resource;
        mList = list;

        // The helper is opened only for this read and closed right after it.
        SQLHelper sql = new SQLHelper(context);
        mListPelanggan = PelangganModel.selectAll(sql);
        sql.close();

        mHeaderView = headerView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(mResource, null);

            holder = new ViewHolder();
            holder.textIdPenjualan = (TextView) convertView.findViewById(R.id.textIdPenjualan);
            holder.textNamaToko = (TextView) convertView.findViewById(R.id.textNamaToko);
            holder.textTotal = (TextView) convertView.findViewById(R.id.textTotal);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final PenjualanModel penjualan = getItem(position);

        holder.textIdPenjualan.setText(penjualan.getId());

        // The sale's customer id is looked up in the customer list loaded at construction, and the
        // shop name is read at the index found.
        int index = PelangganModel.binarySearch(mListPelanggan, penjualan.getIdPelanggan());
        holder.textNamaToko.setText(mListPelanggan.get(index).getNamaToko());

        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        // Same grouped "Rp." format as the header total.
        holder.textTotal.setText("Rp. " + nf.format(penjualan.getTotal(getContext())));

        // These listeners capture this bind's penjualan and are replaced on each bind, so a
        // recycled row acts on the sale it currently shows.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), UbahPenjualanActivity.class);
                // The edit screen gets the sale itself, and its result comes back to the hosting
                // activity under REQUEST_CODE_EDIT_PENJUALAN.
                intent.putExtra("PenjualanModel", penjualan);
                ((Activity) getContext()).startActivityForResult(intent, ListPenjualanActivity.REQUEST_CODE_EDIT_PENJUALAN);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (FiturModel.authorizationCheck(getContext(), FiturModel.ID_MENU_HAPUS_LAPORAN_PENJUALAN))
                {
                    new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.text_confirmation)).setMessage(getContext().getString(R.string.text_delete_penjualan)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The sale's own item list holds its pending item deletions; the
                            // sale leaves the list only once all of them succeed.
                            penjualan.delete(new PenjualanModel.DeleteCallback(getContext())
                            {
                                @Override
                                public void onResponse()
                                {
                                    // A sale without items leaves the list at once.
                                    removeIfNoItems(penjualan);
                                    for (final ItemPenjualanModel item : penjualan.getItems())
                                    {
                                        // Each item is deleted in its own call with the sale's
                                        // warehouse id, and these calls start only after the sale
                                        // deletion succeeds.
                                        item.delete(penjualan.getIdGudang(), new ItemPenjualanModel.DeleteCallback(getContext())
                                        {
                                            @Override
                                            public void onResponse()
                                            {
                                                // Dropping the item from the sale's own list is what
                                                // lets removeIfNoItems see it empty; e.g. with three
                                                // items, the third success empties the list.
                                                penjualan.getItems().remove(item);

                                                // If any item deletion fails, the list never
                                                // empties and the sale stays listed.
                                                removeIfNoItems(penjualan);
                                            }

                                            @Override
                                            public void onError(String message)
                                            {
                                                // A failed item deletion only shows the message, and
                                                // the item stays in the sale's list.
                                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String message)
                                {
                                    // If the sale deletion fails, no item deletion is attempted.
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // This refresh does not wait for the delete responses; the list
                            // changes later, through removeIfNoItems.
                            notifyDataSetChanged();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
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
                }

                // True is returned even when the authorization check fails, so the long press is
                // consumed either way.
                return true;
            }
        });

        return convertView;
    }

    /**
     * A deleted sale leaves the list, and the totals follow, once its item list is empty.
     */
    private void removeIfNoItems(PenjualanModel penjualan)
    {
        if (penjualan.getItems().isEmpty())
        {
            // mList is the same list that backs the ArrayAdapter, so removing the sale here drops
            // its row once notifyDataSetChanged runs.
            mList.remove(penjualan);
            calculateTotal();
            notifyDataSetChanged();
        }
    }

    private void calculateTotal()
    {
        // The header view must hold both textTotal and textTotalFaktur.
        TextView textTotal = (TextView) mHeaderView.findViewById(R.id.textTotal);
        TextView textTotalFaktur = (TextView) mHeaderView.findViewById(R.id.textTotalFaktur);

        // Sums every remaining sale and shows the count of sales in textTotalFaktur; e.g. sales of
        // 100000 and 250000 give "Rp. 350,000" and "2", with grouping per locale.
        double total = 0;
        for (PenjualanModel item : mList)
        {
            total += item.getTotal(getContext());
        }

        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);

        textTotal.setText("Rp. " + nf.format(total));
        textTotalFaktur.setText(Integer.toString(mList.size()));
    }

    static class ViewHolder
    {
        TextView textIdPenjualan;

        TextView textNamaToko;

        TextView textTotal;
    }
}
