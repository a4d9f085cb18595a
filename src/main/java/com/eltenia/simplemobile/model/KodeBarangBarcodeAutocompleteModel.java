/*
 * Fetches autocomplete suggestions for a filter text from the server one second after get is
 * called, using a Handler bound to the calling thread. The scheduled Runnable builds the request,
 * gives it to callback.onRequest and only then queues it. GetCallback turns each result item into
 * a display string and a parsed KamusBarangGudangModel, adding both to parallel lists so that the
 * same index refers to the same item. A FiturModel authorization check decides whether the display
 * text includes the stock amount and its unit.
 */
package com.eltenia.simplemobile.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class KodeBarangBarcodeAutocompleteModel
{
    private String idKamusBarang;
    private String kodeBarang;
    private String text;
    private int amounts;

    public static final String REQUEST_TAG = "RequestKodeBarangBarcodeAutocomplete";

    public KodeBarangBarcodeAutocompleteModel(String idKamusBarang, String kodeBarang, String text,
                                              int amounts)
    {
        this.idKamusBarang = idKamusBarang;
        this.kodeBarang = kodeBarang;
        this.text = text;
        this.amounts = amounts;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so get must be called on a thread that
     * has one, and the Runnable later runs on that thread. The caller can drop a lookup that has
     * not run yet by calling removeCallbacksAndMessages(null) on the returned Handler. filter must
     * not be null, because its spaces are replaced with %20 only when the Runnable runs.
     */
    public static Handler get(String filter, GetCallback callback)
    {
        Handler h = new Handler();
        Runnable runner = new Runnable() {
            @Override
            public void run()
            {
                final RequestQueue requestQueue = VolleySingleton.getInstance(
                    callback.getContext()
                );
                JsonObjectRequest request = new JsonObjectRequest(
                    PreferencesHelper.getFullServer(callback.getContext())
                        + "/api/kamus_barang/autocomplete?filter="
                        + filter.replaceAll(" ", "%20"),
                    null,
                    callback,
                    callback
                );
                request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
                // onRequest runs before add, so the caller holds the request object before it can
                // complete or fail.
                callback.onRequest(request);
                requestQueue.add(request);
            }
        };
        // The request is sent only after 1000 ms. The URL is built when the Runnable runs, so it
        // reads the server address in effect at that moment, not at the time get was called.
        h.postDelayed(runner, 1000);
        return h;
    }

    public static abstract class GetCallback implements Response.Listener<JSONObject>,
        Response.ErrorListener
    {
        private Context mContext;

        public GetCallback(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onError(mContext.getString(R.string.text_connection_error));
        }

        /**
         * A null response is reported as the no-records error, and msg "error" passes err to
         * onError. Otherwise every element of result produces one display string and one parsed
         * entry.
         */
        @Override
        public void onResponse(JSONObject response)
        {
            if(response == null) {
                onError(mContext.getString(R.string.text_no_records_error));
            } else if(!response.optString("msg").equals("error")) {
                JSONArray jsonResult = response.optJSONArray("result");
                List<String> list = new ArrayList<>();
                List<KamusBarangGudangModel> kamusBarangGudang = new ArrayList<>();
                int size = jsonResult.length();
                for(int i = 0; i < size; i++) {
                    String text;
                    JSONObject jsonItem = jsonResult.optJSONObject(i);
                    // The check runs once for each item with the same arguments. When it passes,
                    // the text includes the amount and unit; for example, kode "A01", nama "Soap",
                    // amounts 12 and nama_satuan "pcs" give "A01 - Soap (12 pcs)". Otherwise the
                    // text is "A01 - Soap".
                    if (FiturModel.authorizationCheck(mContext, FiturModel.ID_MENU_KOLOM_DAFTAR_STOCK_BARANG, true)) {
                        text = String.format(
                            "%s - %s (%d %s)",
                            jsonItem.optString("kode_barang"),
                            jsonItem.optString("nama_barang"),
                            jsonItem.optInt("amounts"),
                            jsonItem.optString("nama_satuan")
                        );
                    } else {
                        text = String.format(
                            "%s - %s",
                            jsonItem.optString("kode_barang"),
                            jsonItem.optString("nama_barang")
                        );
                    }
                    list.add(text);
                    kamusBarangGudang.add(KamusBarangGudangModel.parseJSON(jsonItem));
                }
                onResponse(list, kamusBarangGudang);
            } else {
                onError(response.optString("err"));
            }
        }

        public abstract void onRequest(JsonObjectRequest request);
        public abstract void onResponse(List<String> listBarcodeKode, List<KamusBarangGudangModel> list);
        public abstract void onError(String message);
    }
}
