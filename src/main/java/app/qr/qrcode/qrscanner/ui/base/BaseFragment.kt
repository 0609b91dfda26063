/*
 * Inflates the given layout, then in onViewCreated runs initDependencies, which must assign
 * presenter, before calling presenter.onViewCreated. onDestroyView calls
 * presenter.onViewDestroyed, so the presenter follows the view's lifecycle rather than the
 * fragment's.
 */
package app.qr.qrcode.qrscanner.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class BaseFragment<P : BasePresenter> constructor(@LayoutRes layoutRes: Int) : Fragment(layoutRes) {

    lateinit var presenter : P

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onViewDestroyed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initDependencies()
        presenter.onViewCreated()
    }

    abstract fun initDependencies()
}
