/*
 * Walks through the settings tab of the main activity, checking each checkbox click against the
 * default shared preferences. It checks that the malware toggle swaps its icon and that
 * save-to-gallery first asks for storage permission, staying off when that is denied. It then
 * checks that the premium banner opens the premium screen, adds the discount text once
 * "premium_with_discount" is set, and is hidden once the activity's private "has_premium" flag is
 * true. open() is called again after each flag change, so the settings screen reads the new
 * values.
 */
package app.qr.qrcode.qrscanner.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.ui.mvp.demo.MvpActDemo;
import app.qr.qrcode.qrscanner.ui.premium.PremiumActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragment2Test {

    /**
     * Selecting scan first makes the settings selection a change even when settings was already
     * selected. The fragment now in the container is returned.
     */
    private static SettingsFragment2 open(MvpActDemo activity) {
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.action_scan);
        navigation.setSelectedItemId(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void togglesAreStoredAndTheBannerFollowsPremiumAndDiscount() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MvpActDemo activity = Robolectric.buildActivity(MvpActDemo.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SettingsFragment2 settings = open(activity);

        CheckBoxPreference sound = settings.findPreference(activity.getString(R.string.pref_sound_enabled_key));
        sound.performClick();
        // The sound setting starts enabled, so one click stores false. Passing true as the default
        // makes a missing key fail the check.
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_sound_enabled_key), true));

        CheckBoxPreference malware = settings.findPreference(activity.getString(R.string.pref_check_malware_key));
        // At start the malware toggle is unchecked and shows the not_safe icon.
        assertEquals(R.drawable.not_safe, shadowOf(malware.getIcon()).getCreatedFromResId());
        malware.performClick();
        // After one click, true is stored and the icon becomes safe.
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_check_malware_key), false));
        assertEquals(R.drawable.safe, shadowOf(malware.getIcon()).getCreatedFromResId());

        CheckBoxPreference gallery = settings.findPreference(activity.getString(R.string.pref_save_to_gallery_key));
        gallery.performClick();
        // Checking gallery saving asks for storage permission. The request is read from the
        // activity shadow and answered by hand below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // With both permissions denied, the box stays unchecked and false is stored.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(gallery.isChecked());
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_save_to_gallery_key), true));
        // Granting the permissions afterwards and reopening the tab does not switch the setting on
        // by itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        settings = open(activity);
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_save_to_gallery_key), true));

        View banner = settings.requireView().findViewById(R.id.premium_container);
        assertEquals(activity.getString(R.string.premium_banner), ((TextView) banner.findViewById(R.id.premium_content)).getText().toString());
        banner.performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // commit() writes synchronously, so the reopened tab sees the discount flag.
        prefs.edit().putBoolean("premium_with_discount", true).commit();
        banner = open(activity).requireView().findViewById(R.id.premium_container);
        // The discount text follows the banner text after a single space.
        assertEquals(activity.getString(R.string.premium_banner) + " " + activity.getString(R.string.discount_description),
                ((TextView) banner.findViewById(R.id.premium_content)).getText().toString());

        // has_premium is kept in the activity's private preferences, not the default ones, and
        // once it is true the banner is hidden.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("has_premium", true).commit();
        assertEquals(View.GONE, open(activity).requireView().findViewById(R.id.premium_container).getVisibility());
    }
}
