/*
 * Scans through MvpActDemo with fine location granted and checks that each saved row takes the
 * most recent simulated GPS fix, and that a scan before the first fix has no location.
 */
package app.qr.qrcode.qrscanner.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Pair;

import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.mvp.demo.MvpActDemo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Feeds one GPS fix through Robolectric's LocationManager shadow, then idles the main looper
     * so listeners receive it before the next scan.
     */
    private void fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans text at the given time, as the camera and gallery paths do, and waits for its row. */
    private List<QRModel> scan(MvpActDemo activity, String text, long time, int rows) throws InterruptedException {
        // The ZXing Result has no raw bytes or points, and the pair's image bytes are empty.
        activity.handleScanFragmentResult(new Pair<>(new Result(text, null, null, BarcodeFormat.QR_CODE, time), new byte[0]));
        // Polls up to 100 times, about 5 seconds in all, idling the main looper and reading the
        // newest-first table until it holds the expected number of rows.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<QRModel> models = DatabaseHolder.database().qrDao().qrmodels().blockingFirst();
            if (models.size() == rows)
                return models;
            Thread.sleep(50);
        }
        throw new AssertionError("no row for " + text);
    }

    @Test
    public void scansCarryTheLastFixOfTheDevice() throws Exception {
        // Granted before setup, so the activity already holds the permission when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MvpActDemo activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        long now = System.currentTimeMillis();

        scan(activity, "no fix", now, 1);
        fix(52.5, 13.25, now);
        // Each scan comes one second after its fix, and the second fix comes a minute after the
        // first.
        scan(activity, "first", now + 1000, 2);
        fix(48.125, 11.5, now + 60000);
        List<QRModel> rows = scan(activity, "second", now + 61000, 3);

        // Newest first.
        assertEquals("second", rows.get(0).getContent());
        // A delta of 0 works because these values are exact binary fractions and come back
        // unchanged.
        assertEquals(48.125, rows.get(0).getLatitude(), 0);
        assertEquals(11.5, rows.get(0).getLongitude(), 0);
        assertEquals(52.5, rows.get(1).getLatitude(), 0);
        assertEquals(13.25, rows.get(1).getLongitude(), 0);
        // The oldest row, scanned before any fix, has no location.
        assertFalse(rows.get(2).hasLocation());
    }
}
