/*
 * Shows every saved QR scan that has a location as a marker on a Google map and lets the user step
 * through them in time order with left and right buttons. onCreate requests the map, onMapReady
 * loads the records, and onLocationsLoaded either builds the markers through showLocations or,
 * when there are none, asks for location permission or reports an empty history. markers and
 * sortedModels are parallel lists indexed by currentIndex, which showSelected uses to update the
 * date text, info window, camera and buttons. Tapping an info window opens the detail screen over
 * a rebuilt back stack.
 */
package app.qr.qrcode.qrscanner.ui.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.base.CoordinatesActivity;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;
import app.qr.qrcode.qrscanner.ui.mvp.demo.MvpActDemo;
import app.qr.qrcode.qrscanner.util.Constants;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import de.mateware.snacky.Snacky;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MapActivity extends CoordinatesActivity implements OnMapReadyCallback {

    /**
     * Zoom level used for every camera move to a selected marker.
     */
    public static final float ZOOM = 17;

    /**
     * Set once onCreate has requested the map; onResume requests it only while this is false and
     * the map is still null.
     */
    private boolean created;

    private GoogleMap googleMap;
    private ConstraintLayout selectorContainer;
    private AppCompatImageButton leftButton, rightButton;
    private AppCompatTextView contentText;
    private List<QRModel> loadedModels;
    /**
     * Filled together with markers in showLocations, so the marker at index i belongs to the
     * record at index i; currentIndex points into both.
     */
    private List<QRModel> sortedModels;
    private List<Marker> markers;
    private Marker selectedMarker;
    private int currentIndex;
    private Snackbar snackbar;
    private AlertDialog permissionDialog;

    /**
     * Stops at the first record; showSelected also hides the left button there.
     */
    private void showPrevious(View view) {
        if (currentIndex != 0) {
            currentIndex--;
            showSelected();
        }
    }

    /**
     * Stops at the last record; showSelected also hides the right button there.
     */
    private void showNext(View view) {
        if (currentIndex < sortedModels.size() - 1) {
            currentIndex++;
            showSelected();
        }
    }

    /**
     * A map tap closes the permission snackbar and reopens the info window of the selected marker,
     * if there is one.
     */
    private void onMapClick(LatLng latLng) {
        dismissSnackbar(snackbar);
        if (selectedMarker != null) {
            selectedMarker.showInfoWindow();
        }
    }

    /**
     * Finds the record whose id matches the marker's tag, which showLocations set to the record
     * id, and makes it current. Returning true consumes the click, so the map's default handling
     * does not run and showSelected moves the camera instead.
     */
    private boolean onMarkerClick(Marker marker) {
        for (int i = 0; i < sortedModels.size(); i++) {
            if (sortedModels.get(i).getId() == (int) marker.getTag()) {
                selectedMarker = marker;
                currentIndex = i;
                showSelected();
                loadMarkerInfo(marker, (int) marker.getTag());
                break;
            }
        }
        return true;
    }

    /**
     * Builds a back stack of the main screen, then this map with the record id so it reselects the
     * same marker, then the detail screen, so going back from details returns to this marker.
     */
    private void onInfoWindowClick(Marker marker) {
        for (QRModel model : sortedModels) {
            if (model.getId() == (int) marker.getTag()) {
                Intent detailIntent = new Intent(this, DetailActivity.class);
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                detailIntent.putExtra("id", model.getId());

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MvpActDemo.class);
                stackBuilder.addNextIntent(new Intent(this, MvpActDemo.class));
                Intent mapIntent = new Intent(this, MapActivity.class);
                mapIntent.putExtra("id", model.getId());
                stackBuilder.addNextIntent(mapIntent);
                stackBuilder.addNextIntent(detailIntent);

                stackBuilder.startActivities();
                break;
            }
        }
    }

    private void onAllowClick(View view) {
        requestLocationPermissions(false);
    }

    /**
     * Keeps only records with a location and hands the list to onLocationsLoaded on the main
     * thread, or hides the selector through onLoadError.
     */
    private void loadLocations() {
        DatabaseHolder.database().qrDao().qrmodels()
                .map(qrmodels -> {
                    List<QRModel> locations = new ArrayList<>();

                    for (QRModel model : qrmodels)
                        if (model.hasLocation())
                            locations.add(model);

                    return locations;
                })
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onLocationsLoaded,
                        this::onLoadError
                );
    }

    /**
     * Fetches the full record by id on an io thread and passes the record or the error to
     * loadInfoWindow on the main thread.
     */
    private void loadMarkerInfo(Marker marker, int id) {
        DatabaseHolder.database().qrDao()
                .getQRModelById(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (model, throwable) -> loadInfoWindow(marker, model, throwable)
                );
    }

    /**
     * Prefers the image bytes stored in the record; otherwise decodes the file at the record's
     * path, but only if storage read permission is granted. The map holds a single adapter, so
     * each load replaces it and the photo applies to whichever window is shown next. With an error
     * or no bitmap nothing changes.
     */
    private void loadInfoWindow(Marker marker, QRModel model, Throwable error) throws Exception {
        if (error == null) {
            Bitmap image = null;

            if (model.getImage() != null && model.getImage().length > 0) {
                image = BitmapFactory.decodeByteArray(model.getImage(), 0, model.getImage().length);
            } else if (!TextUtils.isEmpty(model.getPath()) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                image = BitmapFactory.decodeFile(model.getPath(), options);
            }

            if (image != null) {
                googleMap.setInfoWindowAdapter(new PhotoInfoWindowAdapter(getLayoutInflater(), image));
                marker.showInfoWindow();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
    }

    /**
     * Hides the step controls when the records cannot be loaded.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        selectorContainer.setVisibility(View.GONE);
    }

    /**
     * With records present the markers are drawn. With none, a missing fine location permission
     * comes first and shows the lasting snackbar; otherwise a three second warning says the
     * history is empty.
     */
    private void onLocationsLoaded(List<QRModel> models) throws Exception {
        loadedModels = models;
        if (!models.isEmpty()) {
            showLocations(models);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionSnackbar();
        } else if (loadedModels != null && loadedModels.isEmpty()) {
            Snacky.builder()
                    .setActivty(this)
                    .setText(R.string.location_history_is_empty)
                    .setDuration(3000)
                    .warning()
                    .show();
        }
    }

    private void dismissSnackbar(Snackbar snackbar) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Requests the map asynchronously; onMapReady receives it.
     */
    private void initMap() {
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial for request code LOCATIONS_PERMISSION opens the settings dialog, and only
        // the first result is checked.
        if (requestCode == Constants.LOCATIONS_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            showPermissionDialog();
        }
    }

    /**
     * Kept in the snackbar field so map taps and onPause can dismiss it; the allow action calls
     * requestLocationPermissions again.
     */
    private void showPermissionSnackbar() {
        snackbar = Snacky.builder()
                .setActivty(this)
                .setText(R.string.enable_to_see_locations)
                .setDuration(Snackbar.LENGTH_INDEFINITE)
                .setActionText(R.string.allow)
                .setActionClickListener(this::onAllowClick)
                .warning();
        snackbar.show();
    }

    /**
     * Built once and reused; it cannot be cancelled, so the user must pick settings or cancel, and
     * cancel brings the snackbar back.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.permission_denied_message)
                    .setPositiveButton(R.string.settings, this::openAppSettings)
                    .setNegativeButton(R.string.cancel, this::onPermissionCancel)
                    .setCancelable(false)
                    .create();
        }
        permissionDialog.show();
    }

    /**
     * Opens this app's system details page, where permissions can be granted by hand.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings
                .ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void onPermissionCancel(DialogInterface dialog, int which) {
        showPermissionSnackbar();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_maps);

        selectorContainer = findViewById(R.id.selector_container);
        contentText = findViewById(R.id.content);
        leftButton = findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this::showPrevious);
        rightButton = findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this::showNext);

        initMap();
        created = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (googleMap == null && !created) {
            initMap();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Results arrive through observeOn on the main thread, so they are handled after this
        // method returns, when googleMap is already set.
        loadLocations();
        this.googleMap = googleMap;
        googleMap.setOnMapClickListener(this::onMapClick);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnInfoWindowClickListener(this::onInfoWindowClick);
    }

    /**
     * Requires both lists to be filled and currentIndex within them. Shows the current record's
     * date on two lines, loads its info window, pans the camera, and hides the button that would
     * step past an end. With one record the first branch applies, so only the left button is
     * hidden.
     */
    private void showSelected() {
        contentText.setText(sortedModels.get(currentIndex).getFormattedDateTime("\n"));
        selectedMarker = markers.get(currentIndex);
        loadMarkerInfo(selectedMarker, sortedModels.get(currentIndex).getId());
        moveCamera(selectedMarker.getPosition());

        if (currentIndex == 0) {
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        } else if (currentIndex == sortedModels.size() - 1) {
            rightButton.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    private void showLocations(List<QRModel> models) {
        currentIndex = -1;
        selectorContainer.setVisibility(View.VISIBLE);

        //Sort models by date
        Collections.sort(models, (o1, o2) -> Long.compare(o1.getTimestamp(), o2.getTimestamp()));
        //Add the sorted models to sortedModels list
        sortedModels = new LinkedList<>();

        LatLng selected = null;
        Marker markerToShow = null;

        // Removes markers from an earlier load so a reload does not draw them twice.
        if (markers != null && !markers.isEmpty()) {
            for (Marker marker : markers) {
                marker.remove();
            }
        }

        markers = new LinkedList<>();

        Intent intent = getIntent();

        for (int i = 0; i < models.size(); i++) {
            QRModel model = models.get(i);
            LatLng position = model.getLocation();
            BitmapDescriptor icon = createMarkerIcon();
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(icon));
            markers.add(marker);
            marker.setTag(model.getId());
            sortedModels.add(model);

            // A record whose id matches the intent extra is selected and the extra is removed, so
            // a later reload falls back to the newest. Without a match the last, newest record is
            // chosen. Example: three records with the extra matching the second give currentIndex
            // 1; with no match currentIndex stays -1 until i is 2, which sets it to 2.
            if (intent.hasExtra("id") && model.getId() == intent.getIntExtra("id", -1)) {
                selected = position;
                markerToShow = marker;
                intent.removeExtra("id");
                currentIndex = sortedModels.size() - 1;
            } else if (i == models.size() - 1 && currentIndex == -1) {
                selected = position;
                markerToShow = marker;
                currentIndex = sortedModels.size() - 1;
            }
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(selected, ZOOM);

        showSelected();
        loadMarkerInfo(markerToShow, models.get(currentIndex).getId());
        googleMap.animateCamera(cameraUpdate);
    }

    private void moveCamera(LatLng selected) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selected, ZOOM));
    }

    /**
     * Draws the qrcode_icon drawable into a square bitmap of 32 dp using the system display
     * density; at density 2.0 that is 64 by 64 pixels.
     */
    @NonNull
    private BitmapDescriptor createMarkerIcon() {
        Drawable markerDrawable = ContextCompat.getDrawable(this, R.drawable.qrcode_icon);

        int h = (int) (32 * Resources.getSystem().getDisplayMetrics().density);
        int w = (int) (32 * Resources.getSystem().getDisplayMetrics().density);

        markerDrawable.setBounds(0, 0, w, h);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        markerDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


}
