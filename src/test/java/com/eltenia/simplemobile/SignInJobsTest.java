/*
 * Covers sign-in and session handling: the launcher form, the server address setting, signing in
 * and the master data it loads into the local SQL tables, reloading or failing to reload that
 * data, logout, and screens refused by role. The tests read the session through PreferencesHelper
 * and the local tables through the model classes. The admin and kasir accounts differ in what they
 * may open.
 */
package com.eltenia.simplemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.helper.SQLHelper;
import com.eltenia.simplemobile.model.FiturModel;
import com.eltenia.simplemobile.model.GudangModel;
import com.eltenia.simplemobile.model.MenuModel;
import com.eltenia.simplemobile.model.PelangganModel;
import com.eltenia.simplemobile.model.SatuanModel;
import com.eltenia.simplemobile.view.ListPenjualanActivity;
import com.eltenia.simplemobile.view.LoadMasterDataActivity;
import com.eltenia.simplemobile.view.LoginActivity;
import com.eltenia.simplemobile.view.LogoutActivity;
import com.eltenia.simplemobile.view.SetServerActivity;
import com.eltenia.simplemobile.view.TambahPenjualanActivity;
import com.eltenia.simplemobile.view.UbahItemPenjualanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInJobsTest extends JobTestBase
{
    @Test
    public void launcherShowsTheSignInForm()
    {
        // A first launch with no stored session shows the form with the progress overlay hidden.
        LoginActivity login = launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.editUsername).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.layoutLoginProcess).getVisibility());
        assertEquals("Version 1.0", text(login, R.id.textVersion));
    }

    @Test
    public void serverAddressIsSavedOnlyInIpPortForm()
    {
        click(launch(), R.id.buttonServer);
        SetServerActivity screen = open(SetServerActivity.class, nextStarted(SetServerActivity.class));

        // A host name is refused with text_format_error: the preference stays empty and the screen
        // stays open. Only the address from serverAddress() is saved, and then the screen
        // finishes.
        type(screen, R.id.editServerAddress, "localhost:8080");
        click(screen, R.id.buttonOk);
        assertEquals(app.getString(R.string.text_format_error), toast());
        assertEquals("", PreferencesHelper.getServer(app));
        assertFalse(screen.isFinishing());

        type(screen, R.id.editServerAddress, serverAddress());
        click(screen, R.id.buttonOk);
        assertEquals(app.getString(R.string.text_data_saved), toast());
        assertEquals(serverAddress(), PreferencesHelper.getServer(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signInStoresTheSessionAndLoadsMasterData()
    {
        // A successful sign-in stores the user id, name and role from the reply and leads on to
        // the new-sale screen.
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        assertEquals("U001", PreferencesHelper.getSessionId(app));
        assertEquals("admin", PreferencesHelper.getSessionUsername(app));
        assertEquals("admin", PreferencesHelper.getRole(app));
        assertNotNull(sale.findViewById(R.id.editIdPenjualan));

        // Sign-in fills SQLHelper's tables: three customers, the second warehouse, the second unit
        // under the PCS base, and the menu and feature rows.
        SQLHelper sql = new SQLHelper(app);
        assertEquals(3, PelangganModel.selectAll(sql).size());
        assertEquals("Gudang Cabang", GudangModel.selectAll(sql).get(1).getNama());
        assertEquals("LUSIN", SatuanModel.selectAll(SatuanModel.BASE_PCS, sql).get(1).getNama());
        assertEquals("The sales report is not open to your role", MenuModel.select(sql, 2).getMsg());
        assertNotNull(FiturModel.select(sql, FiturModel.ID_MENU_KOLOM_DAFTAR_STOCK_BARANG));
    }

    @Test
    public void wrongPasswordShowsTheServersReasonAndHidesTheOverlay()
    {
        // The server address is written straight to the preferences, so the form can be used
        // without the settings screen.
        PreferencesHelper.putServer(app, serverAddress());
        LoginActivity login = launch();
        type(login, R.id.editUsername, "admin");
        type(login, R.id.editPassword, "nope");
        click(login, R.id.buttonOk);
        View overlay = login.findViewById(R.id.layoutLoginProcess);
        // The overlay shows while the request runs and hides once the refusal arrives. The toast
        // is the server's own reason, and no session id is stored.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        waitFor(() -> overlay.getVisibility() == View.GONE);
        assertEquals("wrong user name or password", toast());
        assertEquals("", PreferencesHelper.getSessionId(app));
    }

    @Test
    public void storedSessionSkipsTheForm()
    {
        // A stored user name alone makes the launcher greet that user and go straight to the
        // new-sale screen.
        PreferencesHelper.putSessionUsername(app, "admin");
        launch();
        assertEquals("Welcome admin", toast());
        nextStarted(TambahPenjualanActivity.class);
    }

    @Test
    public void reloadReplacesTheLocalTables()
    {
        TambahPenjualanActivity sale = signIn("admin", "admin123");
        SQLHelper sql = new SQLHelper(app);
        // This customer exists only locally. After the reload the table holds just the server's
        // three rows, so a reload replaces the table rather than merging into it.
        new PelangganModel("C999", "Old", "Old Shop", PelangganModel.TYPE_RETAIL).insert(sql);

        menu(sale, R.id.action_reload_master_data);
        open(LoadMasterDataActivity.class, nextStarted(LoadMasterDataActivity.class));
        nextStarted(TambahPenjualanActivity.class);
        assertEquals(3, PelangganModel.selectAll(sql).size());
        assertEquals(null, PelangganModel.select("C999", sql));
    }

    @Test
    public void aReloadThatCannotReachTheServerSaysSoAndKeepsTheCache()
    {
        menu(signIn("admin", "admin123"), R.id.action_reload_master_data);
        // With the server stopped before the master-data screen runs, its requests fail. The
        // screen still moves on to the new-sale screen with text_connection_error, and the tables
        // loaded at sign-in stay.
        server.stop();
        open(LoadMasterDataActivity.class, nextStarted(LoadMasterDataActivity.class));
        nextStarted(TambahPenjualanActivity.class);
        assertEquals(app.getString(R.string.text_connection_error), toast());
        assertEquals(3, PelangganModel.selectAll(new SQLHelper(app)).size());
    }

    @Test
    public void leavingTheMasterDataScreenKeepsTheNewSaleScreensIdRequest()
    {
        menu(signIn("admin", "admin123"), R.id.action_reload_master_data);
        // Built with a controller so the test can destroy it at a chosen moment.
        ActivityController<LoadMasterDataActivity> master = Robolectric.buildActivity(LoadMasterDataActivity.class,
            nextStarted(LoadMasterDataActivity.class)).setup();
        TambahPenjualanActivity sale;
        // The stand-in answers nothing while the test holds it, so the id request is still
        // waiting when the master-data screen goes.
        synchronized (server)
        {
            sale = open(TambahPenjualanActivity.class, nextStarted(TambahPenjualanActivity.class));
            assertEquals(View.VISIBLE, sale.findViewById(R.id.layoutLoading).getVisibility());
            master.destroy();
        }
        // Once the lock is released the held reply arrives, and the id field still fills even
        // though the master-data screen is gone.
        waitFor(() -> text(sale, R.id.editIdPenjualan).length() > 0);
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheForm()
    {
        menu(signIn("admin", "admin123"), R.id.action_logout);
        // Opening the logout screen clears the id, user name and role, and then starts the sign-in
        // form.
        open(LogoutActivity.class, nextStarted(LogoutActivity.class));
        assertEquals("", PreferencesHelper.getSessionId(app));
        assertEquals("", PreferencesHelper.getSessionUsername(app));
        assertEquals("", PreferencesHelper.getRole(app));

        LoginActivity login = open(LoginActivity.class, nextStarted(LoginActivity.class));
        assertEquals(View.VISIBLE, login.findViewById(R.id.editUsername).getVisibility());
    }

    @Test
    public void deniedScreensShowTheMenuMessageOrTheDefault()
    {
        TambahPenjualanActivity sale = signIn("kasir", "kasir123");
        // kasir may not open the report, so that screen finishes at once and shows the message
        // stored for menu 2.
        menu(sale, R.id.action_report);
        ListPenjualanActivity report = open(ListPenjualanActivity.class, nextStarted(ListPenjualanActivity.class));
        assertTrue(report.isFinishing());
        assertEquals("The sales report is not open to your role", toast());

        // Editing an item (23) has a menu row without a message.
        toItemPage(sale, "Toko Budi");
        addItem(sale, "SBN01", 1);
        ListView list = (ListView) sale.findViewById(android.R.id.list);
        // The test waits until the list has laid out two children, the header and the new line,
        // before clicking row 1.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        UbahItemPenjualanActivity edit = open(UbahItemPenjualanActivity.class, nextStarted(UbahItemPenjualanActivity.class));
        // kasir may not edit items either, and because that menu row has no message, the default
        // text_no_authorization_error is shown.
        assertTrue(edit.isFinishing());
        assertEquals(app.getString(R.string.text_no_authorization_error), toast());
    }
}
