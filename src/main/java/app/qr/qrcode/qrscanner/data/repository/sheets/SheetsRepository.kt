/*
 * Passes spreadsheet creation straight to the API data source, with no caching, mapping or
 * threading of its own.
 */
package app.qr.qrcode.qrscanner.data.repository.sheets

import com.google.api.services.sheets.v4.model.Spreadsheet
import io.reactivex.Observable

class SheetsRepository(private val sheetsAPIDataSource: SheetsAPIDataSource) {

    fun createSpreadsheet(spreadSheet : Spreadsheet) : Observable<Spreadsheet> {
        return sheetsAPIDataSource.createSpreadsheet(spreadSheet)
    }
}
