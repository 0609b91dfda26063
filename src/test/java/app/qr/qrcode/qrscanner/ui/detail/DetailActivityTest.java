package app.qr.qrcode.qrscanner.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Saves the URL as a scanned row, opens its detail and taps the open-website row. */
    private DetailActivity openWebsite(String url) throws Exception {
        long id = Single.fromCallable(() -> DatabaseHolder.database().qrDao()
                .saveQRModels(new QRModel(1L, url, url, "URI", "QR_CODE", (String) null)))
                .subscribeOn(Schedulers.io()).blockingGet();
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", (int) id)).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rows.getChildAt(0).performClick();
        return activity;
    }

    private void choose(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unsafeLinkWarnsAndSafeLinkOpensAndAlwaysStopsAsking() throws Exception {
        File list = folder.newFile("unsafe.txt");
        Files.write(list.toPath(), "https://unsafe.example/login 5\n".getBytes());
        System.setProperty("safebrowsing.list.file", list.getPath());
        ShadowPackageManager packages = shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);

        DetailActivity unsafe = openWebsite("https://unsafe.example/login");
        choose(AlertDialog.BUTTON_NEUTRAL);
        TextView snackbar = unsafe.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(unsafe.getString(R.string.threats_found), snackbar.getText().toString());
        assertNull(shadowOf(unsafe).getNextStartedActivity());

        DetailActivity safe = openWebsite("https://example.org");
        choose(AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(safe).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org", opened.getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(safe)
                .getBoolean(safe.getString(R.string.pref_check_malware_key), false));

        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RecyclerView) safe.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertEquals("https://example.org", shadowOf(safe).getNextStartedActivity().getDataString());
    }
}
