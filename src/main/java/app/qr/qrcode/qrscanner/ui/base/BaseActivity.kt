/*
 * Runs initDependencies in onCreate, and that method must assign presenter because onDestroy reads
 * it to report that the view is destroyed.
 */
package app.qr.qrcode.qrscanner.ui.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity<P : BasePresenter>  : AppCompatActivity() {

    lateinit var presenter : P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initDependencies()
    }

    abstract fun initDependencies()

    override fun onDestroy() {
        super.onDestroy()
        presenter.onViewDestroyed()
    }
}
