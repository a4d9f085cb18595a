/*
 * Keeps the menu ids the current user may open as rows of the local SQLite table fitur, one
 * id_menu per row. The Get job fetches the ids for a role from the server's /api/fitur endpoint,
 * and deleteAll and insert rewrite the table. authorizationCheck treats a menu as allowed exactly
 * when its id has a row. Each database method opens and closes its own connection through the
 * SQLHelper it is given.
 */
package com.eltenia.simplemobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.android.volley.Request;
import com.eltenia.asyncvolley.Parallel;
import com.eltenia.simplemobile.R;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiturModel {

	/**
	 * Menu ids to pass as idMenu below; the values are not consecutive, so look them up rather
	 * than derive them.
	 */
	public static final int ID_MENU_INPUT_PENJUALAN = 1;
	public static final int ID_MENU_LAPORAN_PENJUALAN = 2;
	public static final int ID_MENU_HAPUS_LAPORAN_PENJUALAN = 3;
	public static final int ID_MENU_EDIT_LAPORAN_PENJUALAN = 6;
	public static final int ID_MENU_EDIT_PENJUALAN = 23;
	public static final int ID_MENU_HAPUS_PENJUALAN = 5;
	
	public static final int ID_MENU_PENJUALAN_STOCK_0 = 102;
	public static final int ID_MENU_KOLOM_DAFTAR_STOCK_BARANG = 103;

	private int idMenu;

	public FiturModel(int idMenu) {
		this.idMenu = idMenu;
	}

	public int getIdMenu() {
		return idMenu;
	}

	/**
	 * Returns true when fitur holds a row for idMenu. When access is denied and silent is false,
	 * it shows a short toast with the menu's own message, or the generic no-authorization text
	 * when that message is null. No toast appears if MenuModel has no entry for the id.
	 */
	public static boolean authorizationCheck(Context context, int idMenu,
			boolean silent) {
		SQLHelper sql = new SQLHelper(context);
		boolean authorized = select(sql, idMenu) != null;

		if (!authorized && !silent) {
			MenuModel menu = MenuModel.select(sql, idMenu);
			if (menu != null) {
				Toast.makeText(
						context,
						(menu.getMsg() == null ? context
								.getString(R.string.text_no_authorization_error)
								: menu.getMsg()), Toast.LENGTH_SHORT).show();
			}
		}

		// The helper is closed only after both lookups, because MenuModel.select reuses it.
		sql.close();

		return authorized;
	}
	
	public static boolean authorizationCheck(Context context, int idMenu){
		return authorizationCheck(context, idMenu, false);
	}

	public static FiturModel select(SQLHelper sql, int idMenu) {
		SQLiteDatabase db = sql.getReadableDatabase();

		String[] columns = { "id_menu" };

		String[] selectionArgs = { String.valueOf(idMenu) };

		Cursor c = db.query("fitur", columns,
				"id_menu = ?", selectionArgs, null, null,
				null);

		FiturModel ret;

		// Only the first matching row is read, so duplicate rows from repeated inserts change
		// nothing.
		if (c.moveToFirst()) {
			ret = new FiturModel(c.getInt(0));
		} else {
			ret = null;
		}

		c.close();
		db.close();

		return ret;
	}

	public void insert(SQLHelper sql) {
		SQLiteDatabase db = sql.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("id_menu", idMenu);

		db.insert("fitur", null, values);

		db.close();
	}

	public static void deleteAll(SQLHelper sql) {
		SQLiteDatabase db = sql.getWritableDatabase();

		db.delete("fitur", null, null);

		db.close();
	}

	public static class Get extends Parallel.Job<List<FiturModel>> {

		public Get(Context context, String role) {
			super(Request.Method.GET,
					PreferencesHelper.getFullServer(context) + "/api/fitur?role="
							+ role, null);
		}

		@Override
		public List<FiturModel> onResponse(JSONObject response) {
			List<FiturModel> listFitur;

			// Returns null rather than an empty list for a missing response or a msg of "error",
			// so failure stays distinct from a role with no features.
			if (response != null
					&& !response.optString("msg").equals("error")) {
				listFitur = new ArrayList<FiturModel>();

				JSONArray jsonResults = response.optJSONArray("result");
				int length = jsonResults.length();

				for (int i = 0; i < length; i++) {
					JSONObject jsonResult = jsonResults.optJSONObject(i);

					// optInt yields 0 when id_menu is absent or not numeric.
					listFitur.add(new FiturModel(jsonResult.optInt("id_menu")));
				}
			} else {
				listFitur = null;
			}

			return listFitur;
		}

	}
}
