/*
 * Compares two launches of the main activity: without the camera permission it shows the
 * three-page permission pager and no scan screen, and with it the scan fragment and a five-item
 * bottom navigation replace the pager.
 */
package app.qr.qrcode.qrscanner.ui.mvp.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import app.qr.qrcode.qrscanner.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MvpActDemoTest {

    private MvpActDemo start() {
        // Idling after setup lets posted start-up work settle before views are checked.
        MvpActDemo activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstStartShowsThePermissionPagerAndWithCameraTheScanScreen() {
        MvpActDemo first = start();
        assertEquals(View.VISIBLE, first.findViewById(R.id.dialogContainer).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.bottom_navigation).getVisibility());
        ViewPager pager = first.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The allow button on the first page requests a permission with request code 1, and no
        // scan fragment is added while the permission is missing.
        pager.getChildAt(0).findViewById(R.id.allow).performClick();
        assertEquals(1, shadowOf(first).getLastRequestedPermission().requestCode);
        assertNull(first.getSupportFragmentManager().findFragmentByTag("ScanFragment2"));

        Application app = ApplicationProvider.getApplicationContext();
        // The grant applies to the second launch only, which must now skip the pager.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MvpActDemo granted = start();
        assertNotNull(granted.getSupportFragmentManager().findFragmentByTag("ScanFragment2"));
        BottomNavigationView navigation = granted.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(5, navigation.getMenu().size());
        assertEquals(View.GONE, granted.findViewById(R.id.dialogContainer).getVisibility());
    }
}
