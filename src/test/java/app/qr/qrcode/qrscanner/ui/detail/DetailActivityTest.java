/*
 * Robolectric tests of DetailActivity's action list. Each test saves rows through the DAO off the
 * main thread, opens the screen with the row id, reads the row labels and clicks them, then checks
 * what came of it: intents, dialogs, the clipboard, Wi-Fi networks, the database or a preference.
 * Every UI step is followed by idling the main looper, and background results are awaited by
 * polling.
 */
package app.qr.qrcode.qrscanner.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Retries up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each
     * time so posted results land; a condition still false at the end fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs the call on the io scheduler and blocks for its value, since Room refuses queries on
     * the main thread the test runs on.
     */
    private static <T> T io(Callable<T> call) {
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * The id query's Single fails when no row matches; toMaybe with onErrorComplete turns that
     * into empty, so a deleted row gives null.
     */
    private static QRModel find(int id) {
        return DatabaseHolder.database().qrDao().getQRModelById(id).toMaybe().onErrorComplete()
                .subscribeOn(Schedulers.io()).blockingGet();
    }

    /** Saves a row as a scan would, opens its detail screen and waits for the action rows. */
    private static DetailActivity open(String content, String type) throws InterruptedException {
        QRModel model = new QRModel(System.currentTimeMillis(), content, content, type, "QR_CODE", (String) null);
        long id = io(() -> DatabaseHolder.database().qrDao().saveQRModels(model));
        // The insert returns the row id as a long, which is passed as the int extra id.
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", (int) id)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list fills asynchronously, so the screen counts as open once its first row is
        // attached.
        waitFor(() -> list.getChildCount() > 0);
        return activity;
    }

    private static List<String> rows(DetailActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> labels = new ArrayList<>();
        // Each row's label is its second child view, a TextView.
        for (int i = 0; i < list.getChildCount(); i++)
            labels.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
        return labels;
    }

    private static Intent click(DetailActivity activity, int label) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Finds the row by its label text; a label not shown gives index -1, getChildAt then
        // returns null and the click throws. Returns the next started activity, or null.
        list.getChildAt(rows(activity).indexOf(activity.getString(label))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void choose(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The negative button of the latest dialog; in these tests it opens the link at once.
     */
    private static void openWithoutChecking() {
        choose(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Lets one app answer the action for the scheme, as a device's browser or mail app would. */
    private static void handler(Context context, String action, String scheme) {
        // Registers a made-up activity, handler.<scheme>, with the DEFAULT category, which
        // implicit startActivity intents need in order to match.
        ComponentName app = new ComponentName("handler." + scheme, "handler.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void eachTypeOffersItsActionsAndCopyFavouriteAndDeleteWork() throws Exception {
        DetailActivity tel = open("tel:+123456", "TEL");
        // Rows are compared as an ordered list; the last three rows also end the lists below.
        assertEquals(Arrays.asList("Dial", "Search the web", "Show QR code", "Copy to clipboard", "Delete"), rows(tel));
        // The handler is added after the list is built; the dial intent carries the content
        // unchanged as its data.
        handler(tel, Intent.ACTION_DIAL, "tel");
        assertEquals("tel:+123456", click(tel, R.string.dial).getDataString());

        // The MECARD name Doe,John is read as surname, then given name, and passed to contacts as
        // John Doe, with the TEL field as the phone.
        DetailActivity contact = open("MECARD:N:Doe,John;TEL:+123;ADR:Main St 1;;", "ADDRESSBOOK");
        assertEquals(Arrays.asList("Dial", "Show address on map", "Add to contacts", "Search the web",
                "Show QR code", "Copy to clipboard", "Delete"), rows(contact));
        Intent insert = click(contact, R.string.add_to_contact);
        assertEquals("John Doe", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+123", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        DetailActivity wifi = open("WIFI:S:Home;T:WPA;P:secret;;", "WIFI");
        assertTrue(rows(wifi).contains("Connect to Wi-Fi"));
        click(wifi, R.string.connect_to_wifi);
        WifiManager wifiManager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // SSID and key are stored in double quotes, as WifiConfiguration expects for text values.
        assertEquals("\"Home\"", wifiManager.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret\"", wifiManager.getConfiguredNetworks().get(0).preSharedKey);
        // T:nopass gives a second network with no key and key management NONE.
        DetailActivity open = open("WIFI:S:Cafe;T:nopass;;", "WIFI");
        click(open, R.string.connect_to_wifi);
        WifiConfiguration cafe = wifiManager.getConfiguredNetworks().get(1);
        assertEquals("\"Cafe\"", cafe.SSID);
        assertNull(cafe.preSharedKey);
        assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        DetailActivity product = open("5901234123457", "PRODUCT");
        assertTrue(rows(product).contains("Search on stores"));
        click(product, R.string.search_on_stores);
        RecyclerView stores = ShadowDialog.getLatestDialog().findViewById(R.id.search_on_store_recycler_view);
        // Search on stores opens a dialog whose list has 4 entries.
        assertEquals(4, stores.getAdapter().getItemCount());

        // The first screen is reused after the others opened; copy puts the raw content on the
        // clipboard.
        click(tel, R.string.copy_content_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) tel.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tel:+123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        int id = tel.getIntent().getIntExtra("id", 0);
        // The favourite is saved in the background, so the test polls the row until isFavorite is
        // 1.
        tel.findViewById(R.id.favorite_icon).performClick();
        waitFor(() -> find(id).getIsFavorite() == 1);

        // Delete removes the row and finishes the activity; find then returns null.
        click(tel, R.string.delete);
        waitFor(tel::isFinishing);
        assertNull(find(id));
    }

    @Test
    public void websiteAndMailAddressAreFoundInTheContent() throws Exception {
        // In free text, the URL ends at the next space and the mail address is found after it,
        // giving Send e-mail before Open website.
        DetailActivity text = open("Menu at https://example.com/menu?day=1 today, ask chef@example.com", "TEXT");
        handler(text, Intent.ACTION_VIEW, "https");
        handler(text, Intent.ACTION_SENDTO, "mailto");
        assertEquals(Arrays.asList("Send e-mail", "Open website", "Show QR code", "Copy to clipboard", "Delete"), rows(text));
        click(text, R.string.open_website);
        openWithoutChecking();
        assertEquals("https://example.com/menu?day=1", shadowOf(text).getNextStartedActivity().getDataString());
        Intent mail = click(text, R.string.send_email);
        assertEquals("mailto:chef@example.com", mail.getDataString());

        DetailActivity site = open("example.com/shop", "URI");
        handler(site, Intent.ACTION_VIEW, "http");
        click(site, R.string.open_website);
        openWithoutChecking();
        assertEquals("http://example.com/shop", shadowOf(site).getNextStartedActivity().getDataString());

        // MATMSG fields: TO becomes the mailto address, SUB the subject and BODY the text extra.
        DetailActivity email = open("MATMSG:TO:ann@example.com;SUB:Hello;BODY:See you;;", "EMAIL_ADDRESS");
        handler(email, Intent.ACTION_SENDTO, "mailto");
        mail = click(email, R.string.send_email);
        assertEquals("mailto:ann@example.com", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unsafeLinkWarnsAndSafeLinkOpensAndAlwaysStopsAsking() throws Exception {
        // Writes a one-line list file holding the test URL and points the system property at it.
        File list = folder.newFile("unsafe.txt");
        Files.write(list.toPath(), "https://unsafe.example/login 5\n".getBytes());
        System.setProperty("safebrowsing.list.file", list.getPath());

        DetailActivity unsafe = open("https://unsafe.example/login", "URI");
        handler(unsafe, Intent.ACTION_VIEW, "https");
        click(unsafe, R.string.open_website);
        // The neutral button runs the check; the URL is on the list, so a snackbar shows
        // threats_found and no activity starts.
        choose(AlertDialog.BUTTON_NEUTRAL);
        TextView snackbar = unsafe.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(unsafe.getString(R.string.threats_found), snackbar.getText().toString());
        assertNull(shadowOf(unsafe).getNextStartedActivity());

        DetailActivity safe = open("https://example.org", "URI");
        click(safe, R.string.open_website);
        // The positive button opens the link and stores pref_check_malware_key as true.
        choose(AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(safe).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org", opened.getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(safe)
                .getBoolean(safe.getString(R.string.pref_check_malware_key), false));

        // With the preference set, a second click opens the link without showing a new dialog, so
        // the latest dialog stays the same object.
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://example.org", click(safe, R.string.open_website).getDataString());
        assertSame(asked, ShadowDialog.getLatestDialog());
    }
}
