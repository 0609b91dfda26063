/*
 * Exercises the generate tab of the main activity, where typed text becomes a QR preview and Save
 * stores the code and opens its detail screen. It checks the blank placeholder for empty input and
 * the 5000-character limit with its toast. It also checks that a text too dense to encode is
 * refused and that a refused text leaves the last good preview in place. Finally it reads the
 * saved row back from the database using the id carried by the detail intent.
 */
package app.qr.qrcode.qrscanner.ui.qrgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;
import app.qr.qrcode.qrscanner.ui.mvp.demo.MvpActDemo;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrGenFragmentTest {

    @Test
    public void typedTextMakesTheCodeAndSaveOpensItsDetail() throws Exception {
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        MvpActDemo activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_generate);
        // Idling lets the tab switch finish, so the generate views can be found by id.
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = activity.findViewById(R.id.textInputEditText);
        ImageView image = activity.findViewById(R.id.generatedQrCodeImage);
        assertEquals(activity.getString(R.string.generate_default_text), text.getText().toString());

        text.setText("");
        // Empty input shows the white_rectangle drawable rather than a generated bitmap.
        assertEquals(R.drawable.white_rectangle, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Exactly 5000 digits is still accepted, with a bitmap preview and no toast, so 5000 is an
        // inclusive limit.
        text.setText(new String(new char[5000]).replace('\0', '7'));
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertNull(ShadowToast.getLatestToast());
        text.setText("Hello QR");
        // The last good preview; every refused text below must leave this same drawable showing.
        BitmapDrawable preview = (BitmapDrawable) image.getDrawable();
        // At 5001 characters, one over the limit, the too-long toast appears and the preview does
        // not change.
        text.setText(new String(new char[5001]).replace('\0', '7'));
        assertEquals("Entered text is too long!", ShadowToast.getTextOfLatestToast());
        assertEquals(preview, image.getDrawable());
        // Under 5000 characters, but more letters than a QR code holds.
        text.setText(new String(new char[3000]).replace('\0', 'a'));
        // The dense text adds a second toast, whose message is not checked, and the preview stays
        // unchanged.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(preview, image.getDrawable());
        // With the text cleared, Save has no code to store.
        text.setText("");
        activity.findViewById(R.id.saveButton).performClick();
        // Waits a fixed second, 50 rounds of 20 ms, because the expected outcome is that no
        // activity starts, so there is nothing to poll for.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Restoring the default text gives Save a valid code to store.
        text.setText(activity.getString(R.string.generate_default_text));
        activity.findViewById(R.id.saveButton).performClick();
        Intent detail = null;
        // Polls for up to about ten seconds and stops as soon as an activity start is recorded.
        for (int i = 0; i < 500 && detail == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            detail = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The lookup below subscribes on the io scheduler and blocks until the row is loaded, so
        // the content can be compared directly.
        int id = detail.getIntExtra("id", 0);
        assertEquals(activity.getString(R.string.generate_default_text), DatabaseHolder.database().qrDao().getQRModelById(id)
                .subscribeOn(Schedulers.io()).blockingGet().getContent());
    }
}
