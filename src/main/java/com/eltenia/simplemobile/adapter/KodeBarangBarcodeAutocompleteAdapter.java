/*
 * Supplies autocomplete suggestions for the typed text, fetched through
 * KodeBarangBarcodeAutocompleteModel. Each filtering pass clears whatever the previous lookup's
 * handler still had pending, starts a new lookup, and keeps the handler that lookup returns. The
 * lookup's callback replaces the suggestion texts and the matching KamusBarangGudangModel list
 * together, then refreshes the adapter. getTextIndex and getKodeBarangAt map a chosen text back to
 * its kode barang.
 */
package com.eltenia.simplemobile.adapter;

import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenia.simplemobile.model.KamusBarangGudangModel;
import com.eltenia.simplemobile.model.KodeBarangBarcodeAutocompleteModel;

import java.util.List;

public class KodeBarangBarcodeAutocompleteAdapter extends ArrayAdapter<String> implements Filterable
{
    private Context mContext;

    /**
     * Handler from the latest lookup, kept only so the next filtering pass can clear its pending
     * work.
     */
    private Handler mHandler;

    private List<String> mTextResult;
    private List<KamusBarangGudangModel> mKamusBarangGudangResult;

    public KodeBarangBarcodeAutocompleteAdapter(Context context, int resource)
    {
        super(context, resource);

        mContext = context;
        mHandler = null;
    }

    @Override
    public int getCount()
    {
        // getCount and getItem read mTextResult, not the ArrayAdapter's own storage, so the list
        // shows whatever the last lookup returned.
        return mTextResult.size();
    }

    @Override
    public String getItem(int position)
    {
        return mTextResult.get(position);
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                if (results != null && results.count > 0)
                {
                    notifyDataSetChanged();
                }
                else
                {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                final FilterResults filterResults = new FilterResults();
                // A null constraint starts no lookup and returns empty results.
                if (constraint != null)
                {
                    if (mHandler != null)
                    {
                        // A null token removes every pending callback and message on that handler.
                        mHandler.removeCallbacksAndMessages(null);
                    }
                    mHandler = KodeBarangBarcodeAutocompleteModel.get(constraint.toString(), new KodeBarangBarcodeAutocompleteModel.GetCallback(mContext)
                    {
                        @Override
                        public void onRequest(JsonObjectRequest request)
                        {
                        }

                        @Override
                        public void onResponse(List<String> text, List<KamusBarangGudangModel> kamusBarangGudang)
                        {
                            mTextResult = text;
                            mKamusBarangGudangResult = kamusBarangGudang;
                            // Data reaches the list through these fields and the
                            // notifyDataSetChanged call below.
                            filterResults.values = mTextResult;
                            filterResults.count = mTextResult.size();
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String message)
                        {
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return filterResults;
            }
        };
    }

    public int getTextIndex(String text)
    {
        // Linear search by equals that returns the first matching position, or -1. Both lists are
        // set in the same callback, so that position indexes the entry from the same response in
        // getKodeBarangAt.
        for (int i = 0, size = mTextResult.size(); i < size; i++)
        {
            if (mTextResult.get(i).equals(text))
            {
                return i;
            }
        }
        return -1;
    }

    public String getKodeBarangAt(int index)
    {
        return mKamusBarangGudangResult.get(index).getKodeBarang();
    }
}
