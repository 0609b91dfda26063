/*
 * Hosts the QR generation screen by building its presenter over a view wrapper of the inflated
 * layout and forwarding each text edit and save tap to that presenter. The layout id goes to the
 * base class constructor. initDependencies calls requireView, so it can only run once the view
 * exists.
 */
package app.qr.qrcode.qrscanner.ui.qrgen

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import app.qr.qrcode.qrscanner.R
import app.qr.qrcode.qrscanner.ui.base.BaseFragment
import app.qr.qrcode.qrscanner.ui.qrgen.presenter.QrGenPresenter
import app.qr.qrcode.qrscanner.ui.qrgen.presenter.QrGenPresenterImpl
import app.qr.qrcode.qrscanner.ui.qrgen.view.QrGenViewImpl
import app.qr.qrcode.qrscanner.util.customAfterTextChanged
import com.google.android.material.textfield.TextInputEditText

class QrGenFragment : BaseFragment<QrGenPresenter>(R.layout.fragment_qr_gen) {

    override fun initDependencies() {
        presenter = QrGenPresenterImpl(
            QrGenViewImpl(requireView())
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every edit reaches the presenter, including clearing the field, which makes the
        // presenter drop the stored code.
        requireView().findViewById<TextInputEditText>(R.id.textInputEditText).customAfterTextChanged {
            presenter.onTextChanged(it)
        }
        // A save tap with no generated code is ignored by the presenter.
        with(requireView().findViewById<AppCompatButton>(R.id.saveButton)) {
            setOnClickListener {
                presenter.onSaveButtonClicked()
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
