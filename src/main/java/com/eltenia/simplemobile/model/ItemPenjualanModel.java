/*
 * Holds one line item of a sale and moves it between three places: the local SQLite table
 * item_penjualan, the server's /api/yangdijual endpoints through Volley, and Android Parcels. The
 * database methods open a handle from the given SQLHelper and close it before returning. The
 * network methods only queue a request and return at once; the result arrives later on one of the
 * nested callback classes. Each callback treats a JSON reply whose msg is "error" as a failure and
 * passes its err text to onError, and maps any Volley failure to one localized connection-error
 * string. Each callback also carries the Context that the request methods use to get the queue and
 * the server address.
 */
package com.eltenia.simplemobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.OnUploadPenjualanCallback;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sale line with its item code, name, barcode, unit price, percent discount, quantity and unit.
 * status records whether the item came from the server or was created locally.
 */
public class ItemPenjualanModel implements Parcelable, Alterable {

    public static final String EXTRA_KEY = "ItemPenjualan";
    public static final String EXTRA_KEY_OLD = "OldItemPenjualan";

    private String id;
    private int noUrut;
    private String idBarang;
    private String kodeBarang;
    private String namaBarang;
    private String barcode;
    private double hargaJual;
    private float diskon;
    private int jumlah;
    private String idSatuan;
    /**
     * Set to NEW by the no-argument constructor and for rows read from SQLite, and to EDIT for
     * items built from server replies. It is not written to the database, but it is carried
     * through a Parcel.
     */
    private DataStatus status;

    public ItemPenjualanModel() {
        status = DataStatus.NEW;
    }

    public ItemPenjualanModel(String id,
                              int noUrut,
                              String idBarang,
                              String kodeBarang,
                              String namaBarang,
                              String barcode,
                              double hargaJual,
                              float diskon,
                              int jumlah,
                              String idSatuan,
                              DataStatus status) {
        // this() sets status to NEW first, and the last assignment then replaces it with the
        // argument, so a null argument leaves status null.
        this();
        this.id = id;
        this.noUrut = noUrut;
        this.idBarang = idBarang;
        this.kodeBarang = kodeBarang;
        this.namaBarang = namaBarang;
        this.barcode = barcode;
        this.hargaJual = hargaJual;
        this.diskon = diskon;
        this.jumlah = jumlah;
        this.idSatuan = idSatuan;
        this.status = status;
    }

