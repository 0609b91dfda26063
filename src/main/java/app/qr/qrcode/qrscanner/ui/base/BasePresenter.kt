package app.qr.qrcode.qrscanner.ui.base

/**
 * Base contract between view and presenter
 */
interface BasePresenter {
    fun onViewDestroyed()
    /**
     * BaseFragment calls this after initDependencies, but BaseActivity does not.
     */
    fun onViewCreated()
}
