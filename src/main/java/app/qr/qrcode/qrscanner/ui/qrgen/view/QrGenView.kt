/*
 * Lists what the generate presenter may ask of its screen: a context for resources, image updates,
 * default text and opening details.
 */
package app.qr.qrcode.qrscanner.ui.qrgen.view

import android.content.Context
import android.graphics.Bitmap
import app.qr.qrcode.qrscanner.ui.base.BaseView

interface QrGenView : BaseView {
    val context: Context

    fun setupQrImage(bitmap: Bitmap?)
    /**
     * The id is the value returned by the save and may be null.
     */
    fun navigateToDetails(id: Long?)
    fun setupEmptyQrImage()
    fun setupDefaultText()
}
