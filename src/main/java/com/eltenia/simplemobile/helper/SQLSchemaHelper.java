/*
 * Holds the schema of the local database: one nested class per table, each giving the table name,
 * its column names, and a CREATE and a DROP statement that SQLHelper runs in onCreate and
 * onUpgrade. The statements are built by plain string concatenation from the shared type and
 * separator constants below, so changing one constant changes every table that uses it. Each table
 * class implements BaseColumns, which adds the _id and _count columns, and most also carry a text
 * id column marked UNIQUE. A date format helper is supplied as well.
 */
package com.eltenia.simplemobile.helper;

import android.provider.BaseColumns;

import java.text.DateFormat;

/**
 * Only static members are declared, and the nested table classes are abstract, so none of them can
 * be instantiated directly.
 */
public final class SQLSchemaHelper {

    /**
     * Each type constant starts with a space so it can follow a column name directly; COMMA_SEP
     * carries no space, which SQLite accepts.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String FLOAT_TYPE = " REAL";
    /**
     * SQLite has no separate date type here; dates are stored as TEXT, so sorting or comparing
     * them works as string comparison.
     */
    private static final String DATE_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Padded with spaces on both sides, so the generated SQL reads e.g. "id TEXT UNIQUE ,nama".
     */
    private static final String CONSTRAINT_UNIQUE = " UNIQUE ";

    /**
     * Uses the default (medium) date style and the device's current default locale, so the same
     * date can produce different text on devices with different locales.
     */
    public static DateFormat getDateFormat() {
        return DateFormat.getDateInstance();
    }

    public abstract static class SatuanSQL implements BaseColumns {

        public static final String TABLE = "satuan";
        /**
         * A text key separate from the integer _id; the UNIQUE constraint rejects a second row
         * with the same id unless the insert uses a replace-on-conflict strategy.
         */
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAMA = "nama";
        public static final String COLUMN_SATUAN_TERKECIL = "satuan_terkecil";
        public static final String COLUMN_QUANTITY = "quantity";

        /**
         * Concatenates to "CREATE TABLE satuan (_id INTEGER PRIMARY KEY,_count INTEGER,id TEXT
         * UNIQUE ,nama TEXT,satuan_terkecil TEXT,quantity INTEGER )". Because _id is declared
         * INTEGER PRIMARY KEY, it becomes SQLite's rowid alias and is assigned automatically when
         * an insert leaves it null.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + SatuanSQL.TABLE
                        + " ("
                        + SatuanSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + SatuanSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + SatuanSQL.COLUMN_ID
                        + TEXT_TYPE
                        + CONSTRAINT_UNIQUE
                        + COMMA_SEP
                        + SatuanSQL.COLUMN_NAMA
                        + TEXT_TYPE
                        + COMMA_SEP
                        + SatuanSQL.COLUMN_SATUAN_TERKECIL
                        + TEXT_TYPE
                        + COMMA_SEP
                        + SatuanSQL.COLUMN_QUANTITY
                        + INT_TYPE
                        + " )";

        /**
         * IF EXISTS stops the drop from failing when the table is absent, so onUpgrade can run
         * against any older database.
         */
        public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + SatuanSQL.TABLE;
    }

    public abstract static class GudangSQL implements BaseColumns {

        public static final String TABLE = "gudang";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAMA = "nama";

