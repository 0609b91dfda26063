/*
 * Wires a Google sign-in client, an OAuth2 account credential and a Sheets data source into a
 * presenter, then acts as that presenter's view for creating a spreadsheet. Before handing control
 * to the presenter, onCreate checks the network first and Google Play services second. Sign-in and
 * authorization screens are launched for a result, and onActivityResult sends their outcomes back
 * to the presenter. When showResult receives the spreadsheet URL, the URL opens from the image or
 * the button. Rebuilding the menu then adds a Share item once the presenter's getUrl is non-empty.
 */
package app.qr.qrcode.qrscanner.ui.sheet.create

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat

import app.qr.qrcode.qrscanner.R
import app.qr.qrcode.qrscanner.data.manager.AuthenticationManager
import app.qr.qrcode.qrscanner.data.repository.sheets.SheetsAPIDataSource
import app.qr.qrcode.qrscanner.data.repository.sheets.SheetsRepository
import app.qr.qrcode.qrscanner.ui.base.BaseActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.ExponentialBackOff

class CreateSpreadsheetActivity : BaseActivity<CreateSpreadsheetContract.Presenter>(), CreateSpreadsheetContract.View {
    companion object {
        const val TAG = "ReadSpreadsheetActivity"
        /**
         * Request codes tell onActivityResult which launched screen is returning;
         * REQUEST_GOOGLE_PLAY_SERVICES is only passed to the Play services error dialog and has no
         * branch there.
         */
        const val RQ_GOOGLE_SIGN_IN = 999
        const val REQUEST_AUTHORIZATION = 1001
        const val REQUEST_GOOGLE_PLAY_SERVICES = 1002
        /**
         * Id of the Share item added in onCreateOptionsMenu and matched in onOptionsItemSelected.
         */
        const val ITEM_ID = 0
    }


    /**
     * The sign-in options request the spreadsheets scope plus email for the client. The credential
     * takes AuthenticationManager.SCOPES with exponential backoff. Both feed
     * AuthenticationManager, which the Sheets data source uses together with the HTTP transport
     * and JSON factory.
     */
    override fun initDependencies() {
        // Client
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope("https://www.googleapis.com/auth/spreadsheets"))
                .requestEmail()
                .build()
        val client = GoogleSignIn.getClient(this, gso)

        // Credential
        val credential = GoogleAccountCredential
                .usingOAuth2(this, listOf(*AuthenticationManager.SCOPES))
                .setBackOff(ExponentialBackOff())

        // Authentication
        val authenticationManager = AuthenticationManager(lazyOf(this), client, credential)

        // SheetsRepository
        val httpTransport = AndroidHttp.newCompatibleTransport()
        val jsonFactory = JacksonFactory.getDefaultInstance()
        val sheetsAPIDataSource = SheetsAPIDataSource(authenticationManager, httpTransport, jsonFactory)
        val sheetsRepository = SheetsRepository(sheetsAPIDataSource)

