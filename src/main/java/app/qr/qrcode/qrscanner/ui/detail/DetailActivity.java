/*
 * Shows one stored scan and offers actions on it. onCreate reads an id from the intent, loads the
 * QRModel on an io thread and hands it to onModelLoaded, which sets the favorite icon and calls
 * populateView. populateView fills the views, parses the content into parsedResult and builds the
 * details list of action rows; a tap on a row reaches onActionClick, which matches the row's label
 * against string resources and opens an intent, a dialog, a database write or a Safe Browsing
 * check. qrModel, parsedResult and details stay null until that load finishes, and qrBitmap is
 * generated lazily the first time a code image is needed. Safe Browsing is started in onResume and
 * shut down in onPause.
 */
package app.qr.qrcode.qrscanner.ui.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.DetailModel;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.databinding.DetailItemBinding;
import app.qr.qrcode.qrscanner.ui.map.MapActivity;
import app.qr.qrcode.qrscanner.util.Constants;
import app.qr.qrcode.qrscanner.util.UIUtil;

import com.github.nitrico.lastadapter.Holder;
import com.github.nitrico.lastadapter.LastAdapter;
import com.github.nitrico.lastadapter.Type;
import com.google.android.gms.safetynet.SafeBrowsingThreat;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.BitMatrix;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import de.mateware.snacky.Snacky;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Holds the loaded scan, its parsed form and the lazily built code bitmap as fields that the
 * action handlers share.
 */
public class DetailActivity extends AppCompatActivity {

    /**
     * Row type for the action list, built once in the constructor so every row is bound to
     * detail_item and routes taps to onActionClick.
     */
    private final Type<DetailItemBinding> itemType;
    /**
     * Null until onModelLoaded stores the database result; every action handler reads it through
     * getQrModel.
     */
    private QRModel qrModel;
    private AppCompatImageView imageView;
    private RecyclerView recyclerView;
    private ExpandableTextView expandableText;
    /**
     * Set as a side effect of formatDisplayText during populateView; addToContacts, sendEmail,
     * connectToWifi and the SMS branch cast it to the type their row was added for.
     */
    private ParsedResult parsedResult;
    private NestedScrollView scrollView;
    /**
     * Rows in screen order, so an adapter position indexes straight into this list.
     */
    private List<DetailModel> details;
    /**
     * Cached barcode image, filled by generateQrBitmap on first use and null when encoding fails.
     */
    private Bitmap qrBitmap;
    private AppCompatTextView dateView;
    /**
     * Most recent dialog opened by showDialog, kept so checkUrlSafety can dismiss it before the
     * check starts.
     */
    private Dialog dialog;
    /**
     * Index 0 (write) decides whether to ask before save or share; index 1 (read) gates loading a
     * scan image from a file path.
     */
    private static final String[] storagePermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    public DetailActivity() {
        itemType = new Type<DetailItemBinding>(R.layout.detail_item)
                .onClick(holder -> onActionClick(holder));
    }

