/*
 * Contract for creating a spreadsheet and emitting the created result through an Observable.
 */
package app.qr.qrcode.qrscanner.data.repository.sheets

import com.google.api.services.sheets.v4.model.Spreadsheet
import io.reactivex.Observable

interface SheetsDataSource {

    fun createSpreadsheet(spreadSheet : Spreadsheet) : Observable<Spreadsheet>
}