        // The presenter gets this activity as its View, so its callbacks land in the overrides
        // below.
        presenter = CreateSpreadsheetPresenter(this, authenticationManager, sheetsRepository)
    }

    /**
     * The outcome comes back to onActivityResult under RQ_GOOGLE_SIGN_IN.
     */
    override fun launchAuthentication(client: GoogleSignInClient) {
        startActivityForResult(client.signInIntent, RQ_GOOGLE_SIGN_IN)
    }

    /**
     * Builds a new list on every read, and the order here is the column order. The format label
     * loses a trailing ": ", so "Format: " becomes "Format".
     */
    override val titleList: List<String>
        get() = mutableListOf(
                getString(R.string.time_col),
                getString(R.string.content_col),
                getString(R.string.type_col),
                getString(R.string.format).removeSuffix(": "),
                getString(R.string.location_col))

    override val spreadsheetTitle: String
        get() = getString(R.string.app_title)

    override val sheetTitle: String
        get() = getString(R.string.sheet_title)

    /**
     * The exception's intent opens the consent screen, and its result returns as
     * REQUEST_AUTHORIZATION.
     */
    override fun authException(exception: UserRecoverableAuthIOException) {
        exception.intent.let { startActivityForResult(it, REQUEST_AUTHORIZATION) }
    }


    /**
     * Turns the action button into a retry that starts sign-in again with the same client.
     */
    override fun showLoginFailedMessage(client: GoogleSignInClient) {
        findViewById<AppCompatTextView>(R.id.sheet_message).apply {
            visibility = View.VISIBLE
            text = getString(R.string.provideInformationExplanation)
        }
        findViewById<AppCompatButton>(R.id.action_button).apply {
            visibility = View.VISIBLE
            text = getString(R.string.allow)
            setOnClickListener { launchAuthentication(client) }
        }
    }

    override fun showProgressBar() {
        findViewById<ProgressBar>(R.id.progressBar).apply {
            visibility = View.VISIBLE
        }
    }

    override fun hideProgressBar() {
        findViewById<ProgressBar>(R.id.progressBar).apply {
            visibility = View.GONE
        }
    }

    /**
     * Hides the dialog container and makes both the image and the button open the URL.
     */
    override fun showResult(result: String) {
        findViewById<ConstraintLayout>(R.id.sheetDialogContainer).apply {
            visibility = View.GONE
        }
        findViewById<AppCompatImageView>(R.id.sheet_image_view).apply {
            visibility = View.VISIBLE
            setOnClickListener { openSpreadsheet(result) }
        }
        // override(300) makes Glide load the drawable at 300 by 300 pixels.
        Glide.with(this)
                .load(R.drawable.sheet)
                .apply(RequestOptions().override(300))
                .into(findViewById<AppCompatImageView>(R.id.sheet_image_view))
        findViewById<AppCompatButton>(R.id.action_button).apply {
            visibility = View.VISIBLE
            text = getString(R.string.open_document)
            setOnClickListener {
                openSpreadsheet(result)
            }
        }
        // Makes onCreateOptionsMenu run again so the Share item can appear now that a URL exists.
        invalidateOptionsMenu()
    }

    /**
     * message is a string resource id, resolved here before display.
     */
    override fun showError(message: Int) {
        val errorMessage = getString(message)
        showStatusMessage(errorMessage)
    }

    override fun showError(message: String) {
        showStatusMessage(message)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // RESULT_OK counts as a successful login; any other code, cancellation included, is
            // reported as a failed login.
            RQ_GOOGLE_SIGN_IN -> when (resultCode) {
                Activity.RESULT_OK -> presenter.loginSuccessful()
                else -> presenter.loginFailed()
            }
            // Runs report generation again once the authorization screen grants access. A declined
            // one leaves the error shown.
            REQUEST_AUTHORIZATION -> if (resultCode == Activity.RESULT_OK) presenter.generateReport()
        }
    }

    /**
     * The offline check comes first, so an offline device never reaches the Play services check.
     * If Play services is unavailable, onViewCreated is not called, and only a user-resolvable
     * error shows a dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sheet)
        if (!isNetworkAvailable()) {
            presenter.deviceOffline()
        } else if (!isPlayServicesAvailable()) {
            checkPlayServices()
        } else {
            presenter.onViewCreated()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // TextUtils.isEmpty treats null as empty, so no Share item is added until the presenter
        // has a URL.
        if (!TextUtils.isEmpty(presenter.getUrl())) {
            val item = menu.add(Menu.NONE, ITEM_ID, Menu.NONE, "Share")
            item.setIcon(R.drawable.share_icon)
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item, including ids that neither branch matches.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ITEM_ID -> {
                val shareIntent = ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setText(presenter.getUrl())
                        .setSubject(getString(R.string.sheet_link))
                        .intent
                startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share)))
            }
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     */
    private fun checkPlayServices() {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        // Errors the user cannot resolve show no dialog, so the screen stays as laid out.
        if (apiAvailability.isUserResolvableError(resultCode)) {
            showPlayServicesErrorDialog(resultCode)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no default network exists, which counts as offline.
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    private fun isPlayServicesAvailable(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        return resultCode == ConnectionResult.SUCCESS
    }

    private fun openSpreadsheet(spreadSheetUrl: String) {
        // The chooser lets the user pick which app views the spreadsheet URL.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(spreadSheetUrl))
        startActivity(Intent.createChooser(browserIntent, getString(R.string.choose_application)))
    }

    private fun showPlayServicesErrorDialog(connectionStatusCode: Int) {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES)!!
        // Cancelling or dismissing the dialog finishes the activity, so the screen never continues
        // without Play services.
        dialog.setOnCancelListener { finish() }
        dialog.setOnDismissListener { finish() }
        dialog.show()
    }

    private fun showStatusMessage(message: String) {
        // Hiding the action button makes the message replace any retry or open button.
        findViewById<AppCompatButton>(R.id.action_button).apply {
            visibility = View.GONE
        }
        findViewById<AppCompatTextView>(R.id.sheet_message).apply {
            visibility = View.VISIBLE
            this.text = message
        }
    }
}
