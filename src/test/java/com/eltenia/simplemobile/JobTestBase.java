package com.eltenia.simplemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenia.simplemobile.helper.PreferencesHelper;
import com.eltenia.simplemobile.view.LoadMasterDataActivity;
import com.eltenia.simplemobile.view.LoginActivity;
import com.eltenia.simplemobile.view.TambahItemPenjualanActivity;
import com.eltenia.simplemobile.view.TambahPenjualanActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOfficeServer;

/**
 * Runs the app against the back-office stand-in on a free loopback port, as a user would from
 * the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase
{
    protected Application app;
    protected BackOfficeServer server;
    protected ByteArrayOutputStream receipts = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port. Everything the server prints, receipts
        // included, is collected in receipts.
        server = BackOfficeServer.start(0, new PrintStream(receipts, true, "UTF-8"));
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    protected String serverAddress()
    {
        return "127.0.0.1:" + server.getPort();
    }

    /** Calls the stand-in directly, as the back office would, and gives the reply's result. */
    protected Object call(String method, String path, JSONObject body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + serverAddress() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            // opt gives null when the reply has no "result", which is how a deleted record reads
            // back.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).opt("result");
        }
    }

    protected Object get(String path) throws Exception
    {
        return call("GET", path, null);
    }

    /** The stand-in's stock of an item in one warehouse. */
    protected int stock(String kodeBarang, String idGudang) throws Exception
    {
        JSONArray rows = (JSONArray) get("/api/kamus_barang_gudang?kode_barang=" + kodeBarang);
        for (int i = 0; i < rows.length(); i++)
        {
            if (rows.getJSONObject(i).getString("id_gudang").equals(idGudang))
            {
                return rows.getJSONObject(i).getInt("amounts");
            }
        }
        // A missing row fails the test instead of counting as stock 0.
        throw new AssertionError("no stock row for " + kodeBarang + " in " + idGudang);
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition)
    {
        // Gives up after 15 seconds of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting");
            }
            // Advances the paused main looper by 10 ms so due tasks run, then sleeps so Volley's
            // network threads get real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the replies of requests that show nothing on screen arrive. */
    protected static void settle()
    {
        long end = System.currentTimeMillis() + 600;
        // Waits 600 ms of real time while still running the main looper, which Thread.sleep alone
        // would not do.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A row of the activity's list once the list has laid it out; row 0 is the header. */
    protected static View row(Activity activity, int row)
    {
        // Runs pending layout first, since the list has no children until it is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Only laid-out rows are children, so the index counts visible rows. A row not laid out
        // gives null.
        return list.getChildCount() > row ? list.getChildAt(row) : null;
    }

    protected static String cell(Activity activity, int row, int id)
    {
        View view = row(activity, row);
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the text shows what is expected, then compares. */
    protected static void assertShows(String expected, Supplier<String> actual)
    {
        long end = System.currentTimeMillis() + 3000;
        // Stops waiting after 3 seconds, so assertEquals reports the mismatch instead of a bare
        // timeout.
        waitFor(() -> expected.equals(actual.get()) || System.currentTimeMillis() > end);
        assertEquals(expected, actual.get());
    }

    protected void waitForDialog(int message)
    {
        // Matches on the message, so an older dialog still on top does not count.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && app.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** Presses a button of the dialog on top; the dialog hands the click on through the looper. */
    protected static void press(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the click that the dialog posted to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void menu(Activity activity, int id)
    {
        // Goes straight to onOptionsItemSelected, so the item does not need to be shown in the
        // action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Waits for the next screen the app starts and checks which one it is. */
    protected Intent nextStarted(Class<? extends Activity> expected)
    {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array keeps the one the
        // lambda took.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** A copy of the intent read back from a Parcel, as a device hands it to another screen. */
    protected static Intent parcelled(Intent intent)
    {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading it back.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent)
    {
        // Every screen gets its intent through a Parcel, so its extras must survive a write and a
        // read, as they must on a device.
        return Robolectric.buildActivity(type, parcelled(intent)).setup().windowFocusChanged(true).get();
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    protected static void returnResult(Activity parent, Activity screen)
    {
        // The result intent is also passed through a Parcel before the parent receives it.
        shadowOf(parent).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), parcelled(shadowOf(screen).getResultIntent()));
    }

    protected LoginActivity launch()
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        return open(LoginActivity.class, intent);
    }

    protected static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the action and waits for the toast it leads to. */
    protected static String toastAfter(Runnable action)
    {
        // Counts toasts before the action, so one shown earlier does not end the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    protected static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Signs in from the launcher's form and waits for the master data to open the new-sale screen. */
    protected TambahPenjualanActivity signIn(String user, String password)
    {
        PreferencesHelper.putServer(app, serverAddress());
        LoginActivity login = launch();
        type(login, R.id.editUsername, user);
        type(login, R.id.editPassword, password);
        click(login, R.id.buttonOk);
        // Robolectric only records started intents, so each following screen is opened here in
        // turn.
        open(LoadMasterDataActivity.class, nextStarted(LoadMasterDataActivity.class));
        return open(TambahPenjualanActivity.class, nextStarted(TambahPenjualanActivity.class));
    }

    /** Waits for the sale id, names the customer on the Detail page and swipes to the Item page. */
    protected static void toItemPage(Activity sale, String namaToko)
    {
        // The sale id arrives from the server, so the test waits for it before typing.
        waitFor(() -> text(sale, R.id.editIdPenjualan).length() > 0);
        type(sale, R.id.editNamaToko, namaToko);
        ((ViewPager) sale.findViewById(R.id.pager)).setCurrentItem(1);
    }

    /** Taps "+" on the Item page and opens the add-item screen once it has its item id. */
    protected TambahItemPenjualanActivity openAddItem(Activity sale)
    {
        click(sale, R.id.buttonAddItemPenjualan);
        TambahItemPenjualanActivity screen = open(TambahItemPenjualanActivity.class, nextStarted(TambahItemPenjualanActivity.class));
        waitFor(() -> text(screen, R.id.editIdYangdijual).length() > 0);
        return screen;
    }

    /** Types a code and taps the field's right icon, then waits for the item to load. */
    protected static void lookUp(Activity screen, String code)
    {
        type(screen, R.id.editKodeBarangBarcode, code);
        View field = screen.findViewById(R.id.editKodeBarangBarcode);
        // An ACTION_UP at x = right - 1, y = 1 in the field's own coordinates lands inside its
        // right edge, where the icon sits.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        waitFor(() -> text(screen, R.id.editNamaItem).length() > 0);
        // Lets the item's other replies arrive before the quantity is typed.
        settle();
    }

    /** Saves the item screen and hands its result back to the screen that asked for it. */
    protected static void saveItem(Activity sale, Activity screen)
    {
        menu(screen, R.id.action_save);
        // Saving must finish the screen at once, before any reply arrives.
        assertTrue(screen.isFinishing());
        returnResult(sale, screen);
    }

    protected TambahItemPenjualanActivity addItem(Activity sale, String code, int jumlah)
    {
        TambahItemPenjualanActivity screen = openAddItem(sale);
        lookUp(screen, code);
        type(screen, R.id.editJumlah, String.valueOf(jumlah));
        saveItem(sale, screen);
        return screen;
    }
}