    /**
     * Looks up the tapped row by adapter position and compares its label with each action string
     * in turn, so the row text is the only dispatch key. It returns null because the adapter's
     * Kotlin callback expects a Unit value.
     */
    private Unit onActionClick(Holder holder) {
        List<DetailModel> details = getDetails();
        if (!details.isEmpty()) {
            String action = details.get(holder.getAdapterPosition()).getAction();
            // This check sits outside the else-if chain, so after asking for permission the label
            // is compared against the remaining branches, and none of them match it.
            if (action.equals(getString(R.string.save_to_gallery))) {
                requestSavePermission(this);
            }
            // Parses the content afresh on every tap; the show-address and dial branches use this
            // local result rather than the parsedResult field.
            ParsedResult result = ResultParser.parseResult(new Result(getQrModel().getContent(), null, null, null));
            if (action.equals(getString(R.string.show_address_on_map))) {
                if (result instanceof AddressBookParsedResult) {
                    // Addresses are joined with a space after each, e.g. "1 Main St" and
                    // "Springfield" become "1 Main St Springfield ".
                    StringBuilder addressBuilder = new StringBuilder();
                    for (String address :
                            ((AddressBookParsedResult) result).getAddresses()) {
                        addressBuilder.append(address).append(" ");
                    }
                    String joinedAddresses = addressBuilder.toString();
                    if (!TextUtils.isEmpty(joinedAddresses)) {
                        // A geo URI at 0,0 with a q parameter asks the map app to search for the
                        // text instead of showing coordinates.
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(joinedAddresses));
                        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                } else {
                    // For the GEO row the scanned content, which is itself a geo URI, is opened
                    // directly through a chooser.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(qrModel.getContent())), getString(R.string.choose)));
                }
            } else if (action.equals(getString(R.string.show_qr_code))) {
                // Builds the code bitmap on first use; if encoding fails, the dialog is shown with
                // a null image.
                if (getQrBitmap() == null) {
                    generateQrBitmap();
                }
                showDialog(createDialogView(getQrBitmap(), UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(), false)),
                        UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(), false));
            } else if (action.equals(getString(R.string.add_to_contact))) {
                addToContacts();
            } else if (action.equals(getString(R.string.dial))) {
                // TEL results use their own number; otherwise the row came from an address book
                // result and the first phone number is dialed, since populateView adds the row
                // there only when at least one number exists.
                String phoneNumber = result instanceof TelParsedResult
                        ? ((TelParsedResult) result).getNumber()
                        : ((AddressBookParsedResult) result).getPhoneNumbers()[0];
                launchIntent(Uri.parse("tel:" + phoneNumber), Intent.ACTION_DIAL);
            } else if (action.equals(getString(R.string.send_email))) {
                sendEmail();
            } else if (action.equals(getString(R.string.copy_content_to_clipboard))) {
                copyToClipboard(getQrModel());
            } else if (action.equals(getString(R.string.open_website))) {
                String url;
                // Uses the whole content when it is a URL by itself, otherwise the first
                // scheme-prefixed URL found inside it; populateView adds this row only when one of
                // the two holds.
                if (getQrModel() != null
                        && getQrModel().getContent() != null
                        && Patterns.WEB_URL.matcher(getQrModel().getContent()).matches()) {
                    url = getQrModel().getContent();
                } else {
                    url = extractUrls(getQrModel().getContent()).get(0);
                }
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url = "http://" + url;
                }
                if (!url.isEmpty()) {
                    // With the stored preference on, the URL is checked without asking; otherwise
                    // the three-way dialog below decides.
                    if (PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(getString(R.string.pref_check_malware_key), false)) {
                        checkUrlSafety(url);
                    } else {

                        String openWithoutChecking = getString(R.string.open_without_checking);
                        String onlyNow = getString(R.string.only_now);
                        String always = getString(R.string.always);

                        // Effectively final copy, because url is reassigned above and the lambda
                        // needs a final variable.
                        String finalUrl = url;
                        DialogInterface.OnClickListener onClickListener = (dialog, which) ->
                                onUrlDialogClick(finalUrl, dialog, which);
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setTitle(R.string.check_url)
                                .setPositiveButton(always, onClickListener)
                                .setNegativeButton(openWithoutChecking, onClickListener)
                                .setNeutralButton(onlyNow, onClickListener)
                                .show();
                    }
                }

            } else if (action.equals(getString(R.string.search))) {
                // Searches for the displayed text, URI-encoded so spaces and symbols survive in
                // the query.
                launchIntent(Uri.parse("http://www.google.com/#q=" + Uri.encode(getQrModel().getDisplayedResult())), Intent.ACTION_VIEW);
            } else if (action.equals(getString(R.string.send_sms))) {
                // Reached only from the SMS row, which populateView adds only for SMS results, so
                // parsedResult holds an SMSParsedResult here.
                launchIntent(Uri.parse(((SMSParsedResult) parsedResult).getSMSURI()), Intent.ACTION_VIEW);
            } else if (action.equals(getString(R.string.connect_to_wifi))) {
                connectToWifi();
            } else if (action.equals(getString(R.string.delete))) {
                // Deletes on an io thread and closes the screen on the main thread once the delete
                // completes.
                Completable.fromAction(this::deleteRecord)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::finish);
            } else if(action.equals(getString(R.string.search_on_stores))){
                // Inflated against the content root so the layout gets layout params, but not
                // attached to it; showDialog attaches it to the dialog.
                View view = getLayoutInflater().inflate(R.layout.search_on_store_layout, getWindow().getDecorView().findViewById(android.R.id.content), false);
                RecyclerView storeRecyclerView = view.findViewById(R.id.search_on_store_recycler_view);
                storeRecyclerView.setLayoutParams(UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(),true));
                // Disabling vertical scroll makes the list lay out every store row inside the
                // dialog.
                storeRecyclerView.setLayoutManager(new LinearLayoutManager(this) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });

                // The store list order is the row order; SearchAdapter gets the displayed result
                // as the search text.
                final List<String> shopsStrings = Arrays.asList(
                        getString(R.string.ebay),
                        getString(R.string.amazon),
                        getString(R.string.aliexpress),
                        getString(R.string.walmart));
                storeRecyclerView.setAdapter(new SearchAdapter(shopsStrings, this, getQrModel().getDisplayedResult()));

                showDialog(view, UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(), true));
            } else if (action.equals(getString(R.string.show_geolocation))) {
                // The map screen receives only the record id.
                showOnMap(getQrModel());
            }

        }
        return null;
    }

    // "Always" checks and remembers the choice, "Only now" checks once, the negative button opens unchecked.
    private void onUrlDialogClick(String url, DialogInterface dialog, int which) {
        // The dialog parameter here is the AlertDialog that was clicked, which shadows the dialog
        // field.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Besides checking now, the preference is saved so later taps check without
                // asking; the row icon only changes after populateView runs again.
                checkUrlSafety(url);
                PreferenceManager.getDefaultSharedPreferences(DetailActivity.this)
                        .edit()
                        .putBoolean(getString(R.string.pref_check_malware_key),
                                true)
                        .apply();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                launchIntent(
                        Uri.parse(url), Intent.ACTION_VIEW);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                checkUrlSafety(url);
                break;
        }
        // Closes the alert whichever button was pressed.
        dialog.cancel();
    }

    /**
     * Runs on an io thread through Completable.fromAction; it must not be called on the main
     * thread.
     */
    private void deleteRecord() throws Exception {
        DatabaseHolder.database().qrDao().delete(getQrModel());
    }

    /**
     * Returns the number of rows updated, which toggleFavorite uses to decide whether to change
     * the icon.
     */
    private Integer updateFavorite() throws Exception {
        return DatabaseHolder.database().qrDao().updateModel(getQrModel());
    }

    /**
     * Opens the URL after the user chooses proceed on the threats-found snackbar.
     */
    private void openUnsafeUrl(String url, View view) {
        launchIntent(Uri.parse(url), Intent.ACTION_VIEW);
    }

    /**
     * Receives the outcome of the id lookup, where one of response and throwable is set; on error
     * a snackbar shows the message and the screen stays unfilled.
     */
    private void onModelLoaded(QRModel response, Throwable throwable) throws Exception {
        if (throwable != null) {
            Snacky.builder()
                    .setActivty(this)
                    .setText(throwable.getLocalizedMessage())
                    .error()
                    .show();
        } else {
            // qrModel is stored first because setupFavoriteIcon and populateView both read it
            // through getQrModel.
            qrModel = response;
            setupFavoriteIcon();
            populateView(qrModel);
        }
    }

    private void initSafeBrowsing() throws Exception {
        // Blocks until the Safe Browsing client is ready, so it is only called from the io thread
        // in onResume.
        Tasks.await(SafetyNet.getClient(this).initSafeBrowsing());
    }

    /**
     * Writes the bitmap as a JPEG (quality 85) into a QRcode folder on external storage and
     * returns the file path as text. It returns "null" when storage is not mounted, the folder
     * cannot be made, or opening the stream fails.
     */
    private String saveBitmapToFile(Bitmap bitmap, String fileName) {
        File file = null;
        FileOutputStream fos = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/QRcode");
                // Reuses the folder if it exists; mkdirs runs only when it does not.
                boolean success = dir.exists() || dir.mkdirs();
                if (success) {
                    File outFile = new File(dir, "QRcode_" + fileName);
                    fos = new FileOutputStream(outFile);
                    // file is set before writing, so a later write failure still returns this
                    // path.
                    file = outFile;
                    // Compressed into memory first and then written to the file in one call.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);

                    fos.write(bos.toByteArray());
                    fos.flush();

                    // Scanning the file makes it appear in gallery apps.
                    MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()},
                            null, null);
                }
            } catch (Exception e) {
                // Logging failures are swallowed so a save error never crashes the screen.
                try {
                    FirebaseCrashlytics
                            .getInstance()
                            .log(e.toString());
                } catch (Exception ignored) {
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    try {
                        FirebaseCrashlytics
                                .getInstance()
                                .log(e.toString());
                    } catch (Exception ignored) {
                    }
                }
            }

        }
        // String.valueOf gives the text "null" when no file was created.
        return String.valueOf(file);
    }

    private void saveQrImage() {
        // Builds the code bitmap if it is not cached yet, so save works before the code dialog was
        // ever opened.
        if (qrBitmap == null) {
            generateQrBitmap();
        }
        if (qrBitmap != null) {
            // The name has the form day.month.year_hour:minute.jpg, and saveBitmapToFile adds the
            // QRcode_ prefix.
            String fileName = new SimpleDateFormat("dd.MM.yyyy_HH:mm", Locale.getDefault()).format(new Date()) + ".jpg";
            String path = saveBitmapToFile(qrBitmap, fileName);

            // The path shown may be "null" when saveBitmapToFile did not create a file.
            Snacky.builder()
                    .setActivty(this)
                    .setText(String.format(getString(R.string.content_saved_to), path))
                    .setDuration(5000)
                    .success()
                    .show();
        } else {
            Snacky.builder()
                    .setActivty(this)
                    .setText(R.string.something_went_wrong)
                    .setDuration(2000)
                    .error().show();
        }
    }

    /**
     * Failure listener for the URL check: hides the spinner and logs the error.
     */
    private void logError(Exception e) {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        try {
            FirebaseCrashlytics.getInstance().log(e.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Completion listener, so the spinner is hidden on both success and failure.
     */
    private void hideProgress(Task<SafetyNetApi.SafeBrowsingResponse> task) {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
    }

    private void toggleFavorite(AppCompatImageView favoriteIcon, View view) {
        // 0 becomes 1 and any other value becomes 0; the model is changed in memory before the
        // database write.
        int favorite = getQrModel().getIsFavorite() == 0 ? 1 : 0;
        getQrModel().setIsFavorite(favorite);
        Observable.fromCallable(this::updateFavorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedRows -> {
                    // The icon changes only when the update reached at least one row.
                    if (updatedRows > 0) {
                        favoriteIcon.setImageResource(favorite != 0
                                ? R.drawable.heart : R.drawable.heart_outline);
                    }
                });
    }

    /**
     * Shows the camera image stored with the scan in the shared image dialog.
     */
    private void showQrImageDialog(Bitmap bitmap, View view) {
        showDialog(createDialogView(bitmap, UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(), false)),
                UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(), false));
    }

    /**
     * Shows the image decoded from the stored file path in the same dialog layout.
     */
    private void showPhotoDialog(Bitmap bitmap, View view) {
        showDialog(createDialogView(bitmap, UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(), false)),
                UIUtil.getConstraintLayoutDialogLayoutParams(getWindowManager(), false));
    }

    /**
     * The share button in the image dialog goes through the permission check before sharing.
     */
    private void onShareClick(View view) {
        requestSharePermission(this);
    }

    /**
     * The save button in the image dialog goes through the permission check before saving.
     */
    private void onSaveClick(View view) {
        requestSavePermission(this);
    }


    /**
     * Reached from the add-to-contact row, which exists only for address book results. It fills
     * just the first name, phone and email, leaving out any that are missing.
     */
    private void addToContacts() {
        AddressBookParsedResult addressResult = (AddressBookParsedResult) parsedResult;
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        String[] names = addressResult.getNames();
        String[] phones = addressResult.getPhoneNumbers();
        String[] emails = addressResult.getEmails();
        if (names != null && names.length > 0) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, names[0]);
        }
        if (phones != null && phones.length > 0) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phones[0]);
        }
        if (emails != null && emails.length > 0) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emails[0]);
        }

        startActivity(intent);
    }

    /**
     * Fills To, subject and body from an email result. When parsedResult is another type or has no
     * recipient, the exception falls back to the first address found in the raw content, which is
     * how rows added only because the content contains an address get their recipient.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        try {
            EmailAddressParsedResult result = (EmailAddressParsedResult) parsedResult;
            intent.setData(Uri.parse("mailto:" + result.getTos()[0]));
            if (!TextUtils.isEmpty(result.getSubject())) {
                intent.putExtra(Intent.EXTRA_SUBJECT, result.getSubject());
            }
            if (!TextUtils.isEmpty(result.getBody())) {
                intent.putExtra(Intent.EXTRA_TEXT, result.getBody());
            }

        } catch (Exception e) {
            intent.setData(Uri.parse("mailto:" + extractEmail(getQrModel())));
        }
        // When no app handles mailto nothing happens.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Closes any open dialog, shows the spinner and asks Safe Browsing about harmful apps and
     * social engineering for the URL. The success and failure listeners are tied to this activity,
     * so they are dropped if it stops first.
     */
    private void checkUrlSafety(String url) {
        dismissDialog();
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        String apiKey = "YOUR_SAFE_BROWSING_API_KEY";
        SafetyNet.getClient(this)
                .lookupUri(
                        url,
                        apiKey,
                        SafeBrowsingThreat.TYPE_POTENTIALLY_HARMFUL_APPLICATION,
                        SafeBrowsingThreat.TYPE_SOCIAL_ENGINEERING)
                .addOnSuccessListener(
                        this,
                        result -> onSafetyResult(url, result))
                .addOnFailureListener(
                        this,
                        this::logError)
                .addOnCompleteListener(this::hideProgress);
    }

    /**
     * Inserts the code bitmap into the shared image store on every call and shares the returned
     * content URI as a JPEG through a chooser.
     */
    private void shareQrImage() {
        if (qrBitmap == null) {
            generateQrBitmap();
        }
        String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, "QR code.jpg", null);
        Uri imageUri = Uri.parse(imagePath);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(share, getString(R.string.share_image_title)));
    }

    private void connectToWifi() {
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration expects SSID and pre-shared key wrapped in double quotes, so MyNet
        // becomes "\"MyNet\"". A network without a password is open. The parsed encryption type
        // is not used otherwise.
        configuration.SSID = String.format("\"%s\"", ((WifiParsedResult) parsedResult).getSsid());
        String password = ((WifiParsedResult) parsedResult).getPassword();
        if (TextUtils.isEmpty(password))
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else
            configuration.preSharedKey = String.format("\"%s\"", password);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            int networkId = wifiManager.addNetwork(configuration);
            // Disconnecting, then enableNetwork with true, which disables other configured
            // networks, then reconnecting moves the device onto the newly added network. A
            // network that was not added (-1) leaves the current connection alone.
            if (networkId != -1) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(networkId, true);
                wifiManager.reconnect();
            }
        }
    }

    /**
     * Always shares the content as text. An image is attached only when the scan has a stored
     * camera image and write permission is granted, and the attached image is the generated code
     * bitmap, not the stored one.
     */
    private void shareContent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = getQrModel().getContent();
        String shareSub = getString(R.string.shared_qr_code);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        if (getQrModel().getImage() != null && EasyPermissions.hasPermissions(this, storagePermissions[0])) {
            try {
                if (qrBitmap == null) {
                    generateQrBitmap();
                }
                String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, "QR code.jpg", null);
                Uri imageUri = Uri.parse(imagePath);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            } catch (Exception e) {
                try {
                    FirebaseCrashlytics.getInstance().log(e.toString());
                } catch (Exception ignored) {
                }
            }
        }

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
    }

    private void copyToClipboard(QRModel model) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only a description of the clip; the content is the copied text.
        ClipData clip = ClipData.newPlainText("Clipboard", model.getContent());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Snacky.builder()
                    .setActivty(this)
                    .setText(R.string.copied_to_clipboard)
                    .setDuration(2000)
                    .success()
                    .show();
        }
    }

    /**
     * Starts the intent only if some app resolves it, otherwise shows a short info snackbar.
     */
    private void launchIntent(Uri uri, String action) {
        Intent intent = new Intent(action, uri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Snacky.builder()
                    .setText(R.string.no_intent_error)
                    .setDuration(Snackbar.LENGTH_SHORT)
                    .setActivty(this)
                    .info()
                    .show();
        }
    }


    /**
     * The map screen gets only the id, so the location data it shows comes from its own lookup of
     * the record.
     */
    private void showOnMap(QRModel model) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("id", model.getId());
        startActivity(intent);
    }

    private void generateQrBitmap() {
        // PRODUCT and ISBN contents are drawn as a CODE_128 barcode 200 high; everything else as a
        // QR code 400 high, both 400 wide.
        if (!getQrModel().getResultType().equals(ParsedResultType.PRODUCT.name())
                && !getQrModel().getResultType().equals(ParsedResultType.ISBN.name())) {
            qrBitmap = createBarcodeBitmap(getQrModel().getContent(), BarcodeFormat.QR_CODE, 400);
        } else {
            qrBitmap = createBarcodeBitmap(getQrModel().getContent(), BarcodeFormat.CODE_128, 200);
        }
    }

    /**
     * Builds a new dialog on every call and stores it in the field, replacing any earlier
     * reference. It has no title, a transparent background, and closes on back or an outside tap.
     */
    private void showDialog(View view, ConstraintLayout.LayoutParams layoutParams) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(view, layoutParams);
        dialog.show();
    }

    /**
     * Safe to call with no dialog or one already closed.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void requestSavePermission(Activity activity) {
        // Only the write permission decides whether to ask, but both storage permissions are
        // requested. Codes EXTERNAL_STORAGE_PERMISSION (save) and EXTERNAL_STORAGE_SHARE (share)
        // must match the ones checked in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, Constants.EXTERNAL_STORAGE_PERMISSION);
        } else {
            saveQrImage();
        }
    }

    /**
     * Encodes the data into a bit matrix 400 wide and height tall, then draws set modules black
     * and others white. It returns null when encoding fails.
     */
    @Nullable
    private Bitmap createBarcodeBitmap(String data, BarcodeFormat format, int height) {
        Bitmap barcodeBitmap;
        BitMatrix result;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // The UTF-8 hint lets non-ASCII content be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            result = new MultiFormatWriter().encode(data, format, 400, height, hints);
        } catch (IllegalArgumentException iae) {
            try {
                FirebaseCrashlytics.getInstance().log(iae.toString());
            } catch (Exception ignored) {
            }
            return null;
        } catch (WriterException e) {
            try {
                FirebaseCrashlytics
                        .getInstance()
                        .log(e.toString());
            } catch (Exception ignored) {
            }
            return null;
        }

        int resultWidth = result.getWidth();
        int resultHeight = result.getHeight();
        // Row-major buffer with index y * width + x, e.g. at width 400 the module (3, 2) lands at
        // 803.
        int[] pixels = new int[resultWidth * resultHeight];
        for (int y = 0; y < resultHeight; y++) {
            int offset = y * resultWidth;
            for (int x = 0; x < resultWidth; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        barcodeBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        barcodeBitmap.setPixels(pixels, 0, 400, 0, 0, resultWidth, resultHeight);
        return barcodeBitmap;
    }

    /**
     * Same check as requestSavePermission, but with the share request code, so
     * onRequestPermissionsResult continues with shareQrImage.
     */
    private void requestSharePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, Constants.EXTERNAL_STORAGE_SHARE);
        } else {
            shareQrImage();
        }
    }

    private static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<>();
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?+-=\\\\.&]*)";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }
        return result;
    }

    /**
     * Sets the heart icon from the stored favorite flag and wires taps to toggleFavorite.
     */
    private void setupFavoriteIcon() {
        AppCompatImageView favoriteIcon = findViewById(R.id.favorite_icon);
        favoriteIcon.setImageResource(getQrModel().getIsFavorite() != 0
                ? R.drawable.heart : R.drawable.heart_outline);
        favoriteIcon.setOnClickListener(view ->
                toggleFavorite(favoriteIcon, view));
    }

    /**
     * Fills the header, text, date and image. It then rebuilds the action rows from the result
     * type and content, and rows are added in screen order.
     */
    private void populateView(QRModel response) {
        String format = response.getFormat();
        String resultType = response.getResultType();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(String.format("%s%s%s", format, " ", response.getFormattedResultType()));
        }

        expandableText.setText(formatDisplayText(response));
        dateView.setText(response.getFormattedDateTime(" "));
        // Stored image bytes take priority over a file path.
        if (response.getImage() != null && response.getImage().length > 0) {
            Bitmap cameraImageBitmap = BitmapFactory
                    .decodeByteArray(response.getImage(), 0, response.getImage().length);
            imageView.setImageBitmap(cameraImageBitmap);
            imageView.setOnClickListener(view ->
                    showQrImageDialog(cameraImageBitmap, view));
        } else if (!TextUtils.isEmpty(response.getPath())) {
            // Without read permission the file image is not loaded and the image view stays empty;
            // no permission is requested here.
            if (ContextCompat.checkSelfPermission(this, storagePermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(response.getPath(), options);
                imageView.setImageBitmap(bitmap);
                imageView.setOnClickListener(view ->
                        showPhotoDialog(bitmap, view));
            }
        }
        // A new list on each call replaces any earlier rows.
        details = new ArrayList<>();
        if (response.hasLocation()) {
            details.add(new DetailModel(getString(R.string.show_geolocation), R.drawable.map_marker_icon));
        }
        if (resultType.equals(ParsedResultType.TEL.name())) {
            details.add(new DetailModel(getString(R.string.dial), R.drawable.phone_icon));
        }
        if (resultType.equals(ParsedResultType.ADDRESSBOOK.name())) {
            // Parsed again here to see which address book fields are present, so dial and map rows
            // appear only when there is data for them.
            AddressBookParsedResult result = (AddressBookParsedResult)
                    ResultParser.parseResult(new Result(getQrModel().getContent(), null, null, null));
            if (result.getPhoneNumbers() != null && result.getPhoneNumbers().length >= 1) {
                details.add(new DetailModel(getString(R.string.dial), R.drawable.phone_icon));
            }
            if (result.getAddresses() != null && result.getAddresses().length >= 1) {
                details.add(new DetailModel(getString(R.string.show_address_on_map), R.drawable.map_detail));
            }
            details.add(new DetailModel(getString(R.string.add_to_contact), R.drawable.account_plus_icon));
        }
        String emailAddress = extractEmail(response);
        // Added for email results and also for any content that contains an address, so a text or
        // vCard with an email gets the row too.
        if (resultType.equals(ParsedResultType.EMAIL_ADDRESS.name())
                || !TextUtils.isEmpty(emailAddress)) {
            details.add(new DetailModel(getString(R.string.send_email), R.drawable.email_icon));
        }
        if (resultType.equals(ParsedResultType.SMS.name())) {
            details.add(new DetailModel(getString(R.string.send_sms), R.drawable.message_text_icon));
        }

        if (resultType.equals(ParsedResultType.GEO.name())) {
            details.add(new DetailModel(getString(R.string.show_address_on_map), R.drawable.map_detail));
        }

        // Exactly one of open website or search is added. The icon shows whether the check
        // preference is on at the time the view is filled.
        if (Patterns.WEB_URL.matcher(response.getContent()).matches()
                || !extractUrls(response.getContent()).isEmpty()) {
            boolean checkMalware = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(getString(R.string.pref_check_malware_key), false);
            details.add(new DetailModel(getString(R.string.open_website),
                    checkMalware ? R.drawable.safe : R.drawable.not_safe));
        } else {
            details.add(new DetailModel(getString(R.string.search), R.drawable.search_web_icon));
        }
        if (resultType.equals(ParsedResultType.WIFI.name())) {
            details.add(new DetailModel(getString(R.string.connect_to_wifi), R.drawable.wifi_icon));
        }
        if (resultType.equals(ParsedResultType.PRODUCT.name())) {
            details.add(new DetailModel(getString(R.string.search_on_stores), R.drawable.cart));
        }

        // These three rows are added for every scan, after all the type-specific ones.
        details.add(new DetailModel(getString(R.string.show_qr_code), R.drawable.image_icon));
        details.add(new DetailModel(getString(R.string.copy_content_to_clipboard), R.drawable.content_copy_icon));
        details.add(new DetailModel(getString(R.string.delete), R.drawable.delete_icon));
        new LastAdapter(details, 1)
                .map(DetailModel.class, itemType).into(recyclerView);
        // Scrolls back to the top after the content and rows are replaced.
        scrollView.fullScroll(View.FOCUS_UP);
    }

    private Bitmap getQrBitmap() {
        return qrBitmap;
    }

    /**
     * The share and save buttons act on the cached code bitmap through the permission paths, not
     * on the bitmap passed here. Only the image width is taken from params.
     */
    @NonNull
    private View createDialogView(Bitmap bitmap, ConstraintLayout.LayoutParams params) {
        View view = getLayoutInflater().inflate(R.layout.dialog_layout, getWindow().getDecorView().findViewById(android.R.id.content), false);
        view.findViewById(R.id.share).setOnClickListener(this::onShareClick);
        view.findViewById(R.id.save).setOnClickListener(this::onSaveClick);
        ImageView image = view.findViewById(R.id.image);
        image.setImageBitmap(bitmap);
        image.getLayoutParams().width = params.width;
        return view;
    }

    @Nullable
    private String extractEmail(QRModel model) {
        String pattern = "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+";
        Pattern emailPattern = Pattern.compile(pattern);
        String content = model.getContent();
        Matcher matcher = emailPattern.matcher(content);
        while (matcher.find()) {
            String email = matcher.group();
            if (email != null) {
                return email;
            }
        }
        return null;
    }

    /**
     * Besides building the text, this stores parsedResult, so it must run before any action that
     * casts that field. Wi-Fi results show SSID, password and encryption on three lines; others
     * show the displayed result.
     */
    private String formatDisplayText(QRModel response) {
        String displayText;
        parsedResult = ResultParser.parseResult(new Result(response.getContent(), null, null, null));
        if (parsedResult.getType().equals(ParsedResultType.WIFI)) {
            WifiParsedResult wifiParsedResult = (WifiParsedResult) parsedResult;
            displayText = "SSID: " + wifiParsedResult.getSsid() +
                    "\n" +
                    "Password: " +
                    wifiParsedResult.getPassword() +
                    "\n" +
                    "Encryption: " +
                    wifiParsedResult.getNetworkEncryption();
        } else {
            displayText = response.getDisplayedResult();
        }
        return displayText;
    }

    private List<DetailModel> getDetails() {
        return details;
    }

    private QRModel getQrModel() {
        return qrModel;
    }

    /**
     * With no threats the URL opens right away; otherwise an error snackbar offers a proceed
     * action that opens it anyway.
     */
    private void onSafetyResult(String url, SafetyNetApi.SafeBrowsingResponse result) {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        if (result.getDetectedThreats().isEmpty()) {
            Snacky.builder()
                    .setActivty(this)
                    .setText(R.string.no_threats_found)
                    .setDuration(Snackbar.LENGTH_SHORT)
                    .success()
                    .show();
            launchIntent(Uri.parse(url), Intent.ACTION_VIEW);
        } else {
            Snacky.builder()
                    .setActivty(this)
                    .setText(R.string.threats_found)
                    .setDuration(Snackbar.LENGTH_SHORT)
                    .setActionText(R.string.proceed)
                    .setActionClickListener(view -> openUnsafeUrl(url, view))
                    .error()
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The views are looked up after setContentView, because findViewById returns null before
        // the layout is set.
        setContentView(R.layout.activity_detail);
        dateView = findViewById(R.id.date);

        recyclerView = findViewById(R.id.recyclerView);
        imageView = findViewById(R.id.image);
        expandableText = findViewById(R.id.expand_text_view);
        scrollView = findViewById(R.id.scrollView);
        // The list does not scroll itself, so it lays out fully inside the outer NestedScrollView.
        recyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // The record id comes from the launching intent; without it the screen stays empty and
        // only a log line is written.
        if (getIntent().hasExtra("id")) {
            int id = getIntent().getIntExtra("id", 0);
            if (id == 0) {
                finish();
            }
            // The database lookup runs on an io thread and its result is delivered on the main
            // thread to onModelLoaded.
            DatabaseHolder.database().qrDao().getQRModelById(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onModelLoaded);
        } else {
            try {
                FirebaseCrashlytics
                        .getInstance()
                        .log("getIntent().getId() == null");
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    /**
     * Home acts as back and share sends the content; true is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.share) {
            shareContent();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the start in onResume so the Safe Browsing client does not stay active while
        // the screen is paused.
        SafetyNet.getClient(this).shutdownSafeBrowsing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the write permission because it comes first
        // in storagePermissions. The request code picks save or share, and a denial shows an
        // explanation.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == Constants.EXTERNAL_STORAGE_PERMISSION) {
                    saveQrImage();
                } else if (requestCode == Constants.EXTERNAL_STORAGE_SHARE) {
                    shareQrImage();
                }

            } else {
                Snacky.builder()
                        .setActivty(this)
                        .setText(R.string.permission_denied_save_explanation)
                        .setDuration(Snackbar.LENGTH_SHORT)
                        .warning()
                        .show();
            }
        }
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onResume() {
        super.onResume();
        // Safe Browsing is started on an io thread because initSafeBrowsing blocks. It is paired
        // with shutdownSafeBrowsing in onPause, so it restarts on every resume. Failures are only
        // logged.
        Completable.fromAction(this::initSafeBrowsing)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {

                }, throwable -> {
                    try {
                        FirebaseCrashlytics.getInstance().log(throwable.toString());
                    } catch (Exception ignored) {
                    }
                });
    }
}
