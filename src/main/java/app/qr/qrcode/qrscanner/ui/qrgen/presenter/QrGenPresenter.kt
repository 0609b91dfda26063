/*
 * Declares the two user events the generate screen forwards, beyond the base lifecycle.
 */
package app.qr.qrcode.qrscanner.ui.qrgen.presenter

import app.qr.qrcode.qrscanner.ui.base.BasePresenter

interface QrGenPresenter : BasePresenter {
    fun onSaveButtonClicked()
    fun onTextChanged(text: String)
}
