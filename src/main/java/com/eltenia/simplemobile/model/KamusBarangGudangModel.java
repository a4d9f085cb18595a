/*
 * Reads per-warehouse stock records of catalog items from the server's /api/kamus_barang_gudang
 * endpoint. get queues a Volley GET filtered by item id, and its GetCallback turns the reply's
 * result array into a list of models. GetStockJob instead runs through the Parallel job mechanism,
 * filters by item code and sums the amounts into one Integer. Both paths build records with
 * parseJSON, so a change to the server's keys only needs to be made there.
 */
package com.eltenia.simplemobile.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenia.asyncvolley.Parallel;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KamusBarangGudangModel {

    private String id;
    private String idKamusBarang;
    private String kodeBarang;
    private String idGudang;
    /**
     * Quantity held in one warehouse; parseJSON sets it to 0 when amounts is missing or not a
     * number.
     */
    private int amounts;

    public KamusBarangGudangModel(String id, String idKamusBarang, String kodeBarang,
                                  String idGudang, int amounts) {
        this.id = id;
        this.idKamusBarang = idKamusBarang;
        this.kodeBarang = kodeBarang;
        this.idGudang = idGudang;
        this.amounts = amounts;
    }

    public String getId() {
        return id;
    }

    public String getIdKamusBarang() {
        return idKamusBarang;
    }

    public String getKodeBarang() {
        return kodeBarang;
    }

    public String getIdGudang() {
        return idGudang;
    }

    public int getAmounts() {
        return amounts;
    }

    /**
     * The query key carries the table prefix kamus_barang_gudang.id_kamus_barang. A null body
     * makes Volley send GET.
     */
    public static void get(String idKamusBarang, GetCallback callback) {
        RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
                + "/api/kamus_barang_gudang?kamus_barang_gudang.id_kamus_barang=" + idKamusBarang;

        JsonObjectRequest request = new JsonObjectRequest(
                url,
                null,
                callback,
                callback
        );
        request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        queue.add(request);
    }

    public static abstract class GetCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

        private Context mContext;

        public GetCallback(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onResponse(JSONObject response) {
            // A missing msg counts as success, and the result array is then read without a null
            // check, so it must be present.
            if (!response.optString("msg").equals("error")) {
                List<KamusBarangGudangModel> listKamusBarangGudang = new ArrayList<>();
                JSONArray jsonArray = response.optJSONArray("result");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    listKamusBarangGudang.add(parseJSON(jsonItem));
                }
                onResponse(listKamusBarangGudang);
            } else {
                onError(response.optString("err"));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every Volley failure gives the same localized message, without the error details.
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onError(String message);

        public abstract void onResponse(List<KamusBarangGudangModel> listKamusBarangGudang);
    }


    /**
     * Background job that adds up one item's stock across all warehouses, found by its code.
     */
    public static class GetStockJob extends Parallel.Job<Integer> {

        /**
         * Unlike get, filters by kode_barang rather than by item id, and hands the method and URL
         * to the Parallel.Job constructor instead of a Volley queue.
         */
        public GetStockJob(Context context, String kodeBarang) {
            super(
                    Request.Method.GET,
                    PreferencesHelper.getFullServer(context)
                            + "/api/kamus_barang_gudang?kode_barang=" + kodeBarang,
                    null
            );
        }

        @Override
        public Integer onResponse(JSONObject response) {
            // Adds the amounts of all returned records. For example, amounts 5 and 7 in two
            // warehouses give 12. An error reply yields 0, the same value as an empty result
            // array.
            if (!response.optString("msg").equals("error")) {
                JSONArray jsonArray =response.optJSONArray("result");
                int length = jsonArray.length();
                int total = 0;
                for (int i = 0; i < length; i++) {
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    KamusBarangGudangModel stock = parseJSON(jsonItem);
                    total += stock.getAmounts();
                }
                return total;
            } else {
                return 0;
            }
        }

    }

    /**
     * Missing string keys become empty strings and a missing amounts becomes 0, through the
     * defaults of the opt getters.
     */
    public static KamusBarangGudangModel parseJSON(JSONObject jsonItem) {
        return new KamusBarangGudangModel(
                jsonItem.optString("id_kamus_barang_gudang"),
                jsonItem.optString("id_kamus_barang"),
                jsonItem.optString("kode_barang"),
                jsonItem.optString("id_gudang"),
                jsonItem.optInt("amounts")
        );
    }

}