        /**
         * Yields "CREATE TABLE gudang (_id INTEGER PRIMARY KEY,_count INTEGER,id TEXT UNIQUE ,nama
         * TEXT )".
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + GudangSQL.TABLE
                        + " ("
                        + GudangSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + GudangSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + GudangSQL.COLUMN_ID
                        + TEXT_TYPE
                        + CONSTRAINT_UNIQUE
                        + COMMA_SEP
                        + GudangSQL.COLUMN_NAMA
                        + TEXT_TYPE
                        + " )";

        public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + GudangSQL.TABLE;
    }

    public abstract static class PelangganSQL implements BaseColumns {

        public static final String TABLE = "pelanggan";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAMA = "nama";
        public static final String COLUMN_NAMA_TOKO = "nama_toko";
        /**
         * tipe is free TEXT with no CHECK constraint, so the database accepts any value and
         * validation is left to the code that inserts rows.
         */
        public static final String COLUMN_TIPE = "tipe";

        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + PelangganSQL.TABLE
                        + " ("
                        + PelangganSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + PelangganSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + PelangganSQL.COLUMN_ID
                        + TEXT_TYPE
                        + CONSTRAINT_UNIQUE
                        + COMMA_SEP
                        + PelangganSQL.COLUMN_NAMA
                        + TEXT_TYPE
                        + COMMA_SEP
                        + PelangganSQL.COLUMN_NAMA_TOKO
                        + TEXT_TYPE
                        + COMMA_SEP
                        + PelangganSQL.COLUMN_TIPE
                        + TEXT_TYPE
                        + " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + PelangganSQL.TABLE;
    }

    /**
     * Unlike the keyed tables, this one has no id column and no UNIQUE constraint, so the same
     * kode can be stored more than once and rows differ only by _id.
     */
    public abstract static class KodeBarangSQL implements BaseColumns {

        public static final String TABLE = "kode_barang";
        public static final String COLUMN_TEXT = "kode";
        /**
         * date_insert uses DATE_TYPE, i.e. TEXT, so its ordering depends on the text format
         * written into it.
         */
        public static final String COLUMN_DATE_INSERT = "date_insert";

        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + KodeBarangSQL.TABLE
                        + " ("
                        + KodeBarangSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + KodeBarangSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + KodeBarangSQL.COLUMN_TEXT
                        + TEXT_TYPE
                        + COMMA_SEP
                        + KodeBarangSQL.COLUMN_DATE_INSERT
                        + DATE_TYPE
                        + " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + KodeBarangSQL.TABLE;
    }

    public abstract static class PenjualanSQL implements BaseColumns {

        public static final String TABLE = "penjualan";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TANGGAL_PENJUALAN = "tanggal_penjualan";
        public static final String COLUMN_LUNAS = "lunas";
        public static final String COLUMN_TANGGAL_LUNAS = "tanggal_lunas";
        /**
         * id_pelanggan and id_gudang are TEXT, like the id columns of the pelanggan and gudang
         * tables, yet no FOREIGN KEY clause is declared, so SQLite accepts values that have no
         * matching row.
         */
        public static final String COLUMN_ID_PELANGGAN = "id_pelanggan";
        public static final String COLUMN_ID_GUDANG = "id_gudang";
        /**
         * drop_ship is TEXT rather than INTEGER, so values are kept in whatever text form the
         * writer uses.
         */
        public static final String COLUMN_DROP_SHIP = "drop_ship";

