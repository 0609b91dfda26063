/*
 * Hosts the main screen as the view side of MainContract: it forwards lifecycle, navigation,
 * permission, billing and dynamic-link events to a BasePresenter and carries out the presenter's
 * UI, preference, media and file requests. Scan results arrive either through the ScanInterface
 * callback handleScanFragmentResult or from a gallery image, which Glide loads and ZXing decodes
 * on an IO thread before it enters that same method. Settings live in two stores: activity-private
 * preferences hold flags such as first_start, and default shared preferences hold the sound,
 * vibrate and gallery settings. initScanUI and initDialogPagerUI set the fields that
 * showScanFragment and the pager setters use.
 */
package app.qr.qrcode.qrscanner.ui.mvp.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.app.App;
import app.qr.qrcode.qrscanner.ui.base.CoordinatesActivity;
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity;
import app.qr.qrcode.qrscanner.ui.history.HistoryFragment;
import app.qr.qrcode.qrscanner.ui.main.DialogAdapter;
import app.qr.qrcode.qrscanner.ui.map.MapActivity;
import app.qr.qrcode.qrscanner.ui.mvp.FragmentType;
import app.qr.qrcode.qrscanner.ui.qrgen.QrGenFragment;
import app.qr.qrcode.qrscanner.ui.scan.ScanFragment2;
import app.qr.qrcode.qrscanner.ui.settings.SettingsFragment2;
import app.qr.qrcode.qrscanner.util.Constants;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.rd.PageIndicatorView;

import de.mateware.snacky.Snacky;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

import pub.devrel.easypermissions.EasyPermissions;

public class MvpActDemo extends CoordinatesActivity implements MainContract.View, ImagePickerCallback, ScanFragment2.ScanInterface, EasyPermissions.PermissionCallbacks {

    /**
     * requestStoragePermission asks for both storage permissions together under one request code.
     */
    private final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private PageIndicatorView pageIndicator;
    private ActivityCheckout checkout;
    private BottomNavigationView bottomNavigation;
    /**
     * Holds the last fragment placed by switchFragment; onBackPressed checks its type to decide
     * where back leads.
     */
    private Fragment currentFragment;
    /**
     * Built by pickImage, or lazily in onActivityResult when a picker result arrives and no picker
     * exists in this instance.
     */
    private ImagePicker imagePicker;
    private ViewPager viewPager;
    private BasePresenter<MainContract.View> presenter;

    /**
     * Request code ZBAR_CAMERA_PERMISSION marks the camera request. The result reaches
     * EasyPermissions and the presenter in onRequestPermissionsResult.
     */
    private void requestCameraPermission(View view) {
        ActivityCompat.requestPermissions(MvpActDemo.this,
                new String[]{Manifest.permission.CAMERA},
                Constants.ZBAR_CAMERA_PERMISSION);
    }

    private void requestLocationPermission(View view) {
        requestLocationPermissions(true);
    }

    /**
     * Request code EXTERNAL_STORAGE_PERMISSION marks the storage request for both read and write.
     */
    private void requestStoragePermission(View view) {
        ActivityCompat.requestPermissions(MvpActDemo.this,
                storagePermissions,
                Constants.EXTERNAL_STORAGE_PERMISSION);
    }

    /**
     * The presenter's return value decides whether the tapped item is shown as selected.
     */
    private boolean handleNavItem(MenuItem item) {
        return presenter.navItemSelected(item.getItemId());
    }

    /**
     * Blocks until Glide delivers the bitmap, loaded at an override size of 400 by 400 pixels, so
     * it must run off the main thread; loadImage wraps it in a deferred Observable for that.
     */
    private Bitmap loadBitmap(String originalPath) throws Exception {
        return Glide.with(this)
                .asBitmap()
                .load(originalPath)
                .apply(new RequestOptions().override(400))
                .submit().get();
    }

