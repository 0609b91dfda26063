/*
 * Exports the QR records returned by the DAO's qrmodels query to a new Google Sheets spreadsheet
 * and then offers to open or share its link. onCreate builds an OAuth credential for the
 * spreadsheets scope, restores the saved account name, and checks Play Services and connectivity.
 * initDialogPagerUI then shows pages asking for the GET_ACCOUNTS permission or an account, or
 * starts the export at once. The export reads the records, builds grid data and calls the Sheets
 * API on an io thread, then shows the result on the main thread. Results from the Play Services
 * dialog, account picker and consent screen come back through onActivityResult, which resumes the
 * same steps.
 */
package app.qr.qrcode.qrscanner.ui.sheet;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.viewpager.widget.ViewPager;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;
import app.qr.qrcode.qrscanner.ui.main.DialogAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AutoResizeDimensionsRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.DimensionRange;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rd.PageIndicatorView;

import de.mateware.snacky.Snacky;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class SheetActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Shared by the account steps and createSpreadsheet: the selected account name set here is the
     * one the Sheets service authenticates as.
     */
    private GoogleAccountCredential credential;
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/spreadsheets"
    };
    /**
     * Request codes that tell apart the three startActivityForResult flows in onActivityResult,
     * plus the permission request that EasyPermissions maps back to chooseAccount.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Key in this activity's private preferences; a stored value lets later launches skip the
     * account picker.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private ConstraintLayout dialogLayout;
    private ViewPager viewPager;
    /**
     * Stays null until an export succeeds; onCreateOptionsMenu adds the Share item only when it is
     * non-empty.
     */
    private String sheetUrl;
    private ProgressDialog progressDialog;
    private AppCompatImageView imageView;
    private AppCompatTextView statusText;
    private AppCompatButton openButton;
    /**
     * Holds the subscription from the most recent export call so onDestroy can dispose it.
     */
    private Disposable exportDisposable;

    private void onOpenDocumentClick(String url, View v) {
        launchViewChooser(url);
    }

    private void onSheetImageClick(String url, View v) {
        launchViewChooser(url);
    }
    
    /**
     * Wraps the ACTION_VIEW intent in a chooser so the user picks which app opens the spreadsheet
     * link.
     */
    private void launchViewChooser(String url) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.choose_application)));
    }

    private void onErrorDialogCancelled(DialogInterface dialog) {
        finish();
    }

    /**
     * Counts Play Services as usable only when the status is exactly SUCCESS; any other code, even
     * one the user could resolve, returns false.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Shows a dialog only for error codes the user can resolve; for any other code it returns
     * without changing the screen.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (googleAPI.isUserResolvableError(result)) {
            showPlayServicesErrorDialog(result);
        }
    }

    private void showPlayServicesErrorDialog(int errorCode) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                this,
                errorCode,
                REQUEST_GOOGLE_PLAY_SERVICES
        );
        // Cancelling the dialog ends the activity. Its resolve button also dismisses it, and the
        // flow then goes on in onActivityResult.
        dialog.setOnCancelListener(this::onErrorDialogCancelled);
        dialog.show();
    }

    /**
     * Runs from the Allow button and again through EasyPermissions when GET_ACCOUNTS is granted
     * under REQUEST_PERMISSION_GET_ACCOUNTS.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
            // With a saved name the export starts directly; the account picker is never opened
            // here.
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                exportQrCodesToSheet();
            } else {
                // Without a saved name the pager moves to index 1. When both pages were built, the
                // list is [permissionPage, accountPage], so index 1 is the account page.
                viewPager.setCurrentItem(1);
            }
        } else {
            // Asks for GET_ACCOUNTS and shows the rationale text if needed; the grant re-enters
            // this method through the annotation.
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.need_google_account),
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Opens the account picker built by the credential; the chosen name arrives in
     * onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    private void startAccountChooser(View v) {
        startActivityForResult(
                credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Builds zero, one or two pager pages from the same layout, one for each step that is still
     * missing.
     */
    private void initDialogPagerUI() {
        viewPager = findViewById(R.id.viewPager);
        View permissionPage = null;
        // The permission page is added only while GET_ACCOUNTS is not held.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            permissionPage = getLayoutInflater().inflate(R.layout.permission_dialog_layout, dialogLayout, false);
            AppCompatTextView textView = permissionPage.findViewById(R.id.text);
            textView.setText(R.string.account_permission_explanation);
            permissionPage.findViewById(R.id.allow).setOnClickListener(this::onAllowPermissionClick);
        }

        View accountPage = null;
        // The account page is added only when neither the credential nor the preferences hold an
        // account name.
        if (TextUtils.isEmpty(credential.getSelectedAccountName()) && TextUtils.isEmpty(getPreferences(Context.MODE_PRIVATE).getString(PREF_ACCOUNT_NAME, null))) {
            accountPage = getLayoutInflater().inflate(R.layout.permission_dialog_layout, dialogLayout, false);

            AppCompatTextView textView = accountPage.findViewById(R.id.text);
            textView.setText(R.string.choose_account_explanation);
            accountPage.findViewById(R.id.allow).setOnClickListener(this::startAccountChooser);
            ((AppCompatButton) accountPage.findViewById(R.id.allow)).setText(R.string.choose);
        }

        List<View> list = new ArrayList<>();
        if (permissionPage != null) list.add(permissionPage);
        if (accountPage != null) list.add(accountPage);


        // An empty list means both steps are already done, so the export starts and the pager
        // stays hidden.
        if (list.isEmpty()) {
            exportQrCodesToSheet();
            return;
        }

        DialogAdapter adapter = new DialogAdapter(list);
        viewPager.setAdapter(adapter);
        // Attaches the page indicator to the pager so it tracks the current page.
        PageIndicatorView pageIndicatorView = findViewById(R.id.pageIndicatorView);
        pageIndicatorView.setViewPager(viewPager);
        viewPager.setVisibility(View.VISIBLE);
        dialogLayout.setVisibility(View.VISIBLE);
    }

    private void onAllowPermissionClick(View view) {
        chooseAccount();
    }

    /**
     * Also reached from onActivityResult and chooseAccount after onCreate, so connectivity is
     * checked again here.
     */
    private void exportQrCodesToSheet() {
        // When offline it shows the enable-internet message and hides the pager instead of
        // starting a request.
        if (!isNetworkAvailable()) {
            imageView.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.enable_internet));
            dialogLayout.setVisibility(View.GONE);
            return;
        }
        // Both map steps run on the io thread because of subscribeOn, including the network calls
        // in createSpreadsheet. On failure, doOnError (onExportError) runs before showError, so
        // both handlers see each error.
        exportDisposable = DatabaseHolder.database().qrDao().qrmodels().toObservable()
                .map(this::buildGridData)
                .map(this::createSpreadsheet)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgress)
                .doOnComplete(this::hideProgress)
                .doOnError(this::onExportError)
                .subscribe(
                    this::onExportSuccess,
                    this::showError
                );
    }

    @NonNull
    private List<GridData> buildGridData(List<QRModel> qrmodels) {
        LinkedList<GridData> data = new LinkedList<>();
        LinkedList<RowData> rows = new LinkedList<>();
        RowData headerRow = new RowData();
        headerRow.setValues(
                Arrays.asList(
                        stringCell(getString(R.string.time_col)),
                        stringCell(getString(R.string.content_col)),
                        stringCell(getString(R.string.type_col)),
                        stringCell(getString(R.string.location_col)))
        );
        rows.add(headerRow);
        for (QRModel qrModel : qrmodels) {
            CellData dateCell;
            CellData resultCell;
            CellData typeCell;
            CellData locationCell;
            String loc = "";
            // Location becomes "latitude, longitude". Latitude 48.85 and longitude 2.35 give
            // "48.85, 2.35". Without a location the cell is empty, so every row keeps four cells.
            if (qrModel.hasLocation()) loc = String.format("%s%s%s", String.valueOf(qrModel.getLatitude()), ", ", String.valueOf(qrModel.getLongitude()));
            dateCell = stringCell(qrModel.getFormattedDateTime(""));
            resultCell = stringCell(qrModel.getDisplayedResult());
            typeCell = stringCell(qrModel.getFormattedResultType());
            locationCell = stringCell(loc);
            RowData row = new RowData();
            row.setValues(Arrays.asList(dateCell, resultCell, typeCell, locationCell));
            rows.add(row);
        }

        data.add(new GridData()
                .setRowData(rows)
                .setStartColumn(0)
                .setStartRow(0));
        return data;
    }

    /**
     * Returns true only when there is an active network that reports itself connected; a missing
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * The Disposable parameter is unused; the signature only fits RxJava's doOnSubscribe consumer.
     */
    private void showProgress(Disposable disposable) throws Exception {
        progressDialog.show();
    }

    private void hideProgress() throws Exception {
        progressDialog.hide();
    }

    private void onExportError(Throwable e) throws Exception {
        // An authorization error is recoverable: the consent screen is launched, and its result
        // under REQUEST_AUTHORIZATION reruns the export.
        if (e instanceof UserRecoverableAuthIOException) {
            UserRecoverableAuthIOException recoverable = (UserRecoverableAuthIOException) e;
            startActivityForResult(recoverable.getIntent(), REQUEST_AUTHORIZATION);
        } else {
            // Any other error hides the progress dialog and the pager and shows the exception
            // message in statusText.
            progressDialog.hide();
            imageView.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(e.getMessage());
            dialogLayout.setVisibility(View.GONE);
            // A failure while logging to Crashlytics is swallowed so it cannot escape this error
            // handler.
            try {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            } catch (Exception ex) {}
        }
    }

    /**
     * Every cell is written as a user-entered string value, so dates and coordinates are stored as
     * text.
     */
    private CellData stringCell(String value) {
        return new CellData().setUserEnteredValue(new ExtendedValue().setStringValue(value));
    }

    /**
     * Makes two blocking calls on the io thread: create the spreadsheet, then auto-resize its
     * columns. It returns the spreadsheet URL from the create response.
     */
    private String createSpreadsheet(List<GridData> data) throws IOException {
        Sheets service = new Sheets.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(getString(R.string.app_title))
                .build();
        Spreadsheet spreadsheet = new Spreadsheet();
        Sheet dataSheet = new Sheet();
        dataSheet.setData(data);
        // The sheet gets the fixed id 1 so the later resize request can address it by that id.
        dataSheet.setProperties(new SheetProperties().setSheetId(1));
        spreadsheet.setSheets(Collections.singletonList(dataSheet));
        SpreadsheetProperties spreadsheetProperties = new SpreadsheetProperties();
        spreadsheetProperties.setTitle(getString(R.string.app_title));
        spreadsheet.setProperties(spreadsheetProperties);

        // Replaces the local object with the server response, which carries the spreadsheet id and
        // URL.
        spreadsheet = service.spreadsheets().create(spreadsheet).execute();
        String spreadsheetId = spreadsheet.getSpreadsheetId();

        // The resize request is sent only when the server returned an id.
        if (!TextUtils.isEmpty(spreadsheetId)) {
            // The dimension range sets no start or end index, so every column of sheet 1 is
            // auto-resized.
            Request resizeRequest = new Request()
                            .setAutoResizeDimensions(
                                    new AutoResizeDimensionsRequest()
                                            .setDimensions(
                                                    new DimensionRange()
                                                            .setDimension("COLUMNS")
                                                            .setSheetId(dataSheet.getProperties().getSheetId())));
            BatchUpdateSpreadsheetRequest requestBody = new BatchUpdateSpreadsheetRequest().setRequests(Collections.singletonList(resizeRequest));
            service.spreadsheets().batchUpdate(spreadsheetId, requestBody).execute();
        }

        return spreadsheet.getSpreadsheetUrl();
    }

    private void onExportSuccess(String url) throws Exception {
        progressDialog.hide();
        // Hides the progress dialog here as well as in doOnComplete. An empty URL, or a finishing
        // activity, only shows the error.
        if (TextUtils.isEmpty(url) || isFinishing()) {
            Snacky.builder().setActivty(this).setText("Url is empty").setDuration(4000).error().show();
            return;
        }
        // Stores the link for the Share menu item; invalidateOptionsMenu below rebuilds the menu
        // so the item appears.
        this.sheetUrl = url;
        imageView.setVisibility(View.VISIBLE);
        // Tapping the sheet image opens the same link as the open button.
        imageView.setOnClickListener(v -> onSheetImageClick(url, v));
        // Loads the sheet drawable at an override size of 300 pixels.
        Glide.with(this)
                .load(R.drawable.sheet)
                .apply(new RequestOptions().override(300))
                .into(imageView);
        dialogLayout.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);
        openButton.setText(R.string.open_document);
        openButton.setOnClickListener(v -> onOpenDocumentClick(url, v));
        invalidateOptionsMenu();
    }

    /**
     * Shows the failure message in place of the image and hides the pager.
     */
    private void showError(Throwable throwable) throws Exception {
        Log.d("", "doRequest: " + throwable.getMessage());
        imageView.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(throwable.getMessage());
        dialogLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On RESULT_OK the setup resumes at initDialogPagerUI, because onCreate returned
            // before reaching it; otherwise a Play Services message is shown.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    imageView.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.play_service_required);
                } else {
                    statusText.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    initDialogPagerUI();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The picked name is saved, set on the credential and used at once to export, so a
                // later launch restores it in onCreate.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                        credential.setSelectedAccountName(accountName);
                        exportQrCodesToSheet();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // If the user declined consent, the screen is left as the error handler set it.
                if (resultCode != RESULT_OK) {
                    return;
                }
                exportQrCodesToSheet();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_sheet);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.creating_google_sheets));
        openButton = findViewById(R.id.openButton);
        statusText = findViewById(R.id.statusText);
        imageView = findViewById(R.id.imageView);
        dialogLayout = findViewById(R.id.dialogLayout);
        // Exponential backoff is set on the credential.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        // The saved account is restored before the pager is built, so initDialogPagerUI can skip
        // the account page.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        String accountName = settings.getString(PREF_ACCOUNT_NAME, null);
        if (accountName != null) {
            credential.setSelectedAccountName(accountName);
        }

        // Without Play Services the setup stops here and resumes from onActivityResult if the user
        // resolves the error.
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
            return;
        }

        // Offline at launch, only the message is shown; the pager is never built.
        if (!isNetworkAvailable()) {
            imageView.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.enable_internet);
            return;
        }

        initDialogPagerUI();
    }

    @Override
    protected void onDestroy() {
        // A running export must not call back into the destroyed activity.
        if (exportDisposable != null) exportDisposable.dispose();
        super.onDestroy();
    }

    /**
     * Item id 0 here is the case 0 handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!TextUtils.isEmpty(sheetUrl)) {
            MenuItem shareItem = menu.add(Menu.NONE, 0, Menu.NONE, "Share");
            shareItem.setIcon(R.drawable.share_icon);
            shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Shares the spreadsheet link as plain text, with a subject, through a chooser.
                startActivity(Intent.createChooser(
                        ShareCompat.IntentBuilder.from(this)
                                .setType("text/plain")
                                .setText(sheetUrl)
                                .setSubject(getString(R.string.sheet_link))
                                .getIntent()
                        , getResources().getString(R.string.share)));
                break;
            // The toolbar up arrow acts as back.
            case android.R.id.home:
                onBackPressed();

        }
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can re-invoke chooseAccount once the permission
        // is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
    }
}
