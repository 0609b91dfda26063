/*
 * An abstract activity base that keeps low-power location updates running while the activity is in
 * the foreground and saves the newest latitude, longitude and fix time in the activity's private
 * preferences. onCreate builds the clients, the callback, the request and the settings request.
 * onResume, when fine-location permission is held, checks the device location settings and on
 * success starts updates, which onPause removes. A settings problem either launches the system
 * resolution dialog, rate-limited through the "snackbar_shown" timestamp that the permission
 * rationale snackbar also uses, or shows a warning. Subclasses call requestLocationPermissions,
 * and a granted result leads back into checkLocationSettings.
 */
package app.qr.qrcode.qrscanner.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.util.Constants;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.snackbar.Snackbar;

import de.mateware.snacky.Snacky;

public abstract class CoordinatesActivity extends AppCompatActivity {

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;

    /**
     * Set once the settings resolution dialog has been launched, so later onResume checks on this
     * instance do not launch it again; onDestroy clears it.
     */
    private boolean resolutionStarted = false;

    /**
     * Reads locationRequest, so it must run after createLocationRequest, which is the order
     * onCreate uses.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(locationRequest);

        locationSettingsRequest = builder.build();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every delivered result overwrites the three stored values, so preferences hold only the
     * newest fix.
     */
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // The last location can be null when the result holds no fixes, and then nothing
                // is stored.
                Location location = locationResult.getLastLocation();

