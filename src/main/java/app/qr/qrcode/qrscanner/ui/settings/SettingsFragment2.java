/*
 * Settings screen built from an XML preference resource plus two added rows, a Facebook page link
 * and an app-invite share, and a premium banner in the fragment's view. A shared-preference
 * listener, registered in onResume and removed in onPause, reacts to two keys: switching
 * save-to-gallery on asks for storage permissions, and toggling malware checking swaps that row's
 * icon. A denied permission result, or a resume without the permissions, switches save-to-gallery
 * back off through setSaveToGallery, which updates both the checkbox and the stored value. The
 * banner is hidden when the has_premium flag is set and otherwise opens PremiumActivity.
 */
package app.qr.qrcode.qrscanner.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.ui.premium.PremiumActivity;
import app.qr.qrcode.qrscanner.util.Constants;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.mateware.snacky.Snacky;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment2 extends PreferenceFragmentCompat {

    //permissions for saving to gallery
    private final String[] storagePermissions =
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    //this preference listener responds to changes in the preferences,
    //requesting external storage permission or updating the malware check icon
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            (sharedPreferences, key) -> {
                onSharedPreferenceChanged(sharedPreferences, key);
            };

    //set the save to gallery checkbox and its stored value
    private void setSaveToGallery(boolean isSaveToGallery) {
        // findPreference returns null when the key is absent from the screen, so this relies on
        // the checkbox existing in pref_fragment.
        CheckBoxPreference checkBoxPreference = findPreference(getString(R.string.pref_save_to_gallery_key));
        checkBoxPreference.setChecked(isSaveToGallery);
        // Writing false fires the change listener while it is registered, but the permission
        // branch only runs when the value is true, so no request loop follows.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getString(R.string.pref_save_to_gallery_key), isSaveToGallery).apply();
    }

    //create the Facebook intent
    private static Intent createFacebookIntent(PackageManager pm) {
        // Defaults to the web page; switches to the app's own link scheme only when the Facebook
        // app is installed and enabled.
        Uri uri = Uri.parse("https://social.example/app-page");
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which leaves the web link in place.
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + "https://social.example/app-page");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }


    //When preferences change, respond accordingly
    private void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Permissions are requested only when the option turns on; turning it off needs nothing.
        if (key.equals(getString(R.string.pref_save_to_gallery_key)) && sharedPreferences.getBoolean(getString(R.string.pref_save_to_gallery_key), false)) {
            // Called on the fragment, so the answer comes back to this fragment's
            // onRequestPermissionsResult with EXTERNAL_STORAGE_PERMISSION.
            if (!hasStoragePermissions()) {
                requestPermissions(storagePermissions, Constants.EXTERNAL_STORAGE_PERMISSION);
            }
        } else if (key.equals(getString(R.string.pref_check_malware_key))) {

            boolean checkMalware = sharedPreferences.getBoolean(getString(R.string.pref_check_malware_key), false);
            // Same mapping as in onCreatePreferences: true shows safe, false shows not_safe.
            int drawableId = checkMalware ? R.drawable.safe : R.drawable.not_safe;

            getPreferenceManager().getPreferenceScreen().findPreference(getString(R.string.pref_check_malware_key)).setIcon(drawableId);
        }

    }

    //when clicking the Facebook preference, open the Facebook page
    private boolean onFacebookClicked(Preference preference) {

        Intent facebookIntent = createFacebookIntent(getActivity().getPackageManager());

        // A chooser is shown so the user picks which installed app opens the link.
        Intent openChooser = Intent.createChooser(facebookIntent, getString(R.string.choose_application));

        startActivity(openChooser);

        // Returning false reports the click as not handled by this listener.
        return false;
    }

    //when clicking 'share app' preference, share this app
    private boolean onShareClicked(Preference preference) {
        shareApp();
        return false;
    }

    //when clicking the Premium banner, move the user to the Premium screen
    private void onPremiumClicked(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            startActivity(new Intent(activity, PremiumActivity.class));
        }
    }

    //share this app through an app invitation with a message, a deep link and a custom image
    private void shareApp() {
        // Builds the invite intent from string resources: title, message, deep link and custom
        // image.
        Intent intent = new AppInviteInvitation
                .IntentBuilder(getString(R.string.share_with_friends))
                .setMessage(getString(R.string.app_links_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(getString(R.string.icon_link)))
                .build();
        try {
            // Starting can throw, for example when no activity handles the invite intent; the
            // catch turns that into an error snackbar.
            startActivityForResult(intent, Constants.REQUEST_INVITE);
        } catch (Exception e) {
            try {
                Snackbar snackbar = Snacky.builder().setActivty(requireActivity()).setText(e.getMessage()).setDuration(Snackbar.LENGTH_SHORT).setMaxLines(2).error();
                // The snackbar is raised by the height of the bottom navigation so it is not drawn
                // behind it; the cast expects CoordinatorLayout layout params.
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
                params.setMargins(0, 0, 0, requireActivity().findViewById(R.id.bottom_navigation).getHeight());
                snackbar.getView().setLayoutParams(params);
                snackbar.show();
                FirebaseCrashlytics.getInstance().log(e.toString());
            } catch (Exception ignored) {

            }

        }
    }

    //check if storage permissions were granted, return true if granted, and false if not
    private boolean hasStoragePermissions() {
        FragmentActivity activity = getActivity();
        // Both read and write are required; with no attached activity the result is false.
        return (activity != null) && EasyPermissions.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    //build the preferences UI from the preference file
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first, since the added rows and findPreference work on the screen this
        // inflates.
        addPreferencesFromResource(R.xml.pref_fragment);
        Preference facebook = new Preference(getActivity());
        facebook.setIcon(R.drawable.facebook_box);
        facebook.setTitle(getString(R.string.visit_facebook_page));

        //respond to Facebook preference click
        facebook.setOnPreferenceClickListener(this::onFacebookClicked);

        getPreferenceScreen().addItemFromInflater(facebook);

        Preference shareApp = new Preference(getActivity());
        shareApp.setIcon(R.drawable.share_icon);
        shareApp.setTitle(getString(R.string.share_with_friends));

        shareApp.setOnPreferenceClickListener(this::onShareClicked);

        // Appended after the rows from pref_fragment.
        getPreferenceScreen().addPreference(shareApp);

        CheckBoxPreference checkBoxPreference = findPreference(getString(R.string.pref_check_malware_key));

        // Sets the initial icon from the stored value, not_safe when unset; later changes reach
        // onSharedPreferenceChanged while the fragment is resumed.
        boolean checkMalware = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_check_malware_key), false);
        int drawableId = checkMalware ? R.drawable.safe : R.drawable.not_safe;

        checkBoxPreference.setIcon(drawableId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        // premium_container is looked up in the view the superclass creates.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            ConstraintLayout premiumContainer = v.findViewById(R.id.premium_container);

            //check for premium status in preferences, and hide or show the premium container accordingly
            boolean hasPremium = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("has_premium", false);

            // has_premium is read from the host activity's private preferences with a default of
            // false, so the banner shows until that flag is true there.
            if (hasPremium) {
                premiumContainer.setVisibility(View.GONE);
            } else {
                //respond to the Premium container's click
                premiumContainer.setOnClickListener(this::onPremiumClicked);

                //check if the user has the discount available, and change the premium text accordingly
                boolean discount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("premium_with_discount", false);
                // With the discount on, a space and the discount description are appended to the
                // banner text, so "X" becomes "X " followed by the description.
                if (discount) {
                    ((AppCompatTextView) premiumContainer.findViewById(R.id.premium_content)).append(String.format("%s%s", " ", getString(R.string.discount_description)));
                }
            }
        }
        return v;
    }

    //unregister the preference listener
    @Override
    public void onPause() {
        super.onPause();
        // Removed while paused so preference writes made elsewhere are not handled by a fragment
        // that is off screen.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    //parse the results from the required permissions, and respond accordingly
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.EXTERNAL_STORAGE_PERMISSION) {
            // Only the first result is checked; an empty array, as when the request is
            // interrupted, changes nothing.
            if (grantResults.length > 0 &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Turns the option off in both the checkbox and storage, then explains why in a
                // snackbar raised above the bottom navigation.
                setSaveToGallery(false);
                Snackbar snackbar = Snacky.builder().setActivty(getActivity()).setText(R.string.save_to_gallery_permissions).info();
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
                params.setMargins(0, 0, 0, getActivity().findViewById(R.id.bottom_navigation).getHeight());
                snackbar.getView().setLayoutParams(params);
                snackbar.show();
            }
        }

    }

    //register the preference listener, and turn the save to gallery preference off without the storage permissions
    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so changes are handled only while the fragment
        // is resumed.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Checked on every resume because permissions can be revoked while the app is away; the
        // option is then cleared rather than left on without access.
        if (!hasStoragePermissions()) setSaveToGallery(false);
    }
}
