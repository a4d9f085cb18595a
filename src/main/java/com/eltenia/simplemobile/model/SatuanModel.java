/*
 * Describes a unit record, with id, nama, idSatuanTerkecil and quantity, and copies it between the
 * local SQLite table satuan and the /api/satuan endpoint. A unit list can be fetched either
 * through the Volley callback GetCallback or as the Parallel.Job Get, and both build the same
 * objects from the result array. insert stores units locally, and selectOne and selectAll read
 * them back. binarySearch finds a unit by id in a list that is already sorted by id.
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

public class SatuanModel {
	public static final String BASE_GRAM = "20031200001";
	public static final String BASE_PCS = "1";
	private String id;
	private String nama;
	private String idSatuanTerkecil;
	private int quantity;
	
	public SatuanModel(String id,String nama,String idSatuanTerkecil,int quantity) {
		this.id = id;
		this.nama = nama;
		this.idSatuanTerkecil = idSatuanTerkecil;
		this.quantity = quantity;
	}
	
	// Getter
	public String getId() {return this.id;}
	public String getNama() {return this.nama;}
	public String getIdSatuanTerkecil() {return this.idSatuanTerkecil;}
	public int getQuantity() {return this.quantity;}
	
	/**
	 * Database method(s)
	 */
	public static SatuanModel selectOne(String id,SQLHelper sql) {
		SQLiteDatabase db = sql.getReadableDatabase();
		String[] columns = {"id","nama","satuan_terkecil","quantity"};
		String[] whereArgs = {id};
		Cursor c = db.query("satuan",columns,"id = ?",whereArgs,null,null,"id");
		SatuanModel ret;
		if(c.moveToFirst()) ret = new SatuanModel(c.getString(0),c.getString(1),c.getString(2),c.getInt(3));
		else ret = null;
		c.close();
		db.close();
		return ret;
	}
	
	/**
	 * Returns every unit whose satuan_terkecil equals base, ordered by id, or an empty list when
	 * none match.
	 */
	public static List<SatuanModel> selectAll(String base,SQLHelper sql) {
		List<SatuanModel> ret = new ArrayList<SatuanModel>();
		SQLiteDatabase db = sql.getReadableDatabase();
		String[] columns = {"id","nama","satuan_terkecil","quantity"};
		String[] whereArgs = {base};
		Cursor c = db.query("satuan",columns,"satuan_terkecil = ?",
				whereArgs,null,null,"id");
		while(c.moveToNext()) {
			ret.add(new SatuanModel(c.getString(0),c.getString(1),c.getString(2),c.getInt(3)));
		}
		c.close();
		db.close();
		return ret;
	}
	
	/**
	 * Uses a plain insert with no conflict strategy, unlike PenjualanModel.insert, which replaces
	 * rows. deleteAll is the way to clear the table before reloading it.
	 */
	public void insert(SQLHelper sql) {
		SQLiteDatabase db = sql.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", this.id);
		values.put("nama", this.nama);
		values.put("satuan_terkecil", this.idSatuanTerkecil);
		values.put("quantity", this.quantity);
		db.insert("satuan",null,values);
		db.close();
	}
	
	public static void deleteAll(SQLHelper sql) {
		SQLiteDatabase db = sql.getWritableDatabase();
		db.delete("satuan",null,null);
		db.close();
	}
	
	/**
	 * Web-service method(s)
	 */
	public static void get(GetCallback callback) {
		RequestQueue queue = VolleySingleton.getInstance(callback.getContext());
		String url = PreferencesHelper.getFullServer(callback.getContext()) + "/api/satuan";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, 
				null, callback, callback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		queue.add(request);
	}
	
	/**
	 * The URL is built once, in the constructor, from the server set at that time.
	 */
	public static class Get extends Parallel.Job<List<SatuanModel>> {	
		public Get(Context context) {
			super(Request.Method.GET,
					PreferencesHelper.getFullServer(context) + "/api/satuan",null);
		}

		@Override
		public List<SatuanModel> onResponse(JSONObject response) {
			List<SatuanModel> listSatuan;
			// A null response or a reply whose msg is error returns null instead of calling back.
			// Callers of this job must treat null as failure and an empty list as no units.
			if(response != null && !response.optString("msg").equals("error")) {
				listSatuan = new ArrayList<SatuanModel>();
				JSONArray jsonResults = response.optJSONArray("result");
				JSONObject jsonResult;
				int length = jsonResults.length();
				for(int i = 0; i < length; i++) {
					jsonResult = jsonResults.optJSONObject(i);
					// Missing fields become empty strings, and a missing quantity becomes 0.
					listSatuan.add(new SatuanModel(jsonResult.optString("id_satuan"),
							jsonResult.optString("nama_satuan"),
							jsonResult.optString("satuan_terkecil"),
							jsonResult.optInt("quantity")));
				}
			}
			else listSatuan = null;
			return listSatuan;
		}
	}
	
	public static abstract class GetCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
		private Context context;
		
		public GetCallback(Context context) {this.context = context;}
		public Context getContext() {return this.context;}
		
		@Override
		public void onResponse(JSONObject response) {
			// The parsing matches Get.onResponse, but failures go to onError with the server's err
			// text. Network failures go to onError with the connection-error string.
			if(!response.optString("msg").equals("error")) {
				List<SatuanModel> listSatuan = new ArrayList<SatuanModel>();
				JSONArray jsonResults = response.optJSONArray("result");
				JSONObject jsonResult;
				int length = jsonResults.length();
				for(int i = 0; i < length; i++) {
					jsonResult = jsonResults.optJSONObject(i);
					listSatuan.add(new SatuanModel(jsonResult.optString("id_satuan"),
							jsonResult.optString("nama_satuan"),
							jsonResult.optString("satuan_terkecil"),
							jsonResult.optInt("quantity")));
				}
				onResponse(listSatuan);
			}
			else onError(response.optString("err"));
		}

		@Override
		public void onErrorResponse(VolleyError e) {
			onError(this.context.getString(R.string.text_connection_error));
		}
		
		public abstract void onError(String reason);
		public abstract void onResponse(List<SatuanModel> listSatuan);
	}
	
	/**
	 * Needs listSatuan sorted by id under String.compareTo. Following Collections.binarySearch, it
	 * returns the index when found and otherwise minus the insertion point minus 1. Example: for
	 * ids "1" and "3", searching "2" returns -2.
	 */
	public static int binarySearch(List<SatuanModel> listSatuan,String idSatuan) {		
		return Collections.binarySearch(listSatuan, 
				new SatuanModel(idSatuan,"","",0),
				new Comparator<SatuanModel>() {
					@Override public int compare(SatuanModel lhs,SatuanModel rhs) {
						return lhs.getId().compareTo(rhs.getId());
					}           			
				});
	}
}
