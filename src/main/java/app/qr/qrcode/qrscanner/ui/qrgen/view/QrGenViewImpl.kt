/*
 * Carries out the presenter's requests on the fragment's root view. Widgets are looked up by id on
 * each call, errors show as short toasts, and a saved record opens in DetailActivity. The context
 * is taken once from the root view at construction.
 */
package app.qr.qrcode.qrscanner.ui.qrgen.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import app.qr.qrcode.qrscanner.R
import app.qr.qrcode.qrscanner.ui.detail.DetailActivity
import com.google.android.material.textfield.TextInputEditText

class QrGenViewImpl(private val rootView: View) : QrGenView {
    override val context: Context = rootView.context

    override fun navigateToDetails(id: Long?) {
        val intent = Intent(context, DetailActivity::class.java)
        // The Long is narrowed to an Int extra under "id", so 2147483648 wraps to -2147483648, and
        // a null id stores a null extra.
        intent.putExtra("id", id?.toInt())
        context.startActivity(intent)
    }

    override fun setupDefaultText() {
        rootView.findViewById<TextInputEditText>(R.id.textInputEditText).setText(R.string.generate_default_text)
    }

    override fun setupEmptyQrImage() {
        // A blank rectangle drawable replaces the code while the text is empty.
        rootView.findViewById<ImageView>(R.id.generatedQrCodeImage).setImageResource(R.drawable.white_rectangle)
    }

    override fun setupQrImage(bitmap: Bitmap?) {
        rootView.findViewById<ImageView>(R.id.generatedQrCodeImage).setImageBitmap(bitmap)
    }

    override fun showError(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes a string resource id instead of literal text.
     */
    override fun showError(message: Int) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
