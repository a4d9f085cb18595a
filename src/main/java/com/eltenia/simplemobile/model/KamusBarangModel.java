/*
 * Holds one KamusBarangModel record and builds it from a server JSON object in parseJsonObject.
 * The static getOne and get methods build a URL from the server address kept in PreferencesHelper,
 * apply the shared default retry policy and queue the request on the VolleySingleton queue. The
 * response goes to GetOneCallback or GetCallback, which send replies whose msg is "error" to
 * onError and parse the rest into one record or a list. Get does the same list parsing as a
 * Parallel.Job, returning the list directly, or null on failure, instead of calling a callback.
 */
package com.eltenia.simplemobile.model;

import android.annotation.SuppressLint;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for building SimpleDateFormat without an explicit Locale, which
 * parseJsonObject and get(Date, ...) both do, so parsing and formatting follow the device's
 * default locale.
 */
@SuppressLint("SimpleDateFormat")
public class KamusBarangModel
{
    private String id;
    private String kodeBarang;
    private String barcode;
    private String namaBarang;
    private float diskon;
    private float hargaRetail;
    private float hargaGrocery;
    private String idBaseSatuan;
    /**
     * Stays null when date_insert was missing or did not match DATE_FORMAT, because
     * parseJsonObject ignores the ParseException.
     */
    private Date dateInsert;

    /**
     * Shared by parseJsonObject for reading date_insert and by get(Date, ...) for writing the
     * date_insert query parameter, so both sides use the same layout: year-month-day, one space,
     * then hours:minutes:seconds on a 24-hour clock.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public KamusBarangModel(String id, String kodeBarang, String barcode,
                            String namaBarang, float diskon, float hargaRetail,
                            float hargaGrocery, String idBaseSatuan, Date dateInsert)
    {
        this.id = id;
        this.kodeBarang = kodeBarang;
        this.barcode = barcode;
        this.namaBarang = namaBarang;
        this.diskon = diskon;
        this.hargaRetail = hargaRetail;
        this.hargaGrocery = hargaGrocery;
        this.idBaseSatuan = idBaseSatuan;
        this.dateInsert = dateInsert;
    }

    public String getId() {
        return id;
    }

    public String getKodeBarang() {
        return kodeBarang;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getNamaBarang() {
        return namaBarang;
    }

    public float getDiskon() {
        return diskon;
    }

    public float getHargaRetail() {
        return hargaRetail;
    }

    public float getHargaGrocery() {
        return hargaGrocery;
    }

    public String getIdBaseSatuan() {
        return idBaseSatuan;
    }

    public Date getDateInsert() {
        return dateInsert;
    }

    /**
     * jsonObject must not be null. Missing string keys become "" through optString, and missing or
     * non-numeric disc and price keys become NaN through optDouble, which the float cast keeps as
     * NaN. A missing date_insert gives "", which fails to parse and leaves dateInsert null. The
     * server key satuan fills idBaseSatuan.
     */
    public static KamusBarangModel parseJsonObject(JSONObject jsonObject)
    {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        Date dateInsert = null;
        try {
            dateInsert = df.parse(jsonObject.optString("date_insert"));
        } catch (ParseException e) {}

        return new KamusBarangModel(
            jsonObject.optString("id_kamus_barang"),
            jsonObject.optString("kode_barang"),
            jsonObject.optString("barcode"),
            jsonObject.optString("nama_barang"),
            (float)jsonObject.optDouble("disc"),
            (float)jsonObject.optDouble("harga_retail"),
            (float)jsonObject.optDouble("harga_grocery"),
            jsonObject.optString("satuan"),
            dateInsert
        );
    }

