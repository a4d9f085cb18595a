/*
 * Drives the sales report and sale-editing screens end to end against BackOfficeServer. Each test
 * first posts sales and their line items straight to the server through call, then signs in and
 * opens the report from the new-sale screen's menu. It then taps, long-presses and edits rows,
 * checking both what the screens show and what the server holds afterwards, warehouse stock
 * included. Child screens' results are handed back with returnResult, and settle or assertShows
 * give Volley replies time to arrive.
 */
package com.eltenia.simplemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.eltenia.simplemobile.view.ListPenjualanActivity;
import com.eltenia.simplemobile.view.TambahItemPenjualanActivity;
import com.eltenia.simplemobile.view.TambahPenjualanActivity;
import com.eltenia.simplemobile.view.UbahItemPenjualanActivity;
import com.eltenia.simplemobile.view.UbahPenjualanActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReportJobsTest extends JobTestBase
{
    /**
     * This is the time of class loading in the server's date-time format, so sales stamped with it
     * fall on today's report.
     */
    private static final String NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    /** A paid sale from warehouse G01, stored on the stand-in as the back office holds it. */
    private void sale(String id, String date, String pelanggan) throws Exception
    {
        // Each sale is posted with status lunas and the same date for sale and payment, so every
        // seeded sale counts as paid.
        call("POST", "/api/penjualan", new JSONObject().put("id_penjualan", id).put("tgl_penjualan", date)
            .put("tgl_pembayaran", date).put("status", "lunas").put("pelanggan", pelanggan)
            .put("id_gudang", "G01").put("drop_ship", "").put("id_pengguna", "U001"));
    }

    private void item(String id, int noUrut, String idPenjualan, String idBarang, double harga, int jumlah) throws Exception
    {
        // The later stock assertions treat the quantities posted here as already taken from
        // warehouse G01.
        call("POST", "/api/yangdijual?pin=0000&id_gudang=G01", new JSONObject().put("id_yangdijual", id)
            .put("no_urut", noUrut).put("id_penjualan", idPenjualan).put("id_kamus_barang", idBarang)
            .put("harga_jual", harga).put("disc", 0).put("jumlah_keluar", jumlah).put("satuan", "1"));
    }

    /** Two of today's sales and one of an earlier day. */
    private void sales() throws Exception
    {
        // Today's grand total is 2 × 5000 + 3000 for A plus 2700 for B, which gives the Rp. 15,700
        // the report waits for; C's 45,000 falls on another day.
        sale("NL0000A", NOW, "C001");
        item("YDA1", 0, "NL0000A", "B001", 5000, 2);
        item("YDA2", 1, "NL0000A", "B003", 3000, 1);
        sale("NL0000B", NOW, "C002");
        item("YDB1", 0, "NL0000B", "B003", 2700, 1);
        sale("NL0000C", "2026-01-02 10:00:00", "C003");
        item("YDC1", 0, "NL0000C", "B001", 5000, 9);
    }

    /** The report from the new-sale screen, once every sale's items have arrived. */
    private ListPenjualanActivity report(String user, String password, String grandTotal)
    {
        // The report is reached from the new-sale screen's menu, and assertShows then waits until
        // the grand total matches, which means every sale's items have loaded.
        menu(signIn(user, password), R.id.action_report);
        ListPenjualanActivity report = open(ListPenjualanActivity.class, nextStarted(ListPenjualanActivity.class));
        assertShows(grandTotal, () -> text(report, R.id.textTotal));
        return report;
    }

    private ListPenjualanActivity report(String user, String password) throws Exception
    {
        sales();
        return report(user, password, "Rp. 15,700");
    }

    @Test
    public void reportListsTodaysSalesWithTheirTotals() throws Exception
    {
        ListPenjualanActivity report = report("admin", "admin123");
        // Only two invoices count because sale C is not from today; row 0 is the list header, so
        // row 1 is sale A.
        assertEquals("2", text(report, R.id.textTotalFaktur));
        assertShows("NL0000A", () -> cell(report, 1, R.id.textIdPenjualan));
        assertEquals("Toko Budi", cell(report, 1, R.id.textNamaToko));
        assertShows("Rp. 13,000", () -> cell(report, 1, R.id.textTotal));
        assertEquals("Toko Sari", cell(report, 2, R.id.textNamaToko));
    }

    @Test
    public void editingASalePutsHeaderAndItemsAndUpdatesItsRow() throws Exception
    {
        ListPenjualanActivity report = report("admin", "admin123");
        assertShows("Rp. 13,000", () -> cell(report, 1, R.id.textTotal));
        // Tapping a report row opens the edit screen for that sale.
        row(report, 1).performClick();
        UbahPenjualanActivity edit = open(UbahPenjualanActivity.class, nextStarted(UbahPenjualanActivity.class));
        assertEquals("NL0000A", text(edit, R.id.editIdPenjualan));
        assertEquals("Toko Budi", text(edit, R.id.editNamaToko));
        assertEquals("Gudang Utama", ((Spinner) edit.findViewById(R.id.spinnerNamaGudang)).getSelectedItem());
        assertShows("Rp. 13,000", () -> cell(edit, 0, R.id.textTotal));

        type(edit, R.id.editNamaToko, "Warung Andi");
        ((android.support.v4.view.ViewPager) edit.findViewById(R.id.pager)).setCurrentItem(1);

        // Add a line of Kopi Bubuk.
        TambahItemPenjualanActivity add = openAddItem(edit);
        lookUp(add, "KPI01");
        type(add, R.id.editJumlah, "100");
        saveItem(edit, add);
        // The 100 pieces add Rp. 2,000, taking sale A from 13,000 to 15,000.
        assertShows("Rp. 15,000", () -> cell(edit, 0, R.id.textTotal));

        // Sabun Mandi from 2 to 4 pieces.
        UbahItemPenjualanActivity change = openRow(edit, 1, "2");
        // Row 1 is the first line after the header, which is the B001 line of 2 pieces.
        assertEquals("8991001000011", text(change, R.id.editBarcode));
        type(change, R.id.editJumlah, "4");
        saveItem(edit, change);
        // Two more pieces at 5000 each add 10,000.
        assertShows("Rp. 25,000", () -> cell(edit, 0, R.id.textTotal));

        // Remove Mie Instan.
        assertShows("Rp. 3,000", () -> cell(edit, 2, R.id.textTotal));
        // A long press asks for confirmation, and the positive button removes the 3,000 line,
        // leaving 22,000.
        row(edit, 2).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertShows("Rp. 22,000", () -> cell(edit, 0, R.id.textTotal));

        menu(edit, R.id.action_save);
        waitForDialog(R.string.text_print_receipt);
        settle();
        // The new shop name is stored on the server as a customer code.
        assertEquals("C003", ((JSONObject) get("/api/penjualan/NL0000A")).getString("pelanggan"));
        JSONArray items = (JSONArray) get("/api/yangdijual?id_penjualan=NL0000A");
        assertEquals(2, items.length());
        // The server now holds the changed line first and the added line second, and the removed
        // line is gone.
        assertEquals(4, items.getJSONObject(0).getInt("jumlah_keluar"));
        assertEquals("KPI01", items.getJSONObject(1).getString("kode_barang"));
        // The expected stock takes sale A's new 4 and sale C's 9 away from 100.
        assertEquals(100 - 4 - 9, stock("SBN01", "G01"));
        assertEquals(4900, stock("KPI01", "G01"));
        // Removing sale A's MIE01 line returned its one piece to G01.
        assertEquals(1, stock("MIE01", "G01"));

        // Accepting the print dialog writes the receipt to the server's stream and closes the
        // screen.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(edit::isFinishing);
        assertTrue(receipts.toString().contains("NL0000A"));
        // Handing the result back makes the report refresh sale A's row.
        returnResult(report, edit);
        assertShows("Warung Andi", () -> cell(report, 1, R.id.textNamaToko));
        assertShows("Rp. 22,000", () -> cell(report, 1, R.id.textTotal));
    }

    @Test
    public void withoutPermission102AnEditOfASaleHoldingTheLastStockSaves() throws Exception
    {
        // Both of today's sales took Mie Instan, so what is left is none; sale A's own line
        // already counts in that.
        ListPenjualanActivity report = report("spv", "spv123");
        row(report, 1).performClick();
        UbahPenjualanActivity edit = open(UbahPenjualanActivity.class, nextStarted(UbahPenjualanActivity.class));
        ((CheckBox) edit.findViewById(R.id.checkBoxLunas)).setChecked(false);
        menu(edit, R.id.action_save);
        waitForDialog(R.string.text_print_receipt);
        // Unchecking the paid box saves the status as hutang.
        assertEquals("hutang", ((JSONObject) get("/api/penjualan/NL0000A")).getString("status"));
    }

    /** Opens sale A from the report on its Item page. */
    private UbahPenjualanActivity editSaleA(ListPenjualanActivity report)
    {
        // Index 1 of the pager is the Item page.
        row(report, 1).performClick();
        UbahPenjualanActivity edit = open(UbahPenjualanActivity.class, nextStarted(UbahPenjualanActivity.class));
        ((ViewPager) edit.findViewById(R.id.pager)).setCurrentItem(1);
        return edit;
    }

    private UbahItemPenjualanActivity openRow(UbahPenjualanActivity edit, int row, String jumlah)
    {
        row(edit, row).performClick();
        UbahItemPenjualanActivity change = open(UbahItemPenjualanActivity.class, nextStarted(UbahItemPenjualanActivity.class));
        // Waits for the line's quantity to load, then settles so the item's other lookups can
        // finish.
        waitFor(() -> text(change, R.id.editJumlah).equals(jumlah));
        settle();
        return change;
    }

    @Test
    public void aLineAddedOnTheEditScreenCanBeEditedAndRemoved() throws Exception
    {
        ListPenjualanActivity report = report("admin", "admin123");
        UbahPenjualanActivity edit = editSaleA(report);
        addItem(edit, "KPI01", 100);
        // The added line is row 3, after the header and sale A's two lines, and its 100 pieces
        // cost 2,000.
        assertShows("Rp. 2,000", () -> cell(edit, 3, R.id.textTotal));

        UbahItemPenjualanActivity change = openRow(edit, 3, "100");
        type(change, R.id.editJumlah, "200");
        saveItem(edit, change);
        // Doubling the quantity doubles the line to 4,000.
        assertShows("Rp. 4,000", () -> cell(edit, 3, R.id.textTotal));

        row(edit, 3).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing the added line returns the total to sale A's seeded 13,000.
        assertShows("Rp. 13,000", () -> cell(edit, 0, R.id.textTotal));
        menu(edit, R.id.action_save);
        waitForDialog(R.string.text_print_receipt);
        settle();
        assertEquals(app.getString(R.string.text_data_saved), toast());
        // The server still holds only the two seeded lines.
        assertEquals(2, ((JSONArray) get("/api/yangdijual?id_penjualan=NL0000A")).length());
    }

    @Test
    public void aSecondEditOfTheSameSaleReachesTheServer() throws Exception
    {
        ListPenjualanActivity report = report("admin", "admin123");
        UbahPenjualanActivity edit = editSaleA(report);
        addItem(edit, "KPI01", 100);
        menu(edit, R.id.action_save);
        waitForDialog(R.string.text_print_receipt);
        settle();
        // The negative button skips printing, and the result is then handed back so that the
        // report can be reopened for a second edit.
        press(DialogInterface.BUTTON_NEGATIVE);
        returnResult(report, edit);

        UbahPenjualanActivity again = editSaleA(report);
        UbahItemPenjualanActivity change = openRow(again, 3, "100");
        type(change, R.id.editDiskon, "10");
        saveItem(again, change);
        // The second save must show its own saved toast, counted from the number of toasts shown
        // before the menu action.
        assertEquals(app.getString(R.string.text_data_saved), toastAfter(() -> menu(again, R.id.action_save)));
        settle();
        assertEquals(app.getString(R.string.text_data_saved), toast());
        JSONArray items = (JSONArray) get("/api/yangdijual?id_penjualan=NL0000A");
        assertEquals(3, items.length());
        // The third line is the one added in the first edit, now carrying the discount of 10.
        assertEquals(10, items.getJSONObject(2).getDouble("disc"), 0);
    }

    @Test
    public void addButtonSlidesAwayWhileTheItemListScrollsDown() throws Exception
    {
        sales();
        // With i running from 2 to 19, this posts 18 more lines, YDA3 to YDA20, at 5000 each,
        // raising the total by 90,000 to 105,700.
        for (int i = 2; i < 20; i++)
        {
            item("YDA" + (i + 1), i, "NL0000A", "B001", 5000, 1);
        }
        row(report("admin", "admin123", "Rp. 105,700"), 1).performClick();
        UbahPenjualanActivity edit = open(UbahPenjualanActivity.class, nextStarted(UbahPenjualanActivity.class));
        ((ViewPager) edit.findViewById(R.id.pager)).setCurrentItem(1);
        ListView items = (ListView) edit.findViewById(android.R.id.list);
        View add = edit.findViewById(R.id.buttonAddItemPenjualan);
        // Called only to idle the looper, so that the item list lays out before scrolling.
        row(edit, 1);

        items.scrollListBy(300);
        // Scrolling down slides the add button further than its own height, and scrolling back up
        // returns it to 0.
        waitFor(() -> add.getTranslationY() > add.getHeight());
        items.scrollListBy(-100);
        waitFor(() -> add.getTranslationY() == 0);
    }

    @Test
    public void backAsksBeforeLeavingAnEditedSale() throws Exception
    {
        ListPenjualanActivity report = report("admin", "admin123");
        row(report, 2).performClick();
        UbahPenjualanActivity edit = open(UbahPenjualanActivity.class, nextStarted(UbahPenjualanActivity.class));

        // Pressing back on an opened sale asks for confirmation before quitting; the negative
        // button keeps the screen and the positive button finishes it.
        edit.onBackPressed();
        waitForDialog(R.string.text_quit_editing);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());

        edit.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aSaleAfterADeletedOneGetsAFreshId() throws Exception
    {
        // Ids are a fixed part followed by today's day, month and two-digit year, then a running
        // digit.
        String prefix = "NL0000" + new SimpleDateFormat("ddMMyy").format(new Date());
        sale(prefix + "0", NOW, "C001");
        sale(prefix + "1", NOW, "C002");
        // With id 0 deleted and id 1 still present, the new sale must get 2 rather than reuse 0.
        call("DELETE", "/api/penjualan/" + prefix + "0", null);

        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        assertEquals(prefix + "2", text(sale, R.id.editIdPenjualan));
        addItem(sale, "SBN01", 1);
        menu(sale, R.id.action_save);
        waitForDialog(R.string.text_print_receipt);
        // The shop name typed on the Detail page is saved as customer code C001.
        assertEquals("C001", ((JSONObject) get("/api/penjualan/" + prefix + "2")).getString("pelanggan"));
    }

    @Test
    public void deletingASaleDeletesItsItemsAndLeavesTheList() throws Exception
    {
        ListPenjualanActivity report = report("admin", "admin123");
        assertShows("Rp. 13,000", () -> cell(report, 1, R.id.textTotal));
        row(report, 1).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // Deleting sale A leaves one invoice, with sale B's 2,700 as the grand total.
        assertShows("1", () -> text(report, R.id.textTotalFaktur));
        assertEquals("Rp. 2,700", text(report, R.id.textTotal));
        assertShows("NL0000B", () -> cell(report, 1, R.id.textIdPenjualan));
        assertNull(get("/api/penjualan/NL0000A"));
        assertEquals(0, ((JSONArray) get("/api/yangdijual?id_penjualan=NL0000A")).length());
        // Sale A's two pieces are back, so only sale C's 9 remain taken.
        assertEquals(100 - 9, stock("SBN01", "G01"));
    }

    @Test
    public void deletingASaleWithoutItemsLeavesTheList() throws Exception
    {
        sales();
        sale("NL0000D", NOW, "C003");
        // Sale D has no items, so the grand total stays at 15,700 while the list gains row 3.
        ListPenjualanActivity report = report("admin", "admin123", "Rp. 15,700");
        assertShows("NL0000D", () -> cell(report, 3, R.id.textIdPenjualan));
        row(report, 3).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // The invoice count drops from three to two.
        assertShows("2", () -> text(report, R.id.textTotalFaktur));
        assertNull(get("/api/penjualan/NL0000D"));
    }
}
