/*
 * Feeds pictures to a shadowed barcode view on the main activity's scan tab and checks what each
 * accepted QR code leads to: a saved history row, a beep, a clipboard copy and the detail screen.
 * The activity and camera fields are set in the test and read by the helpers, so the helpers work
 * only after setup. scan() shows an encoded code, waits for DetailActivity and checks the stored
 * row, while hold() only shows a picture. The test also covers the torch and map buttons, a second
 * code ignored when it comes within five seconds of the first, a blank picture, and the history
 * list.
 */
package app.qr.qrcode.qrscanner.ui.scan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;
import app.qr.qrcode.qrscanner.ui.map.MapActivity;
import app.qr.qrcode.qrscanner.ui.mvp.demo.MvpActDemo;
import app.qr.qrcode.qrscanner.util.DateUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import host.ShadowDecoratedBarcodeView;

import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScanFragment2Test {

    private MvpActDemo activity;
    private ShadowDecoratedBarcodeView camera;

    @Test
    public void codesHeldUpToTheCameraAreSavedCopiedAndOpened() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Returning empty media info for every source lets the shadow players load, and the
        // listener collects each player so the beeps can be counted at the end.
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Save-to-gallery is switched on, and the storage permission is granted, before the
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_save_to_gallery_key), true).commit();
        activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Shadow.extract returns the registered shadow of the scanner view, which takes pictures
        // and reports preview and torch state.
        camera = Shadow.extract(activity.findViewById(R.id.codeScannerView));
        assertTrue(camera.isPreviewing());
        activity.findViewById(R.id.flashImage).performClick();
        assertTrue(camera.isTorchOn());
        activity.findViewById(R.id.mapImage).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        long first = scan("https://example.org", "URI");
        // This code comes within five seconds of the first accepted scan, so it must start no
        // activity.
        hold(code("held up again too soon"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Real time must pass, not just looper time, because the gap is checked on the saved
        // timestamps. Sleeping 5100 ms clears five seconds with a small margin.
        Thread.sleep(5100);
        long second = scan("hello qr", "TEXT");
        assertTrue(second - first > 5000);

        // A plain white picture holds no code, so nothing starts.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        hold(blank);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing the looper clock two seconds runs delayed work. After that there is one player
        // per accepted code, two in all, and each has reached END.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, players.size());
        for (ShadowMediaPlayer beep : players) assertEquals(ShadowMediaPlayer.State.END, beep.getState());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the text of the latest accepted code.
        assertEquals("hello qr", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_history);
        // The history list may not exist until the tab switch completes, so a null view counts as
        // zero rows. Polling stops at two rows or after 100 rounds.
        int listed = 0;
        for (int i = 0; i < 100 && listed < 2; i++) {
            waitABit();
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            listed = list == null ? 0 : list.getAdapter().getItemCount();
        }
        assertEquals(2, listed);
    }

    /**
     * Renders the text as a 300 by 300 QR code, one pixel per matrix cell, black where a cell is
     * set and white elsewhere.
     */
    private static Bitmap code(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++)
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return picture;
    }

    /** Holds up a QR code of the text; returns the saved row's scan timestamp. */
    private long scan(String text, String type) throws Exception {
        hold(code(text));
        Intent started = null;
        // Polls up to 100 rounds of waitABit, each about 20 ms plus looper work, until a started
        // activity is recorded.
        for (int i = 0; i < 100 && started == null; i++) {
            waitABit();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        // The id extra falls back to -1. The lookup subscribes on io and blocks for the row.
        QRModel row = DatabaseHolder.database().qrDao().getQRModelById(started.getIntExtra("id", -1))
                .subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(text, row.getContent());
        assertEquals(type, row.getResultType());
        assertEquals("QR_CODE", row.getFormat());
        // The row keeps image bytes and no file path.
        assertTrue(row.getPath() == null && row.getImage().length > 0);
        // The timestamp must fall inside the window that isPresent applies for the day choice.
        assertTrue(DateUtil.isPresent(row.getTimestamp(), activity.getString(R.string.day), activity));
        return row.getTimestamp();
    }

    /**
     * Shows the picture to the shadowed camera and then runs the work it causes.
     */
    private void hold(Bitmap picture) throws Exception {
        camera.showPicture(picture);
        waitABit();
    }

    /**
     * Idles both before and after a short sleep, so work posted from other threads during the
     * sleep also runs.
     */
    private void waitABit() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        Thread.sleep(20);
        shadowOf(getMainLooper()).idle();
    }
}