    /**
     * An empty code is reported through callback.onError without any network request, and a null
     * code throws NullPointerException at equals. Every whitespace character becomes %20, so "AB
     * 12" requests /api/kamus_barang/AB%2012. The reply is handled by GetOneCallback as a single
     * result object.
     */
    public static void getOne(String barcodeOrKodeBarang, GetOneCallback callback)
    {
        if(barcodeOrKodeBarang.equals("")) {
            callback.onError(callback.getContext().getString(R.string.text_empty_code_error));
        } else {
            RequestQueue requestQueue = VolleySingleton.getInstance(callback.getContext());
            String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/kamus_barang/"
                + barcodeOrKodeBarang.replaceAll("\\s", "%20");
            // Volley's constructor without a method argument sends GET when the body is null. The
            // callback serves as both the success listener and the error listener.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, callback, callback);
            jsonObjectRequest.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Requests the full list. GetCallback parses the result array into records, keeping the
     * server's order.
     */
    public static void get(GetCallback callback)
    {
        RequestQueue requestQueue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/kamus_barang";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, callback, callback);
        jsonObjectRequest.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * idBarang is appended as it is, without encoding, so it must already be safe to use in a URL
     * query.
     */
    public static void get(String idBarang, GetCallback callback)
    {
        RequestQueue requestQueue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
            + "/api/kamus_barang?id_kamus_barang=" + idBarang;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, callback, callback);
        jsonObjectRequest.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Only spaces are replaced because DATE_FORMAT produces a single space between the date and
     * the time. The colons in the time are sent unencoded.
     */
    public static void get(Date dateInsert, GetCallback callback)
    {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        RequestQueue requestQueue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
            + "/api/kamus_barang?date_insert="
            + dateFormat.format(dateInsert).replaceAll(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, callback, callback);
        jsonObjectRequest.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The stored context supplies the request queue, the server address and the error strings.
     * Volley calls onResponse(JSONObject) or onErrorResponse, and these turn each reply into
     * exactly one call of the abstract onResponse(KamusBarangModel) or onError.
     */
    public static abstract class GetOneCallback implements Response.Listener<JSONObject>,
            Response.ErrorListener
    {
        private Context mContext;

        public GetOneCallback(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onResponse(JSONObject response) {
            // The server marks failure with msg "error" and puts the text in err. A missing msg
            // reads as "" and is treated as success.
            if(response.optString("msg").equals("error")) {
                onError(response.optString("err"));
            }
            else {
                JSONObject jsonResult = response.optJSONObject("result");
                onResponse(parseJsonObject(jsonResult));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every Volley failure, whether a timeout, an HTTP error status or an unparsable body,
            // becomes the same connection-error string, and the details in error are dropped.
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onResponse(KamusBarangModel kamusBarang);
        public abstract void onError(String message);
    }

    /**
     * Same dispatch as GetOneCallback, but the result key is parsed as an array into a list of
     * records.
     */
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
        public void onResponse(JSONObject response) {
            if(!response.optString("msg").equals("error")) {
                List<KamusBarangModel> listKamusBarang = new ArrayList<>();
                // Each element is parsed in index order, so the list keeps the server's order. An
                // empty array still reaches onResponse, as an empty list.
                JSONArray jsonResults = response.optJSONArray("result");
                int length = jsonResults.length();
                for(int i = 0; i < length; i++) {
                    JSONObject jsonResult = jsonResults.optJSONObject(i);
                    listKamusBarang.add(KamusBarangModel.parseJsonObject(jsonResult));
                }
                onResponse(listKamusBarang);
            }
            else {
                onError(response.optString("err"));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onResponse(List<KamusBarangModel> listKamusBarang);
        public abstract void onError(String message);
    }

    /**
     * Parallel.Job form of the list requests. It is built from the HTTP method, the URL and a null
     * body, and its onResponse returns the parsed list rather than calling a callback.
     */
    public static class Get extends Parallel.Job<List<KamusBarangModel>>
    {
        public Get(Context context) {
            super(Request.Method.GET, PreferencesHelper.getFullServer(context)
                + "/api/kamus_barang", null);
        }

        /**
         * dateInsert is a string already in DATE_FORMAT. Here every whitespace character is
         * replaced with %20, where get(Date, ...) replaces only spaces.
         */
        public Get(Context context, String dateInsert) {
            super(Request.Method.GET, PreferencesHelper.getFullServer(context)
                + "/api/kamus_barang?date_insert="
                + dateInsert.replaceAll("\\s", "%20"),
                null);
        }

        @Override
        public List<KamusBarangModel> onResponse(JSONObject response)
        {
            List<KamusBarangModel> listKamusBarang;
            // Returning null marks failure, for both a missing response and msg "error". Callers
            // must therefore tell null apart from an empty list, which means success with no rows.
            if(response == null || response.optString("msg").equals("error")) {
                listKamusBarang = null;
            } else {
                listKamusBarang = new ArrayList<>();
                JSONArray jsonResults = response.optJSONArray("result");
                int length = jsonResults.length();
                for(int i = 0; i < length; i++) {
                    JSONObject jsonResult = jsonResults.optJSONObject(i);
                    listKamusBarang.add(KamusBarangModel.parseJsonObject(jsonResult));
                }
            }
            return listKamusBarang;
        }
    }
}
