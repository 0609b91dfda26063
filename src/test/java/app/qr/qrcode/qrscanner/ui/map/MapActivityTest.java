/*
 * Checks the map screen against three stored codes: two with coordinates, and one at 0,0 that must
 * get no marker. Rows are inserted on a separate thread, which is joined before the activity
 * starts. The map is reached through Robolectric's shadow of the support map fragment. Because the
 * screen loads rows asynchronously, each check first waits with await. The newest located row must
 * be selected first, the left button must step to the older one, and clicking its info window must
 * open the detail screen with that row's id.
 */
package app.qr.qrcode.qrscanner.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.ShadowGoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Builds a TEXT QR row with text as both strings, the given picture and coordinates; time
     * orders the rows.
     */
    private static QRModel row(long time, String text, byte[] picture, double latitude, double longitude) {
        QRModel model = new QRModel(time, text, text, "TEXT", "QR_CODE", picture);
        model.setLatitude(latitude);
        model.setLongitude(longitude);
        return model;
    }

    /** Runs the main looper until the database's answers have arrived (bounded). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Allows at most 100 rounds of 50 ms, about five seconds. Unlike a failing wait it simply
        // returns, so each caller asserts the outcome itself.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void oneMarkerPerLocatedRowNewestSelectedLeftStepsBack() throws Exception {
        // An 8 by 8 PNG serves as every row's picture, so the info window has an image to show.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] picture = png.toByteArray();
        // The inserts run off the main thread and are joined before the activity starts, so all
        // three rows exist at its first query. The older row is the second one inserted.
        Thread insert = new Thread(() -> {
            DatabaseHolder.database().qrDao().saveQRModels(row(2000, "newer", picture, 48.125, 11.5));
            DatabaseHolder.database().qrDao().saveQRModels(row(1000, "older", picture, 52.5, 13.25));
            // This row is the newest by time, yet at 0,0 it is expected to get no marker.
            DatabaseHolder.database().qrDao().saveQRModels(row(3000, "no fix", picture, 0, 0));
        });
        insert.start();
        insert.join();

        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's shadow hands out the map, whose own shadow records markers, camera and
        // info window.
        GoogleMap map = ((ShadowGoogleMap.ShadowSupportMapFragment) Shadow.extract(
                activity.getSupportFragmentManager().findFragmentById(R.id.map))).getMap();
        ShadowGoogleMap shadowMap = Shadow.extract(map);
        List<Marker> markers = shadowMap.getMarkers();
        // Markers are expected in ascending time order, older then newer. The newest is selected:
        // its info window is shown and the camera is centred on it.
        await(() -> markers.size() == 2 && markers.get(1).isInfoWindowShown());
        assertEquals(2, markers.size());
        LatLng older = new LatLng(52.5, 13.25), newer = new LatLng(48.125, 11.5);
        assertEquals(older, markers.get(0).getPosition());
        assertEquals(newer, markers.get(1).getPosition());
        assertTrue(markers.get(1).isInfoWindowShown());
        assertEquals(newer, map.getCameraPosition().target);
        // The info window must show the row's decoded picture.
        assertNotNull(((ImageView) shadowMap.getInfoWindow().findViewById(R.id.image)).getDrawable());
        // The first selection loads its row twice (showSelected, then showLocations): let both land.
        View first = shadowMap.getInfoWindow();
        // Waits until the info window view has been replaced by the second load.
        await(() -> shadowMap.getInfoWindow() != first);

        // The left button steps back to the older row, moving both the info window and the camera.
        activity.findViewById(R.id.left_btn).performClick();
        await(() -> markers.get(0).isInfoWindowShown());
        assertTrue(markers.get(0).isInfoWindowShown());
        assertFalse(markers.get(1).isInfoWindowShown());
        assertEquals(older, map.getCameraPosition().target);

        shadowMap.clickInfoWindow(markers.get(0));
        // The last of the started back stack (main screen, map, detail) opens the older row (id 2).
        Application app = ApplicationProvider.getApplicationContext();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The older row was inserted second, so its id extra is 2.
        assertEquals(2, detail.getIntExtra("id", -1));
    }
}
