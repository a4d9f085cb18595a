/*
 * Opens the app's local SQLite database, creating the eight tables described by SQLSchemaHelper on
 * first use and, when DATABASE_VERSION is higher than the stored version, dropping and recreating
 * all of them.
 */
package com.eltenia.simplemobile.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 15;
    public static final String DATABASE_NAME = "SimpleMobile.db";

    public SQLHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // These are plain CREATE TABLE statements without IF NOT EXISTS, so this must only run on
        // an empty database: a new file, or one where onUpgrade has just dropped every table.
        db.execSQL(SQLSchemaHelper.SatuanSQL.SQL_CREATE_ENTRIES);
        db.execSQL(SQLSchemaHelper.GudangSQL.SQL_CREATE_ENTRIES);
        db.execSQL(SQLSchemaHelper.PelangganSQL.SQL_CREATE_ENTRIES);
        db.execSQL(SQLSchemaHelper.KodeBarangSQL.SQL_CREATE_ENTRIES);
        db.execSQL(SQLSchemaHelper.PenjualanSQL.SQL_CREATE_ENTRIES);
        db.execSQL(SQLSchemaHelper.ItemPenjualanSQL.SQL_CREATE_ENTRIES);
        db.execSQL(SQLSchemaHelper.FiturSQL.SQL_CREATE_ENTRIES);
        db.execSQL(SQLSchemaHelper.MenuSQL.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every table is dropped whatever oldVersion was, so all locally stored rows are lost on
        // upgrade.
        db.execSQL(SQLSchemaHelper.SatuanSQL.SQL_DELETE_ENTRIES);
        db.execSQL(SQLSchemaHelper.GudangSQL.SQL_DELETE_ENTRIES);
        db.execSQL(SQLSchemaHelper.PelangganSQL.SQL_DELETE_ENTRIES);
        db.execSQL(SQLSchemaHelper.KodeBarangSQL.SQL_DELETE_ENTRIES);
        db.execSQL(SQLSchemaHelper.PenjualanSQL.SQL_DELETE_ENTRIES);
        db.execSQL(SQLSchemaHelper.ItemPenjualanSQL.SQL_DELETE_ENTRIES);
        db.execSQL(SQLSchemaHelper.FiturSQL.SQL_DELETE_ENTRIES);
        db.execSQL(SQLSchemaHelper.MenuSQL.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