        /**
         * The column order in this statement is the column order that SELECT * returns.
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + PenjualanSQL.TABLE
                        + " ("
                        + PenjualanSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + PenjualanSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + PenjualanSQL.COLUMN_ID
                        + TEXT_TYPE
                        + CONSTRAINT_UNIQUE
                        + COMMA_SEP
                        + PenjualanSQL.COLUMN_TANGGAL_PENJUALAN
                        + DATE_TYPE
                        + COMMA_SEP
                        + PenjualanSQL.COLUMN_LUNAS
                        + INT_TYPE
                        + COMMA_SEP
                        + PenjualanSQL.COLUMN_TANGGAL_LUNAS
                        + DATE_TYPE
                        + COMMA_SEP
                        + PenjualanSQL.COLUMN_ID_PELANGGAN
                        + TEXT_TYPE
                        + COMMA_SEP
                        + PenjualanSQL.COLUMN_ID_GUDANG
                        + TEXT_TYPE
                        + COMMA_SEP
                        + PenjualanSQL.COLUMN_DROP_SHIP
                        + TEXT_TYPE
                        + " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + PenjualanSQL.TABLE;
    }

    public abstract static class ItemPenjualanSQL implements BaseColumns {

        public static final String TABLE = "item_penjualan";
        public static final String COLUMN_ID = "id";
        /**
         * no_urut is TEXT, so ordering by it is lexical: "10" sorts before "9".
         */
        public static final String COLUMN_NO_URUT = "no_urut";
        public static final String COLUMN_ID_BARANG = "id_barang";
        public static final String COLUMN_KODE_BARANG = "kode_barang";
        public static final String COLUMN_NAMA_BARANG = "nama_barang";
        public static final String COLUMN_BARCODE = "barcode";
        /**
         * harga_jual and diskon are REAL (8-byte floating point), so a value such as 0.1 is held
         * only approximately; jumlah is INTEGER.
         */
        public static final String COLUMN_HARGA_JUAL = "harga_jual";
        public static final String COLUMN_DISKON = "diskon";
        public static final String COLUMN_JUMLAH = "jumlah";
        public static final String COLUMN_ID_SATUAN = "id_satuan";
        public static final String COLUMN_ID_BASE = "id_base";
        /**
         * id_penjualan is TEXT like penjualan.id; with no FOREIGN KEY or ON DELETE clause,
         * removing a penjualan row does not remove rows here that carry its id.
         */
        public static final String COLUMN_ID_PENJUALAN = "id_penjualan";

        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + ItemPenjualanSQL.TABLE
                        + " ("
                        + ItemPenjualanSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + ItemPenjualanSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_ID
                        + TEXT_TYPE
                        + CONSTRAINT_UNIQUE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_NO_URUT
                        + TEXT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_ID_BARANG
                        + TEXT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_KODE_BARANG
                        + TEXT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_NAMA_BARANG
                        + TEXT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_BARCODE
                        + TEXT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_HARGA_JUAL
                        + FLOAT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_DISKON
                        + FLOAT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_JUMLAH
                        + INT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_ID_SATUAN
                        + TEXT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_ID_BASE
                        + TEXT_TYPE
                        + COMMA_SEP
                        + ItemPenjualanSQL.COLUMN_ID_PENJUALAN
                        + TEXT_TYPE
                        + " )";

        public static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + ItemPenjualanSQL.TABLE;
    }

    /**
     * Holds only id_menu as INTEGER, without UNIQUE, so the same id_menu may appear in several
     * rows.
     */
    public abstract static class FiturSQL implements BaseColumns {

        public static final String TABLE = "fitur";
        public static final String COLUMN_ID_MENU = "id_menu";

        /**
         * Yields "CREATE TABLE fitur (_id INTEGER PRIMARY KEY,_count INTEGER,id_menu INTEGER )".
         */
        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + FiturSQL.TABLE
                        + " ("
                        + FiturSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + FiturSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + FiturSQL.COLUMN_ID_MENU
                        + INT_TYPE
                        + " )";

        public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + FiturSQL.TABLE;
    }

    public abstract static class MenuSQL implements BaseColumns {

        public static final String TABLE = "menu";
        /**
         * id_menu here is INTEGER like fitur.id_menu but carries no UNIQUE or PRIMARY KEY, so
         * nothing in the schema keeps one row per id_menu.
         */
        public static final String COLUMN_ID_MENU = "id_menu";
        public static final String COLUMN_NAMA_MENU = "nama_menu";
        public static final String COLUMN_MSG = "msg";

        public static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "
                        + MenuSQL.TABLE
                        + " ("
                        + MenuSQL._ID
                        + INT_TYPE
                        + " PRIMARY KEY"
                        + COMMA_SEP
                        + MenuSQL._COUNT
                        + INT_TYPE
                        + COMMA_SEP
                        + MenuSQL.COLUMN_ID_MENU
                        + INT_TYPE
                        + COMMA_SEP
                        + MenuSQL.COLUMN_NAMA_MENU
                        + TEXT_TYPE
                        + COMMA_SEP
                        + MenuSQL.COLUMN_MSG
                        + TEXT_TYPE
                        + " )";

        public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + MenuSQL.TABLE;
    }
}
