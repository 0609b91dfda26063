/*
 * Scans pictures chosen through the main screen's gallery item. A generated QR code of a link must
 * be stored and open the detail screen. A blank white picture must show the code-not-found
 * snackbar above the bottom navigation. Each picture is written to a cache file and returned as
 * the result of the get-content intent that the gallery item starts. Both outcomes arrive
 * asynchronously, so each is polled while idling the main looper.
 */
package app.qr.qrcode.qrscanner.ui.mvp.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryScanTest {

    /** Picks the picture through the bottom navigation's gallery item, as a user in the gallery app would. */
    private static void pick(MvpActDemo activity, Bitmap picture) throws Exception {
        // Because the name is built from nanoTime, the two picks write to different files and so
        // return different uris.
        File file = new File(activity.getCacheDir(), "picture" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_gallery);
        // The gallery item must start a get-content request. Its result carries the file's uri as
        // data, as a picker would return it.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aPictureOfACodeIsSavedAndOpensItsDetailAndOneWithoutACodeShowsAnError() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Storage permissions are granted as well, so the gallery item opens the picker instead of
        // first asking for storage.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MvpActDemo activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Encodes a 300 by 300 QR image of a link.
        pick(activity, new BarcodeEncoder().encodeBitmap("https://example.com/gallery", BarcodeFormat.QR_CODE, 300, 300));
        Intent detail = null;
        // Polls up to 500 times, 20 ms apart. If no activity starts, detail stays null and the
        // next line fails with a null pointer.
        for (int i = 0; i < 500 && detail == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            detail = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // Loads the stored row by the id extra, blocking on the io scheduler, to confirm that the
        // decoded link was saved.
        assertEquals("https://example.com/gallery", DatabaseHolder.database().qrDao().getQRModelById(detail.getIntExtra("id", 0))
                .subscribeOn(Schedulers.io()).blockingGet().getContent());

        // A plain white picture holds no code to decode.
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(activity, blank);
        TextView error = null;
        for (int i = 0; i < 500 && error == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            error = activity.<TextView>findViewById(com.google.android.material.R.id.snackbar_text);
        }
        assertEquals(activity.getString(R.string.code_not_found), error.getText().toString());
        // As in the history test, the snackbar must end at or above the top of the bottom
        // navigation.
        View snackbar = (View) error.getParent().getParent();
        int[] snackbarAt = new int[2], barAt = new int[2];
        snackbar.getLocationInWindow(snackbarAt);
        activity.findViewById(R.id.bottom_navigation).getLocationInWindow(barAt);
        assertTrue(snackbar.getHeight() > 0 && snackbarAt[1] + snackbar.getHeight() <= barAt[1]);
    }
}
