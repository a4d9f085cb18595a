/*
 * Holds PelangganModel records (id, nama, nama_toko, tipe) that come from the server's
 * /api/pelanggan endpoint and are kept in the local SQLite table pelanggan. Both download paths
 * read the same JSON keys: get with GetCallback delivers either a list or an error message, and
 * Get, as a Parallel.Job, returns the list or null. Local reads sort rows by id, and binarySearch
 * expects a list sorted by id using String.compareTo. Each database method opens its own handle
 * and closes it before returning.
 */
package com.eltenia.simplemobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenia.asyncvolley.Parallel;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PelangganModel
{
    /**
     * The two type values differ in case ("retail" against "Grocery"), so string comparisons with
     * them are case-sensitive.
     */
    public static final String TYPE_RETAIL = "retail";
    public static final String TYPE_GROCERY = "Grocery";

    private String id;
    private String nama;
    private String namaToko;
    private String tipe;

    public PelangganModel(String id, String nama, String namaToko, String tipe)
    {
        this.id = id;
        this.nama = nama;
        this.namaToko = namaToko;
        this.tipe = tipe;
    }

    public String getId() {
        return id;
    }

    public String getNama() {
        return nama;
    }

    public String getNamaToko() {
        return namaToko;
    }

    public String getTipe() {
        return tipe;
    }

    /**
     * Returns null when no row has this id. If more than one row matches, the first one in id
     * order is returned.
     */
    public static PelangganModel select(String id, SQLHelper sql)
    {
        PelangganModel ret = null;
        SQLiteDatabase db = sql.getReadableDatabase();

        String[] columns = {"id", "nama", "nama_toko", "tipe"};
        String[] selectionArgs = {id};
        Cursor c = db.query("pelanggan", columns, "id = ?", selectionArgs, null, null, "id");

        if(c.moveToFirst()) {
            ret = new PelangganModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
        }

        c.close();
        db.close();
        return ret;
    }

    /**
     * Returns every row sorted by id, or an empty list when the table is empty. This ordering is
     * what binarySearch relies on.
     */
    public static List<PelangganModel> selectAll(SQLHelper sql)
    {
        List<PelangganModel> ret = new ArrayList<>();
        SQLiteDatabase db = sql.getReadableDatabase();

        String[] columns = {"id", "nama", "nama_toko", "tipe"};
        Cursor c = db.query("pelanggan", columns, null, null, null, null, "id");
        while (c.moveToNext()) {
            ret.add(new PelangganModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        }

        c.close();
        db.close();
        return ret;
    }

    /**
     * The column names match the ones read by select and selectAll.
     */
    public void insert(SQLHelper sql)
    {
        SQLiteDatabase db = sql.getWritableDatabase();
        ContentValues content = new ContentValues();

        content.put("id", id);
        content.put("nama", nama);
        content.put("nama_toko", namaToko);
        content.put("tipe", tipe);

        db.insert("pelanggan", null, content);
        db.close();
    }

    /**
     * Deletes every row in pelanggan, because the where clause is null.
     */
    public static void deleteAll(SQLHelper sql)
    {
        SQLiteDatabase db = sql.getWritableDatabase();
        db.delete("pelanggan", null, null);
        db.close();
    }

    /**
     * Sends GET with the method stated explicitly and no body. GetCallback handles both the reply
     * and transport errors.
     */
    public static void get(GetCallback callback)
    {
        RequestQueue requestQueue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/pelanggan";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, callback, callback);
        jsonObjectRequest.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * listPelanggan must be sorted in ascending order of id by String.compareTo. Only ids are
     * compared, so the search key carries empty strings for the other fields. The method returns
     * the index of the match, or -(insertion point) - 1 when there is none: with ids A1, B2 and
     * C3, "B2" gives 1 and "B0" gives -2.
     */
    public static int binarySearch(List<PelangganModel> listPelanggan, String idPelanggan)
    {
        return Collections.binarySearch(listPelanggan,
            new PelangganModel(
                idPelanggan,
                "",
                "",
                ""
            ),
            new Comparator<PelangganModel>() {
                @Override
                public int compare(PelangganModel lhs, PelangganModel rhs)
                {
                    return lhs.getId().compareTo(rhs.getId());
                }
            }
        );
    }

    /**
     * Volley calls onResponse(JSONObject) and onErrorResponse, and these turn every reply into
     * exactly one call of the abstract onResponse or onError.
     */
    public static abstract class GetCallback implements Response.Listener<JSONObject>, Response.ErrorListener
    {
        private Context context;

        public GetCallback(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public void onResponse(JSONObject response) {

            // A null response is reported as the no-records error rather than as a failure from
            // the server.
            if(response == null) {
                onError(context.getString(R.string.text_no_records_error));
            }
            else if(!response.optString("msg").equals("error")) {
                List<PelangganModel> listPelanggan = new ArrayList<>();
                JSONArray jsonResults = response.optJSONArray("result");
                int length = jsonResults.length();
                for(int i = 0; i < length; i++) {
                    JSONObject jsonResult = jsonResults.optJSONObject(i);
                    // The server keys differ from the local column names: id_pelanggan fills id
                    // and nama_pelanggan fills nama. Missing keys become "".
                    listPelanggan.add(new PelangganModel(
                        jsonResult.optString("id_pelanggan"),
                        jsonResult.optString("nama_pelanggan"),
                        jsonResult.optString("nama_toko"),
                        jsonResult.optString("tipe")
                    ));
                }
                onResponse(listPelanggan);
            } else {
                onError(response.optString("err"));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // All transport failures produce the same connection-error string.
            onError(context.getString(R.string.text_connection_error));
        }

        public abstract void onResponse(List<PelangganModel> listPelanggan);
        public abstract void onError(String message);
    }

    public static class Get extends Parallel.Job<List<PelangganModel>>
    {
        public Get(Context context) {
            super(Request.Method.GET, PreferencesHelper.getFullServer(context) + "/api/pelanggan", null);
        }

        @Override
        public List<PelangganModel> onResponse(JSONObject response) {
            List<PelangganModel> listPelanggan;
            // Returns null for a missing response or msg "error", and an empty list when result
            // has no elements.
            if(response == null || response.optString("msg").equals("error")) {
                listPelanggan = null;
            } else {
                listPelanggan = new ArrayList<>();
                JSONArray jsonResults = response.optJSONArray("result");
                int length = jsonResults.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonResult = jsonResults.optJSONObject(i);
                    listPelanggan.add(new PelangganModel(
                        jsonResult.optString("id_pelanggan"),
                        jsonResult.optString("nama_pelanggan"),
                        jsonResult.optString("nama_toko"),
                        jsonResult.optString("tipe")
                    ));
                }
            }
            return listPelanggan;
        }
    }
}
