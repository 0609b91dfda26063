/*
 * Defines the two sides of the main screen. View lists the UI, preference, media, file and
 * navigation operations the activity carries out, and Presenter lists the events the activity
 * forwards to it. The activity reads preferences and permission state itself and passes them to
 * presenter methods as plain arguments, so each value reflects the moment of that call.
 */
package app.qr.qrcode.qrscanner.ui.mvp.demo;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Pair;

import app.qr.qrcode.qrscanner.ui.mvp.BaseView;
import app.qr.qrcode.qrscanner.ui.mvp.FragmentType;

import com.google.zxing.Result;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;

import org.solovyev.android.checkout.Inventory;

public interface MainContract {

    interface View extends BaseView<Presenter> {
        void switchFragment(FragmentType type);

        void saveBoolPrefs(int prefKey, boolean b);

        void saveBoolPrefs(String key, boolean b);

        void initScanUI();

        void loadAd();

        boolean isShouldShowAd();

        void initDialogPagerUI();

        void setPageIndicatorItem(int i);

        void setDialogPagerItem(int i);

        void setCompatVectorFromResourcesEnabled();

        void copyToClipboard(Result rawResult);

        void vibrate();

        void sound();

        void saveDefaultBoolPrefs(int key, boolean b);

        boolean containsPrefs(String key);

        void startViewIntent(String text);

        void pickImage();

        boolean hasPermission(String permission);

        void initAdMob();

        boolean getDefaultBooleanPrefs(String prefKey, boolean defaultVal);

        void initBilling();

        boolean getBooleanPrefs(String prefKey, boolean defaultVal);

        String getString(int resId);

        Observable<Bitmap> loadImage(String originalPath);

        void showScanFragment();

        void handleAppInvites();

        void clearAd();

        void launchMarket();

        String getStringPrefs(String prefKey, String defaultValue);

        void showAd();

        void navigateToDetail(Long id);

        void showError(String s);

        /**
         * Writes the bytes to a file under dir and returns that file; write failures surface to
         * the caller as IOException.
         */
        File saveBytesToFile(File dir, String name, byte[] bytes) throws IOException;
    }

    interface Presenter {
        void onCreate(int sdk, boolean firstStart, boolean hasCameraPermission);

        /**
         * The view samples every flag afresh on each resume; in the activity, hasPremium only
         * reflects whether the premium key exists.
         */
        void onResume(boolean hasPremium, boolean firstStart, boolean selectOnlyOnce, boolean hasCameraPermission, boolean hasLocationPermission, boolean shouldShowAd);

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean firstStart);

        void setShouldAdShow(boolean b);

        void retrievedAppInvites(String link, String invitationPattern);

        void billingCallback(Inventory.Products products);

        void showAdIfNeeded(boolean shouldAdShow);

        void loadAd(boolean isInternetConnected);

        boolean isShouldShowAd();

        /**
         * Receives a decoded code paired with its image bytes, from either the camera or a picked
         * image, plus the save setting, write permission, last stored location and locale flag.
         */
        void handleResult(Pair<Result, byte[]> resultPair, boolean saveToGallery, boolean hasWriteStoragePermission, Location location, boolean isRussianLocale);

        void showError(String error);

        /**
         * The returned flag tells the bottom navigation whether the selection was handled.
         */
        boolean navItemSelected(int itemId);
    }
}
