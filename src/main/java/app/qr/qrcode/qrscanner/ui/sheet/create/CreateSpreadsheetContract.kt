/*
 * Defines the two sides of the spreadsheet creation screen. The presenter drives the view's
 * progress bar, its result and error display and the sign-in launches, and reads titles from the
 * view. The view reports sign-in results, authorization retries and offline state back to the
 * presenter.
 */
package app.qr.qrcode.qrscanner.ui.sheet.create

import app.qr.qrcode.qrscanner.ui.base.BasePresenter
import app.qr.qrcode.qrscanner.ui.base.BaseView

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException

interface CreateSpreadsheetContract {
    interface View : BaseView {
        fun authException(exception: UserRecoverableAuthIOException)
        fun showProgressBar()
        fun hideProgressBar()
        fun showResult(result: String)
        val sheetTitle: String
        val spreadsheetTitle: String
        val titleList: List<String>
        fun launchAuthentication(client: GoogleSignInClient)
        fun showLoginFailedMessage(client: GoogleSignInClient)
    }

    interface Presenter : BasePresenter {
        fun loginSuccessful()
        fun loginFailed()
        fun generateReport()
        fun deviceOffline()
        /**
         * The view treats a null or empty return as meaning no spreadsheet exists yet.
         */
        fun getUrl(): String?
    }
}