    /**
     * Copies field by field through the getters; the copy shares the same String and status
     * references as the source.
     */
    public ItemPenjualanModel(ItemPenjualanModel src) {
        this(src.getId(), src.getNoUrut(), src.getIdBarang(), src.getKodeBarang(), src.getNamaBarang(),
                src.getBarcode(), src.getHargaJual(), src.getDiskon(), src.getJumlah(), src.getIdSatuan(),
                src.getStatus());
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNoUrut(int noUrut) {
        this.noUrut = noUrut;
    }

    public void setIdBarang(String idBarang) {
        this.idBarang = idBarang;
    }

    public void setKodeBarang(String kodeBarang) {
        this.kodeBarang = kodeBarang;
    }

    public void setNamaBarang(String namaBarang) {
        this.namaBarang = namaBarang;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setHargaJual(float hargaJual) {
        this.hargaJual = hargaJual;
    }

    public void setDiskon(float diskon) {
        this.diskon = diskon;
    }

    public void setJumlah(int jumlah) {
        this.jumlah = jumlah;
    }

    public void setStatus(DataStatus status) {
        this.status = status;
    }

    public void setIdSatuan(String idSatuan) {
        this.idSatuan = idSatuan;
    }

    public String getId() {
        return id;
    }

    public int getNoUrut() {
        return noUrut;
    }

    public String getIdBarang() {
        return idBarang;
    }

    public String getKodeBarang() {
        return kodeBarang;
    }

    public String getNamaBarang() {
        return namaBarang;
    }

    public String getBarcode() {
        return barcode;
    }

    public double getHargaJual() {
        return hargaJual;
    }

    public float getDiskon() {
        return diskon;
    }

    public int getJumlah() {
        return jumlah;
    }

    public String getIdSatuan() {
        return idSatuan;
    }

    public DataStatus getStatus() {
        return status;
    }

    /**
     * Price times quantity, reduced by diskon read as a percentage. For example, hargaJual 10000,
     * jumlah 3 and diskon 10 give 30000 * 90 / 100 = 27000. A diskon above 100 gives a negative
     * total.
     */
    public double getTotal(Context context) {
        return (hargaJual * jumlah) * (100 - diskon) / 100;
    }

    /**
     * Returns the items of one sale as NEW models, or an empty list when no row has that
     * id_penjualan.
     */
    public static List<ItemPenjualanModel> select(String idPenjualan, SQLHelper sql) {
        List<ItemPenjualanModel> ret = new ArrayList<>();
        SQLiteDatabase db = sql.getReadableDatabase();
        // define column to select
        String[] columns = {"id", "no_urut", "id_barang",
                "kode_barang", "nama_barang", "barcode", "harga_jual",
                "diskon", "jumlah", "id_satuan", "id_base"};
        String[] args = {idPenjualan};
        // The first sort column is fixed by the where clause, so rows come back in no_urut order.
        Cursor c = db.query("item_penjualan", columns, "id_penjualan = ?", args, null, null, "id_penjualan, no_urut");
        while (c.moveToNext()) {
            // Cursor indexes follow the columns array above; the eleventh column, id_base, is not
            // read into the model.
            ret.add(new ItemPenjualanModel(
                    c.getString(0),
                    c.getInt(1),
                    c.getString(2),
                    c.getString(3),
                    c.getString(4),
                    c.getString(5),
                    c.getDouble(6),
                    c.getFloat(7),
                    c.getInt(8),
                    c.getString(9),
                    DataStatus.NEW
            ));
        }
        // The cursor is closed before the database that backs it.
        c.close();
        db.close();
        return ret;
    }

    /**
     * Writes this item as one row of the given sale. The return value of db.insert is ignored, so a
     * failed insert is not reported. status is not stored.
     */
    public void insert(String idPenjualan, SQLHelper sql) {
        SQLiteDatabase db = sql.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("no_urut", noUrut);
        values.put("id_barang", idBarang);
        values.put("kode_barang", kodeBarang);
        values.put("nama_barang", namaBarang);
        values.put("barcode", barcode);
        values.put("harga_jual", hargaJual);
        values.put("diskon", diskon);
        values.put("jumlah", jumlah);
        values.put("id_satuan", idSatuan);
        // The sale id comes from the argument rather than from the item, and this is what ties the
        // row to that sale for select.
        values.put("id_penjualan", idPenjualan);
        db.insert("item_penjualan", null, values);
        db.close();
    }

    /**
     * Uses the same column mapping as insert, but writes every row through one handle that is
     * closed once after the loop. No transaction is opened, so each insert commits on its own. An
     * empty list only opens and closes the database.
     */
    public static void insertList(List<ItemPenjualanModel> list, String idPenjualan, SQLHelper sql) {
        SQLiteDatabase db = sql.getWritableDatabase();
        for (ItemPenjualanModel item : list) {
            ContentValues values = new ContentValues();
            values.put("id", item.id);
            values.put("no_urut", item.noUrut);
            values.put("id_barang", item.idBarang);
            values.put("kode_barang", item.kodeBarang);
            values.put("nama_barang", item.namaBarang);
            values.put("barcode", item.barcode);
            values.put("harga_jual", item.hargaJual);
            values.put("diskon", item.diskon);
            values.put("jumlah", item.jumlah);
            values.put("id_satuan", item.idSatuan);
            values.put("id_penjualan", idPenjualan);
            db.insert("item_penjualan", null, values);
        }
        db.close();
    }

    /**
     * Matches the row by this item's id alone, whichever sale it belongs to.
     */
    public void delete(SQLHelper sql) {
        SQLiteDatabase db = sql.getWritableDatabase();
        String[] delArgs = {id};
        db.delete("item_penjualan", "id = ?", delArgs);
        db.close();
    }

    /**
     * Empties the whole table, so every sale's stored items are removed.
     */
    public static void deleteAll(SQLHelper sql) {
        SQLiteDatabase db = sql.getWritableDatabase();
        db.delete("item_penjualan", null, null);
        db.close();
    }

    /**
     * Fetches one item by its id; GetOneCallback turns the reply's result object into a model.
     */
    public static void getOne(String idItemPenjualan, final GetOneCallback callback) {
        RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
                + "/api/yangdijual/" + idItemPenjualan;
        // With a null body, this Volley constructor sends a GET request.
        JsonObjectRequest request = new JsonObjectRequest(
                url,
                null,
                callback,
                callback
        );
        request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        queue.add(request);
    }

    /**
     * Lists every item of one sale; GetCallback builds the list from the reply's result array.
     */
    public static void get(String idPenjualan, final GetCallback callback) {
        RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
                + "/api/yangdijual?id_penjualan=" + idPenjualan;
        JsonObjectRequest req = new JsonObjectRequest(
                url,
                null,
                callback,
                callback
        );
        req.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        queue.add(req);
    }

    /**
     * Asks the server to generate an item id for the given pin and offset. GetGeneratedIdCallback
     * returns the reply's result field as a string.
     */
    public static void getGeneratedId(String pin, int offset, final GetGeneratedIdCallback callback) {
        RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
                + "/api/yangdijual/generateid/" + pin + "?offset=" + offset;
        JsonObjectRequest req = new JsonObjectRequest(
                url,
                null,
                callback,
                callback
        );
        req.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        queue.add(req);
    }

    public static abstract class GetGeneratedIdCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

        private Context mContext;

        public GetGeneratedIdCallback(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onResponse(JSONObject response) {
            // optString returns "" for a missing key, so any reply without msg equal to "error"
            // counts as success, and result may then arrive as an empty string.
            if (response.optString("msg").equals("error")) {
                onError(response.optString("err"));
            } else {
                onResponse(response.optString("result"));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Timeouts, lost connections and HTTP error statuses all end here with the same
            // message, and the VolleyError details are dropped.
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onError(String message);
        public abstract void onResponse(String result);
    }

    /**
     * Creates this item on the server under the given sale and warehouse. The pin query parameter
     * comes from the device id. For the 15-character id "123456789012345", substring(10, 14) keeps
     * the four characters "1234" and drops the last one. A null device id gives "0000", and an id
     * shorter than five characters would throw StringIndexOutOfBoundsException.
     */
    public void post(String idPenjualan, String idGudang, final OnUploadPenjualanCallback callback) {
        TelephonyManager mngr = (TelephonyManager) callback.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String pin = mngr.getDeviceId();
        pin = pin == null ? "0000" : pin.substring(pin.length() - 5, pin.length() - 1);
        RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
                + "/api/yangdijual?pin=" + pin + "&id_gudang=" + idGudang;
        JSONObject body = new JSONObject();
        // For these values, JSONObject.put throws only when a double is NaN or infinite. The
        // exception is printed, and the request is still sent with the fields that were added
        // before it.
        try {
            body.put("id_yangdijual", id);
            body.put("no_urut", noUrut);
            body.put("id_penjualan", idPenjualan);
            body.put("id_kamus_barang", idBarang);
            body.put("harga_jual", hargaJual);
            body.put("disc", diskon);
            body.put("jumlah_keluar", jumlah);
            body.put("satuan", idSatuan);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Here the method is given explicitly, and the body is sent as JSON. The same
        // OnUploadPenjualanCallback serves as both the success and the error listener.
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                callback,
                callback
        );
        req.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        queue.add(req);
    }

    /**
     * Updates the item named by id in the URL path. Unlike post, the body leaves out id_yangdijual
     * and id_penjualan, and no pin parameter is added.
     */
    public void put(String idGudang, final OnUploadPenjualanCallback callback) {
        RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
        String url = PreferencesHelper.getFullServer(callback.getContext())
                + "/api/yangdijual/" + id + "?id_gudang=" + idGudang;
        JSONObject body = new JSONObject();
        try {
            body.put("no_urut", noUrut);
            body.put("id_kamus_barang", idBarang);
            body.put("harga_jual", hargaJual);
            body.put("disc", diskon);
            body.put("jumlah_keluar", jumlah);
            body.put("satuan", idSatuan);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                body,
                callback,
                callback
        );
        req.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
        queue.add(req);
    }

    /**
     * Sends nothing when id is empty, so the callback is never called for such an item. A null id
     * throws NullPointerException at the equals call.
     */
    public void delete(String idGudang, final ItemPenjualanModel.DeleteCallback callback) {
        if (!id.equals("")) {
            RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
            String url = PreferencesHelper.getFullServer(callback.getContext())
                    + "/api/yangdijual/" + id + "?id_gudang=" + idGudang;
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.DELETE,
                    url,
                    null,
                    callback,
                    callback
            );
            req.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
            queue.add(req);
        }
    }

    /**
     * Adds only a constructor to OnUploadPenjualanCallback, which is the type that post and put
     * accept.
     */
    public static abstract class PostCallback extends OnUploadPenjualanCallback {

        public PostCallback(Context context) {
            super(context);
        }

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
            // A reply that is not an error must carry a result array, because its length is read
            // without a null check.
            if (!response.optString("msg").equals("error")) {
                List<ItemPenjualanModel> itemPenjualan = new ArrayList<>();
                JSONArray jsonArrayItemPenjualan = response.optJSONArray("result");
                int length = jsonArrayItemPenjualan.length();
                for (int i = 0; i < length; i++) {
                    // Server keys differ from the local column names: id_yangdijual maps to id,
                    // id_kamus_barang to idBarang, disc to diskon, jumlah_keluar to jumlah and
                    // satuan to idSatuan. Missing int fields become 0, and a missing harga_jual or
                    // disc becomes NaN through optDouble.
                    JSONObject jsonItemPenjualan = jsonArrayItemPenjualan.optJSONObject(i);
                    // Items built from server data are marked EDIT.
                    itemPenjualan.add(new ItemPenjualanModel(
                            jsonItemPenjualan.optString("id_yangdijual"),
                            jsonItemPenjualan.optInt("no_urut"),
                            jsonItemPenjualan.optString("id_kamus_barang"),
                            jsonItemPenjualan.optString("kode_barang"),
                            jsonItemPenjualan.optString("nama_barang"),
                            jsonItemPenjualan.optString("barcode"),
                            jsonItemPenjualan.optDouble("harga_jual"),
                            (float) jsonItemPenjualan.optDouble("disc"),
                            jsonItemPenjualan.optInt("jumlah_keluar"),
                            jsonItemPenjualan.optString("satuan"),
                            DataStatus.EDIT
                    ));
                }
                onResponse(itemPenjualan);
            } else {
                onError(response.optString("err"));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onError(String message);
        public abstract void onResponse(List<ItemPenjualanModel> result);
    }

    /**
     * A successful delete carries no data; only the msg check decides which callback runs.
     */
    public static abstract class DeleteCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

        private Context mContext;

        public DeleteCallback(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (response.optString("msg").equals("error")) {
                onError(response.optString("err"));
            } else {
                onResponse();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onError(String message);
        public abstract void onResponse();
    }

    public static abstract class GetOneCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

        private Context mContext;

        public GetOneCallback(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (response.optString("msg").equals("error")) {
                onError(response.optString("err"));
            } else {
                // Here result must be a single object, unlike the array that GetCallback reads.
                // The field mapping is the same, and the item is also marked EDIT.
                JSONObject jsonItemPenjualan = response.optJSONObject("result");
                onResponse(new ItemPenjualanModel(
                        jsonItemPenjualan.optString("id_yangdijual"),
                        jsonItemPenjualan.optInt("no_urut"),
                        jsonItemPenjualan.optString("id_kamus_barang"),
                        jsonItemPenjualan.optString("kode_barang"),
                        jsonItemPenjualan.optString("nama_barang"),
                        jsonItemPenjualan.optString("barcode"),
                        jsonItemPenjualan.optDouble("harga_jual"),
                        (float) jsonItemPenjualan.optDouble("disc"),
                        jsonItemPenjualan.optInt("jumlah_keluar"),
                        jsonItemPenjualan.optString("satuan"),
                        DataStatus.EDIT
                ));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            onError(mContext.getString(R.string.text_connection_error));
        }

        public abstract void onResponse(ItemPenjualanModel result);
        public abstract void onError(String message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels are read back by position, so this write order must match the Parcel constructor
     * field for field. A new field has to be added at the same place in both.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(id);
        out.writeInt(noUrut);
        out.writeString(idBarang);
        out.writeString(kodeBarang);
        out.writeString(namaBarang);
        out.writeString(barcode);
        out.writeDouble(hargaJual);
        out.writeFloat(diskon);
        out.writeInt(jumlah);
        out.writeString(idSatuan);
        // status goes through Java serialization, so its type must be Serializable.
        out.writeSerializable(status);
    }

    /**
     * Android uses this to rebuild items from a Parcel; each item is rebuilt by the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ItemPenjualanModel> CREATOR
            = new Parcelable.Creator<ItemPenjualanModel>() {
        @Override
        public ItemPenjualanModel createFromParcel(Parcel in) {
            return new ItemPenjualanModel(in);
        }

        @Override
        public ItemPenjualanModel[] newArray(int i) {
            return new ItemPenjualanModel[i];
        }
    };

    /**
     * Does not call this(), so status is taken only from the parcel.
     */
    private ItemPenjualanModel(Parcel in) {
        id = in.readString();
        noUrut = in.readInt();
        idBarang = in.readString();
        kodeBarang = in.readString();
        namaBarang = in.readString();
        barcode = in.readString();
        hargaJual = in.readDouble();
        diskon = in.readFloat();
        jumlah = in.readInt();
        idSatuan = in.readString();
        status = (DataStatus) in.readSerializable();
    }

}
