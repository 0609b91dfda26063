/*
 * Turns typed text into a QR code bitmap and, on save, reads that bitmap back, stores it and opens
 * its details. onTextChanged encodes the text and keeps the image in lastBitmap.
 * onSaveButtonClicked decodes that same image with ZXing and builds a QRModel from the decoded
 * text, parsed display text, type and format. It then writes the model on the IO scheduler and
 * hands the returned id to the view. The bitmap, size cache, encoder and reader live in the
 * companion, so every instance shares them and they outlive any one view.
 */
package app.qr.qrcode.qrscanner.ui.qrgen.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import app.qr.qrcode.qrscanner.R
import app.qr.qrcode.qrscanner.data.database.DatabaseHolder
import app.qr.qrcode.qrscanner.data.database.model.QRModel
import app.qr.qrcode.qrscanner.ui.qrgen.view.QrGenView
import app.qr.qrcode.qrscanner.util.toBinaryBitmap
import app.qr.qrcode.qrscanner.util.toCompressedBytes
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.WriterException
import com.google.zxing.client.result.ResultParser
import com.journeyapps.barcodescanner.BarcodeEncoder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Hashtable

class QrGenPresenterImpl(private val view: QrGenView) : QrGenPresenter {

    /**
     * Holds the latest save subscription so onViewDestroyed can dispose it.
     */
    private var disposable: Disposable? = null

    companion object {
        private var lastBitmap: Bitmap? = null

        private var cachedQrSize: Int? = null

        /**
         * Reads the dimension once and caches it as whole pixels: a float such as 512.7 truncates
         * to 512.
         */
        private fun resolveQrSize(context: Context): Int {
            cachedQrSize?.let { return it }
            val size = context.resources.getDimension(R.dimen.generated_qr_code_size).toInt()
            cachedQrSize = size
            return size
        }

        private val barcodeFormat = BarcodeFormat.QR_CODE

        /**
         * Asks the encoder for UTF-8 rather than the ISO-8859-1 default, so characters outside
         * that set can be encoded.
         */
        private val encodeHints: Hashtable<EncodeHintType, String> = Hashtable<EncodeHintType, String>().let {
            it[EncodeHintType.CHARACTER_SET] = "utf-8"
            it
        }

        /**
         * Created on first use and then reused by every presenter instance.
         */
        private val encoder by lazy { BarcodeEncoder() }
        private val reader by lazy { MultiFormatReader() }
    }

    @SuppressLint("CheckResult")
    override fun onSaveButtonClicked() {
        // With no bitmap generated yet, or the text cleared, the tap does nothing.
        val binaryBitmap: BinaryBitmap? = lastBitmap?.toBinaryBitmap()
        if (binaryBitmap != null) {
            try {
                // Decoding the image instead of reusing the typed text makes the stored text, type
                // and format match what a scanner reads. NotFoundException means no code was found
                // in the bitmap.
                val rawResult = reader.decode(binaryBitmap)
                val parsedResult = ResultParser.parseResult(rawResult)
                val qrModel = QRModel(
                    System.currentTimeMillis(),
                    rawResult.text,
                    parsedResult.displayResult,
                    parsedResult.type.name,
                    rawResult.barcodeFormat.name,
                    lastBitmap?.toCompressedBytes(view.context),
                )
                // The DAO call runs on the IO thread, and its result arrives on the main thread as
                // the id for the details screen.
                disposable = Observable.fromCallable {
                    return@fromCallable DatabaseHolder.database().qrDao().saveQRModels(qrModel)
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    view.navigateToDetails(it)
                }
            } catch (exception: NotFoundException) {
                view.showError("NotFoundException")
            }
        }
    }

    override fun onTextChanged(text: String) {
        // Empty text clears lastBitmap, so save has nothing to store. Over-long text, or more than
        // a QR code holds, leaves it as it was, so save still uses the previous code shown.
        if (text.isEmpty()){
            lastBitmap = null
            view.setupEmptyQrImage()
        } else if (text.length > 5000){
            view.showError("Entered text is too long!")
        } else {
            // The same size is used for width and height, giving a square image.
            val size = resolveQrSize(view.context)
            try {
                val bitmap = encoder.encodeBitmap(text, barcodeFormat, size, size, encodeHints)
                lastBitmap = bitmap
                view.setupQrImage(bitmap)
            } catch (exception: WriterException) {
                view.showError("Entered text is too long!")
            }

        }

    }

    override fun onViewCreated() {
        view.setupDefaultText()
    }

    override fun onViewDestroyed() {
        // Cancels a save still in flight so its result does not navigate from a destroyed view.
        // lastBitmap is kept.
        disposable?.dispose()
    }


}