    /**
     * This is the error branch of the gallery decode chain. A ZXing NotFoundException means the
     * image held no readable code and shows the localized not-found text; any other failure shows
     * the throwable's own message.
     */
    private void handleLoadError(Throwable error) throws Exception {
        if (error instanceof NotFoundException) {
            showError(getString(R.string.code_not_found));
        } else {
            showError(error.getMessage());
        }
    }

    @NonNull
    private Pair<Result, byte[]> decodeQrFromBitmap(Bitmap myBitmap) throws NotFoundException {
        // One ARGB int per pixel, read row by row with a stride equal to the width; a 400 by 300
        // bitmap fills 120,000 entries.
        int[] intArray = new int[myBitmap.getWidth() * myBitmap.getHeight()];
        myBitmap.getPixels(intArray, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        RGBLuminanceSource source = new RGBLuminanceSource(myBitmap.getWidth(), myBitmap.getHeight(),intArray);
        // HybridBinarizer turns luminance into black and white bits. MultiFormatReader then tries
        // its supported formats and throws NotFoundException when none decodes, which skips the
        // PNG step.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        MultiFormatReader reader = new MultiFormatReader();
        Result result = reader.decode(bitmap);

        // The image is paired with the result as PNG bytes, the same Pair shape that
        // handleScanFragmentResult receives from the scan fragment.
        byte[] bytes = bitmapToPngBytes(myBitmap);
        return new Pair<>(result, bytes);
    }

    private byte[] bitmapToPngBytes(Bitmap myBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private void handleDynamicLink(PendingDynamicLinkData data) {
        // Null data means the launch intent carried no dynamic link, so nothing is forwarded.
        if (data == null) return;
        String deepLink = data.getLink().toString();
        presenter.retrievedAppInvites(deepLink, getString(R.string.invitation_deep_link));
    }

    private void onBillingLoaded(Inventory.Products products) {
        presenter.billingCallback(products);
    }

    /**
     * Reads only the activity-private store. Keys written with saveDefaultBoolPrefs live in the
     * default shared preferences and are not seen here.
     */
    @Override
    public boolean containsPrefs(String key) {
        return getPreferences(MODE_PRIVATE).contains(key);
    }

    @Override
    public void copyToClipboard(Result rawResult) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Only the decoded text is copied, under a fixed label; if the clipboard service is
        // unavailable, nothing is copied.
        ClipData clip = ClipData.newPlainText("Clipboard", rawResult.getText());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public boolean getBooleanPrefs(String prefKey, boolean defaultVal) {
        return getPreferences(MODE_PRIVATE).getBoolean(prefKey, defaultVal);
    }

    /**
     * Reads the default shared preferences, the store from which handleScanFragmentResult also
     * reads the sound, vibrate and save-to-gallery keys.
     */
    @Override
    public boolean getDefaultBooleanPrefs(String prefKey, boolean defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(prefKey, defaultVal);
    }

    @Override
    public String getStringPrefs(String prefKey, String defaultValue) {
        return getPreferences(MODE_PRIVATE).getString(prefKey, defaultValue);
    }

    @Override
    public void handleAppInvites() {
        // Only a successful lookup reaches handleDynamicLink; a failed lookup has no listener and
        // is dropped.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this::handleDynamicLink);
    }

    @Override
    public void handleScanFragmentResult(@NotNull Pair<Result, byte[]> resultPair) {
        // Sound and vibration default to on when the keys were never set.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_sound_enabled_key), true)) {
            sound();
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_vibrate_key), true)) {
            vibrate();
        }
        // The coordinates and time come from the activity-private store. With no saved keys, the
        // presenter receives latitude 0, longitude 0 and time 0; the float values are widened to
        // double by the setters.
        float defaultLat = 0F;
        float defaultLon = 0F;
        long defaultTime = 0L;
        float lat = getPreferences(MODE_PRIVATE).getFloat("latitude", defaultLat);
        float lon = getPreferences(MODE_PRIVATE).getFloat("longitude", defaultLon);
        long time = getPreferences(MODE_PRIVATE).getLong("time", defaultTime);
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Compares the ISO 3166 alpha-3 country of the configured locale with RUS. A locale
        // without a country yields an empty code, and so false.
        boolean isRussianLocale = getResources().getConfiguration().locale.getISO3Country().equals("RUS");
        // Saving to the gallery defaults to off, and write permission is sampled at this moment.
        presenter.handleResult(resultPair,
                getDefaultBooleanPrefs(getString(R.string.pref_save_to_gallery_key), false),
                hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                location,
                isRussianLocale);
    }

    @Override
    public boolean hasPermission(String permission) {
        return EasyPermissions.hasPermissions(this, permission);
    }

    @Override
    public void initBilling() {
        // checkout stays null until this runs, which is why onActivityResult and onDestroy check
        // it first.
        checkout = Checkout.forActivity(this, App.get(this).getBilling());
        checkout.start();
        // Loads all purchases; the products reach the presenter through onBillingLoaded.
        checkout.loadInventory(Inventory.Request.create().loadAllPurchases(), this::onBillingLoaded);
    }

    @Override
    public void initDialogPagerUI() {
        viewPager = findViewById(R.id.viewPager);
        // Three pages are built from the same layout with different text and allow handlers, in
        // the order camera, location, storage. Pager positions 0, 1 and 2 therefore map to those
        // requests in setDialogPagerItem.
        View cameraDialog = getLayoutInflater().inflate(R.layout.permission_dialog_layout, null);
        AppCompatTextView textView = cameraDialog.findViewById(R.id.text);
        textView.setText(R.string.camera_permission_explanation);
        cameraDialog.findViewById(R.id.allow).setOnClickListener(this::requestCameraPermission);
        View locationDialog = getLayoutInflater().inflate(R.layout.permission_dialog_layout, null);
        AppCompatTextView locationText = locationDialog.findViewById(R.id.text);
        locationText.setText(R.string.location_permission_explanation);
        locationDialog.findViewById(R.id.allow).setOnClickListener(this::requestLocationPermission);
        View storageDialog = getLayoutInflater().inflate(R.layout.permission_dialog_layout, null);
        AppCompatTextView storageText = storageDialog.findViewById(R.id.text);
        storageText.setText(R.string.storage_permission_explanation);
        storageDialog.findViewById(R.id.allow).setOnClickListener(this::requestStoragePermission);
        viewPager.setAdapter(new DialogAdapter(Arrays.asList(cameraDialog, locationDialog, storageDialog)));
        pageIndicator = findViewById(R.id.pageIndicatorView);
        pageIndicator.setViewPager(viewPager);
        // Resets select_only_once in the activity store; onResume reads it back and passes it to
        // the presenter.
        getPreferences(MODE_PRIVATE).edit().putBoolean("select_only_once", false).apply();
    }

    @Override
    public void initScanUI() {
        // Swaps the permission pager for the fragment container and bottom navigation, then wires
        // navigation to the presenter; showScanFragment relies on the bottomNavigation set here.
        findViewById(R.id.dialogContainer).setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_navigation).setVisibility(View.VISIBLE);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this::handleNavItem);
    }

    @Override
    public void launchMarket() {
        // Tries the market scheme first. If no activity handles it, the ActivityNotFoundException
        // branch opens the web store page for the same package.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the launched store screen out of the history stack once the user leaves
        // it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(MessageFormat.format("http://play.google.com/store/apps/details?id={0}", getPackageName()))));
        }
    }

    @Override
    public Observable<Bitmap> loadImage(String originalPath) {
        // fromCallable defers the blocking load until subscription, so it runs on the scheduler
        // that subscribeOn picks, and a thrown exception becomes an onError signal.
        return Observable.fromCallable(() -> loadBitmap(originalPath));
    }

    @Override
    public void navigateToDetail(Long id) {
        Intent intent = new Intent(this, DetailActivity.class);
        // The Long id is narrowed to int and stored under the id extra.
        intent.putExtra("id", id.intValue());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to the billing checkout first, once initBilling has created one.
        if (checkout != null) {
            checkout.onActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // request code used by the image picker for device images
            if (requestCode == 3111) {
                // imagePicker is null when no pickImage call set it in this activity instance. A
                // fresh picker is then built to take the result and call back onImagesChosen or
                // onError.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press marks an ad as due before deciding where back leads.
        presenter.setShouldAdShow(true);
        // On the scan screen, back leaves as usual. Elsewhere, once first_start is false, back
        // asks the presenter about an ad and reselects the scan item; while first_start is true or
        // absent, back leaves.
        if (currentFragment instanceof ScanFragment2) {
            super.onBackPressed();
        } else {
            boolean isFirstStart = getPreferences(MODE_PRIVATE).getBoolean("first_start", true);
            if (!isFirstStart) {
                presenter.showAdIfNeeded(isShouldShowAd());
                showScanFragment();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.app_title));
        // The view is attached before presenter.onCreate, so calls the presenter makes back to the
        // view can reach it; first_start defaults to true when the key is absent.
        presenter = new Presenter();
        presenter.attachView(this);
        presenter.onCreate(Build.VERSION.SDK_INT,
                getPreferences(MODE_PRIVATE).getBoolean("first_start", true),
                hasPermission(Manifest.permission.CAMERA));
    }

    @Override
    protected void onDestroy() {
        // Stops the billing checkout, if initBilling created one, before the activity is
        // destroyed.
        if (checkout != null) checkout.stop();
        super.onDestroy();
    }

    /**
     * Picker failures go to the presenter rather than straight to showError.
     */
    @Override
    public void onError(String errorMessage) {
        presenter.showError(errorMessage);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // An empty selection shows the list-empty message; otherwise only the first chosen image
        // is decoded.
        if (images.isEmpty()) {
            showError(getString(R.string.list_is_empty));
        } else {
            // Load and decode both run on the IO scheduler, and the result or error is delivered
            // on the main thread. There, handleScanFragmentResult plays feedback and calls the
            // presenter, or handleLoadError shows a snackbar.
            loadImage(images.get(0).getOriginalPath())
                    .map(this::decodeQrFromBitmap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::handleScanFragmentResult,
                            this::handleLoadError);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NotNull List<String> perms) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NotNull List<String> perms) {
        // 1004 is the request code that pickImage uses for its storage request, so granting it
        // resumes picking.
        if (requestCode == 1004) {
            pickImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // EasyPermissions dispatches to onPermissionsGranted or onPermissionsDenied before the
        // presenter sees the same result with the current first_start flag.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults, getBooleanPrefs("first_start", true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // has_premium counts by the presence of the key, not by its stored value.
        presenter.onResume(containsPrefs("has_premium"),
                getBooleanPrefs("first_start", true),
                getBooleanPrefs("select_only_once", false),
                hasPermission(Manifest.permission.CAMERA),
                hasPermission(Manifest.permission.ACCESS_FINE_LOCATION),
                isShouldShowAd());
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void pickImage() {
        // Without read storage permission, EasyPermissions asks with a rationale under code 1004,
        // and onPermissionsGranted calls back here once it is granted.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, "To scan image, please, provide storage permission", 1004, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // A new picker is made on each call, without metadata or thumbnails; its result
            // returns through onActivityResult, which submits it to this picker.
            imagePicker = new ImagePicker(this);
            imagePicker.shouldGenerateMetadata(false);
            imagePicker.shouldGenerateThumbnails(false);
            imagePicker.setRequestId(1234);
            imagePicker.setImagePickerCallback(this);
            imagePicker.pickImage();
        }
    }

    /**
     * Resolves the string resource to a key and writes to the activity-private store, not the
     * default one.
     */
    @Override
    public void saveBoolPrefs(int prefKey, boolean b) {
        saveBoolPrefs(getString(prefKey), b);
    }

    @Override
    public File saveBytesToFile(File dir, String name, byte[] bytes) throws IOException {
        // The name gets a QRcode_ prefix, and an existing file with that name is overwritten.
        // try-with-resources closes the stream even when the write fails, and the IOException
        // still reaches the caller.
        File file = new File(dir, "QRcode_" + name);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            outputStream.flush();
        }
        // Tells the media scanner about the file path once its bytes are written.
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }

    /**
     * Writes to the default shared preferences, where getDefaultBooleanPrefs reads; apply saves
     * asynchronously.
     */
    @Override
    public void saveDefaultBoolPrefs(int key, boolean b) {
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(getString(key), b).apply();
    }

    @Override
    public void setCompatVectorFromResourcesEnabled() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void setDialogPagerItem(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void setPageIndicatorItem(int i) {
        pageIndicator.setSelected(i);
    }

    @Override
    public void showError(String errorMessage) {
        Snackbar bar = Snacky.builder()
                .setActivty(this)
                .setText(errorMessage)
                .setDuration(Snackbar.LENGTH_SHORT)
                .setMaxLines(2)
                .error();
        // Raises the snackbar by the measured height of the bottom navigation so it sits above
        // that bar; the cast expects a CoordinatorLayout parent.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bar.getView().getLayoutParams();
        params.setMargins(0, 0, 0, findViewById(R.id.bottom_navigation).getHeight());
        bar.getView().setLayoutParams(params);
        bar.show();
    }

    @Override
    public void showScanFragment() {
        // Selecting the scan item fires the navigation listener, so the presenter handles the
        // switch as it would a tap; initScanUI must have run first.
        bottomNavigation.setSelectedItemId(R.id.action_scan);
    }

    @Override
    public void sound() {
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = new MediaPlayer();
            }
            // The asset is read through a file descriptor with its offset and length, because it
            // is a region of a larger package file. The descriptor is closed once the player holds
            // the data source.
            AssetFileDescriptor descriptor = getAssets().openFd("beep.mp3");
            mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            mPlayer.prepare();
            mPlayer.setVolume(1f, 1f);
            mPlayer.setLooping(false);
            // The player is released once the beep has played, or when it fails.
            mPlayer.setOnCompletionListener(MediaPlayer::release);
            mPlayer.start();
        } catch (Exception e) {
            mPlayer.release();
            e.printStackTrace();
        }
    }

    @Override
    public void startMapActivity() {
        startActivity(new Intent(this, MapActivity.class));
        // Marks an ad as due after the map screen opens.
        presenter.setShouldAdShow(true);
    }

    @Override
    public void startViewIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(text));
        // Nothing happens when no installed app can handle the URI.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void switchFragment(FragmentType type) {
        // Any type other than SCAN, GENERATE or HISTORY shows settings, and each call makes a new
        // fragment instance.
        if (type == FragmentType.SCAN) {
            currentFragment = new ScanFragment2();
        } else if (type == FragmentType.GENERATE) {
            currentFragment = new QrGenFragment();
        } else if (type == FragmentType.HISTORY) {
            currentFragment = new HistoryFragment();
        } else {
            currentFragment = new SettingsFragment2();
        }
        // replace removes whatever fragment the container held; the tag is the new fragment's
        // simple class name.
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, currentFragment, currentFragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Gives one 150 ms pulse. API 26 and later use VibrationEffect with default amplitude,
            // older versions use the millisecond overload, and devices without a vibrator are
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(150);
            }
        }
    }

    @Override
    public void saveBoolPrefs(String key, boolean b) {
        getPreferences(MODE_PRIVATE)
                .edit()
                .putBoolean(key, b).apply();
    }

    @Override
    public void clearAd() {

    }

    @Override
    public void initAdMob() {

    }

    @Override
    public boolean isShouldShowAd() {
        return false;
    }

    @Override
    public void loadAd() {

    }

    @Override
    public void showAd() {

    }
}
