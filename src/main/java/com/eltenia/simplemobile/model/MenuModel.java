/*
 * Keeps menu rows (id, name, message) in the local SQLite table menu and downloads them from the
 * server's /api/menu endpoint through the Get job. select, insert and deleteAll each open their
 * own database handle from SQLHelper and close it before returning, so no connection is held
 * between calls. Get returns the parsed list, or null when the response is missing or marked with
 * msg "error".
 */
package com.eltenia.simplemobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.eltenia.asyncvolley.Parallel;
import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuModel
{
    private int id;
    private String namaMenu;
    private String msg;

    public MenuModel(int id, String namaMenu, String msg)
    {
        this.id = id;
        this.namaMenu = namaMenu;
        this.msg = msg;
    }

    public int getId() { return id; }
    public String getNamaMenu() { return namaMenu; }
    public String getMsg() { return msg; }

    /**
     * Reads one menu row by id; returns null when none matches.
     */
    public static MenuModel select(SQLHelper sql, int idMenu)
    {
        MenuModel ret;
        SQLiteDatabase db = sql.getReadableDatabase();
        String[] columns = new String[] { "id_menu", "nama_menu", "msg" };
        String[] selectionArgs = new String[] { String.valueOf(idMenu) };
        // The indexes read by getInt and getString below follow the order of columns, not the
        // table's column order. The id is bound as a string argument.
        Cursor c = db.query("menu", columns, "id_menu = ?", selectionArgs, null, null, null);

        if(c.moveToFirst()) {
            ret = new MenuModel(c.getInt(0), c.getString(1), c.getString(2));
        } else {
            ret = null;
        }

        c.close();
        // The database handle is closed after each call, and the next call obtains a new one from
        // SQLHelper.
        db.close();

        return ret;
    }

    /**
     * Copies all three fields into the menu row. The column names match the ones that select
     * reads.
     */
    public void insert(SQLHelper sql)
    {
        SQLiteDatabase db = sql.getWritableDatabase();
        ContentValues data = new ContentValues();

        data.put("id_menu", id);
        data.put("nama_menu", namaMenu);
        data.put("msg", msg);

        db.insert("menu", null, data);

        db.close();
    }

    /**
     * Removes every row from menu. A null where clause makes delete affect the whole table.
     */
    public static void deleteAll(SQLHelper sql)
    {
        SQLiteDatabase db = sql.getWritableDatabase();
        db.delete("menu", null, null);
        db.close();
    }

    public static class Get extends Parallel.Job<List<MenuModel>>
    {
        public Get(Context context) {
            super(Request.Method.GET, PreferencesHelper.getFullServer(context) + "/api/menu", null);
        }

        @Override
        public List<MenuModel> onResponse(JSONObject response)
        {
            List<MenuModel> listMenu;
            // Returns null for a missing response or msg "error", and an empty list when result
            // has no elements.
            if(response == null || response.optString("msg").equals("error")) {
                listMenu = null;
            } else {
                listMenu = new ArrayList<>();
                JSONArray jsonResults = response.optJSONArray("result");
                int length = jsonResults.length();
                for(int i = 0; i < length; i++) {
                    JSONObject jsonResult = jsonResults.optJSONObject(i);
                    // The server's name key is name_menu. msg defaults to null instead of "", so
                    // getMsg can return null for menus sent without a message.
                    listMenu.add(new MenuModel(
                        jsonResult.optInt("id_menu"),
                        jsonResult.optString("name_menu"),
                        jsonResult.optString("msg", null)
                    ));
                }
            }

            return listMenu;
        }
    }
}