                if (location != null) {
                    // Coordinates are cast to float, which keeps about seven significant digits;
                    // the fix time stays a full long in milliseconds.
                    getPreferences(MODE_PRIVATE)
                            .edit().putFloat("latitude", (float) location.getLatitude()).apply();
                    getPreferences(MODE_PRIVATE).edit().putLong("time", location.getTime()).apply();
                    getPreferences(MODE_PRIVATE)
                            .edit().putFloat("longitude", (float) location.getLongitude()).apply();
                }
            }
        };
    }

    /**
     * Updates are asked for every 30 s but may arrive as often as every 15 s when other requests
     * produce fixes; low-power priority favors battery over accuracy.
     */
    private void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(15000);

        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    /**
     * LOCATIONS_PERMISSION is the request code matched in onRequestPermissionsResult. The View
     * parameter only lets this method serve as a snackbar action listener.
     */
    private void requestPermission(View v) {
        ActivityCompat.requestPermissions(CoordinatesActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                Constants.LOCATIONS_PERMISSION);
    }

    /**
     * The settings response is unused and is only there to fit the success listener signature;
     * Looper.myLooper() is the main looper here because the task listener runs on the main thread.
     */
    private void startLocationUpdates(LocationSettingsResponse locationSettingsResponse) {
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * The failure is cast to ApiException to read its status code, and any other code does
     * nothing.
     */
    private void handleSettingsException(Exception e) {
        int statusCode = ((ApiException) e).getStatusCode();
        switch (statusCode) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // A stored 0 means never shown, so the time check passes; otherwise at least
                    // SNACKBAR_SHOW_TIME ms must pass since the last dialog or rationale snackbar.
                    if (!resolutionStarted && getPreferences(MODE_PRIVATE).getLong("snackbar_shown", 0)
                            + Constants.SNACKBAR_SHOW_TIME < System.currentTimeMillis()) {
                        ResolvableApiException rae = (ResolvableApiException) e;
                        // Request code 1 is the one onActivityResult matches to detect a declined
                        // settings change.
                        rae.startResolutionForResult(CoordinatesActivity.this, 1);
                        // Saving the time after launching lets this dialog also hold back the
                        // rationale snackbar for the same window.
                        getPreferences(MODE_PRIVATE)
                                .edit()
                                .putLong("snackbar_shown", System.currentTimeMillis())
                                .apply();
                        resolutionStarted = true;
                    }
                } catch (IntentSender.SendIntentException sie) {
                }
                break;

            // These settings cannot be fixed through a dialog, so only a 4-second warning is
            // shown.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                showSnackbar(4000, R.string.locations_inadequate);
        }
    }

    /**
     * Shows nothing while a visible view with id dialogContainer exists. The snackbar is lifted by
     * the bottom navigation's height and shown only when that height is positive, so a missing or
     * not yet measured bar (height 0) means no snackbar.
     */
    private void showSnackbar(int duration, @StringRes int message) {
        View child = findViewById(R.id.dialogContainer);
        if (child == null || child.getVisibility() != View.VISIBLE) {
            Snackbar snackbar = Snacky.builder()
                    .setActivty(CoordinatesActivity.this)
                    .setText(message)
                    .setDuration(duration)
                    .warning();

            ViewGroup.LayoutParams params = snackbar.getView().getLayoutParams();

            int navigationHeight = 0;
            View bottomNavigation;
            if ((bottomNavigation = findViewById(R.id.bottom_navigation)) != null) {
                navigationHeight = bottomNavigation.getHeight();
                // The margin is applied to whichever of the two LayoutParams types the snackbar
                // view carries.
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).setMargins(0, 0, 0, navigationHeight);
                }
                if (params instanceof CoordinatorLayout.LayoutParams) {
                    ((CoordinatorLayout.LayoutParams) params).setMargins(0, 0, 0, navigationHeight);
                }
            }

            snackbar.getView().setLayoutParams(params);

            if (navigationHeight > 0) snackbar.show();
        }
    }

    /**
     * Both callers establish the permission first: onResume through hasLocationPermission and
     * onRequestPermissionsResult through a granted result.
     */
    @SuppressLint("MissingPermission")
    private void checkLocationSettings() {
        settingsClient
                .checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, this::startLocationUpdates)
                .addOnFailureListener(this, this::handleSettingsException);
    }


    /**
     * Called from onPause, so fixes are collected only while the activity is resumed.
     */
    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // RESULT_CANCELED here means the user declined the location settings change.
            if (resultCode == RESULT_CANCELED) {
                showSnackbar(Snackbar.LENGTH_SHORT, R.string.wont_see_locations);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        resolutionStarted = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.LOCATIONS_PERMISSION) {
            // The results array can be empty when the request is interrupted; only index 0 is
            // checked because a single permission is requested.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationSettings();
                } else {
                    // The denial explanation stays up for 6000 ms when "first_start" is true and
                    // 2500 ms otherwise.
                    showSnackbar(getPreferences(MODE_PRIVATE).getBoolean("first_start", false) ?
                                    6000 : 2500,
                            R.string.permission_denied_explanation);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without permission nothing starts here; asking is left to subclasses through
        // requestLocationPermissions.
        if (hasLocationPermission()) {
            checkLocationSettings();
        }
    }

    /**
     * The rationale snackbar is used only when the system says a rationale should be shown, allow
     * is true and "first_start" is true, and then only once SNACKBAR_SHOW_TIME has passed; inside
     * that window the call does nothing. In every other case the permission is requested at once.
     */
    public void requestLocationPermissions(boolean allow) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION) &&
                allow &&
                getPreferences(MODE_PRIVATE).getBoolean("first_start", false)) {
            if (getPreferences(MODE_PRIVATE).getLong("snackbar_shown", 0)
                    + Constants.SNACKBAR_SHOW_TIME < System.currentTimeMillis()) {
                Snackbar snackbar = Snacky.builder()
                        .setActivty(CoordinatesActivity.this)
                        .setText(R.string.permission_rationale)
                        .setDuration(Snackbar.LENGTH_INDEFINITE)
                        .setActionText(R.string.allow)
                        .setActionClickListener(this::requestPermission)
                        .warning();

                // The cast and the height lookup require CoordinatorLayout params and a
                // bottom_navigation view in the layout.
                ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams)
                        snackbar.getView().getLayoutParams();

                params.setMargins(0, 0, 0,
                        findViewById(R.id.bottom_navigation).getHeight());

                snackbar.getView().setLayoutParams(params);

                snackbar.show();

                getPreferences(MODE_PRIVATE)
                        .edit()
                        .putLong("snackbar_shown", System.currentTimeMillis())
                        .apply();
            }
        } else {
            ActivityCompat.requestPermissions(CoordinatesActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.LOCATIONS_PERMISSION);
        }
    }
}
