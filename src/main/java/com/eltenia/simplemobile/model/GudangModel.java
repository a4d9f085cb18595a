/*
 * Handles id/name records held in the local SQLite table gudang and fetched from the server's
 * /api/gudang endpoint. Two fetch paths parse the same JSON shape, a result array of objects with
 * id_gudang and nama_gudang. The Get job returns the list for Parallel to collect. The static get
 * method instead sends a Volley request whose outcome goes to a GetCallback. Fetched items are
 * typically written locally with deleteAll followed by insert, and selectAll reads them back
 * sorted by id for binarySearch.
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

public class GudangModel {
	
	private String id;
	private String nama;
	
	public GudangModel(String id, String nama){
		this.id = id;
		this.nama = nama;
	}
	
	public String getId(){
		return id;
	}
	
	public String getNama(){
		return nama;
	}
	
	/**
	 * Requires the list to be sorted ascending by id under String.compareTo; selectAll asks SQLite
	 * to order by id. Returns the match's index or -(insertion point)-1, so for ids [A, C],
	 * searching B gives -2. The probe's empty name is ignored by the comparator.
	 */
	public static int binarySearch(List<GudangModel> list, String id){
		return Collections.binarySearch(list, new GudangModel(id, ""), new Comparator<GudangModel>() {
			
			@Override
			public int compare(GudangModel lhs, GudangModel rhs) {
				return lhs.getId().compareTo(rhs.getId());
			}
		});
	}
	
	public static List<GudangModel> selectAll(SQLHelper sql){
		List<GudangModel> ret = new ArrayList<GudangModel>();
		
		SQLiteDatabase db = sql.getReadableDatabase();
		
		String[] columns = {"id", "nama"}; 
		
		Cursor c = db.query("gudang", columns, null, null, null, null, "id");
		
		while(c.moveToNext()){
			ret.add(new GudangModel(c.getString(0), c.getString(1)));
		}
		
		c.close();
		db.close();
		
		return ret;
	}
	
	public void insert(SQLHelper sql){
		SQLiteDatabase db = sql.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("nama", nama);
		
		db.insert("gudang", null, values);
		
		db.close();
	}
	
	public static void deleteAll(SQLHelper sql){
		SQLiteDatabase db = sql.getWritableDatabase();
		
		db.delete("gudang", null, null);
		
		db.close();
	}
	
	/**
	 * Adapts a Volley JSON request to list-level callbacks by acting as both the success and the
	 * error listener. Subclasses implement only onError and the List overload of onResponse.
	 */
	public static abstract class GetCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
		private Context context;
		
		public GetCallback(Context context){
			this.context = context;
		}
		
		public Context getContext(){
			return context;
		}

		@Override
		public void onResponse(JSONObject response) {
			// A reply with msg "error" goes to onError with the server's err text, which is empty
			// if err is absent. Any other reply is parsed into the list.
			if(!response.optString("msg").equals("error")){
				List<GudangModel> listGudang = new ArrayList<GudangModel>();
				
				JSONArray jsonResults = response.optJSONArray("result");
				int length = jsonResults.length();
				
				for(int i = 0; i < length; i++){
					JSONObject jsonResult = jsonResults.optJSONObject(i);
					
					listGudang.add(new GudangModel(jsonResult.optString("id_gudang"), jsonResult.optString("nama_gudang")));
				}
				
				onResponse(listGudang);
			}else{
				onError(response.optString("err"));
			}
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// Transport failures such as timeouts, no network or HTTP error codes are reported
			// with the generic connection-error text instead of a server message.
			onError(context.getString(R.string.text_connection_error));
		}
		
		public abstract void onError(String errorMsg);
		
		public abstract void onResponse(List<GudangModel> listGudang);
	}
	
	public static class Get extends Parallel.Job<List<GudangModel>>{
		
		public Get(Context context) {
			super(Request.Method.GET, PreferencesHelper.getFullServer(context)
					+ "/api/gudang", null);
		}
		
		@Override
		public List<GudangModel> onResponse(JSONObject response) {
			List<GudangModel> listGudang;
			
			// Unlike GetCallback, this path signals failure by returning null instead of calling
			// back, and it also accepts a null response.
			if(response != null && !response.optString("msg").equals("error")){
				listGudang = new ArrayList<GudangModel>();
				
				JSONArray jsonResults = response.optJSONArray("result");
				int length = jsonResults.length();
				
				for(int i = 0; i < length; i++){
					JSONObject jsonResult = jsonResults.optJSONObject(i);
					
					listGudang.add(new GudangModel(jsonResult.optString("id_gudang"), jsonResult.optString("nama_gudang")));
				}
			}else{
				listGudang = null;
			}
			
			return listGudang;
		}
		
	}
	
	/**
	 * Adds the request to the shared Volley queue and returns at once. The outcome arrives later
	 * on getCallback, which also supplies the Context used to build the URL.
	 */
	public static void get(GetCallback getCallback){
		RequestQueue queue = VolleySingleton.getInstance(getCallback.getContext());
		
		String url = PreferencesHelper.getFullServer(getCallback.getContext()) + "/api/gudang";
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, getCallback, getCallback);
		request.setRetryPolicy(VolleySingleton.getDefaultRetryPolicy());
		
		queue.add(request);
	}
}
