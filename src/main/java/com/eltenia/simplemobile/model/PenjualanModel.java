/*
 * Holds one sale, with its header fields and its list of items, and moves it between three places:
 * the local SQLite table penjualan, the REST endpoints under /api/penjualan, and Android Parcels.
 * Each local read or write opens and closes its own database handle through SQLHelper, so no
 * connection is kept between calls. Each web call builds a Volley JsonObjectRequest against
 * PreferencesHelper.getFullServer, queues it on VolleySingleton, and reports back through a nested
 * abstract callback. Those callbacks send replies whose msg is error to onError and pass the rest
 * on as parsed results. parseJsonObject rebuilds a sale from a server object, using the same date
 * pattern that post and put send.
 */
package com.eltenia.simplemobile.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.OnUploadPenjualanCallback;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.helper.SQLSchemaHelper;
import com.eltenia.simplemobile.helper.VolleySingleton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class PenjualanModel implements Parcelable {
	private String id;
	/**
	 * May be null: a server date that fails to parse ends up here as null, and the getter then
	 * shows an empty string.
	 */
	private Date tanggalPenjualan;
	private boolean lunas;
	private Date tanggalLunas;
	private String idPelanggan;
	private String idGudang;
	private String dropShip;
	/**
	 * Every constructor creates this list, so it is never null unless setItems is given null.
	 */
	private List<ItemPenjualanModel> items;
	
	public static final String EXTRA_KEY = "PenjualanModel";
	public static final String EXTRA_KEY_OLD = "OldPenjualanModel";
	
	public PenjualanModel() {
		this.items = new ArrayList<ItemPenjualanModel>();
	}
	
	/**
	 * dropShip must not be null, because it is trimmed here. Only this path trims it: setDropShip
	 * and the Parcel constructor store it as given.
	 */
	public PenjualanModel(String id,Date tanggalPenjualan,boolean lunas,Date tanggalLunas,String idPelanggan,String idGudang,String dropShip) {
		this();
		this.id = id;
		this.tanggalPenjualan = tanggalPenjualan;
		this.lunas = lunas;
		this.tanggalLunas = tanggalLunas;
		this.idPelanggan = idPelanggan;
		this.idGudang = idGudang;
		this.dropShip = dropShip.trim();
	}
	
	/**
	 * The new sale gets its own list, but that list holds the same item objects as src. Changing
	 * an item through either sale affects both, while adding or removing items does not.
	 */
	public PenjualanModel(PenjualanModel src) {
		this(src.id,src.tanggalPenjualan,src.lunas,src.tanggalLunas,src.idPelanggan,src.idGudang,src.dropShip);
		for(ItemPenjualanModel srcItem : src.items) this.items.add(srcItem);
	}

	// Getters.
	public String getId() {return this.id;}
	
	/**
	 * Formats the date in the device's default date style for display only. Storage uses
	 * SQLSchemaHelper's format and the server uses yyyy-MM-dd HH:mm:ss.
	 */
	public String getTanggalPenjualan() {
		DateFormat df = DateFormat.getDateInstance();
		return this.tanggalPenjualan == null ? "" : df.format(this.tanggalPenjualan);
	}
	
	public boolean getLunas() {return this.lunas;}
	
	public String getTanggalLunas() {
		DateFormat df = DateFormat.getDateInstance();
		return this.tanggalLunas == null ? "" : df.format(this.tanggalLunas);
	}
	
	public String getIdPelanggan() {return this.idPelanggan;}
	public String getIdGudang() {return this.idGudang;}
	public String getDropShip() {return this.dropShip;}
	
	// Get Total nilai penjualan
	public float getTotal(Context context) {
		float total = 0;
		for(ItemPenjualanModel item : this.items) total += item.getTotal(context);
		return total;
	}
	
	// Get Items
	public List<ItemPenjualanModel> getItems() {return this.items;}

	// Next sequence number: one past the highest, so it never repeats after a removal
	public int getNextNoUrut() {
		// Example: items numbered 0, 1 and 4 give 5, and an empty list gives 0.
		int next = 0;
		for(ItemPenjualanModel item : this.items) next = Math.max(next, item.getNoUrut() + 1);
		return next;
	}
	
	// Setter
	public void setId(String id) {this.id = id;}
	public void setTanggalPenjualan(Date tanggalPenjualan) {this.tanggalPenjualan = tanggalPenjualan;}
	public void setLunas(boolean lunas) {this.lunas = lunas;}
	public void setTanggalLunas(Date tanggalLunas) {this.tanggalLunas = tanggalLunas;}
	public void setIdPelanggan(String idPelanggan) {this.idPelanggan = idPelanggan;}
	public void setIdGudang(String idGudang) {this.idGudang = idGudang;}
	public void setDropShip(String dropShip) {this.dropShip = dropShip;}
	/**
	 * Stores the caller's list itself, so later changes to that list show up in this sale.
	 */
	public void setItems(List<ItemPenjualanModel> items) {this.items = items;}
	
	/**
	 * Database method(s)
	 */
	public static PenjualanModel select(SQLHelper sql) {
		// Reads only the first row of penjualan, with no filter, and returns null when the table
		// is empty. The items are not loaded, so the result has an empty list.
		SQLiteDatabase db = sql.getReadableDatabase();
		String[] columns = {"id","tanggal_penjualan","lunas","tanggal_lunas","id_pelanggan","id_gudang","drop_ship"};
		Cursor c = db.query("penjualan",columns,null,null,null,null,null);
		PenjualanModel ret;
		if(c.moveToFirst()) {
			DateFormat df = SQLSchemaHelper.getDateFormat();
			Date tanggalPenjualan = null,tanggalLunas = null;
			// A date that cannot be parsed is left null instead of failing the whole read.
			try {
				tanggalPenjualan = df.parse(c.getString(1));
			} catch (ParseException e) {}
			try {
				if(!c.isNull(3)) tanggalLunas = df.parse(c.getString(3));
			} catch (ParseException e) {}
			// insert and update store the boolean as 1 or 0, so this restores it.
			boolean lunas = c.getInt(2) == 1;
			ret = new PenjualanModel(c.getString(0), tanggalPenjualan, lunas, tanggalLunas, c.getString(4), c.getString(5), c.getString(6));
		}
		else ret = null;
		c.close();
		db.close();
		return ret;
	}
	
	/**
	 * tanggalPenjualan must be set, since it is formatted without a null check. Because of
	 * CONFLICT_REPLACE, inserting a sale whose id already exists overwrites that row.
	 */
	public void insert(SQLHelper sql) {
		DateFormat df = SQLSchemaHelper.getDateFormat();
		SQLiteDatabase db = sql.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("id", this.id);
		values.put("tanggal_penjualan",df.format(this.tanggalPenjualan));
		values.put("lunas",this.lunas);
		// An unpaid sale may have no payment date, which is stored as NULL.
		values.put("tanggal_lunas",this.tanggalLunas == null ? null : df.format(this.tanggalLunas));
		values.put("id_pelanggan", this.idPelanggan);
		values.put("id_gudang", this.idGudang);
		values.put("drop_ship", this.dropShip);
		
		// Replace the existing row on conflict
		db.insertWithOnConflict("penjualan", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}
	
	/**
	 * Matches the row by id and rewrites every other column. The id itself is never changed, and
	 * if no row has this id, nothing happens.
	 */
	public void update(SQLHelper sql) {
		DateFormat df = SQLSchemaHelper.getDateFormat();
		SQLiteDatabase db = sql.getWritableDatabase();
		ContentValues values = new ContentValues();
		String[] whereArgs = {this.id};
		
		values.put("tanggal_penjualan",df.format(this.tanggalPenjualan));
		values.put("lunas",this.lunas);
		values.put("tanggal_lunas",this.tanggalLunas == null ? null : df.format(this.tanggalLunas));
		values.put("id_pelanggan", this.idPelanggan);
		values.put("id_gudang", this.idGudang);
		values.put("drop_ship", this.dropShip);
		
		db.update("penjualan", values, "id = ?", whereArgs);
		db.close();
	}
	
	public void delete(SQLHelper sql) {
		SQLiteDatabase db = sql.getWritableDatabase();
		String[] whereArgs = {this.id};
		db.delete("penjualan", "id = ?", whereArgs);
		db.close();
	}
	
	/**
	 * Clears the whole penjualan table, not just this sale.
	 */
	public static void deleteAll(SQLHelper sql) {
		SQLiteDatabase db = sql.getWritableDatabase();
		db.delete("penjualan", null, null);
		db.close();
	}
	
	/**
	 * Web-service method(s)
	 */
	public static void get(String id,GetOneCallback callback) {
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/penjualan/" + id;
		JsonObjectRequest request = new JsonObjectRequest(url,null,callback,callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	/**
	 * Application callback
	 */
	public static abstract class PostCallback extends OnUploadPenjualanCallback {
		public PostCallback(Context context) {super(context);}
	}
	
	/**
	 * The whole reply object is parsed as the sale; it is not read from a result field. A network
	 * failure becomes the localized connection-error text.
	 */
	public static abstract class GetOneCallback implements Response.Listener<JSONObject>,Response.ErrorListener {
		private Context context;
		
		public GetOneCallback(Context context) {this.context = context;}
		
		public Context getContext() {return this.context;}
		
		@Override
		public void onResponse(JSONObject response) {
			if(response.optString("msg").equals("error")) onError(response.optString("err"));
			else onResponse(parseJsonObject(response));
		}

		@Override
		public void onErrorResponse(VolleyError error) {onError(context.getString(R.string.text_connection_error));}
		
		public abstract void onError(String msg);
		public abstract void onResponse(PenjualanModel penjualan);
	}
	
	public static void get(GetCallback callback) {
		// Uses today's date in the device's time zone, so only sales for the current day are
		// requested.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String tglPenjualan = df.format(new Date());
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/penjualan?tgl_penjualan=" + tglPenjualan;
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
		JsonObjectRequest request = new JsonObjectRequest(url, null, callback, callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	public static abstract class GetCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
		private Context context;
		
		public GetCallback(Context context) {this.context = context;}
		
		public Context getContext() {return this.context;}
		
		@Override
		public void onResponse(JSONObject response) {
			// Each element of the result array becomes one sale, in the array's order. The items
			// are not parsed, so every sale's item list is empty.
			if(!response.optString("msg").equals("error")) {
				List<PenjualanModel> listPenjualan = new ArrayList<PenjualanModel>();
				JSONObject jsonObjPenjualan;
				JSONArray jsonArrPenjualan = response.optJSONArray("result");
				int length = jsonArrPenjualan.length();
				for(int i = 0; i < length; i++) {
					jsonObjPenjualan = jsonArrPenjualan.optJSONObject(i);
					PenjualanModel penjualan = parseJsonObject(jsonObjPenjualan);
					listPenjualan.add(penjualan);
				}
				onResponse(listPenjualan);
			}
			else onError(response.optString("err"));
		}

		@Override
		public void onErrorResponse(VolleyError error) {onError(context.getString(R.string.text_connection_error));}

		public abstract void onError(String msg);
		public abstract void onResponse(List<PenjualanModel> listPenjualan);
	}
	
	public static void getRecordsCount(String prefix,GetRecordsCount callback) {
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
		// The prefix is added to the query string as given.
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/count/penjualan?prefix=" + prefix;
		JsonObjectRequest request = new JsonObjectRequest(url, null, callback, callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	public static abstract class GetRecordsCount implements Response.Listener<JSONObject>, Response.ErrorListener {
		private Context context;
		
		public GetRecordsCount(Context context) {this.context = context;}
		
		public Context getContext() {return this.context;}
		
		@Override
		public void onResponse(JSONObject response) {
			if(response.optString("msg").equals("error")) onError(response.optString("err"));
			else onResponse(response.optInt("result"));
		}

		@Override
		public void onErrorResponse(VolleyError error) {onError(this.context.getString(R.string.text_connection_error));}
		
		public abstract void onError(String e);
		public abstract void onResponse(int count);
	}
	
	public void print(PrintCallback callback) {
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/penjualan/" + this.id + "/print";
		JsonObjectRequest request = new JsonObjectRequest(url, null, callback, callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	public static abstract class PrintCallback implements Response.Listener<JSONObject>,Response.ErrorListener {
		private Context context;
		
		public PrintCallback(Context context) {this.context = context;}
		public Context getContext() {return this.context;}
		
		@Override
		public void onResponse(JSONObject response) {
			// The server's err text is dropped here in favor of the app's own printing-error
			// string.
			if(response.optString("msg").equals("error")) {
				onError(this.context.getString(R.string.text_printing_error));
			}
			else onResponse();
		}

		@Override
		public void onErrorResponse(VolleyError error) {onError(this.context.getString(R.string.text_connection_error));}
		
		public abstract void onResponse();		
		public abstract void onError(String reason);
	}
	
	/**
	 * Creates the sale on the server. It differs from put by sending id_penjualan and the session
	 * user as id_pengguna.
	 */
	public void post(OnUploadPenjualanCallback callback) {
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/penjualan";
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());		
		JSONObject body = new JSONObject();
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			body.put("id_penjualan", this.getId());
			body.put("tgl_penjualan", df.format(this.tanggalPenjualan));
			// A paid sale must have tanggalLunas set, since it is formatted without a null check.
			// An unpaid sale sends status hutang and no tgl_pembayaran.
			if(this.lunas) {
				body.put("tgl_pembayaran", df.format(this.tanggalLunas));
				body.put("status", "lunas");
			}
			else body.put("status", "hutang");
			body.put("pelanggan", this.idPelanggan);
			body.put("id_gudang", this.idGudang);
			body.put("drop_ship", this.dropShip);
			body.put("id_pengguna", PreferencesHelper.getSessionId(callback.getContext()));
		} catch (JSONException e) {e.printStackTrace();}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, callback, callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	/**
	 * The id goes in the URL and not in the body, and no user id is sent, unlike post.
	 */
	public void put(OnUploadPenjualanCallback callback) {
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/penjualan/" + this.id;
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
		JSONObject body = new JSONObject();		
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			body.put("tgl_penjualan", df.format(this.tanggalPenjualan));
			if(this.lunas) {
				body.put("tgl_pembayaran", df.format(this.tanggalLunas));
				body.put("status", "lunas");
			}
			else body.put("status", "hutang");
			body.put("pelanggan", this.idPelanggan);
			body.put("id_gudang", this.idGudang);
			body.put("drop_ship", this.dropShip);
		} catch (JSONException e) {e.printStackTrace();}
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, body, callback, callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	public static abstract class DeleteCallback implements Response.Listener<JSONObject>,Response.ErrorListener {
		private Context context;
		
		public DeleteCallback(Context context) {this.context = context;}
		public Context getContext() {return this.context;}
		
		@Override
		public void onResponse(JSONObject response) {
			// The err field of an error reply is passed through. A successful reply carries no
			// data back to the caller.
			if(response.optString("msg").equals("error")) onError(response.optString("err"));
			else onResponse();
		}

		@Override
		public void onErrorResponse(VolleyError error) {onError(this.context.getString(R.string.text_connection_error));}

		public abstract void onError(String reason);
		public abstract void onResponse();
	}

	public void delete(DeleteCallback callback) {
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/penjualan/" + this.id;
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null, callback, callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	/**
	 * Returns true when the sale is unusable: id null or empty, or idPelanggan or dropShip null.
	 * idGudang and the dates are not checked. Sales from parseJsonObject get empty strings instead
	 * of null for missing fields, so for them only an empty id is caught.
	 */
	public boolean checkError() {
		return this.id == null || this.id.equals("") || this.idPelanggan == null || this.dropShip == null;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static PenjualanModel parseJsonObject(JSONObject object) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tanggalPenjualan = null;
		try {tanggalPenjualan = dateFormat.parse(object.optString("tgl_penjualan"));}
		catch (ParseException e) {}
		Date tanggalPembayaran = null;
		try {tanggalPembayaran = dateFormat.parse(object.optString("tgl_pembayaran"));}
		catch (ParseException e) {}
		return new PenjualanModel(object.optString("id_penjualan"),
				tanggalPenjualan,
				object.optString("status").equals("lunas"),
				tanggalPembayaran,
				object.optString("pelanggan"),
				object.optString("id_gudang"),
				object.optString("drop_ship",""));
	}
	
	/**
	 * Parcel method(s)
	 */
	@Override
	public int describeContents() {return 0;}

	/**
	 * The field order here must match the Parcel constructor exactly. Dates are written as
	 * Serializable so that null survives, and the boolean is written as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeSerializable(this.tanggalPenjualan);
		out.writeInt(this.lunas ? 1 : 0);
		out.writeSerializable(this.tanggalLunas);
		out.writeString(this.idPelanggan);
		out.writeString(this.idGudang);
		out.writeString(this.dropShip);
		out.writeList(this.items);
	}
	
	/**
	 * Does not call this(), so the item list is created here before readList fills it. The
	 * ItemPenjualanModel class loader is used to rebuild the items.
	 */
	private PenjualanModel(Parcel in) {
		this.id = in.readString();
		this.tanggalPenjualan = (Date) in.readSerializable();
		this.lunas = in.readInt() == 1;
		this.tanggalLunas = (Date) in.readSerializable();
		this.idPelanggan = in.readString();
		this.idGudang = in.readString();
		this.dropShip = in.readString();
		this.items = new ArrayList<ItemPenjualanModel>();
		in.readList(this.items,ItemPenjualanModel.class.getClassLoader());
	}
	
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<PenjualanModel> CREATOR = new Creator<PenjualanModel>() {
		@Override
		public PenjualanModel createFromParcel(Parcel in) {return new PenjualanModel(in);}
		
		@Override
		public PenjualanModel[] newArray(int size) {return new PenjualanModel[size];}
	};
}
