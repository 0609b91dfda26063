package app.qr.qrcode.qrscanner.ui.base

/**
 *  Contract between View and Presenter.
 */
interface BaseView {
    /**
     * Implementations must provide both overloads, and callers choose one by argument type.
     */
    fun showError(message: Int)
    fun showError(message: String)
}
