/*
 * Creates a spreadsheet through the Sheets API and then widens the columns of its first sheet to
 * fit their contents. Each call builds a new Sheets client from the transport, the JSON factory
 * and the account credential from the authentication manager. The work sits inside
 * Observable.fromCallable, so both blocking HTTP requests run only on subscription, on whatever
 * scheduler the caller chooses. Any exception reaches the subscriber as an error.
 */
package app.qr.qrcode.qrscanner.data.repository.sheets

import app.qr.qrcode.qrscanner.data.manager.AuthenticationManager
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.services.sheets.v4.Sheets
import com.google.api.services.sheets.v4.model.AutoResizeDimensionsRequest
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest
import com.google.api.services.sheets.v4.model.DimensionRange
import com.google.api.services.sheets.v4.model.Request
import com.google.api.services.sheets.v4.model.Spreadsheet
import io.reactivex.Observable

/**
 * Datasource for Google Sheets API
 */
class SheetsAPIDataSource(
    private val authManager: AuthenticationManager,
    private val transport : HttpTransport,
    private val jsonFactory: JsonFactory
) : SheetsDataSource {

    private fun buildSheetsService() : Sheets {
        return Sheets.Builder(transport, jsonFactory, authManager.getGoogleAccountCredential())
            .setApplicationName("test")
            .build()
    }

    /**
     * Emits the spreadsheet returned by the create call, which carries the server-assigned ids,
     * not the model passed in. The later resize does not update this object.
     */
    override fun createSpreadsheet(spreadSheet : Spreadsheet) : Observable<Spreadsheet> {
        return Observable.fromCallable {
            val response : Spreadsheet = this.buildSheetsService().spreadsheets().create(spreadSheet).execute()
            val spreadsheetId = response.spreadsheetId
            if (spreadsheetId.isNotEmpty()) {
                // Auto-resize the columns of the first sheet to fit their content
                val batchUpdateRequest = BatchUpdateSpreadsheetRequest()
                // The range sets only the dimension and the sheet id, with no start or end index,
                // so it covers every column of that sheet. The id is read from the response.
                batchUpdateRequest.requests = listOf(
                    Request().setAutoResizeDimensions(
                        AutoResizeDimensionsRequest().setDimensions(
                            DimensionRange().setDimension("COLUMNS").setSheetId(
                                response.sheets[0].properties.sheetId
                            )
                        )
                    )
                )

                // This runs only after the create call returns, because it needs the new
                // spreadsheet id.
                buildSheetsService().spreadsheets().batchUpdate(response.spreadsheetId, batchUpdateRequest).execute()
            }

           return@fromCallable response
        }
    }
}
