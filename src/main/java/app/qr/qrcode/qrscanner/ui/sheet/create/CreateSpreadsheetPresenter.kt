/*
 * Drives the export of stored QR scans to a new Google Sheets spreadsheet. The view is asked to
 * authenticate when it is created. After a successful login the credential is set up and
 * generateReport runs. It reads the scans from the database on an IO thread, turns them into rows
 * under the view's title row, has the repository create the spreadsheet and delivers the URL on
 * the main thread. The last good URL is kept for getUrl, and onViewDestroyed disposes any running
 * request.
 */
package app.qr.qrcode.qrscanner.ui.sheet.create

import app.qr.qrcode.qrscanner.R
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder
import app.qr.qrcode.qrscanner.data.database.model.QRModel
import app.qr.qrcode.qrscanner.data.manager.AuthenticationManager
import app.qr.qrcode.qrscanner.data.model.SpreadsheetMaker
import app.qr.qrcode.qrscanner.data.repository.sheets.SheetsRepository

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers

class CreateSpreadsheetPresenter(
    private val view: CreateSpreadsheetContract.View,
    private val authenticationManager: AuthenticationManager,
    private val sheetsRepository: SheetsRepository
) : CreateSpreadsheetContract.Presenter {
    /**
     * Set only by a non-empty result, so it stays null until a report succeeds.
     */
    private var url: String? = null
    override fun getUrl() = url

    /**
     * Holds the running report subscription so it can be disposed when the view is destroyed or
     * after a result arrives; each generateReport call overwrites it.
     */
    private var disposable: Disposable? = null

    override fun onViewCreated() {
        startAuthentication()
    }

    override fun onViewDestroyed() {
        disposable?.dispose()
    }

    override fun deviceOffline() {
        view.showError(R.string.enable_internet)
    }

    override fun loginSuccessful() {
        // Runs before generateReport, which is the step that calls the Sheets repository.
        authenticationManager.setUpGoogleAccountCredential()
        generateReport()
    }

    override fun generateReport() {
        view.showProgressBar()

        // The scan list becomes one row table, and concatMap keeps spreadsheet creations in
        // emission order, passing on only the URL. subscribeOn moves database and network work to
        // IO, and observeOn returns to the main thread for the view calls.
        disposable = loadQrModels()
            .map(::qrModelsToListWithTitles)
            .concatMap(::listToSpreadsheetObservable)
            .map { spreadsheet -> spreadsheet.spreadsheetUrl }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { it.message?.let(view::showError) }
            .subscribe(this::handleReportResult, this::handleReportException)
    }

    override fun loginFailed() {
        view.showLoginFailedMessage(authenticationManager.googleSignInClient)
    }

    private fun startAuthentication() {
        view.launchAuthentication(authenticationManager.googleSignInClient)
    }

    private fun loadQrModels() =
        DatabaseHolder.database().qrDao()
            .qrmodels()
            .toObservable()

    /**
     * Builds one row per scan with columns date-time, displayed result, result type, format and
     * location, then inserts the view's title row at index 0. For example, 3 scans give 4 rows,
     * and an empty list gives only the title row.
     */
    private fun qrModelsToListWithTitles(qrModels: List<QRModel>): List<List<String>> {
        val listOfRows = qrModels.map {
            listOf(
                it.getFormattedDateTime(" "),
                it.displayedResult,
                it.getFormattedResultType(),
                it.format,
                formatLocation(it)
            )
        }.toMutableList()
        listOfRows.add(0, view.titleList)
        return listOfRows
    }

    /**
     * Location is blank only when both coordinates are exactly 0.0. For example, 51.5 and 0.0 give
     * "51.500000 0.000000", using the six decimals of %f and the number format of the default
     * locale.
     */
    private fun formatLocation(qrModel: QRModel) =
        if (qrModel.latitude != 0.0 || qrModel.longitude != 0.0)
            String.format("%f%s%f", qrModel.latitude, " ", qrModel.longitude)
        else
            ""

    private fun listToSpreadsheetObservable(list: List<List<String>>) =
        sheetsRepository.createSpreadsheet(
            SpreadsheetMaker()
                .create(view.spreadsheetTitle, view.sheetTitle, list)
        )


    /**
     * The progress bar is hidden first in every case. User-recoverable auth errors go to
     * view.authException, including any wrapped in a CompositeException. Other exceptions are
     * shown only if they carry a message.
     */
    private fun handleReportException(exception: Throwable) {
        view.hideProgressBar()
        when (exception) {
            is UserRecoverableAuthIOException -> view.authException(exception)
            is CompositeException -> exception.exceptions.filterIsInstance<UserRecoverableAuthIOException>().forEach { view.authException(it) }
            else -> exception.message?.let(view::showError)
        }
    }

    /**
     * Disposes the finished subscription, then treats an empty URL as a failure; a non-empty URL
     * is stored for getUrl and shown.
     */
    private fun handleReportResult(spreadsheetUrl: String) {
        disposable?.dispose()
        view.hideProgressBar()
        if (spreadsheetUrl.isNotEmpty()) {
            url = spreadsheetUrl
            view.showResult(spreadsheetUrl)
        } else {
            view.showError(R.string.something_went_wrong)
        }
    }
}
