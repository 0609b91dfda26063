/*
 * Exports three saved history rows through SheetsServer and checks the spreadsheet it ends up
 * holding. It then checks that a cancelled sign-in and a declined consent screen create nothing
 * more. signIn() answers the activity's sign-in request with whatever result SignInHubActivity
 * sets, and waitForReport() polls until the progress bar is no longer visible. A server is created
 * before each test and stopped after it, and the GoogleAuthUtil shadow is reset at the same point
 * so a token stub does not carry over. The server's spreadsheet count is what shows that the
 * failed attempts created nothing.
 */
package app.qr.qrcode.qrscanner.ui.sheet.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.qr.qrcode.qrscanner.R;
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder;
import app.qr.qrcode.qrscanner.data.database.model.QRModel;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Spreadsheet;

import host.SheetsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.gms.ShadowGoogleAuthUtil;

@RunWith(RobolectricTestRunner.class)
public class CreateSpreadsheetActivityTest {
    /**
     * The test reads the created spreadsheets from this server's spreadsheets map.
     */
    private SheetsServer server;

    @Before
    public void startServer() throws Exception {
        server = new SheetsServer();
    }

    @After
    public void stopServer() {
        server.stop();
        ShadowGoogleAuthUtil.reset();
    }

    private static void signIn(CreateSpreadsheetActivity activity) {
        // Setup starts sign-in for a result. The request is replayed into a SignInHubActivity
        // built from the same intent, and its result is handed back.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity signInScreen = Robolectric.buildActivity(SignInHubActivity.class, signIn).create().get();
        shadowOf(activity).receiveResult(signIn, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
    }

    private static void waitForReport(CreateSpreadsheetActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progressBar);
        // Up to 600 rounds of 50 ms, about thirty seconds. The loop ends early once the bar is
        // hidden and does not fail on timeout, leaving that to the assertions that follow.
        for (int i = 0; i < 600 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signedInExportsTheHistoryAndCancelledSignInCreatesNothing() throws Exception {
        // Timestamps are 100 seconds apart and the rows are saved as tel, web, text, yet the
        // expected sheet lists them newest first: web, text, tel.
        QRModel web = new QRModel(1_700_000_300_000L, "https://example.com", "https://example.com", "URI", "QR_CODE", (String) null);
        // Only this row has a location. It appears as two six-decimal numbers, and the other rows
        // get an empty cell.
        web.setLatitude(48.1371);
        web.setLongitude(11.5754);
        QRModel text = new QRModel(1_700_000_200_000L, "hello", "hello", "TEXT", "DATA_MATRIX", (String) null);
        QRModel tel = new QRModel(1_700_000_100_000L, "tel:+4912345", "+4912345", "TEL", "QR_CODE", (String) null);
        // Saving runs on its own thread and is joined, so all three rows exist before the activity
        // reads the history.
        Thread save = new Thread(() -> {
            for (QRModel model : Arrays.asList(tel, web, text)) {
                DatabaseHolder.database().qrDao().saveQRModels(model);
            }
        });
        save.start();
        save.join();

        CreateSpreadsheetActivity activity = Robolectric.buildActivity(CreateSpreadsheetActivity.class).setup().get();
        signIn(activity);
        waitForReport(activity);

        assertEquals(1, server.spreadsheets.size());
        Spreadsheet spreadsheet = server.spreadsheets.values().iterator().next();
        assertEquals("QR Scanner", spreadsheet.getProperties().getTitle());
        assertEquals(1, spreadsheet.getSheets().size());
        assertEquals("History", spreadsheet.getSheets().get(0).getProperties().getTitle());
        GridData grid = spreadsheet.getSheets().get(0).getData().get(0);
        List<List<String>> rows = new ArrayList<>();
        for (RowData row : grid.getRowData()) {
            List<String> cells = new ArrayList<>();
            for (CellData cell : row.getValues()) {
                cells.add(cell.getUserEnteredValue().getStringValue());
            }
            rows.add(cells);
        }
        // The header comes first. The type column shows the stored type capitalised, for example
        // URI as Uri. The content column takes the second constructor argument, so the tel row
        // shows the bare number.
        assertEquals(Arrays.asList(
                Arrays.asList("Time", "Content", "Type", "Format", "Location"),
                Arrays.asList(web.getFormattedDateTime(" "), "https://example.com", "Uri", "QR_CODE", "48.137100 11.575400"),
                Arrays.asList(text.getFormattedDateTime(" "), "hello", "Text", "DATA_MATRIX", ""),
                Arrays.asList(tel.getFormattedDateTime(" "), "+4912345", "Tel", "QR_CODE", "")), rows);
        // One column metadata entry for each of the five header columns.
        assertEquals(5, grid.getColumnMetadata().size());

        String url = spreadsheet.getSpreadsheetUrl();
        TextView open = activity.findViewById(R.id.action_button);
        assertEquals("Open spreadsheet", open.getText().toString());
        open.performClick();
        // The started intent carries, in EXTRA_INTENT, a view intent for the spreadsheet URL.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, view.getDataString());
        assertEquals("Share", shadowOf(activity).getOptionsMenu().findItem(CreateSpreadsheetActivity.ITEM_ID).getTitle());
        // The Share menu item likewise wraps an intent whose EXTRA_TEXT is the URL.
        shadowOf(activity).clickMenuItem(CreateSpreadsheetActivity.ITEM_ID);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        CreateSpreadsheetActivity cancelled = Robolectric.buildActivity(CreateSpreadsheetActivity.class).setup().get();
        Intent again = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // After a cancelled sign-in, the activity shows the explanation message and an Allow
        // button.
        shadowOf(cancelled).receiveResult(again, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cancelled.getString(R.string.provideInformationExplanation),
                ((TextView) cancelled.findViewById(R.id.sheet_message)).getText().toString());
        TextView allow = cancelled.findViewById(R.id.action_button);
        assertEquals("Allow", allow.getText().toString());
        // Allow starts sign-in again under RQ_GOOGLE_SIGN_IN, and the server still holds only the
        // first spreadsheet.
        allow.performClick();
        assertEquals(CreateSpreadsheetActivity.RQ_GOOGLE_SIGN_IN, shadowOf(cancelled).getNextStartedActivityForResult().requestCode);
        assertEquals(1, server.spreadsheets.size());

        // The account has not granted the spreadsheets scope: the consent screen opens, and
        // declining it ends the attempt.
        ShadowGoogleAuthUtil.provideImpl(new ShadowGoogleAuthUtil.GoogleAuthUtilImpl() {
            @Override
            public String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
                // Every token request fails this way, so the export cannot continue until the
                // enclosed intent returns.
                throw new UserRecoverableAuthException("NeedPermission", new Intent("consent"));
            }
        });
        CreateSpreadsheetActivity declined = Robolectric.buildActivity(CreateSpreadsheetActivity.class).setup().get();
        signIn(declined);
        waitForReport(declined);
        // The enclosed consent intent is started under REQUEST_AUTHORIZATION.
        ShadowActivity.IntentForResult consent = shadowOf(declined).getNextStartedActivityForResult();
        assertEquals(CreateSpreadsheetActivity.REQUEST_AUTHORIZATION, consent.requestCode);
        // Clearing the recorded starts means the null check below sees only starts made after the
        // decline.
        shadowOf(declined).clearNextStartedActivities();
        shadowOf(declined).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        waitForReport(declined);
        // No further request follows the decline, and the spreadsheet count stays at one.
        assertNull(shadowOf(declined).getNextStartedActivityForResult());
        assertEquals(1, server.spreadsheets.size());
    }
}
