package app.qr.qrcode.qrscanner.data.manager

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.sheets.v4.SheetsScopes

/**
 * Holds the Google sign-in client and the credential that the Sheets requests use.
 */
class AuthenticationManager(
    private val context: Lazy<Context>,
    val googleSignInClient: GoogleSignInClient,
    private val googleAccountCredential: GoogleAccountCredential
) {
    companion object {
        val SCOPES: Array<String> = arrayOf(SheetsScopes.SPREADSHEETS)
    }

    fun getGoogleAccountCredential(): GoogleAccountCredential = googleAccountCredential

    /**
     * Points the credential at the account that signed in last; with none it is cleared.
     */
    fun setUpGoogleAccountCredential() {
        googleAccountCredential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(context.value)?.account)
    }
}
