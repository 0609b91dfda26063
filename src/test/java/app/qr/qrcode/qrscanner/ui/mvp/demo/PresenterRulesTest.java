/*
 * Tests rules in the main activity's handling of scans, first-start permission answers, navigation
 * and location. Scans are fed straight to handleScanFragmentResult, and the stored row is fetched
 * by the id in the detail intent, which shows what text is saved. Russian payment strings are
 * expected to become labelled lines. Permission answers go directly to onRequestPermissionsResult
 * to step the first-start pager. Location is supplied through the activity's preferences with a
 * timestamp, to test a five-minute freshness window.
 */
package app.qr.qrcode.qrscanner.ui.mvp.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.history.HistoryFragment;
import app.qr.qrcode.qrscanner.ui.qrgen.QrGenFragment;
import app.qr.qrcode.qrscanner.ui.scan.ScanFragment2;
import app.qr.qrcode.qrscanner.ui.settings.SettingsFragment2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.reactivex.schedulers.Schedulers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PresenterRulesTest {

    private static MvpActDemo start(String... permissions) {
        Application app = ApplicationProvider.getApplicationContext();
        // Permissions are granted before the activity is built, so checks made during setup
        // already see them.
        shadowOf(app).grantPermissions(permissions);
        MvpActDemo activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the activity a decoded code as the scanner does, and returns the row the detail screen opens. */
    private static QRModel scan(MvpActDemo activity, String text) throws InterruptedException {
        // The result carries only the text and format, with no raw bytes or points, plus an empty
        // picture.
        activity.handleScanFragmentResult(new Pair<>(new Result(text, null, null, BarcodeFormat.QR_CODE), new byte[0]));
        Intent detail = null;
        // Polls up to 500 times, 20 ms apart. If no detail screen starts, the id lookup below
        // fails with a null pointer.
        for (int i = 0; i < 500 && detail == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            detail = shadowOf(activity).getNextStartedActivity();
        }
        return DatabaseHolder.database().qrDao().getQRModelById(detail.getIntExtra("id", 0))
                .subscribeOn(Schedulers.io()).blockingGet();
    }

    /** The scanner hands over a payment code's windows-1251 bytes as one char each. */
    private static String cp1251(String text) {
        // Encodes as windows-1251 and decodes as ISO-8859-1, which maps each byte to one char of
        // the same value. ASCII stays as it is, and each Cyrillic letter becomes a single char
        // above 127.
        return new String(text.getBytes(Charset.forName("windows-1251")), StandardCharsets.ISO_8859_1);
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void paymentCodesAreSavedAsLabelledText() throws Exception {
        MvpActDemo activity = start(Manifest.permission.CAMERA);
        // For PD4Nalog only the fields after the third are kept, one per line, with the empty
        // field and the final end skipped. The displayed result must match the content.
        QRModel tax = scan(activity, cp1251("PD4Nalog|CP1251|1|Иванов И.И.||ИНН 7701|end"));
        assertEquals("Иванов И.И.\nИНН 7701\n", tax.getContent());
        assertEquals(tax.getContent(), tax.getDisplayedResult());

        // Known ST00011 keys become labelled lines in input order, and flat is given its own
        // label. Sum is in kopecks, so 123456 becomes 1 234.56.
        assertEquals("Наименование получателя платежа: ООО Ромашка\n"
                        + "Номер счета получателя платежа: 40702810\n"
                        + "БИК: 044525225\n"
                        + "Сумма платежа: 1 234.56\n"
                        + "Наименование платежа (назначение): Оплата\n"
                        + "Номер квартиры: 12\n",
                scan(activity, cp1251("ST00011|Name=ООО Ромашка|PersonalAcc=40702810|BIC=044525225|Sum=123456|Purpose=Оплата|flat=12")).getContent());

        // A field without an equals sign stops parsing, so Sum and PayeeINN after Broken are
        // dropped.
        assertEquals("Наименование получателя платежа: A\nБИК: 1\n",
                scan(activity, "ST00011|Name=A|BIC=1|Broken|Sum=100|PayeeINN=2").getContent());
        // A Sum that is not a number is kept as written. Unknown keys x and y add only their
        // values, each on its own line.
        assertEquals("Наименование получателя платежа: A\nСумма платежа: 12ab\nБИК: 1\n2\n3\n",
                scan(activity, "ST00011|Name=A|Sum=12ab|BIC=1|x=2|y=3").getContent());
        // With no fields after the third, the PD4Nalog text is stored unchanged.
        assertEquals("PD4Nalog|CP1251|1", scan(activity, "PD4Nalog|CP1251|1").getContent());
    }

    @Test
    public void firstStartPagerStepsThroughItsPagesThenShowsTheScanScreen() {
        ActivityController<MvpActDemo> controller = Robolectric.buildActivity(MvpActDemo.class).setup();
        MvpActDemo activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denied camera answer (request code 1) moves the pager to page 1, and a denied location
        // answer (code 34) moves it to page 2.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(1, pager.getCurrentItem());
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, denied);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialogContainer).getVisibility());

        // An interrupted request answers with no results.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        // After the empty answer, a pause and resume are needed before the pager is expected to
        // close and the navigation to appear.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.dialogContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        // first_start is stored as false in the activity's preferences, so the pager is marked as
        // done.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("first_start", true));
    }

    @Test
    public void navigationSwitchesScreensAndGalleryAsksForStorage() {
        MvpActDemo activity = start(Manifest.permission.CAMERA);
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // Items and expected fragment classes pair by index. The scan item comes last, so the
        // earlier switches are checked first.
        int[] items = {R.id.action_generate, R.id.action_history, R.id.action_settings, R.id.action_scan};
        Class<?>[] screens = {QrGenFragment.class, HistoryFragment.class, SettingsFragment2.class, ScanFragment2.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screens[i], shown.getClass());
            assertEquals(items[i], navigation.getSelectedItemId());
        }
        navigation.setSelectedItemId(R.id.action_history);
        shadowOf(Looper.getMainLooper()).idle();
        // Back from history returns to the scan screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScanFragment2);

        navigation.setSelectedItemId(R.id.action_gallery);
        // Without storage permission the gallery selection is refused, scan stays selected, and
        // storage is requested with code 1004.
        assertEquals(R.id.action_scan, navigation.getSelectedItemId());
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aLocationFixIsAttachedOnlyWithinFiveMinutes() throws Exception {
        MvpActDemo activity = start(Manifest.permission.CAMERA);
        long now = System.currentTimeMillis();
        // The stored fix is four minutes old, inside the window, so the next scan is expected to
        // carry its coordinates.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putFloat("latitude", 52.5f).putFloat("longitude", 13.25f)
                .putLong("time", now - TimeUnit.MINUTES.toMillis(4)).commit();
        QRModel fresh = scan(activity, "fresh");
        assertEquals(52.5, fresh.getLatitude(), 0);
        assertEquals(13.25, fresh.getLongitude(), 0);

        // Aged to six minutes, the fix is past the window and the scan gets no location.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("time", now - TimeUnit.MINUTES.toMillis(6)).commit();
        assertFalse(scan(activity, "stale").hasLocation());
    }
}
