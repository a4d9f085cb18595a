/*
 * Drives the new-sale screen and its add and edit item screens through Robolectric against the
 * server. It covers a new sale's id and dates, item lookup by code, autocomplete and barcode scan,
 * short stock, editing and removing lines, and saving. Each test signs in first, and most then
 * open the item page for a named shop. They check what the screens show (ids, prices, row totals,
 * toasts and dialogs) and, where it matters, what the server then holds, read back through get and
 * stock. The shop picks the customer, which sets the prices: MIE01 costs 3000 for Toko Budi and
 * 2700.0 for Toko Sari, and SBN01 costs 5000 a piece for Toko Budi.
 */
package com.eltenia.simplemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltenia.simplemobile.view.TambahItemPenjualanActivity;
import com.eltenia.simplemobile.view.TambahPenjualanActivity;
import com.eltenia.simplemobile.view.UbahItemPenjualanActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SaleJobsTest extends JobTestBase
{
    /**
     * Formats the current date with the given pattern; the tests use it to build expected sale ids
     * that embed today as ddMMyy.
     */
    private static String today(String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * The sale's item list; its adapter also counts the header row, so a sale with one item line
     * gives a count of 2.
     */
    private static ListView items(Activity sale)
    {
        return (ListView) sale.findViewById(android.R.id.list);
    }

    /** Row 0 of the item list is the header with the sale's total. */
    private static void assertRowTotal(String expected, Activity sale, int row)
    {
        assertShows(expected, () -> cell(sale, row, R.id.textTotal));
    }

    @Test
    public void newSaleTakesItsIdFromTheServerAndFillsItsDates()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        // The id comes from a server reply, so the test waits for the field to fill before
        // comparing. A fresh sale with checkBoxLunas ticked gets "NL0000", then today as ddMMyy,
        // then a final 0.
        waitFor(() -> text(sale, R.id.editIdPenjualan).length() > 0);
        assertEquals("NL0000" + today("ddMMyy") + "0", text(sale, R.id.editIdPenjualan));

        ((CheckBox) sale.findViewById(R.id.checkBoxLunas)).setChecked(false);
        // Clearing checkBoxLunas asks for a new id with the NH prefix and enables the second date
        // field, prefilled with the date one month after today in the default date format.
        waitFor(() -> text(sale, R.id.editIdPenjualan).startsWith("NH"));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(DateFormat.getDateInstance().format(nextMonth.getTime()), text(sale, R.id.editTanggalLunas));
        assertTrue(sale.findViewById(R.id.editTanggalLunas).isEnabled());

        View date = sale.findViewById(R.id.editTanggalPenjualan);
        // An ACTION_UP touch on the date field is what opens the DatePickerDialog; the test then
        // sets a date on it and presses the positive button.
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.JANUARY, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        // GregorianCalendar months count from 0, so month 0 is the Calendar.JANUARY picked above;
        // the field shows the picked date in the default date format.
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2026, 0, 5).getTime()),
            text(sale, R.id.editTanggalPenjualan));

        ((CheckBox) sale.findViewById(R.id.checkBoxDropShip)).setChecked(true);
        // Ticking checkBoxDropShip shows the drop-ship field, and the reset below must hide it
        // again.
        assertEquals(View.VISIBLE, sale.findViewById(R.id.editDropShip).getVisibility());

        type(sale, R.id.editNamaToko, "Toko Budi");
        // The watcher is attached before the reset, so each value the id field takes during the
        // reset is recorded, not only the last one.
        List<String> ids = new ArrayList<>();
        ((TextView) sale.findViewById(R.id.editIdPenjualan)).addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { ids.add(s.toString()); }
        });
        // action_new resets the form: the shop name is cleared, checkBoxLunas is ticked again and
        // the drop-ship field is hidden, and then a paid id is fetched again.
        menu(sale, R.id.action_new);
        assertEquals("", text(sale, R.id.editNamaToko));
        assertTrue(((CheckBox) sale.findViewById(R.id.checkBoxLunas)).isChecked());
        assertEquals(View.GONE, sale.findViewById(R.id.editDropShip).getVisibility());
        waitFor(() -> text(sale, R.id.editIdPenjualan).startsWith("NL"));
        settle();
        // Every id the reset's replies show is a paid one.
        assertEquals(Collections.nCopies(ids.size(), "NL0000" + today("ddMMyy") + "0"), ids);
    }

    @Test
    public void itemForARetailCustomerTakesTheGroceryPriceAboveThreePieces()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        TambahItemPenjualanActivity screen = openAddItem(sale);
        // The new line's id is already filled when the screen opens, and it starts with YD0000.
        assertTrue(text(screen, R.id.editIdYangdijual).startsWith("YD0000"));

        // Looking up SBN01 fills the name, the price (5000.0 a piece here), the photo and the unit
        // spinner.
        lookUp(screen, "SBN01");
        assertEquals("Sabun Mandi", text(screen, R.id.editNamaItem));
        assertEquals("5000.0", text(screen, R.id.editHarga));
        ImageView photo = (ImageView) screen.findViewById(R.id.imagePreview);
        // The photo loads on its own, so the test waits for a bitmap. Its width of 64 matches the
        // 64x64 image the server sends for a known item.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        Spinner units = (Spinner) screen.findViewById(R.id.spinnerSatuan);
        assertEquals(2, units.getCount());

        units.setSelection(1);
        // The new price arrives only after the selection, hence the wait instead of a direct
        // check.
        waitFor(() -> text(screen, R.id.editHarga).equals("54000.0"));
        type(screen, R.id.editDiskon, "10");
        // The total is price × quantity less the discount percent, e.g. 54000 × 1 × (100 − 10) /
        // 100 = 48600, shown with a thousands comma.
        assertEquals("48,600", text(screen, R.id.editTotal));

        saveItem(sale, screen);
        // With a single line, that line (row 1) and the header total (row 0) both read Rp. 48,600.
        assertRowTotal("Rp. 48,600", sale, 1);
        assertRowTotal("Rp. 48,600", sale, 0);
    }

    @Test
    public void itemFromTheAutocompleteListAndFromAScanForAGroceryCustomer()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Sari");

        TambahItemPenjualanActivity screen = openAddItem(sale);
        AutoCompleteTextView field = (AutoCompleteTextView) screen.findViewById(R.id.editKodeBarangBarcode);
        field.requestFocus();
        // With focus on the code field, typing "instan" starts a lookup, and the server matches it
        // case-insensitively against code, barcode and name, which finds Mie Instan.
        field.setText("instan");
        waitFor(() -> {
            try
            {
                // getAdapter() is null until the first reply sets an adapter, so a
                // NullPointerException here only means the test keeps waiting.
                return field.getAdapter().getCount() > 0;
            }
            catch (NullPointerException noReplyYet)
            {
                return false;
            }
        });
        // Robolectric reports the window as gone, so the list doesn't drop down by itself; a tap
        // on its first row hands position 0 to the field's item listener.
        assertEquals("MIE01 - Mie Instan (2 PCS)", field.getAdapter().getItem(0));
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> text(screen, R.id.editNamaItem).equals("Mie Instan"));
        // For Toko Sari MIE01 is priced 2700.0, against 3000 for Toko Budi in the later tests.
        assertEquals("2700.0", text(screen, R.id.editHarga));

        // Registering a resolver for the SCAN intent lets the package manager resolve it when
        // buttonBarcode is clicked.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        click(screen, R.id.buttonBarcode);
        // Robolectric only records the started intent and does not run it, so the test delivers
        // the scan result itself below.
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // The scan comes back as the SCAN_RESULT and SCAN_RESULT_FORMAT extras. The scanned code
        // resolves to KPI01, Kopi Bubuk, at 18.0, and GRAM becomes the selected unit.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
            new Intent().putExtra("SCAN_RESULT", "8991001000028").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        waitFor(() -> text(screen, R.id.editNamaItem).equals("Kopi Bubuk"));
        assertEquals("KPI01", text(screen, R.id.editKodeBarang));
        assertEquals("18.0", text(screen, R.id.editHarga));
        assertEquals("GRAM", ((Spinner) screen.findViewById(R.id.spinnerSatuan)).getSelectedItem());
    }

    @Test
    public void lookupAndSaveWithoutACodeGiveTheirMessages()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        TambahItemPenjualanActivity screen = openAddItem(sale);

        View field = screen.findViewById(R.id.editKodeBarangBarcode);
        // An ACTION_UP at x = right edge − 1 lands at the right end of the code field; with no
        // code typed, it gives the empty-code message.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        assertEquals(app.getString(R.string.text_empty_code_error), toast());

        // Saving with nothing looked up shows text_no_records_error and leaves the screen open.
        menu(screen, R.id.action_save);
        assertEquals(app.getString(R.string.text_no_records_error), toast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void shortStockPassesWithWhatIsLeftFor102And103()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        TambahItemPenjualanActivity screen = openAddItem(sale);
        lookUp(screen, "MIE01");
        // The test asks for three MIE01 when only 2 are in stock. For admin the line is still
        // saved, with a warning that names the 2 PCS left, and the list gains the line (count 2
        // with the header).
        type(screen, R.id.editJumlah, "3");
        saveItem(sale, screen);
        assertEquals(app.getString(R.string.stock_not_available) + " : sisa 2 PCS", toast());
        assertEquals(2, items(sale).getAdapter().getCount());
    }

    @Test
    public void withoutPermission102ShortStockStopsTheItemAndTheSale() throws Exception
    {
        TambahPenjualanActivity sale = signIn("kasir", "kasir123");
        toItemPage(sale, "Toko Budi");
        TambahItemPenjualanActivity screen = openAddItem(sale);
        lookUp(screen, "MIE01");
        type(screen, R.id.editJumlah, "3");
        // kasir is refused the same three MIE01: the add-item screen stays open and shows the
        // no-authorization message.
        menu(screen, R.id.action_save);
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.text_no_authorization_error), toast());

        // Each line fits the stock alone, but the sale checks the sum per item code.
        addItem(sale, "MIE01", 2);
        addItem(sale, "MIE01", 1);
        assertEquals(app.getString(R.string.text_no_authorization_error), toastAfter(() -> menu(sale, R.id.action_save)));
        settle();
        // No sale id with prefix N is stored, and the server's count includes deleted ids, so no
        // header was ever posted. MIE01 in G01 still holds 2, so no line took stock either.
        assertEquals(0, get("/api/count/penjualan?prefix=N"));
        assertEquals(2, stock("MIE01", "G01"));
    }

    @Test
    public void editingAnItemShowsItsUnitsAndReplacesTheRow()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Sari");
        TambahItemPenjualanActivity screen = openAddItem(sale);
        lookUp(screen, "SBN01");
        ((Spinner) screen.findViewById(R.id.spinnerSatuan)).setSelection(1);
        type(screen, R.id.editJumlah, "2");
        saveItem(sale, screen);
        assertRowTotal("Rp. 108,000", sale, 1);

        // Clicking a line opens the edit screen, which loads that line's quantity and unit.
        row(sale, 1).performClick();
        UbahItemPenjualanActivity edit = open(UbahItemPenjualanActivity.class, nextStarted(UbahItemPenjualanActivity.class));
        waitFor(() -> text(edit, R.id.editJumlah).length() > 0);
        assertEquals("2", text(edit, R.id.editJumlah));
        assertEquals("LUSIN", ((Spinner) edit.findViewById(R.id.spinnerSatuan)).getSelectedItem());
        settle();
        type(edit, R.id.editJumlah, "3");
        // Changing the quantity to 3 replaces row 1 in place: 3 × 54000 = 162000, and there is
        // still only one line.
        saveItem(sale, edit);
        assertRowTotal("Rp. 162,000", sale, 1);
        assertEquals(2, items(sale).getAdapter().getCount());
    }

    @Test
    public void removingAnItemTakesItsRowAndTotalAway()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        // SBN01 ×2 at 5000 gives 10000 in row 1, and MIE01 ×1 at 3000 sits in row 2, so the header
        // reads 13000.
        addItem(sale, "SBN01", 2);
        addItem(sale, "MIE01", 1);
        assertRowTotal("Rp. 3,000", sale, 2);
        assertRowTotal("Rp. 13,000", sale, 0);

        // A long click asks to remove the line, and the positive button confirms. Removing row 1
        // leaves only the MIE01 line and a header of 3000.
        row(sale, 1).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertRowTotal("Rp. 3,000", sale, 0);
        assertEquals(2, items(sale).getAdapter().getCount());
    }

    @Test
    public void anItemAddedAfterARemovalGetsItsOwnNumberAndId() throws Exception
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        String id = text(sale, R.id.editIdPenjualan);
        // The lines are 1: SBN01 ×1 = 5000, 2: MIE01 ×1 = 3000, 3: SBN01 ×2 = 10000. After row 2
        // is removed and MIE01 is added again, rows 1 to 3 are 5000, 10000 and 3000, and the new
        // line must not reuse the removed line's number or id.
        addItem(sale, "SBN01", 1);
        addItem(sale, "MIE01", 1);
        addItem(sale, "SBN01", 2);
        assertRowTotal("Rp. 10,000", sale, 3);
        row(sale, 2).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        addItem(sale, "MIE01", 1);

        // Raising the new MIE01 line to 2 makes it 6000, so the header reads 5000 + 10000 + 6000 =
        // 21000.
        row(sale, 3).performClick();
        UbahItemPenjualanActivity edit = open(UbahItemPenjualanActivity.class, nextStarted(UbahItemPenjualanActivity.class));
        waitFor(() -> text(edit, R.id.editJumlah).equals("1"));
        settle();
        type(edit, R.id.editJumlah, "2");
        saveItem(sale, edit);
        assertRowTotal("Rp. 10,000", sale, 2);
        assertRowTotal("Rp. 21,000", sale, 0);

        // Saving posts the sale, and the receipt question appears once that is done. The lines
        // read back from the server must be exactly the three kept ones.
        menu(sale, R.id.action_save);
        waitForDialog(R.string.text_print_receipt);
        settle();
        JSONArray lines = (JSONArray) get("/api/yangdijual?id_penjualan=" + id);
        assertEquals(3, lines.length());
        // No discount is set, so price × quantity summed over the lines must equal the header
        // total.
        double total = 0;
        for (int i = 0; i < lines.length(); i++)
        {
            total += lines.getJSONObject(i).getDouble("harga_jual") * lines.getJSONObject(i).getInt("jumlah_keluar");
        }
        assertEquals(21000, total, 0);
    }

    @Test
    public void savingPostsTheSaleTakesTheStockAndPrintsTheReceipt() throws Exception
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        String id = text(sale, R.id.editIdPenjualan);
        // SBN01 ×3 and MIE01 ×1 are taken from the warehouse at spinner index 1, which the header
        // read back below shows as G02.
        addItem(sale, "SBN01", 3);
        addItem(sale, "MIE01", 1);
        ((Spinner) sale.findViewById(R.id.spinnerNamaGudang)).setSelection(1);

        menu(sale, R.id.action_save);
        waitForDialog(R.string.text_print_receipt);
        // Stock moves only in the chosen warehouse: SBN01 in G02 drops by 3 to 17, while G01 stays
        // at 100.
        assertEquals(17, stock("SBN01", "G02"));
        assertEquals(100, stock("SBN01", "G01"));
        assertEquals(2, ((JSONArray) get("/api/yangdijual?id_penjualan=" + id)).length());
        // The stored header carries the customer behind Toko Budi (C001), the signed-in admin
        // (U001) and the chosen warehouse.
        JSONObject header = (JSONObject) get("/api/penjualan/" + id);
        assertEquals("C001", header.getString("pelanggan"));
        assertEquals("U001", header.getString("id_pengguna"));
        assertEquals("G02", header.getString("id_gudang"));
        // After the save the form is cleared for the next sale. Its new id ends in today's date
        // plus 1, one past the day's first id, because one sale is now stored.
        assertEquals(1, items(sale).getAdapter().getCount());
        assertEquals("", text(sale, R.id.editNamaToko));
        waitFor(() -> text(sale, R.id.editIdPenjualan).endsWith(today("ddMMyy") + "1"));

        // Answering yes to the receipt question prints it, and the printed text must hold an item
        // name, the sale id and the shop name.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> receipts.toString().contains("Mie Instan"));
        assertTrue(receipts.toString().contains(id));
        assertTrue(receipts.toString().contains("Toko Budi"));
    }

    @Test
    public void savingChecksItemsAndHeaderFirst() throws Exception
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        toItemPage(sale, "Toko Budi");
        // Saving with no lines gives text_no_item_error before anything in the header is checked.
        menu(sale, R.id.action_save);
        assertEquals(app.getString(R.string.text_no_item_error), toast());

        addItem(sale, "SBN01", 1);
        ((android.support.v4.view.ViewPager) sale.findViewById(R.id.pager)).setCurrentItem(0);
        type(sale, R.id.editNamaToko, "Toko Nobody");
        menu(sale, R.id.action_save);
        assertEquals(app.getString(R.string.text_penjualan_error), toast());
        settle();
        assertEquals(0, get("/api/count/penjualan?prefix=N"));
    }
}
