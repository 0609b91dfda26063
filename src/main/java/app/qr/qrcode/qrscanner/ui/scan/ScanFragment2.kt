/*
 * Hosts a continuous barcode scanner and passes each accepted scan to the host activity, together
 * with a compressed copy of its camera frame. On every resume the camera starts only if CAMERA
 * permission is held. Otherwise it shows either a dialog that leads to app settings or a snackbar
 * that asks for the permission again. When permission is granted, the camera resumes and the
 * activity is asked for location permissions. Scans are throttled against the timestamp of the
 * last accepted one. The host activity must implement ScanInterface, and the grant path also casts
 * it to MvpActDemo.
 */
package app.qr.qrcode.qrscanner.ui.scan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Pair
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.qr.qrcode.qrscanner.R
import app.qr.qrcode.qrscanner.ui.mvp.demo.MvpActDemo
import app.qr.qrcode.qrscanner.util.Constants
import app.qr.qrcode.qrscanner.util.toCompressedBytes

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView

import de.mateware.snacky.Snacky

class ScanFragment2 : Fragment(R.layout.fragment_scan), View.OnClickListener {

    /**
     * Contract the host activity must fulfil; onAttach enforces it, so the later casts of activity
     * to ScanInterface hold.
     */
    interface ScanInterface {
        fun handleScanFragmentResult(result: Pair<Result, ByteArray>)
        fun startMapActivity()
    }

    companion object {
        const val TAG = "ScanFragment2"
    }

    private var permissionDialog: AlertDialog? = null
    /**
     * Timestamp of the last scan passed on; rejected scans never update it, so the throttle window
     * always runs from the last accepted scan.
     */
    private var lastScanTimestamp = 0L
    /**
     * Local record of the torch state, flipped on each flash click; the scanner view is never
     * queried for it.
     */
    private var torchOn = false

    /**
     * Lazy, so a single callback object is created on first use in onViewCreated and reused if the
     * view is recreated.
     */
    private val barcodeCallback by lazy {
        object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                handleBarcodeResult(result)
            }

            /**
             * Candidate points are ignored; only decoded results are acted on.
             */
            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here at attach time surfaces a wrong host at once, instead of a
        // ClassCastException on the first scan or map click.
        if (context !is ScanInterface)
            throw RuntimeException("MainActivity should implements ScanInterface")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.flashImage).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.mapImage).setOnClickListener(this)
        requireView().findViewById<CompoundBarcodeView>(R.id.codeScannerView)
            .decodeContinuous(barcodeCallback)
    }

    private fun handleBarcodeResult(result: BarcodeResult) {
        // Ignore scans that arrive too soon after the previous one
        if (result.timestamp - Constants.DIFFERENCE_SCAN < lastScanTimestamp) {
            return
        }
        lastScanTimestamp = result.timestamp
        // The frame is compressed before the hand-off; requireContext throws if the fragment is no
        // longer attached when the callback fires.
        val compressedBytes = result.bitmap.toCompressedBytes(requireContext())
        (activity as ScanInterface).handleScanFragmentResult(
            Pair(
                result.result,
                compressedBytes
            )
        )
    }

    override fun onResume() {
        super.onResume()
        // Permission is rechecked on every resume, so a grant made in system settings takes effect
        // on return.
        checkCameraPermission()
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            showPermissionDeniedDialog()
        } else {
            resumeCamera()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code ZBAR_CAMERA_PERMISSION must match the one passed to requestPermissions in
        // showPermissionSnackbar.
        if (requestCode == Constants.ZBAR_CAMERA_PERMISSION) {
            // An empty grantResults, as from a cancelled request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Closes the settings dialog if it is still open, so it does not cover the live
                // camera.
                if (permissionDialog?.isShowing == true) {
                    permissionDialog?.dismiss()
                }
                resumeCamera()
                (activity as MvpActDemo).requestLocationPermissions(true)
            } else {
                // Permission denied, show dialog or handle accordingly
                showPermissionDeniedDialog()
            }
        }
    }

    private fun showPermissionDeniedDialog() {
        val fragmentActivity = activity
        // When the system still allows a rationale, the user can be asked again directly through
        // the snackbar. Otherwise, as when the permission was refused for good, the dialog points
        // to app settings.
        if (fragmentActivity != null && ActivityCompat.shouldShowRequestPermissionRationale(
                fragmentActivity,
                Manifest.permission.CAMERA
            )
        ) {
            showPermissionSnackbar()
        } else {
            // Built once and reused, so repeated resumes reshow the same dialog instead of
            // stacking new ones.
            if (permissionDialog == null) {
                activity?.let { act ->
                    permissionDialog = AlertDialog.Builder(act)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_denied_message)
                        .setPositiveButton(R.string.settings) { _, _ ->
                            activity?.let { activity ->
                                val intent =
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                        data = Uri.fromParts(
                                            "package",
                                            activity.packageName,
                                            null
                                        )
                                        // NEW_TASK starts the settings screen in its own task.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                startActivity(intent)
                            }
                        }
                        .setNegativeButton(R.string.cancel) { _, _ ->
                            showPermissionSnackbar()
                        }
                        .setCancelable(false)
                        .create()
                }
            }
            permissionDialog!!.show()
        }
    }

    private fun showPermissionSnackbar() {
        activity?.let {
            Snacky.builder().setActivty(it)
                .setText(R.string.provide_camera_permission)
                .setActionText(R.string.allow)
                .setActionClickListener {
                    // The fragment's own requestPermissions is used, so the answer arrives in
                    // onRequestPermissionsResult here under the same request code.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), Constants.ZBAR_CAMERA_PERMISSION)
                }
                .error()
                .setDuration(Snackbar.LENGTH_INDEFINITE)
                .let { snackbar ->
                    val snackbarLayoutParams =
                        snackbar.view.layoutParams as CoordinatorLayout.LayoutParams
                    val bottomNavigation = it.findViewById<View>(R.id.bottom_navigation)
                    // A bottom margin equal to the navigation bar's height lifts the snackbar
                    // above it. This needs the snackbar's layout params to be CoordinatorLayout
                    // params and the activity to contain bottom_navigation.
                    snackbarLayoutParams.setMargins(0, 0, 0, bottomNavigation.height)
                    snackbar.view.layoutParams = snackbarLayoutParams
                    snackbar.show()
                }
        }
    }

    private fun resumeCamera() {
        // Starts the preview and decoding; onPause stops them again.
        requireView().findViewById<CompoundBarcodeView>(R.id.codeScannerView).resume()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.mapImage -> {
                (activity as ScanInterface).startMapActivity()
            }
            R.id.flashImage -> {
                try {
                    // The flag is flipped before the torch call. If the call throws, the error is
                    // only logged and the flag keeps its new value.
                    torchOn = !torchOn
                    if (torchOn) {
                        requireView().findViewById<CompoundBarcodeView>(R.id.codeScannerView)
                            .setTorchOn()
                        requireView().findViewById<AppCompatImageView>(R.id.flashImage)
                            .setImageResource(R.drawable.flash_icon_on)
                    } else {
                        requireView().findViewById<CompoundBarcodeView>(R.id.codeScannerView)
                            .setTorchOff()
                        requireView().findViewById<AppCompatImageView>(R.id.flashImage)
                            .setImageResource(R.drawable.flash_icon)
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().log(e.toString())
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the fragment is not in the foreground, pairing with
        // resumeCamera in onResume.
        requireView().findViewById<CompoundBarcodeView>(R.id.codeScannerView).pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
